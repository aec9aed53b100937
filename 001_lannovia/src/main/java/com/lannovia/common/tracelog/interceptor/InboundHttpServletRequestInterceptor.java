/*
 * Opens and closes trace context for each incoming HTTP request handled by Spring MVC. preHandle
 * takes the trace and span ids from request headers, or creates them, puts them and a start time
 * into ThreadContext, and echoes the ids on the response. afterCompletion reads that start time
 * back, logs an InboundInfo JSON line when tracing is enabled, and removes the keys.
 * afterCompletion depends on preHandle having run first on the same thread.
 */
package com.lannovia.common.tracelog.interceptor;

import com.lannovia.cbp.biz.bean.RestServiceRequest;
import com.lannovia.common.tracelog.bean.InboundInfo;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.UUID;

import javax.annotation.PostConstruct;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.ThreadContext;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.handler.HandlerInterceptorAdapter;

public class InboundHttpServletRequestInterceptor extends HandlerInterceptorAdapter implements LogTraceInterceptor {
	
	private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();
	
	private static final String START_TIME = "START_TIME";
	
	@Value("${com.lannovia.inbound.trace.enabled:false}")
	private boolean enabled;
	
	@Value("${com.lannovia.inbound.appender.name:Inbound}")
	private String inboundAppender;
	
	private Logger inboundLogger;

	@PostConstruct
	private void init() {
		inboundLogger = LogManager.getLogger(inboundAppender);
	}

	@Override
	public boolean preHandle(HttpServletRequest request, HttpServletResponse response, Object handler)
			throws Exception {
		// Stored as a string in ThreadContext, so afterCompletion on the same thread can parse it
		// back.
		ThreadContext.put(START_TIME, String.valueOf(System.currentTimeMillis()));
		String traceId = request.getHeader(TRACE_ID);
		// A missing or empty header starts a new trace with a random UUID.
		if (traceId == null || traceId.isEmpty()) {
			traceId = UUID.randomUUID().toString();
		}
		ThreadContext.put(TRACE_ID, traceId);
		// Echoing the id lets the caller see it, including one generated here.
		response.setHeader(TRACE_ID, traceId);
		String spanId = request.getHeader(SPAN_ID);
		// A missing span header makes this request the root span "1".
		if (spanId == null || spanId.isEmpty()) {
			spanId = "1";
		}
		ThreadContext.put(SPAN_ID, spanId);
		response.setHeader(SPAN_ID, spanId);
		// Always true, so handling never stops here.
		return true;
	}

	@Override
	public void postHandle(HttpServletRequest request, HttpServletResponse response, Object handler,
			ModelAndView modelAndView) throws Exception {

	}

	@Override
	public void afterCompletion(HttpServletRequest request, HttpServletResponse response, Object handler, Exception ex)
			throws Exception {
		// Computed even when logging is off, e.g. a stored "1000" at a current time of 1250 gives
		// 250 ms.
		long costTime = System.currentTimeMillis() - Long.valueOf(ThreadContext.get(START_TIME));
		if(enabled) {
			InboundInfo inboundInfo = new InboundInfo();
			inboundInfo.setType("Http");
			inboundInfo.setQueryStr(request.getRequestURI());
			
			// The body is logged only at exactly DEBUG, taken from what was stored under
			// CONTENT_CACHE earlier in the request; a missing or empty value becomes "EMPTY BODY".
			if(inboundLogger.getLevel() == Level.DEBUG) {
				String body = ThreadContext.get(RestServiceRequest.CONTENT_CACHE);
				if (body != null && body.length() != 0) {
					inboundInfo.setBody(body);
				} else {
					inboundInfo.setBody("EMPTY BODY");
				}
			} else {
				inboundInfo.setBody("NO TRACE BODY");
			}
			
			// The response status as it stands when the request completes.
			inboundInfo.setStatus(String.valueOf(response.getStatus()));
			inboundInfo.setCostTime(costTime);
			inboundLogger.info(OBJECT_MAPPER.writeValueAsString(inboundInfo));
		}
		// Clears every key this class and ContentCacheRequestBodyAdvice put, so the next request on a
		// pooled thread starts without ids or body.
		ThreadContext.remove(TRACE_ID);
		ThreadContext.remove(SPAN_ID);
		ThreadContext.remove(SUB_SPAN_ID);
		ThreadContext.remove(START_TIME);
		ThreadContext.remove(RestServiceRequest.CONTENT_CACHE);
	}

}
