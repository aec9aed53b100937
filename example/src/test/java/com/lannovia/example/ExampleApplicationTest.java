/*
 * Runs the full example on a random port with an embedded Kafka broker and an embedded
 * Elasticsearch node. It checks the library's effects from outside: trace lines for inbound,
 * outbound, SQL and Kafka calls, audit records and how they are routed, metrics indexed into
 * Elasticsearch, GMT+8 date handling and the data source guard. Most checks read captured standard
 * output. Many of them wait for a line, because trace and audit output can arrive after the call
 * returns.
 */
package com.lannovia.example;

import static org.assertj.core.api.Assertions.assertThat;
import static org.awaitility.Awaitility.await;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.lannovia.cbp.biz.bean.RestServiceRequest;
import com.lannovia.common.auditlog.aspect.AuditTxAspect;
import com.lannovia.common.logger.EsunLogger;
import com.lannovia.common.tracelog.interceptor.ContentCacheRequestBodyAdvice;
import com.lannovia.common.tracelog.interceptor.InboundHttpServletRequestInterceptor;
import com.lannovia.stubs.ElasticsearchNode;

import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;
import java.sql.Types;
import java.time.Duration;
import java.time.Instant;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.sql.DataSource;

import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.ThreadContext;
import org.apache.logging.log4j.core.config.Configurator;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.node.Node;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.jdbc.BadSqlGrammarException;
import org.springframework.jdbc.CannotGetJdbcConnectionException;
import org.springframework.jdbc.core.CallableStatementCallback;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.DataSourceUtils;
import org.springframework.kafka.test.context.EmbeddedKafka;
import org.springframework.mock.http.MockHttpInputMessage;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.test.util.AopTestUtils;
import org.springframework.test.util.ReflectionTestUtils;
import org.springframework.test.util.TestSocketUtils;
import org.springframework.web.client.ResourceAccessException;
import org.springframework.web.client.RestTemplate;

@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT, properties = "spring.jmx.enabled=true")
@EmbeddedKafka(bootstrapServersProperty = "example.kafka.bootstrap-servers")
@ExtendWith(OutputCaptureExtension.class)
class ExampleApplicationTest {

	/**
	 * Header JSON with its closing brace left off, so callers can close it or append a status. The
	 * first %s is msgNo and the second is unitCode. txnTime 08:00 in GMT+8 is 00:00 UTC.
	 */
	static final String HEADER = "{\"msgNo\":\"%s\",\"txnCode\":\"TX01\",\"txnTime\":\"2024-01-02 08:00:00\","
			+ "\"senderCode\":\"S1\",\"receiverCode\":\"R1\",\"operatorCode\":\"OP1\",\"unitCode\":\"%s\"";

	@Autowired
	TestRestTemplate http;

	@Autowired
	RestTemplate restTemplate;

	@Autowired
	JdbcTemplate jdbcTemplate;

	@Autowired
	DataSource dataSource;

	@Autowired
	AuditTxAspect auditTxAspect;

	@Autowired
	KafkaProducer<String, String> kafkaProducer;

	@Autowired
	InboundHttpServletRequestInterceptor inboundInterceptor;

	@Autowired
	ContentCacheRequestBodyAdvice contentCacheAdvice;

	static Node elasticsearch;

	@BeforeAll
	static void startElasticsearch() throws Exception {
		elasticsearch = new ElasticsearchNode().start();
	}

	@AfterAll
	static void stopElasticsearch() throws Exception {
		elasticsearch.close();
	}

	/**
	 * Posts JSON. A null traceId leaves the header out, so the service starts its own trace.
	 */
	ResponseEntity<String> post(String path, String json, String traceId) {
		HttpHeaders headers = new HttpHeaders();
		headers.setContentType(MediaType.APPLICATION_JSON);
		if (traceId != null) {
			headers.set("X-B3-TraceId", traceId);
		}
		return http.postForEntity(path, new HttpEntity<>(json, headers), String.class);
	}

	static String tx(String msgNo, String unitCode) {
		return "{\"header\":" + String.format(HEADER, msgNo, unitCode) + "},\"requestBody\":{\"item\":1}}";
	}

	static String audit(String msgNo, String status) {
		return String.format(HEADER, msgNo, "U1") + ",\"status\":\"" + status + "\"}";
	}

	/**
	 * Polls for up to 10 seconds before failing.
	 */
	static void awaitLine(CapturedOutput output, String regex) {
		await().atMost(Duration.ofSeconds(10)).untilAsserted(() -> assertThat(output.getOut()).containsPattern(regex));
	}

