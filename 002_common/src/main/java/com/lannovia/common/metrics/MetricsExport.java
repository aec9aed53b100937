/*
 * Base for exporters that read JMX metrics and write them to Elasticsearch. A subclass first calls
 * initJmx to get an MBean server connection and initElastic to build a transport client; both
 * objects live in protected fields the subclass then reads from. MBean names are looked up through
 * a static cache shared by every instance. processMemory adds operating-system and JVM memory
 * figures, in KB, to the caller's map. When the bean is destroyed, the client and any remote JMX
 * connector are closed.
 */
package com.lannovia.common.metrics;

import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.annotation.PreDestroy;
import javax.management.AttributeNotFoundException;
import javax.management.InstanceNotFoundException;
import javax.management.MBeanException;
import javax.management.MBeanServerConnection;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectInstance;
import javax.management.ObjectName;
import javax.management.ReflectionException;
import javax.management.openmbean.CompositeDataSupport;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.elasticsearch.client.transport.TransportClient;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.common.transport.InetSocketTransportAddress;
import org.elasticsearch.transport.client.PreBuiltTransportClient;
import org.springframework.beans.factory.annotation.Value;

public abstract class MetricsExport {
	
	private Logger logger = LogManager.getLogger(MetricsExport.class);

	/**
	 * Null until initJmx succeeds, so any lookup or processMemory call made before that throws
	 * NullPointerException.
	 */
	protected MBeanServerConnection mBeanServer;
	/**
	 * Set only for a remote JMX node; kept so onDestory can close it.
	 */
	private JMXConnector connector;
	protected TransportClient client;

	@Value("${spring.application.name}")
	protected String applicationName;

	/**
	 * Defaults to null, which selects the in-process platform MBean server; otherwise it is placed
	 * into an RMI service URL.
	 */
	@Value("${com.lannovia.metrics.jmx.node:#{null}}")
	protected String jmxNode;

	protected static final String COMMA = ",";
	protected static final String SEMICOLON = ";";
	/**
	 * Used for every host in clusterNodes; the list entries carry host names only.
	 */
	private static final int TRANSPORT_PORT = 9300;

	/**
	 * Milliseconds to wait for the remote JMX connection before giving up.
	 */
	@Value("${com.lannovia.metrics.jmx.node.timeout:5000}")
	private long jmxNodeTimeout;

	@Value("${com.lannovia.elasticsearch.cluster-name:ExampleES}")
	private String clusterName;

	/**
	 * Comma-separated host list, split without trimming, so surrounding spaces reach
	 * InetAddress.getByName unchanged.
	 */
	@Value("${com.lannovia.elasticsearch.cluster-nodes:127.0.0.1}")
	private String clusterNodes;

	@Value("${com.lannovia.elasticsearch.shield.user:none}")
	private String shieldUser;

	/**
	 * The day-level pattern gives each day's documents their own index suffix.
	 */
	private SimpleDateFormat patternDateFormat = new SimpleDateFormat("yyyy.MM.dd");

	private SimpleDateFormat timestampDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");

	// Cache of resolved MBean names, keyed by the requested name
	private static final Map<String, ObjectName> OBJECT_NAME_MAP = Collections
			.synchronizedMap(new HashMap<String, ObjectName>());

	private final String operatingSystemPath = "java.lang:type=OperatingSystem";
	/**
	 * Order matters: processMemory reads index 0 as total and index 1 as free physical memory.
	 */
	private final String[] operatingSystemAttributes = { "TotalPhysicalMemorySize", "FreePhysicalMemorySize",
			"TotalSwapSpaceSize", "FreeSwapSpaceSize" };

	private final String javaLangMemoryPath = "java.lang:type=Memory";
	private final String[] memoryAttributes = { "HeapMemoryUsage", "NonHeapMemoryUsage" };
	/**
	 * Keys of the MemoryUsage composite data returned for heap and non-heap memory.
	 */
	private final String[] memorySubAttributes = { "committed", "init", "max", "used" };

