/*
 * Scheduled component that, when the enabled flag is set, periodically collects Tomcat and JVM
 * metrics over JMX and indexes them into Elasticsearch. At construction it runs initJmx and then
 * initElastic from the base class. Each tick builds one map with identity fields plus server,
 * memory, request, thread-pool and JDBC-pool sections. It then indexes that map into a daily index
 * named indexName plus the date suffix. Each section reads the shared mBeanServer and resolves its
 * MBean through the base class's cached lookup.
 */
package com.lannovia.common.metrics.tomcat;

import com.lannovia.common.metrics.MetricsExport;

import java.io.IOException;
import java.net.InetAddress;
import java.util.HashMap;
import java.util.Map;

import javax.annotation.PostConstruct;
import javax.management.AttributeNotFoundException;
import javax.management.InstanceNotFoundException;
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
public class TomcatMetricsExport extends MetricsExport {

	private Logger log = LogManager.getLogger(TomcatMetricsExport.class);

	private final String serverPath = "Tomcat:type=Server";
	/**
	 * The wildcard matches the MBean of any connector, but only the first match found is reported.
	 */
	private final String globalRequestProcessorPath = "Tomcat:*,type=GlobalRequestProcessor";
	private final String threadPoolPath = "Tomcat:*,type=ThreadPool";
	/**
	 * An exact name with no wildcard, found only when a connection pool is registered under it.
	 */
	private final String connectionPoolPath = "org.apache.tomcat.jdbc.pool.jmx:name=dataSourceMBean,type=ConnectionPool";
	private final String serverAttribute = "serverInfo";
	private final String[] globalRequestProcessorAttributes = { "bytesReceived", "bytesSent", "errorCount",
			"processingTime", "maxTime", "requestCount" };
	private final String[] threadPoolAttributes = { "connectionCount", "maxConnections", "currentThreadCount",
			"maxThreads", "currentThreadsBusy" };
	private final String[] connectionPoolAttributes = { "NumActive", "MaxActive", "MinIdle", "Idle", "MaxIdle",
			"ReturnedCount" };

	/**
	 * The Elasticsearch mapping type, followed by the document keys that identify the source.
	 */
	private final String type = "doc";
	private final String application = "@application";
	private final String ip = "@ip";
	private final String server = "@server";
	private final String timestamp = "@timestamp";

	/**
	 * Checked both at startup and on every tick, so a disabled exporter never connects or sends.
	 */
	@Value("${com.lannovia.metrics.tomcat.enabled:false}")
	private boolean enabled;

	@Value("${com.lannovia.metrics.tomcat.index:tomcatbeat-}")
	private String indexName;

	@Value("${server.address:0.0.0.0}:${server.port:8080}")
	private String address;

	@PostConstruct
	private void init() {
		if (enabled) {
			initJmx();
			initElastic();
		}
	}

	/**
	 * Default period is 30000 ms, with the first run 5000 ms after startup.
	 */
	@Scheduled(fixedRateString = "${com.lannovia.metrics.tomcat.global.request.period:30000}", initialDelay = 5000)
	private void processMetrics() throws InstanceNotFoundException, AttributeNotFoundException, ReflectionException,
			MBeanException, IOException, MalformedObjectNameException {
		if (enabled) {
			// Skips the tick with an error log unless the client exists and reaches at least one
			// node, so no document is built while Elasticsearch is unreachable.
			if (client != null && client.connectedNodes().size() > 0) {

				IndexRequestBuilder indexRequestBuilder = client.prepareIndex(indexName + getIndexPattern(), type);
				Map<String, Object> jsonObject = new HashMap<String, Object>();
				// For example, application orders on host web1 gives orders-web1.
				jsonObject.put(application, applicationName + "-" + InetAddress.getLocalHost().getHostName());
				InetAddress inetAddress = InetAddress.getLocalHost();
				jsonObject.put(ip, inetAddress.getHostAddress());
				jsonObject.put(server, address);
				jsonObject.put(timestamp, getIndexTimestamp());

				// A missing MBean only logs and leaves its section out. An exception from an
				// attribute read propagates and aborts the tick before anything is indexed.
				processServerMetrics(jsonObject);
				processMemory(jsonObject);
				processGlobalRequestMetrics(jsonObject);
				processThreadPool(jsonObject);
				processConnectionPool(jsonObject);

				// actionGet blocks until the response arrives; any status other than CREATED is
				// logged by name.
				IndexResponse response = indexRequestBuilder.setSource(jsonObject).execute().actionGet();
				if (response.status() != RestStatus.CREATED) {
					log.error("TomcatMetricsExport Fail(status : " + response.status().name() + ")!");
				}
			} else {
				log.error("TransportClient(Elasticsearch) does not exis!");
			}
		}
	}