	@Test
	void txIsTracedAndAuditedUnderTheCallersTraceId(CapturedOutput output) {
		ResponseEntity<String> response = post("/tx", tx("M-TX", "U1"), "trace-tx");

		assertThat(response.getStatusCode()).isEqualTo(HttpStatus.OK);
		assertThat(response.getBody()).contains("\"resultCode\":\"0000\"", "apple", "pong");
		assertThat(response.getHeaders().getFirst("X-B3-TraceId")).isEqualTo("trace-tx");
		// The audit record of a successful /tx has status Y and carries the request body as an
		// escaped JSON string.
		awaitLine(output, "kafka4j .*\"msgNo\":\"M-TX\".*\"unitCode\":\"U1\",\"status\":\"Y\".*\"requestBody\":\"\\{\\\\\"item\\\\\":1}\"");
		// The spans show the nesting: /tx is span 1, its outbound /ping call is 1.1, and the
		// inbound /ping handled by this same service continues as 1.1, all under the caller's
		// trace id. The SQL lines carry span 1 and rows containing apple and cherry.
		assertThat(output.getOut())
				.containsPattern("TraceSql trace-tx 1 .*\"sqlStatement\":\"select id, name from item order by id\"")
				.containsPattern("TraceSql trace-tx .*cherry")
				.containsPattern("Outbound trace-tx 1 1.1 - \\{\"queryStr\":\"http://.*/ping\",\"type\":\"Http\"")
				.containsPattern("Inbound trace-tx 1.1 +- \\{\"queryStr\":\"/ping\"")
				.containsPattern("Inbound trace-tx 1 .*\"queryStr\":\"/tx\",\"type\":\"Http\",\"body\":\"\\{\\\\\"header.*M-TX");
	}

	@Test
	@SuppressWarnings("unchecked")
	void tomcatMetricsAreIndexedEachPeriod() throws Exception {
		// Makes one request first, so the requestCount range query has something to match.
		http.getForObject("/ping", String.class);
		SearchResponse found = await().atMost(Duration.ofSeconds(30)).ignoreExceptions().until(() -> elasticsearch.client()
				.prepareSearch("tomcatbeat-*").setQuery(QueryBuilders.rangeQuery("globalRequest.requestCount").gte(1)).get(),
				response -> response.getHits().getTotalHits() > 0);

		Map<String, Object> document = found.getHits().getAt(0).getSourceAsMap();
		assertThat((String) document.get("serverInfo")).startsWith("Apache Tomcat/");
		assertThat(document).containsEntry("@application", "example-" + InetAddress.getLocalHost().getHostName())
				.containsKeys("@ip", "@server", "@timestamp", "JavaLangMemory");
		assertThat((Map<String, Object>) document.get("OperatingSystem")).containsKey("PhysicalMemoryPct");
		assertThat((Map<String, Object>) document.get("threadPool")).containsEntry("maxThreads", 200);
		// The pool section must expose MaxActive 100 and a ReturnedCount key.
		assertThat((Map<String, Object>) document.get("connectionPool")).containsEntry("MaxActive", 100)
				.containsKey("ReturnedCount");
	}

	@Test
	void kafkaRecordCarriesTheRequestsTraceToTheConsumer(CapturedOutput output) {
		// The Kafka send inside /tx is span 1's second outbound call, so it gets 1.2, after
		// /ping's 1.1. The poll thread's inbound line continues that same trace and span.
		post("/tx", tx("M-KAFKA", "U1"), "trace-kafka");

		assertThat(output.getOut()).containsPattern(
				"Outbound trace-kafka 1 1.2 - \\{\"queryStr\":\"Send to kafka server\",\"type\":\"Kafka\",\"body\":\"M-KAFKA,\\{");
		awaitLine(output, "\\[kafka-poll] Inbound trace-kafka 1.2 +- \\{\"queryStr\":\"Receive from kafka server\",\"type\":\"Kafka\","
				+ "\"body\":\".*key.*M-KAFKA");
	}

	@Test
	void sendOutsideARequestStartsItsOwnTraceThatThePollAdopts(CapturedOutput output) throws Exception {
		// Sent from the test thread with no trace in ThreadContext, so the producer logs under a
		// freshly generated 36-character id. The assertion below shows nothing is left behind in
		// ThreadContext.
		kafkaProducer.send(new ProducerRecord<>(KafkaPollLoop.TOPIC, "M-OUTSIDE", "{}")).get();

		assertThat(ThreadContext.getContext()).isEmpty();
		Matcher send = Pattern.compile("Outbound ([0-9a-f-]{36}) 1 +- \\{\"queryStr\":\"Send to kafka server\"")
				.matcher(output.getOut());
		assertThat(send.find()).isTrue();
		// The poll thread's inbound line uses that same generated id with span 1.1.
		awaitLine(output, "\\[kafka-poll] Inbound " + send.group(1) + " 1.1 +- .*M-OUTSIDE");
	}

