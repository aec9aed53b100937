/*
 * Periodically samples JBoss and Undertow management MBeans, plus a configurable set of
 * connection-pool MBeans, over JMX and indexes one flat document per run into Elasticsearch. After
 * injection, init runs the inherited JMX and Elasticsearch setup once. processMetrics then runs on
 * a fixed schedule and builds a map that each process helper adds keys to, before the map becomes
 * the index request source. Everything is gated on the enabled property, and the MBean server,
 * client and lookup helpers come from MetricsExport. JMX metrics are added only once Undertow
 * statistics already read as enabled.
 */
package com.lannovia.common.metrics.undertow;

import com.lannovia.common.metrics.MetricsExport;

import java.io.IOException;
import java.net.InetAddress;
import java.util.HashMap;
import java.util.Map;

import javax.annotation.PostConstruct;
import javax.management.Attribute;
import javax.management.AttributeNotFoundException;
import javax.management.InstanceNotFoundException;
import javax.management.IntrospectionException;
import javax.management.InvalidAttributeValueException;
import javax.management.MBeanException;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;
import javax.management.ReflectionException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.elasticsearch.action.index.IndexRequestBuilder;
import org.elasticsearch.action.index.IndexResponse;
import org.elasticsearch.rest.RestStatus;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.scheduling.annotation.EnableScheduling;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

@Component
@EnableScheduling
public class JbossMetricsExport extends MetricsExport {

	private Logger log = LogManager.getLogger(JbossMetricsExport.class);
	/**
	 * ObjectName patterns passed to getObjectNameByPattern; the wildcard patterns match whichever
	 * listener or server name is registered.
	 */
	private final String undertowStatisticsPath = "jboss.as:subsystem=undertow";
	private final String serverPath = "jboss.as:*,management-root=server";
	private final String serverBindingHttpPath = "jboss.as:*,socket-binding=http,socket-binding-group=standard-sockets";
	private final String serverBindingHttpsPath = "jboss.as:*,socket-binding=https,socket-binding-group=standard-sockets";
	private final String httpGlobalRequestProcessorPath = "jboss.as:*,http-listener=*,server=*,subsystem=undertow";
	private final String httpsGlobalRequestProcessorPath = "jboss.as:*,https-listener=*,server=*,subsystem=undertow";
	/**
	 * The default names one DBCP2 BasicDataSource; several patterns can be joined with the
	 * inherited SEMICOLON separator, and processConnectionPool handles each one separately.
	 */
	@Value("${com.lannovia.metrics.jboss.dbcp.jmx:org.apache.commons.dbcp2:name=dataSource,type=BasicDataSource}")
	private String connectionPoolPath;

	private final String undertowStatisticsAttribute = "statisticsEnabled";
	/**
	 * Read by index: elements 0 and 1 are read and joined into one string value.
	 */
	private final String[] serverAttributes = new String[] { "productName", "productVersion" };
	private final String[] serverBingingAttributes = new String[] { "boundAddress", "boundPort" };
	/**
	 * processingTime and maxProcessingTime are scaled down before storing; the others are copied
	 * as the MBean returns them.
	 */
	private final String[] globalRequestProcessorAttributes = new String[] { "bytesReceived", "bytesSent", "errorCount", "processingTime", "maxProcessingTime", "requestCount" };
	private final String[] threadPoolAttributes = new String[] { "connectionCount", "maxConnections", "currentThreadCount", "maxThreads", "currentThreadsBusy" };
	/**
	 * MaxTotal and NumIdle are stored under the keys MaxActive and Idle, so found pools carry the
	 * same keys as the zero-filled fallback map.
	 */
	private final String[] connectionPoolAttributes = new String[] { "NumActive", "MaxTotal", "MinIdle", "NumIdle", "MaxIdle" };

	private final String serverAttribute = "serverInfo";
	
	private final String type = "doc";
	private final String application = "@application";
	private final String ip = "@ip";
	private final String server = "@server";
	private final String timestamp = "@timestamp";

	@Value("${com.lannovia.metrics.jboss.enabled:false}")
	private boolean enabled;
	/**
	 * Prefix of the target index; getIndexPattern's result is appended to it on each run.
	 */
	@Value("${com.lannovia.metrics.jboss.index:tomcatbeat-}")
	private String indexName;

	@PostConstruct
	private void init() {
		// When disabled nothing is initialised, and processMetrics also returns at once, so the
		// scheduled task does nothing.
		if (enabled) {
			initJmx();
			initElastic();
		}
	}

