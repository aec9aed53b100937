/*
 * Copies each request body that a Spring MVC handler reads into a string in Log4j's ThreadContext.
 * The handler then reads a replacement stream over the same bytes, so buffering the body does not
 * change what it receives.
 */
package com.lannovia.common.tracelog.interceptor;

import com.lannovia.cbp.biz.bean.RestServiceRequest;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Type;

import org.apache.logging.log4j.ThreadContext;
import org.springframework.core.MethodParameter;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpInputMessage;
import org.springframework.http.converter.HttpMessageConverter;
import org.springframework.util.StreamUtils;
import org.springframework.web.bind.annotation.ControllerAdvice;
import org.springframework.web.servlet.mvc.method.annotation.RequestBodyAdviceAdapter;

/**
 * Keeps the request body that a handler reads under CONTENT_CACHE in ThreadContext, where
 * InboundHttpServletRequestInterceptor logs it from and clears it.
 */
@ControllerAdvice
public class ContentCacheRequestBodyAdvice extends RequestBodyAdviceAdapter {

	@Override
	public boolean supports(MethodParameter methodParameter, Type targetType,
			Class<? extends HttpMessageConverter<?>> converterType) {
		// Applies to every @RequestBody parameter, whatever the converter or target type.
		return true;
	}

	@Override
	public HttpInputMessage beforeBodyRead(HttpInputMessage inputMessage, MethodParameter parameter, Type targetType,
			Class<? extends HttpMessageConverter<?>> converterType) throws IOException {
		// The original stream can be read only once, so the whole body is buffered first. Each
		// body is then held twice, once as bytes and once as the cached string.
		byte[] body = StreamUtils.copyToByteArray(inputMessage.getBody());
		ThreadContext.put(RestServiceRequest.CONTENT_CACHE, new String(body, LogTraceInterceptor.DEFAULT_CHARSET));
		return new HttpInputMessage() {
			public InputStream getBody() {
				// Gives a new stream on each call, so a reader always starts from the first byte
				// even if getBody is called again.
				return new ByteArrayInputStream(body);
			}

			public HttpHeaders getHeaders() {
				return inputMessage.getHeaders();
			}
		};
	}
}