	@Test
	void refusedHeaderIsAnsweredAndAuditedAsFailure(CapturedOutput output) {
		// Dropping msgNo and sending a five-character unitCode gives two field errors. No trace id
		// is sent.
		ResponseEntity<String> response = post("/tx", tx("M-NONE", "U12345").replace("\"msgNo\":\"M-NONE\",", ""), null);

		assertThat(response.getStatusCode()).isEqualTo(HttpStatus.BAD_REQUEST);
		assertThat(response.getBody()).contains("msgNo field is null!", "unitCode field length is 1 to 4 character!");
		// A refused request is still audited, with status N, the field errors and the refusal
		// description as throwableMsg.
		awaitLine(output, "kafka4j .*\"status\":\"N\".*unitCode field length.*\"throwableMsg\":\"Request refused\"");
	}

	@Test
	void txnTimeIsReadAndWrittenInGmt8() throws Exception {
		ObjectMapper mapper = new ObjectMapper();
		RestServiceRequest<?> request = mapper.readValue(tx("M-1", "U1"), RestServiceRequest.class);

		// The text's 08:00:00 is read as 00:00 UTC and written back unchanged, so reading and
		// writing both use GMT+8.
		assertThat(request.getHeader().getTxnTime()).isEqualTo(Date.from(Instant.parse("2024-01-02T00:00:00Z")));
		assertThat(mapper.writeValueAsString(request)).contains("\"txnTime\":\"2024-01-02 08:00:00\"");
	}

	@Test
	void auditByCallDeliversValidRecordsAndRefusesOthers(CapturedOutput output) {
		assertThat(post("/audit", audit("M-AUDIT", "Y"), null).getStatusCode()).isEqualTo(HttpStatus.OK);
		awaitLine(output, "kafka4j .*\"msgNo\":\"M-AUDIT\"");

		ResponseEntity<String> refused = post("/audit", audit("M-REFUSED", "X"), null);
		assertThat(refused.getStatusCode()).isEqualTo(HttpStatus.BAD_REQUEST);
		// A refused record is answered with its field errors and target, and never reaches the
		// audit output.
		assertThat(refused.getBody()).contains("\"status\":\"status field must be Y/N!\"", "\"target\":");
		assertThat(output.getOut()).doesNotContain("M-REFUSED\"");
	}

	@Test
	void auditTypeChoosesTheLogger(CapturedOutput output) {
		// The aspect bean is a proxy, so the field is set on its target. The finally block
		// restores kafka4j, so later tests route as usual.
		Object aspect = AopTestUtils.getTargetObject(auditTxAspect);
		try {
			// With type logger, the record is written under the aspect's own logger name.
			ReflectionTestUtils.setField(aspect, "kafkaType", "logger");
			post("/audit", audit("M-LOGGER", "Y"), null);
			awaitLine(output, "AuditTxAspect .*\"msgNo\":\"M-LOGGER\"");

			// The type file is refused with an error line, and the record is not written.
			ReflectionTestUtils.setField(aspect, "kafkaType", "file");
			post("/audit", audit("M-FILE", "Y"), null);
			awaitLine(output, "ERROR .*AuditTxAspect .*com.lannovia.tx.type:file does not support!");
		} finally {
			ReflectionTestUtils.setField(aspect, "kafkaType", "kafka4j");
		}
		assertThat(output.getOut()).doesNotContain("M-FILE\"");
	}

	@Test
	void circuitBreakerSwitchesToTheFailoverLoggerAndBack(CapturedOutput output) {
		// While the breaker is on, records go to the kafka4jFailover logger. Once it is off again,
		// the next record must reach kafka4j.
		auditTxAspect.setCircuitBreaker(true);
		try {
			post("/audit", audit("M-FAILOVER", "Y"), null);
			awaitLine(output, "kafka4jFailover .*\"msgNo\":\"M-FAILOVER\"");
		} finally {
			auditTxAspect.setCircuitBreaker(false);
		}
		post("/audit", audit("M-BACK", "Y"), null);
		awaitLine(output, "kafka4j .*\"msgNo\":\"M-BACK\"");
	}

	@Test
	void esunLoggerLogsUnderTheCallerTheClassOrTheName(CapturedOutput output) {
		// The logger name comes from the calling class, from the given class or from the given
		// string.
		EsunLogger.create().info("from create()");
		EsunLogger.create(String.class).info("from create(Class)");
		EsunLogger.create("Custom").info("from create(String)");

		assertThat(output.getOut()).contains(getClass().getName() + " ", "java.lang.String ", "Custom ")
				.containsPattern(getClass().getName() + " .*from create\\(\\)");
	}

