/*
 * Adds trace headers to Kafka sends and logs Kafka sends and polls as JSON lines. Around
 * KafkaProducer.send, when outbound tracing is on, the first ProducerRecord argument gets trace
 * and span id headers, taken from ThreadContext or created there. The send then runs, and its
 * elapsed milliseconds are logged as an OutboundInfo. Around KafkaConsumer.poll, when inbound
 * tracing is on and records came back, each record's id headers are copied into ThreadContext and
 * one InboundInfo line is logged per record; the ids are removed after the batch. Both advices use
 * loggers that init resolves from configured names, so init must run before any advice fires.
 */
package com.lannovia.common.tracelog.aspect;

import com.lannovia.common.tracelog.OutboundRuleCreater;
import com.lannovia.common.tracelog.bean.InboundInfo;
import com.lannovia.common.tracelog.bean.OutboundInfo;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import javax.annotation.PostConstruct;

import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.ConsumerRecords;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.common.header.Header;
import org.apache.kafka.common.header.Headers;
import org.apache.kafka.common.header.internals.RecordHeader;
import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.ThreadContext;
import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;

import static com.lannovia.common.tracelog.interceptor.LogTraceInterceptor.DEFAULT_CHARSET;
import static com.lannovia.common.tracelog.interceptor.LogTraceInterceptor.SPAN_ID;
import static com.lannovia.common.tracelog.interceptor.LogTraceInterceptor.TRACE_ID;

@Component
@Aspect
public class KafkaRecordAspect extends OutboundRuleCreater {
	/**
	 * Status written when the header step worked for a send, or when a polled record raised no
	 * error.
	 */
	private static final String KAFKA_SUCCESS = "OK";
	private static final String KAFKA_KEY = "key";
	private static final String KAFKA_VALUE = "value";
	private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();
	
	private final Logger logger = LogManager.getLogger(KafkaRecordAspect.class);
	
	/**
	 * With either flag at its default of false, its advice still calls proceed but adds no
	 * headers, logs nothing and leaves ThreadContext alone.
	 */
	@Value("${com.lannovia.inbound.trace.enabled:false}")
	private boolean inboundEnabled;
	
	@Value("${com.lannovia.outbound.trace.enabled:false}")
	private boolean outboundEnabled;
	
	@Value("${com.lannovia.inbound.appender.name:Inbound}")
	private String inboundAppender;
	
	@Value("${com.lannovia.outbound.appender.name:Outbound}")
	private String outboundAppender;
	
	private Logger inboundLogger;
	
	private Logger outboundLogger;
	
	/**
	 * Fills the two loggers that both advices dereference, so they stay null until this has run.
	 */
	@PostConstruct
	private void init() {
		inboundLogger = LogManager.getLogger(inboundAppender);
		outboundLogger = LogManager.getLogger(outboundAppender);
	}
	
	@Around("execution(* org.apache.kafka.clients.producer.KafkaProducer.send(..))")
    private Object beforeProducerSend(ProceedingJoinPoint joinPoint) throws Throwable {
		OutboundInfo outboundInfo = new OutboundInfo();
		// Set only when this call put a new trace id into ThreadContext, so the finally block
		// removes ids this send created and never ones it inherited.
		boolean isCreateTraceId = false;
		if(outboundEnabled) {
			outboundInfo.setQueryStr("Send to kafka server");
			outboundInfo.setType("Kafka");
			
	        Object[] args = joinPoint.getArgs();
	        // Only the first ProducerRecord argument is handled; both the success path and the
	        // catch path break out of the loop.
	        for (Object obj : args) {
	        	if(obj instanceof ProducerRecord) {
	        		try {
	        			ProducerRecord<?, ?> producerRecord = (ProducerRecord<?, ?>) obj;
	            		
	            		// getDeclaredField looks only at the record's own runtime class; any
	            		// exception here lands in the catch with the rest of the header step.
	            		Field headersField = producerRecord.getClass().getDeclaredField("headers");
	            		headersField.setAccessible(true);
	            		Headers privateHeaders = (Headers)headersField.get(producerRecord);
	            		
	                	String traceId = ThreadContext.get(TRACE_ID);
	    				if(StringUtils.isEmpty(traceId)) {
	    					traceId = UUID.randomUUID().toString();
	    					ThreadContext.put(TRACE_ID, traceId);
	    					isCreateTraceId = true;
	    				}
	    				
	    				RecordHeader traceIdheader = new RecordHeader(TRACE_ID,traceId.getBytes(DEFAULT_CHARSET));
	    				
	    				String spanId = ThreadContext.get(SPAN_ID);
	    				String subSpanId = null;
	    				// With no span on the thread, the thread span becomes "1" and the header
	    				// carries "1.1"; otherwise the header value comes from the inherited
	    				// getOutboundSpanId.
	    				if(StringUtils.isEmpty(spanId)) {
	    					spanId = "1";
	    					subSpanId = "1.1";
	    					ThreadContext.put(SPAN_ID, spanId);
	    				} else {
	    					subSpanId = getOutboundSpanId();
	    				}
	    				
	    				RecordHeader spanIdheader = new RecordHeader(SPAN_ID,subSpanId.getBytes(DEFAULT_CHARSET));
	    				// Headers.add appends, so a record that already has these keys ends with
	    				// two values for each.
	    				privateHeaders.add(traceIdheader);
	    				privateHeaders.add(spanIdheader);
	    				
	    				// The body is logged only when the level is exactly DEBUG, as key and
	    				// value joined by a comma, e.g. key "a" and value "b" give "a,b".
	    				if(outboundLogger.getLevel() == Level.DEBUG) {
	    					outboundInfo.setBody(producerRecord.key() + "," + producerRecord.value());
	    				} else {
	    					outboundInfo.setBody("NO TRACE BODY");
	    				}
	    				
	    				outboundInfo.setStatus(KAFKA_SUCCESS);
	    				break;
	        		} catch (Exception e) {
						outboundInfo.setStatus(e.getMessage());
						logger.error("KafkaRecordAspect fail", e);
						break;
					}
	        	}
	        }
		}
        try {
	        // The time covers only proceed, not the header work above.
	        long startTime = System.currentTimeMillis();
	        Object result = joinPoint.proceed();
	        if(outboundEnabled) {
	        	long costTime = System.currentTimeMillis() - startTime;
				outboundInfo.setCostTime(costTime);
				// Reached only if send returns, so a send that throws writes no outbound line.
				outboundLogger.info(OBJECT_MAPPER.writeValueAsString(outboundInfo));
	        }
			return result;
        } finally {
			// A send that throws removes the ids it created too.
			if(isCreateTraceId) {
				
				ThreadContext.remove(TRACE_ID);
				ThreadContext.remove(SPAN_ID);
			}
        }
    }
	
