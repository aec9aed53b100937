/*
 * Adds the shared OutboundHttpRequestInterceptor to a RestTemplate's interceptor list on every
 * RestOperations call, then runs the call, so requests made through it carry trace headers.
 */
package com.lannovia.common.tracelog.aspect;

import com.lannovia.common.tracelog.interceptor.OutboundHttpRequestInterceptor;

import java.util.List;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.client.ClientHttpRequestInterceptor;
import org.springframework.stereotype.Component;
import org.springframework.web.client.RestTemplate;

@Component
@Aspect
public class RestTemplateAspect {
	
	@Autowired
	private OutboundHttpRequestInterceptor outboundHttpRequestInterceptor;

	@Around("execution(* org.springframework.web.client.RestOperations.*(..))")
    private Object addInterceptor(ProceedingJoinPoint joinPoint) throws Throwable {
        RestTemplate restTemplate = (RestTemplate) joinPoint.getThis();
        List<ClientHttpRequestInterceptor> clientHttpRequestInterceptorList = restTemplate.getInterceptors();
        // Locking the list makes the contains check and the add one step, so concurrent calls on
        // one template add the interceptor only once.
        synchronized (clientHttpRequestInterceptorList) {
        	if (!clientHttpRequestInterceptorList.contains(outboundHttpRequestInterceptor)) {
        		clientHttpRequestInterceptorList.add(outboundHttpRequestInterceptor);
        	}
        }
        // Proceeds only after the interceptor is in place, so the first call already passes
        // through it.
        return joinPoint.proceed();
    }
}
