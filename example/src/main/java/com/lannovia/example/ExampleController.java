/*
 * Serves the example endpoints. /tx queries the item table, calls this same service's /ping over
 * HTTP and sends the request body to Kafka, all on the request thread, so the library traces each
 * step under one request. /audit hands an AuditTx to the logger, which validates it and may refuse
 * it. When validation of a /tx request fails, refused answers instead. Every reply object comes
 * from response, so all replies share one shape.
 */
package com.lannovia.example;

import com.lannovia.cbp.biz.bean.RestServiceKey;
import com.lannovia.cbp.biz.bean.RestServiceRequest;
import com.lannovia.cbp.biz.bean.RestServiceResponse;
import com.lannovia.common.auditlog.AuditTx;
import com.lannovia.common.auditlog.AuditTxException;
import com.lannovia.common.logger.EsunLogger;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.validation.Valid;

import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.web.bind.MethodArgumentNotValidException;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.servlet.support.ServletUriComponentsBuilder;

@RestController
public class ExampleController {

	private static final EsunLogger LOGGER = EsunLogger.create();

	@Autowired
	private JdbcTemplate jdbcTemplate;

	@Autowired
	private RestTemplate restTemplate;

	@Autowired
	private KafkaProducer<String, String> kafkaProducer;

	@Autowired
	private ObjectMapper objectMapper;

	@PostMapping("/tx")
	public RestServiceResponse<Map<String, Object>> tx(@Valid @RequestBody RestServiceRequest<Map<String, Object>> request)
			throws JsonProcessingException {
		Map<String, Object> body = new HashMap<>();
		// Each row comes back as a map keyed by column name, in id order.
		body.put("items", jdbcTemplate.queryForList("select id, name from item order by id"));
		// Builds the URL from the current request's context path, so this works only on a request
		// thread. The reply is read as a raw RestServiceResponse, and only its body, "pong", is
		// kept.
		body.put("ping", restTemplate.getForObject(
				ServletUriComponentsBuilder.fromCurrentContextPath().path("/ping").toUriString(), RestServiceResponse.class)
				.getResultBody());
		// Keyed by the header's msgNo, with the request body serialized to JSON as the value. The
		// send is not awaited.
		kafkaProducer.send(new ProducerRecord<>(KafkaPollLoop.TOPIC, request.getHeader().getMsgNo(),
				objectMapper.writeValueAsString(request.getRequestBody())));
		return response(RestServiceKey.SUCCESS_CODE, "OK", body);
	}

	@GetMapping("/ping")
	public RestServiceResponse<String> ping() {
		return response(RestServiceKey.SUCCESS_CODE, "OK", "pong");
	}

	@ExceptionHandler(MethodArgumentNotValidException.class)
	@ResponseStatus(HttpStatus.BAD_REQUEST)
	public RestServiceResponse<Map<String, Object>> refused(MethodArgumentNotValidException e) {
		List<String> messages = e.getBindingResult().getFieldErrors().stream()
				.map(error -> error.getDefaultMessage()).collect(Collectors.toList());
		return response("E0001", "Request refused", Map.of(RestServiceKey.ERROR_MESSAGES, messages));
	}

	@PostMapping("/audit")
	public ResponseEntity<String> audit(@RequestBody AuditTx auditTx) throws Exception {
		// An invalid record raises AuditTxException. Its message, a JSON map of field errors and
		// target, becomes the 400 body.
		try {
			LOGGER.audit(auditTx);
			return ResponseEntity.ok("OK");
		} catch (AuditTxException e) {
			LOGGER.warn("Audit record refused");
			return ResponseEntity.badRequest().body(e.getMessage());
		}
	}

	private static <Body> RestServiceResponse<Body> response(String code, String description, Body body) {
		RestServiceResponse<Body> response = new RestServiceResponse<>();
		response.setResultCode(code);
		response.setResultDescription(description);
		response.setResultBody(body);
		return response;
	}
}
