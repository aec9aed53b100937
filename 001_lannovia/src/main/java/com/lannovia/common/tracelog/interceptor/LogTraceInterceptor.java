/*
 * Header and ThreadContext key names for trace and span ids, and the charset used to turn ids into
 * Kafka header bytes.
 */
package com.lannovia.common.tracelog.interceptor;

public interface LogTraceInterceptor {
	public static final String TRACE_ID = "X-B3-TraceId";
	public static final String SPAN_ID = "X-B3-SpanId";
	public static final String EXECUTION_TIME= "Execution_Time";
	public static final String SUB_SPAN_ID= "X-B3-SubSpanId";
	public static final String DEFAULT_CHARSET = "UTF-8";
}
