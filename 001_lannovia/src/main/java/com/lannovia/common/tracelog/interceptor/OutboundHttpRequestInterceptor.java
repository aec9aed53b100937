/*
 * Adds trace and span id headers to each outgoing RestTemplate request and, when tracing is
 * enabled, logs an OutboundInfo JSON line with URI, status and elapsed time. The trace id comes
 * from ThreadContext or is created and stored there; the span header follows the same rule as
 * Kafka sends, using the inherited getOutboundSpanId. The ids are put on the thread before the
 * request runs and removed afterwards only if this call created them.
 */
package com.lannovia.common.tracelog.interceptor;

import com.lannovia.common.tracelog.OutboundRuleCreater;
import com.lannovia.common.tracelog.bean.OutboundInfo;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.UUID;

import javax.annotation.PostConstruct;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.ThreadContext;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpRequest;
import org.springframework.http.client.ClientHttpRequestExecution;
import org.springframework.http.client.ClientHttpRequestInterceptor;
import org.springframework.http.client.ClientHttpResponse;
import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;

@Component
public class OutboundHttpRequestInterceptor extends OutboundRuleCreater implements ClientHttpRequestInterceptor, LogTraceInterceptor {

	private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();
	
	@Value("${com.lannovia.outbound.trace.enabled:false}")
	private boolean enabled;
	
	@Value("${com.lannovia.outbound.appender.name:Outbound}")
	private String outboundAppender;
	
	private Logger outboundLogger;
	
	@PostConstruct
	private void init() {
		outboundLogger = LogManager.getLogger(outboundAppender);
	}
	
	@Override
	public ClientHttpResponse intercept(HttpRequest request, byte[] body, ClientHttpRequestExecution execution)
			throws IOException {
		HttpHeaders headers = request.getHeaders();
		// Marks whether this call created the trace id, which decides the cleanup in the finally
		// block.
		boolean isCreateTraceId = false;
		String traceId = ThreadContext.get(TRACE_ID);
		if(StringUtils.isEmpty(traceId)) {
			traceId = UUID.randomUUID().toString();
			ThreadContext.put(TRACE_ID, traceId);
			isCreateTraceId = true;
		}
		// HttpHeaders.add appends a value, so a request that already has this header carries two
		// values.
		headers.add(TRACE_ID, traceId);
		
		String spanId = ThreadContext.get(SPAN_ID);
		String subSpanId = null;
		// With no span on the thread, the thread span becomes "1" and the request carries "1.1";
		// otherwise the child id comes from getOutboundSpanId.
		if(StringUtils.isEmpty(spanId)) {
			spanId = "1";
			subSpanId = "1.1";
			ThreadContext.put(SPAN_ID, spanId);
		} else {
			subSpanId = getOutboundSpanId();
		}
		headers.add(SPAN_ID, subSpanId);
		try {
			// The timing covers the rest of the interceptor chain and the exchange itself.
			long startTime = System.currentTimeMillis();
			ClientHttpResponse response = execution.execute(request, body);
			// Logging happens only when execute returns, so a request that throws writes no line.
			if(enabled) {
				long costTime = System.currentTimeMillis() - startTime;
				OutboundInfo outboundInfo = new OutboundInfo();
				outboundInfo.setQueryStr(request.getURI().toString());
				outboundInfo.setType("Http");
			
				// At exactly DEBUG the bytes are decoded with the platform default charset, and an
				// empty body, such as a GET usually has, is logged as "EMPTY BODY".
				if(outboundLogger.getLevel() == Level.DEBUG) {
					String bodyStr = new String(body);
					if (bodyStr != null && bodyStr.length() != 0) {
						outboundInfo.setBody(bodyStr);
					} else {
						outboundInfo.setBody("EMPTY BODY");
					}
				} else {
					outboundInfo.setBody("NO TRACE BODY");
				}
			
				// The status code is logged as its text form.
				outboundInfo.setStatus(String.valueOf(response.getStatusCode()));
				outboundInfo.setCostTime(costTime);
			
				outboundLogger.info(OBJECT_MAPPER.writeValueAsString(outboundInfo));
			
			}
			// The response is handed back open for the caller to read.
			return response;
		} finally {
			// Ids are removed only if this call created them, so a trace adopted from an inbound
			// request stays on the thread. A failed call removes them too.
			if(isCreateTraceId) {
				ThreadContext.remove(TRACE_ID);
				ThreadContext.remove(SPAN_ID);
			}
		}
	}

}