	/**
	 * Runs the blocking connect on a single-thread executor so the caller waits at most the
	 * timeout. A connect IOException surfaces as ExecutionException, and a slow connect surfaces
	 * as TimeoutException.
	 */
	private JMXConnector connectWithTimeout(final JMXServiceURL url, long timeout, TimeUnit unit)
			throws InterruptedException, ExecutionException, TimeoutException {

		JMXConnector connector = null;
		final ExecutorService executor = Executors.newSingleThreadExecutor();
		try {
			final Future<JMXConnector> future = executor.submit(new Callable<JMXConnector>() {
				public JMXConnector call() throws IOException {

					return JMXConnectorFactory.connect(url);
				}
			});
			connector = future.get(timeout, unit);
		} finally {
			// Runs even on timeout, interrupting the worker thread so a hung connect does not keep
			// the executor alive.
			executor.shutdownNow();
		}

		return connector;
	}

	/**
	 * Any failure is logged and swallowed, so on a first failed attempt mBeanServer stays null.
	 */
	protected synchronized void initJmx() {
		try {
			if (jmxNode == null) {

				mBeanServer = ManagementFactory.getPlatformMBeanServer();
			} else {
				JMXServiceURL serviceURL = new JMXServiceURL("service:jmx:rmi:///jndi/rmi://" + jmxNode + "/jmxrmi");

				connector = connectWithTimeout(serviceURL, this.jmxNodeTimeout,
						TimeUnit.MILLISECONDS);

				mBeanServer = connector.getMBeanServerConnection();
			}
		} catch (Exception e) {
			logger.error("init jmx", e);
		}
	}

	/**
	 * Sniffing lets the client discover further cluster nodes. A host that cannot be resolved is
	 * logged and skipped, so the client may end with no addresses; callers check connectedNodes
	 * before indexing.
	 */
	protected synchronized void initElastic() {

		Settings settings = Settings.builder().put("cluster.name", clusterName)
				.put("client.transport.sniff", "true").build();

		client = new PreBuiltTransportClient(settings);
		String[] hosts = clusterNodes.split(COMMA);
		for (String host : hosts) {
			try {
				InetAddress inetAddress = InetAddress.getByName(host);
				InetSocketTransportAddress server = new InetSocketTransportAddress(inetAddress, TRANSPORT_PORT);

				client.addTransportAddress(server);
			} catch (UnknownHostException e) {
				logger.error("init elastic", e);
			}
		}
	}

	/**
	 * Nulls each field after closing it, so a repeated call does nothing. It is synchronized with
	 * the init methods so a close cannot overlap an init.
	 */
	@PreDestroy
	private synchronized void onDestory() {

		if (client != null) {
			try {
				client.close();
			} catch (Exception e) {
				logger.error(getClass().getSimpleName() + " End of onDestory", e);
			}
			client = null;
		}
		// The remote JMX connection is closed with the bean.
		if (connector != null) {
			try {
				connector.close();
			} catch (IOException e) {
				logger.error(getClass().getSimpleName() + " End of onDestory", e);
			}
			connector = null;
		}

		logger.info("--- End of onDestory " + getClass().getSimpleName() + " ---");
	}

	/**
	 * On a cache miss it scans every registered MBean and compares canonical names ignoring case.
	 * The first match is cached under the requested string. A miss returns null and is not cached,
	 * so the scan repeats on each call.
	 */
	private ObjectName getObjectName(String objectName) throws IOException {
		ObjectName cachedObjectName = OBJECT_NAME_MAP.get(objectName);
		if (cachedObjectName == null) {
			Set<ObjectInstance> instances = mBeanServer.queryMBeans(null, null);
			Iterator<ObjectInstance> iterator = instances.iterator();
			while (iterator.hasNext()) {
				ObjectInstance instance = iterator.next();
				if (instance.getObjectName().getCanonicalName().equalsIgnoreCase(objectName)) {
					OBJECT_NAME_MAP.put(objectName, instance.getObjectName());
					return instance.getObjectName();
				}
			}
			return null;
		}
		return cachedObjectName;
	}