	@Test
	void inboundBodyIsLoggedAtDebugOnlyAndNotInheritedByTheNextRequest(CapturedOutput output) throws Exception {
		// The first request has a body and the second has none. The second must log EMPTY BODY,
		// not the first request's body.
		handle("/first", "{\"a\":1}");
		handle("/second", null);
		// At INFO the third request logs NO TRACE BODY instead of its content. Its level is set
		// back to DEBUG in finally.
		Configurator.setLevel("Inbound", Level.INFO);
		try {
			handle("/third", "{\"a\":3}");
		} finally {
			Configurator.setLevel("Inbound", Level.DEBUG);
		}

		assertThat(output.getOut()).contains("\"queryStr\":\"/first\",\"type\":\"Http\",\"body\":\"{\\\"a\\\":1}\"",
				"\"queryStr\":\"/second\",\"type\":\"Http\",\"body\":\"EMPTY BODY\"",
				"\"queryStr\":\"/third\",\"type\":\"Http\",\"body\":\"NO TRACE BODY\"");
		// afterCompletion must leave ThreadContext empty after all three requests.
		assertThat(ThreadContext.getContext()).isEmpty();
	}

	/**
	 * Calls the interceptor and the advice by hand in a real request's order: preHandle, then the
	 * body read, then afterCompletion. The advice ignores the null parameter and converter
	 * arguments.
	 */
	void handle(String uri, String body) throws Exception {
		MockHttpServletRequest request = new MockHttpServletRequest("POST", uri);
		MockHttpServletResponse response = new MockHttpServletResponse();
		inboundInterceptor.preHandle(request, response, null);
		if (body != null) {
			contentCacheAdvice.beforeBodyRead(new MockHttpInputMessage(body.getBytes(StandardCharsets.UTF_8)), null,
					String.class, null);
		}
		inboundInterceptor.afterCompletion(request, response, null, null);
	}

	@Test
	void callOutsideARequestStartsItsOwnTraceAndLeavesNone(CapturedOutput output) {
		// Called from the test thread, outside any request. The outbound call starts its own
		// trace, the inbound /ping shows span 1.1 under a generated id, and no trace id is left
		// behind.
		restTemplate.getForObject(http.getRootUri() + "/ping?outside", String.class);

		assertThat(ThreadContext.get("X-B3-TraceId")).isNull();
		assertThat(output.getOut()).containsPattern("Inbound [0-9a-f-]{36} 1.1 +- \\{\"queryStr\":\"/ping\"");

		// Nothing listens on a free port, so this call fails. Even after the failure,
		// ThreadContext must be empty.
		int closed = TestSocketUtils.findAvailableTcpPort();
		assertThrows(ResourceAccessException.class, () -> restTemplate.getForObject("http://127.0.0.1:" + closed, String.class));
		assertThat(ThreadContext.getContext()).isEmpty();
	}

	@Test
	void sqlTraceRecordsCreatorStatementsAndRethrowsFailures(CapturedOutput output) {
		// Statements built by a creator are traced too: the output holds a statement list with
		// results and the SQL text.
		List<String> names = jdbcTemplate.query(con -> con.prepareStatement("select name from item where id = 2"),
				(rs, row) -> rs.getString(1));

		assertThat(names).containsExactly("banana");
		assertThat(output.getOut()).contains("\"statement\":[{\"result\":", "\"statement\":\"select name from item where id = 2\"");

		// A failing query is logged with its throwable, which mentions MISSING, and the exception
		// still reaches the caller.
		assertThrows(BadSqlGrammarException.class, () -> jdbcTemplate.queryForList("select * from missing"));
		assertThat(output.getOut()).containsPattern(
				"TraceSql .*\"sqlStatement\":\"select \\* from missing\".*\"throwable\":\".*MISSING");

		// Callable statements still work through the traced template: UPPER("abc") gives "ABC".
		assertThat(jdbcTemplate.execute("{? = call UPPER(?)}", (CallableStatementCallback<String>) cs -> {
			cs.registerOutParameter(1, Types.VARCHAR);
			cs.setString(2, "abc");
			cs.execute();
			return cs.getString(1);
		})).isEqualTo("ABC");
		assertThrows(IllegalArgumentException.class, () -> jdbcTemplate.queryForList((String) null));
	}

	@Test
	void connectionsTakenOutsideJdbcTemplateAreRefused() {
		// A connection taken straight from the data source is refused with a message that names
		// the calling class. DataSourceUtils wraps that same refusal, while JdbcTemplate still
		// gets connections and counts 3 rows.
		SQLException refused = assertThrows(SQLException.class, () -> dataSource.getConnection());
		assertThat(refused.getMessage()).startsWith("Access denied!").contains(getClass().getName());

		assertThat(assertThrows(CannotGetJdbcConnectionException.class, () -> DataSourceUtils.getConnection(dataSource)))
				.hasRootCauseMessage(refused.getMessage());
		assertThat(jdbcTemplate.queryForObject("select count(*) from item", Integer.class)).isEqualTo(3);
	}
}
