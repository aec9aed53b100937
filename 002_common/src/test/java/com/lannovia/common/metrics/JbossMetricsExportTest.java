/*
 * Runs JbossMetricsExport against stubs: an embedded Elasticsearch node receives the indexed
 * documents, and JbossServer serves JMX on a free port. Setup writes listener statistics into the
 * platform MBean server and starts the exporter with a 500 ms period and two pool names. The first
 * test then waits for a document and checks the converted figures. The other two tests drive
 * single methods by hand: one finds the default pool name, and one uses a JMX node that never
 * answers.
 */
package com.lannovia.common.metrics;

import static org.assertj.core.api.Assertions.assertThat;
import static org.awaitility.Awaitility.await;

import com.lannovia.common.metrics.undertow.JbossMetricsExport;
import com.lannovia.stubs.ElasticsearchNode;
import com.lannovia.stubs.JbossServer;

import java.lang.management.ManagementFactory;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import javax.management.Attribute;
import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.remote.JMXConnectorServer;

import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.node.Node;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.core.env.MapPropertySource;
import org.springframework.test.util.ReflectionTestUtils;
import org.springframework.test.util.TestSocketUtils;

@ExtendWith(OutputCaptureExtension.class)
class JbossMetricsExportTest {

	/**
	 * Shared prefix of the undertow listener MBean names; each listener key is appended to it.
	 */
	static final String LISTENER = "jboss.as:subsystem=undertow,server=default-server,";

	static Node node;
	static JMXConnectorServer jmx;

	@BeforeAll
	static void start() throws Exception {
		node = new ElasticsearchNode().start();
		int port = TestSocketUtils.findAvailableTcpPort();
		jmx = JbossServer.serve(port);
		MBeanServer mBeanServer = ManagementFactory.getPlatformMBeanServer();
		ObjectName https = new ObjectName(LISTENER + "https-listener=https");
		// Processing times are set in nanoseconds. 2_500_999_999 ns appears in the document as
		// 2500, so the value is converted to milliseconds and the fraction is dropped. Likewise
		// 1_200_000_000 becomes maxTime 1200.
		mBeanServer.setAttribute(https, new Attribute("processingTime", 2_500_999_999L));
		mBeanServer.setAttribute(https, new Attribute("maxProcessingTime", 1_200_000_000L));
		mBeanServer.setAttribute(https, new Attribute("requestCount", 7L));
		// The default http listener gets 3 requests, yet globalRequest expects requestCount 7. So
		// only the https listener's figures count there.
		mBeanServer.setAttribute(new ObjectName(LISTENER + "http-listener=default"), new Attribute("requestCount", 3L));

		AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext();
		// The two pool names are separated by a semicolon. The first test expects one entry named
		// connectionPool-dataSource and one named connectionPool-0.
		context.getEnvironment().getPropertySources().addFirst(new MapPropertySource("test", Map.of(
				"spring.application.name", "jboss",
				"com.lannovia.metrics.jboss.enabled", "true",
				"com.lannovia.metrics.jboss.global.request.period", "500",
				"com.lannovia.metrics.jmx.node", "127.0.0.1:" + port,
				"com.lannovia.metrics.jboss.dbcp.jmx", "org.apache.commons.dbcp2:name=dataSource,type=BasicDataSource;"
						+ "org.apache.commons.dbcp2:name=missing,type=BasicDataSource")));
		context.register(JbossMetricsExport.class);
		context.refresh();
	}

	@AfterAll
	static void stop() throws Exception {
		jmx.stop();
		node.close();
	}

	@Test
	@SuppressWarnings("unchecked")
	void switchesStatisticsOnThenIndexesRemoteFigures() throws Exception {
		// Repeats the search until a document with serverInfo appears or 30 seconds pass. Errors
		// are ignored meanwhile, since the index may not exist yet.
		SearchResponse found = await().atMost(Duration.ofSeconds(30)).ignoreExceptions().until(() -> node.client()
				.prepareSearch("tomcatbeat-*").setQuery(QueryBuilders.existsQuery("serverInfo")).get(),
				response -> response.getHits().getTotalHits() > 0);

		// The exporter must have switched undertow statistics on. The attribute reads back as the
		// string "true".
		assertThat(ManagementFactory.getPlatformMBeanServer()
				.getAttribute(new ObjectName("jboss.as:subsystem=undertow"), "statisticsEnabled")).isEqualTo("true");
		Map<String, Object> document = found.getHits().getAt(0).getSourceAsMap();
		assertThat(document).containsEntry("serverInfo", "WildFly Full/26.1.3.Final")
				.containsEntry("@server", "127.0.0.1:8080").containsEntry("@application",
						"jboss-" + InetAddress.getLocalHost().getHostName())
				.containsKeys("@ip", "@timestamp", "OperatingSystem", "JavaLangMemory");
		// Only the millisecond figures are kept, and the maximum time appears under maxTime
		// instead of maxProcessingTime.
		assertThat((Map<String, Object>) document.get("globalRequest")).containsEntry("processingTime", 2500)
				.containsEntry("maxTime", 1200).containsEntry("requestCount", 7).doesNotContainKey("maxProcessingTime");
		assertThat((Map<String, Object>) document.get("threadPool")).containsEntry("maxThreads", 0);
		assertThat((Map<String, Object>) document.get("connectionPool-dataSource")).containsEntry("MaxActive", 8)
				.containsEntry("Idle", 0).containsEntry("ReturnedCount", 0);
		// The second configured pool still yields an entry, keyed connectionPool-0, with zero
		// figures.
		assertThat((Map<String, Object>) document.get("connectionPool-0")).containsEntry("MaxActive", 0)
				.containsEntry("MaxIdle", 0);
	}

	@Test
	void defaultPoolNameFindsTheDbcpPool() {
		// A separate context without the jboss properties, closed by try-with-resources.
		try (AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext()) {
			context.getEnvironment().getPropertySources().addFirst(new MapPropertySource("test",
					Map.of("spring.application.name", "jboss")));
			context.register(JbossMetricsExport.class);
			context.refresh();
			JbossMetricsExport exporter = context.getBean(JbossMetricsExport.class);
			// Set by hand so that processConnectionPool reads the platform server directly,
			// without any JMX connection.
			exporter.mBeanServer = ManagementFactory.getPlatformMBeanServer();
			Map<String, Object> document = new HashMap<>();

			// Calls the private method by reflection. With no pool list configured, the default
			// name must find exactly the dataSource pool.
			ReflectionTestUtils.invokeMethod(exporter, "processConnectionPool", document);

			assertThat(document).containsOnlyKeys("connectionPool-dataSource");
		}
	}

	@Test
	void silentJmxNodeIsLoggedWithinTheTimeout(CapturedOutput output) throws Exception {
		// The socket is bound with a backlog of 1 and never accepted from, so a JMX client
		// connects but gets no reply.
		try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			JbossMetricsExport exporter = new JbossMetricsExport();
			exporter.jmxNode = "127.0.0.1:" + silent.getLocalPort();
			// Shortens the exporter's timeout to 1000 ms, and the check below allows 3000 ms for
			// initJmx to give up.
			ReflectionTestUtils.setField(exporter, "jmxNodeTimeout", 1000L);

			long start = System.currentTimeMillis();
			exporter.initJmx();

			assertThat(System.currentTimeMillis() - start).isLessThan(3000);
			// After a timeout, mBeanServer stays null and the failure is logged with a
			// TimeoutException instead of being thrown.
			assertThat(exporter.mBeanServer).isNull();
			assertThat(output.getOut()).contains("init jmx", "TimeoutException");
		}
	}
}