	/**
	 * The string may be a pattern such as one with a wildcard. When several MBeans match, only
	 * whichever the returned set yields first is used, and because it is cached, later calls keep
	 * returning that same one. An invalid string throws MalformedObjectNameException.
	 */
	protected ObjectName getObjectNameByPattern(String objectName) throws IOException, MalformedObjectNameException {
		ObjectName cachedObjectName = OBJECT_NAME_MAP.get(objectName);
		if (cachedObjectName == null) {
			ObjectName mbeanName = new ObjectName(objectName);
			Set<ObjectInstance> instances = mBeanServer.queryMBeans(mbeanName, null);
			Iterator<ObjectInstance> iterator = instances.iterator();
			if (iterator.hasNext()) {
				ObjectInstance instance = iterator.next();
				OBJECT_NAME_MAP.put(objectName, instance.getObjectName());
				return instance.getObjectName();
			}
			return null;
		}
		return cachedObjectName;
	}

	protected String getIndexPattern() {
		return patternDateFormat.format(System.currentTimeMillis());
	}

	protected String getIndexTimestamp() {
		return timestampDateFormat.format(System.currentTimeMillis());
	}

	/**
	 * Integer division by 1024 turns byte counts into KB and truncates; a MemoryUsage max of -1
	 * (undefined) therefore becomes 0.
	 */
	protected void processMemory(Map<String, Object> parentObject)
			throws InstanceNotFoundException, AttributeNotFoundException, ReflectionException, MBeanException,
			IOException {
		ObjectName operatingSystem = getObjectName(operatingSystemPath);
		if (operatingSystem != null) {
			Map<String, Object> jsonObject = new HashMap<String, Object>();
			for (String attribute : operatingSystemAttributes) {
				jsonObject.put(attribute, (Long) mBeanServer.getAttribute(operatingSystem, attribute) / 1024);
			}
			long totalPhysicalMemorySize = (long) jsonObject.get(operatingSystemAttributes[0]);
			float freePhysicalMemorySize = (long) jsonObject.get(operatingSystemAttributes[1]);
			// The subtraction is done in float. For example, total 8000000 and free 2000000 give
			// 0.75, stored as 75. A total of 0 gives NaN, which the int cast turns into 0.
			float pct = (float) (totalPhysicalMemorySize - freePhysicalMemorySize) / totalPhysicalMemorySize;
			jsonObject.put("PhysicalMemoryPct", (int) (Math.rint(pct * 100)));
			parentObject.put("OperatingSystem", jsonObject);
		} else {
			logger.error("Tomcat Mbean OperatingSystem does not exis!");
		}

		ObjectName javaLangMemory = getObjectName(javaLangMemoryPath);
		if (javaLangMemory != null) {
			Map<String, Object> jsonObject = new HashMap<String, Object>();
			for (String attribute : memoryAttributes) {
				// Each attribute is composite data, so its four sub-values are unpacked into a
				// nested map.
				CompositeDataSupport data = (CompositeDataSupport) mBeanServer.getAttribute(javaLangMemory, attribute);
				Map<String, Object> subJsonObject = new HashMap<String, Object>();
				subJsonObject.put(memorySubAttributes[0], (Long) data.get(memorySubAttributes[0]) / 1024);
				subJsonObject.put(memorySubAttributes[1], (Long) data.get(memorySubAttributes[1]) / 1024);
				subJsonObject.put(memorySubAttributes[2], (Long) data.get(memorySubAttributes[2]) / 1024);
				subJsonObject.put(memorySubAttributes[3], (Long) data.get(memorySubAttributes[3]) / 1024);
				jsonObject.put(attribute, subJsonObject);
			}
			parentObject.put("JavaLangMemory", jsonObject);
		} else {
			logger.error("Tomcat Mbean JavaLangMemory does not exis!");
		}
	}
}
