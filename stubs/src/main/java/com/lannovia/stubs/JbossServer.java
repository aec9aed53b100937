/*
 * Registers DynamicMBeans that hold the JBoss undertow, server, socket-binding and dbcp2 pool
 * attributes on the platform MBean server, and serves them through an RMI JMX connector bound to
 * loopback. Each bean is only a map from names to values, so every figure stays fixed until a
 * client writes it; no running server updates them.
 */
package com.lannovia.stubs;

import java.lang.management.ManagementFactory;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.rmi.registry.LocateRegistry;
import java.rmi.server.RMIServerSocketFactory;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.AttributeNotFoundException;
import javax.management.DynamicMBean;
import javax.management.MBeanAttributeInfo;
import javax.management.MBeanInfo;
import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.remote.JMXConnectorServer;
import javax.management.remote.JMXConnectorServerFactory;
import javax.management.remote.JMXServiceURL;
import javax.management.remote.rmi.RMIConnectorServer;

/**
 * A plain stand-in for a JBoss/WildFly server, for running the example here: it runs no server, it
 * only serves over JMX RMI on 127.0.0.1 (port 9999 unless one is given) the management MBeans that
 * JbossMetricsExport reads, with its attribute names, and a dbcp2 pool MBean. Every attribute can be
 * written over JMX, so a run can set the figures; undertow statistics start switched off.
 */
public class JbossServer implements DynamicMBean {

	private final Map<String, Object> attributes = new LinkedHashMap<>();

	public JbossServer(Object... namesAndValues) {
		for (int i = 0; i < namesAndValues.length; i += 2) {
			attributes.put((String) namesAndValues[i], namesAndValues[i + 1]);
		}
	}

	public static JMXConnectorServer serve(int port) throws Exception {
		MBeanServer mBeanServer = ManagementFactory.getPlatformMBeanServer();
		mBeanServer.registerMBean(new JbossServer("statisticsEnabled", false),
				new ObjectName("jboss.as:subsystem=undertow"));
		mBeanServer.registerMBean(new JbossServer("productName", "WildFly Full", "productVersion", "26.1.3.Final"),
				new ObjectName("jboss.as:management-root=server"));
		mBeanServer.registerMBean(new JbossServer("boundAddress", "127.0.0.1", "boundPort", 8080),
				new ObjectName("jboss.as:socket-binding-group=standard-sockets,socket-binding=http"));
		for (String listener : new String[] { "http-listener=default", "https-listener=https" }) {
			mBeanServer.registerMBean(new JbossServer("bytesReceived", 0L, "bytesSent", 0L, "errorCount", 0L,
					"processingTime", 0L, "maxProcessingTime", 0L, "requestCount", 0L),
					new ObjectName("jboss.as:subsystem=undertow,server=default-server," + listener));
		}
		mBeanServer.registerMBean(new JbossServer("NumActive", 0, "MaxTotal", 8, "MinIdle", 0, "NumIdle", 0,
				"MaxIdle", 8), new ObjectName("org.apache.commons.dbcp2:name=dataSource,type=BasicDataSource"));

		System.setProperty("java.rmi.server.hostname", "127.0.0.1");
		RMIServerSocketFactory loopback = p -> new ServerSocket(p, 0, InetAddress.getLoopbackAddress());
		LocateRegistry.createRegistry(port, null, loopback);
		JMXConnectorServer server = JMXConnectorServerFactory.newJMXConnectorServer(
				new JMXServiceURL("service:jmx:rmi:///jndi/rmi://127.0.0.1:" + port + "/jmxrmi"),
				Map.of(RMIConnectorServer.RMI_SERVER_SOCKET_FACTORY_ATTRIBUTE, loopback), mBeanServer);
		server.start();
		return server;
	}

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 9999;
		serve(port);
		System.out.println("JBoss management MBeans on JMX 127.0.0.1:" + port);
		Thread.currentThread().join();
	}

	@Override
	public synchronized Object getAttribute(String name) throws AttributeNotFoundException {
		if (!attributes.containsKey(name)) {
			throw new AttributeNotFoundException(name);
		}
		return attributes.get(name);
	}

	@Override
	public synchronized void setAttribute(Attribute attribute) throws AttributeNotFoundException {
		getAttribute(attribute.getName());
		attributes.put(attribute.getName(), attribute.getValue());
	}

	@Override
	public synchronized AttributeList getAttributes(String[] names) {
		AttributeList list = new AttributeList();
		for (String name : names) {
			if (attributes.containsKey(name)) {
				list.add(new Attribute(name, attributes.get(name)));
			}
		}
		return list;
	}

	@Override
	public synchronized AttributeList setAttributes(AttributeList list) {
		list.asList().forEach(attribute -> attributes.replace(attribute.getName(), attribute.getValue()));
		return list;
	}

	@Override
	public Object invoke(String actionName, Object[] params, String[] signature) {
		throw new UnsupportedOperationException(actionName);
	}

	@Override
	public synchronized MBeanInfo getMBeanInfo() {
		MBeanAttributeInfo[] infos = attributes.entrySet().stream()
				.map(e -> new MBeanAttributeInfo(e.getKey(), e.getValue().getClass().getName(), e.getKey(), true, true, false))
				.toArray(MBeanAttributeInfo[]::new);
		return new MBeanInfo(getClass().getName(), "JBoss management MBean stand-in", infos, null, null, null);
	}
}