	/**
	 * By default runs every 30000 ms, the first time 5000 ms after scheduling starts; only the
	 * rate is configurable.
	 */
	@Scheduled(fixedRateString = "${com.lannovia.metrics.jboss.global.request.period:30000}", initialDelay = 5000)
	private void processMetrics()
			throws InvalidAttributeValueException, InstanceNotFoundException, AttributeNotFoundException, IntrospectionException, MBeanException, ReflectionException, IOException,
			MalformedObjectNameException {
		if (enabled) {
			// The result is ignored here, so this call can switch statistics on even when
			// Elasticsearch is unreachable.
			enableUndertowStatistics();
			// Indexing proceeds only when the inherited client exists and has at least one
			// connected node; otherwise the run just logs.
			if (client != null && client.connectedNodes().size() > 0) {
				IndexRequestBuilder indexRequestBuilder = client.prepareIndex(indexName + getIndexPattern(), type);
				Map<String, Object> jsonObject = new HashMap<String, Object>();
				// The host name is appended to the application name, e.g. application orders on
				// host app01 gives orders-app01.
				jsonObject.put(application, applicationName + "-" + InetAddress.getLocalHost().getHostName());
				InetAddress inetAddress = InetAddress.getLocalHost();
				jsonObject.put(ip, inetAddress.getHostAddress());
				jsonObject.put(timestamp, getIndexTimestamp());
				// False when the Undertow MBean is missing or statistics were just switched on;
				// the document is then indexed with only the identity fields and timestamp.
				if (enableUndertowStatistics()) {
					processServerMetrics(jsonObject);
					processServerBindingMetrics(jsonObject);
					processMemory(jsonObject);
					processGlobalRequestMetrics(jsonObject);
					processThreadPool(jsonObject);
					processConnectionPool(jsonObject);
				}
				// actionGet blocks until Elasticsearch answers; any status other than CREATED is
				// logged and not retried.
				IndexResponse response = indexRequestBuilder.setSource(jsonObject).execute().actionGet();
				if(response.status() != RestStatus.CREATED) {
					log.error("JbossMetricsExport Fail(status : " + response.status().name() + ")!");
				}
			} else {
				log.error("TransportClient(Elasticsearch) does not exis!");
			}
		}
	}

	/**
	 * Returns true only if the Undertow subsystem MBean exists and its statisticsEnabled value is
	 * null or reads as true. Any other value, since Boolean.valueOf treats anything but "true" as
	 * false, is overwritten with true and false is returned, so metrics stay skipped until a
	 * restart, as the log says.
	 */
	private boolean enableUndertowStatistics()
			throws InvalidAttributeValueException, InstanceNotFoundException, AttributeNotFoundException, MBeanException, ReflectionException, IntrospectionException, IOException, MalformedObjectNameException {
		ObjectName undertowStatistics = getObjectNameByPattern(undertowStatisticsPath);
		if (undertowStatistics != null) {
			Object undertowStatisticsValue = mBeanServer.getAttribute(undertowStatistics, undertowStatisticsAttribute);
			if (undertowStatisticsValue != null && !Boolean.valueOf(undertowStatisticsValue.toString())) {
				Attribute enableStatistics = new Attribute(undertowStatisticsAttribute, "true");
				mBeanServer.setAttribute(undertowStatistics, enableStatistics);
				log.error("Enable Undertow Statistics System must restart so JbossMetricsExport can be work!");
				return false;
			}
			return true;
		}
		return false;
	}

	private void processServerMetrics(Map<String, Object> parentObject)
			throws InstanceNotFoundException, AttributeNotFoundException, ReflectionException, MBeanException, IOException, MalformedObjectNameException {
		ObjectName jbossServer = getObjectNameByPattern(serverPath);
		if (jbossServer != null) {
			// Stored as productName/productVersion in one string, e.g. values X and 1.0 give
			// X/1.0.
			parentObject.put(this.serverAttribute, mBeanServer.getAttribute(jbossServer, serverAttributes[0]) + "/" + mBeanServer.getAttribute(jbossServer, serverAttributes[1]));
		} else {
			log.error("Jboss Undertow Mbean Server does not exis!");
		}
	}

	private void processServerBindingMetrics(Map<String, Object> parentObject)
			throws InstanceNotFoundException, AttributeNotFoundException, ReflectionException, MBeanException, IOException, MalformedObjectNameException {
		ObjectName serverBinding = getObjectNameByPattern(serverBindingHttpPath);
		if (serverBinding != null) {
			// Only the HTTP binding is read; boundAddress and boundPort are joined with a colon.
			parentObject.put(server, mBeanServer.getAttribute(serverBinding, serverBingingAttributes[0]) + ":" + mBeanServer.getAttribute(serverBinding, serverBingingAttributes[1]));
		} else {
			log.error("Jboss Undertow Mbean Server does not exis!");
		}
	}

