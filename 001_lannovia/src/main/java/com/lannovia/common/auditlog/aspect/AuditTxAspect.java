/*
 * Builds an AuditTx record after each matched web handler returns normally and hands it to
 * sendAuditTx. The record is filled from the header and body of the first RestServiceRequest
 * argument, and from the result code, description and body of the RestServiceResponse. sendAuditTx
 * starts a new thread that checks the configured type and then either passes the record's text to
 * the producer bean or writes it to this class's logger. Before each producer send, the flag set
 * through setCircuitBreaker is copied onto the producer, and the producer uses it to pick its
 * target logger.
 */
package com.lannovia.common.auditlog.aspect;

import com.lannovia.cbp.biz.bean.RequestHeader;
import com.lannovia.cbp.biz.bean.RestServiceKey;
import com.lannovia.cbp.biz.bean.RestServiceRequest;
import com.lannovia.cbp.biz.bean.RestServiceResponse;
import com.lannovia.common.auditlog.AuditTx;
import com.lannovia.common.auditlog.broker.EsunbankKafkaProducer;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.concurrent.ExecutionException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.annotation.AfterReturning;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Pointcut;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Component;

/**
 * Audits every web handler method, but only when com.lannovia.tx.enabled is true and the handler
 * returns a RestServiceResponse.
 */
@Component
@Aspect
public class AuditTxAspect {
	/**
	 * These values must match the type property exactly, because sendAuditTx switches on the
	 * property string.
	 */
	private static final String FAILOVER_KAFKA_LOG4j_TYPE = "kafka4j";
	private static final String FAILOVER_LOGGER_TYPE = "logger";
	
	private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();
	private final Logger logger = LogManager.getLogger(AuditTxAspect.class);
	
	/**
	 * False keeps the producer on its primary logger and true moves it to its failover logger; the
	 * value is applied only on the next producer send.
	 */
	private boolean circuitBreakerFlag = false;

	/**
	 * Defaults to false, so nothing is built or sent unless the property is set.
	 */
	@Value("${com.lannovia.tx.enabled:false}")
	private boolean enabled;
	
	/**
	 * Any value other than the two constants only logs an error, and the record is dropped.
	 */
	@Value("${com.lannovia.tx.type:kafka4j}")
	private String kafkaType;

	@Autowired
	private EsunbankKafkaProducer esunbankKafkaProducer;

	/**
	 * Exception handler methods are matched as well, so responses they return are audited too.
	 */
	@Pointcut("@annotation(org.springframework.web.bind.annotation.GetMapping) "
			+ "|| @annotation(org.springframework.web.bind.annotation.PostMapping) "
			+ "|| @annotation(org.springframework.web.bind.annotation.PutMapping) "
			+ "|| @annotation(org.springframework.web.bind.annotation.DeleteMapping) "
			+ "|| @annotation(org.springframework.web.bind.annotation.PatchMapping) "
			+ "|| @annotation(org.springframework.web.bind.annotation.RequestMapping) "
			+"||@annotation(org.springframework.web.bind.annotation.ExceptionHandler)")
	public void allMapping() {
	}

	@Async("auditTxTaskExecutor")
	@AfterReturning(pointcut = "allMapping()"
			, returning = "result")
	public void afterReturning(JoinPoint joinPoint, Object result) {
		// A null result fails the instanceof test, so nothing is recorded for it.
		if (enabled && result instanceof RestServiceResponse) {

			AuditTx auditTx = new AuditTx();

			try {
				// Only the first RestServiceRequest argument is used; if there is none, the header
				// fields and the request body stay unset.
				for (Object arg : joinPoint.getArgs()) {
					if (arg instanceof RestServiceRequest) {
						RestServiceRequest<?> restServiceRequest = (RestServiceRequest<?>) arg;
						RequestHeader requestHeader = restServiceRequest.getHeader();

						auditTx.setMsgNo(requestHeader.getMsgNo());
						auditTx.setTxnCode(requestHeader.getTxnCode());
						auditTx.setTxnTime(requestHeader.getTxnTime());
						auditTx.setSenderCode(requestHeader.getSenderCode());
						auditTx.setReceiverCode(requestHeader.getReceiverCode());
						auditTx.setOperatorCode(requestHeader.getOperatorCode());
						auditTx.setUnitCode(requestHeader.getUnitCode());
						auditTx.setRequestBody(OBJECT_MAPPER.writeValueAsString(restServiceRequest.getRequestBody()));
						break;
					}
				}

				RestServiceResponse<?> restServiceResponse = (RestServiceResponse<?>) result;
				// A result code that merely ends with the success code counts as success; any
				// other code, null excepted, is a failure with its description kept.
				if (restServiceResponse.getResultCode().endsWith(RestServiceKey.SUCCESS_CODE)) {
					auditTx.setStatus(AuditTx.SUCCESS);
				} else {
					auditTx.setStatus(AuditTx.FAIL);
					auditTx.setThrowableMsg(restServiceResponse.getResultDescription());
				}
				auditTx.setResultBody(OBJECT_MAPPER.writeValueAsString(restServiceResponse.getResultBody()));

			} catch (Exception e) {
				logger.error("afterReturning", e);
				auditTx.setStatus(AuditTx.FAIL);
				auditTx.setThrowableMsg(e.getMessage());
			}

			sendAuditTx(auditTx);
		}
	}

	public void sendAuditTx(AuditTx auditTx) {
		// A fresh thread is started per record, and enabled is checked again inside it.
		new Thread() {
			public void run() {
				if (enabled) {
					switch (kafkaType) {
					case FAILOVER_KAFKA_LOG4j_TYPE: {
						try {
							useKafka4j(auditTx);
						} catch (IOException | InterruptedException | ExecutionException e) {
							logger.error("sendAuditTx", e);
						}
						break;
					}
					case FAILOVER_LOGGER_TYPE: {
						useLogger(auditTx);
						break;
					}
					default:
						logger.error("com.lannovia.tx.type:" + kafkaType + " does not support!");
					}
				}
			}
		}.start();
	}
	
	public void setCircuitBreaker(final boolean circuitBreakerFlag) {
		this.circuitBreakerFlag = circuitBreakerFlag;
	}
	
	public boolean isCircuitBreaker() {
		return this.circuitBreakerFlag;
	}
	
	private void useLogger(AuditTx auditTx) {
		logger.info(auditTx.toString());
	}
	
	private void useKafka4j(AuditTx auditTx) throws IOException, InterruptedException, ExecutionException {
		// The producer swaps its logger only when this value differs from its own flag.
		esunbankKafkaProducer.setCircuitBreaker(circuitBreakerFlag);
		esunbankKafkaProducer.sync(auditTx.toString());
	}

}