	private void processServerMetrics(Map<String, Object> parentObject)
			throws InstanceNotFoundException, AttributeNotFoundException, ReflectionException, MBeanException,
			IOException, MalformedObjectNameException {
		ObjectName tomcatServer = getObjectNameByPattern(serverPath);
		if (tomcatServer != null) {
			// The serverInfo value goes at the top level of the document, not into a nested
			// section.
			parentObject.put(serverAttribute, mBeanServer.getAttribute(tomcatServer, serverAttribute));
		} else {
			log.error("Tomcat Mbean Server does not exis!");
		}
	}

	/**
	 * Attribute values are copied as returned, without the KB conversion processMemory applies.
	 */
	private void processGlobalRequestMetrics(Map<String, Object> parentObject)
			throws InstanceNotFoundException, AttributeNotFoundException, ReflectionException, MBeanException,
			IOException, MalformedObjectNameException {
		ObjectName tomcatGlobalRequestProcessor = getObjectNameByPattern(globalRequestProcessorPath);
		if (tomcatGlobalRequestProcessor != null) {
			Map<String, Object> jsonObject = new HashMap<String, Object>();
			for (String attribute : globalRequestProcessorAttributes) {
				jsonObject.put(attribute, mBeanServer.getAttribute(tomcatGlobalRequestProcessor, attribute));
			}
			parentObject.put("globalRequest", jsonObject);
		} else {
			log.error("Tomcat Mbean GlobalRequestProcessor does not exis!");
		}
	}

	/**
	 * Copies the connection and thread counts of the first matching connector's pool into
	 * threadPool.
	 */
	private void processThreadPool(Map<String, Object> parentObject)
			throws InstanceNotFoundException, AttributeNotFoundException, ReflectionException, MBeanException,
			IOException, MalformedObjectNameException {
		ObjectName tomcatThreadPool = getObjectNameByPattern(threadPoolPath);
		if (tomcatThreadPool != null) {
			Map<String, Object> jsonObject = new HashMap<String, Object>();
			for (String attribute : threadPoolAttributes) {
				jsonObject.put(attribute, mBeanServer.getAttribute(tomcatThreadPool, attribute));
			}
			parentObject.put("threadPool", jsonObject);
		} else {
			log.error("Tomcat Mbean ThreadPool does not exis!");
		}
	}

	/**
	 * Copies active, idle and returned counts of the named pool into connectionPool.
	 */
	private void processConnectionPool(Map<String, Object> parentObject)
			throws InstanceNotFoundException, AttributeNotFoundException, ReflectionException, MBeanException,
			IOException, MalformedObjectNameException {
		ObjectName tomcatConnectionPool = getObjectNameByPattern(connectionPoolPath);
		if (tomcatConnectionPool != null) {
			Map<String, Object> jsonObject = new HashMap<String, Object>();
			for (String attribute : connectionPoolAttributes) {
				jsonObject.put(attribute, mBeanServer.getAttribute(tomcatConnectionPool, attribute));
			}
			parentObject.put("connectionPool", jsonObject);
		} else {
			log.error("Tomcat Mbean ConnectionPool does not exis!");
		}
	}
}