	@Around("execution(* org.apache.kafka.clients.consumer.KafkaConsumer.poll(..))")
	private Object afterConsumerPoll(ProceedingJoinPoint joinPoint) throws Throwable {
        long startTime = System.currentTimeMillis();
        // Proceeds first, because the headers to read are on the records the poll returns.
        Object result = joinPoint.proceed();
        if(inboundEnabled) {
        	// One poll duration is shared by the lines for every record in the batch.
        	long costTime = System.currentTimeMillis() - startTime;
        	ConsumerRecords<?,?> records = (ConsumerRecords<?,?>)result;
        	
        	// An empty poll returns without logging and without touching ThreadContext.
        	if(records.isEmpty()) {
        		return result;
        	}
        	
        	// One InboundInfo is reused for every record in the batch, which is why status and
        	// body are reset for each record.
        	InboundInfo inboundInfo = new InboundInfo();
        	inboundInfo.setQueryStr("Receive from kafka server");
        	inboundInfo.setType("Kafka");
        	inboundInfo.setCostTime(costTime);
        	
        	try {
        		Iterator<?> it = records.iterator();
        		while(it.hasNext()) {
        			ConsumerRecord<?,?> record = (ConsumerRecord<?,?>) it.next();
        			Map<String,String> recordMap = new HashMap<String,String>();
        			// Each record starts with no status or body of its own.
        			inboundInfo.setStatus(null);
        			inboundInfo.setBody(null);
        			
        			try {
        				// Keys match without regard to case, and a later header with the same key
        				// overwrites an earlier one; a record with no id headers keeps the ids of
        				// the previous record in ThreadContext.
        				for(Header header: record.headers()) {
        					if (header.key().equalsIgnoreCase(TRACE_ID)) {
        						ThreadContext.put(TRACE_ID, new String(header.value(), DEFAULT_CHARSET));
        					} else if (header.key().equalsIgnoreCase(SPAN_ID)) {
        						ThreadContext.put(SPAN_ID, new String(header.value(), DEFAULT_CHARSET));
        					}
        				}
        				
        				// String.valueOf turns a null key or value into "null" instead of failing.
        				recordMap.put(KAFKA_KEY, String.valueOf(record.key()));
        				recordMap.put(KAFKA_VALUE, String.valueOf(record.value()));
        				
        				if(inboundLogger.getLevel() == Level.DEBUG) {
        					inboundInfo.setBody(OBJECT_MAPPER.writeValueAsString(recordMap));
        				} else {
        					inboundInfo.setBody("NO TRACE BODY");
        				}
        			} catch (Exception e) {
        				inboundInfo.setStatus(e.getMessage());
    					logger.error("KafkaRecordAspect fail", e);
    				}
        			
        			// A null status here means the try block above raised no exception.
        			if(inboundInfo.getStatus() == null) {
        				inboundInfo.setStatus(KAFKA_SUCCESS);
        			}
        			
        			// Written while this record's ids are still in ThreadContext.
        			inboundLogger.info(OBJECT_MAPPER.writeValueAsString(inboundInfo));
        		}
        	} finally {
        		// Removed unconditionally, including any ids that were on the thread before the
        		// poll.
        		ThreadContext.remove(TRACE_ID);
        		ThreadContext.remove(SPAN_ID);
        	}
        }
		return result;
	}
	
}