	private void processGlobalRequestMetrics(Map<String, Object> parentObject)
			throws InstanceNotFoundException, AttributeNotFoundException, ReflectionException, MBeanException, IOException, MalformedObjectNameException {
		// The HTTPS listener is preferred; the HTTP listener is looked up only when no HTTPS match
		// exists, so at most one listener's counters are reported.
		ObjectName httpsJbossGlobalRequestProcessor = getObjectNameByPattern(httpsGlobalRequestProcessorPath);
		if (httpsJbossGlobalRequestProcessor != null) {
			Map<String, Object> jsonObject = new HashMap<String, Object>();
			for (String atribute : globalRequestProcessorAttributes) {
				if (atribute.equalsIgnoreCase("processingTime")) {
					// Integer division by 1000000 truncates, e.g. 2500000 becomes 2; a value whose
					// text is not a whole number throws NumberFormatException out of the scheduled
					// run.
					Long value = Long.valueOf(mBeanServer.getAttribute(httpsJbossGlobalRequestProcessor, atribute).toString()) / 1000000;
					jsonObject.put(atribute, value);
				} else if (atribute.equalsIgnoreCase("maxProcessingTime")) {
					Long value = Long.valueOf(mBeanServer.getAttribute(httpsJbossGlobalRequestProcessor, atribute).toString()) / 1000000;
					// Stored under maxTime rather than under the attribute name.
					jsonObject.put("maxTime", value);
				} else {
					jsonObject.put(atribute, mBeanServer.getAttribute(httpsJbossGlobalRequestProcessor, atribute));
				}
			}
			parentObject.put("globalRequest", jsonObject);
		} else {
			// Same mapping as the HTTPS branch, so either branch produces the same globalRequest
			// keys.
			ObjectName httpJbossGlobalRequestProcessor = getObjectNameByPattern(httpGlobalRequestProcessorPath);
			if (httpJbossGlobalRequestProcessor != null) {
				Map<String, Object> jsonObject = new HashMap<String, Object>();
				for (String atribute : globalRequestProcessorAttributes) {
					if (atribute.equalsIgnoreCase("processingTime")) {
						Long value = Long.valueOf(mBeanServer.getAttribute(httpJbossGlobalRequestProcessor, atribute).toString()) / 1000000;
						jsonObject.put(atribute, value);
					} else if (atribute.equalsIgnoreCase("maxProcessingTime")) {
						Long value = Long.valueOf(mBeanServer.getAttribute(httpJbossGlobalRequestProcessor, atribute).toString()) / 1000000;
						jsonObject.put("maxTime", value);
					} else {
						jsonObject.put(atribute, mBeanServer.getAttribute(httpJbossGlobalRequestProcessor, atribute));
					}

				}
				parentObject.put("globalRequest", jsonObject);
			} else {
				log.error("Jboss Undertow Mbean GlobalRequestProcessor does not exis!");
			}
		}
	}

	/**
	 * Writes 0 for each thread-pool attribute without reading any MBean, so the threadPool object
	 * always has the same keys.
	 */
	private void processThreadPool(Map<String, Object> parentObject) throws InstanceNotFoundException, AttributeNotFoundException, ReflectionException, MBeanException {
		Map<String, Object> jsonObject = new HashMap<String, Object>();
		for (String atribute : threadPoolAttributes) {
			jsonObject.put(atribute, 0);
		}
		parentObject.put("threadPool", jsonObject);
	}

	private void processConnectionPool(Map<String, Object> parentObject) throws InstanceNotFoundException, AttributeNotFoundException, ReflectionException, MBeanException, IOException, MalformedObjectNameException {
		// Each separated pattern yields one connectionPool entry, whether or not its MBean is
		// found.
		String[] connectionPools = connectionPoolPath.split(SEMICOLON);
		int index = 0;
		for (String connectionPool : connectionPools) {
			ObjectName dbcpConnectionPool = getObjectNameByPattern(connectionPool);
			if (dbcpConnectionPool != null) {
				Map<String, Object> jsonObject = new HashMap<String, Object>();
				for (String atribute : connectionPoolAttributes) {
					if (atribute.equalsIgnoreCase("MaxTotal")) {
						jsonObject.put("MaxActive", mBeanServer.getAttribute(dbcpConnectionPool, atribute));
					} else if (atribute.equalsIgnoreCase("NumIdle")) {
						jsonObject.put("Idle", mBeanServer.getAttribute(dbcpConnectionPool, atribute));
					} else {
						jsonObject.put(atribute, mBeanServer.getAttribute(dbcpConnectionPool, atribute));
					}
				}
				// Not read from the MBean; always 0.
				jsonObject.put("ReturnedCount", 0);
				// Keyed by the ObjectName's name property, e.g. the default pattern gives
				// connectionPool-dataSource; two pools with the same name overwrite each other.
				parentObject.put("connectionPool-" + dbcpConnectionPool.getKeyProperty("name"), jsonObject);
			} else {
				Map<String, Object> jsonObject = new HashMap<String, Object>();
				jsonObject.put("NumActive", 0);
				jsonObject.put("MaxActive", 0);
				jsonObject.put("MinIdle", 0);
				jsonObject.put("Idle", 0);
				jsonObject.put("MaxIdle", 0);
				jsonObject.put("ReturnedCount", 0);
				// Missing pools are numbered by a counter that advances only here, e.g. patterns
				// found, missing, missing give connectionPool-<name>, connectionPool-0 and
				// connectionPool-1.
				parentObject.put("connectionPool-" + index++, jsonObject);
				log.error("Jboss Mbean ConnectionPool does not exis!");
			}
		}
	}

}
