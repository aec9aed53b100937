/*
 * Exposes the Spring application context through a static getter, so code that is not a Spring
 * bean can still look up beans.
 */
package com.lannovia.common;

import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Component;

@Component
public class CommonApplicationContextAware implements ApplicationContextAware {
	private static ApplicationContext context;

	@Override
	public void setApplicationContext(ApplicationContext applicationContext)
			throws BeansException {
		this.context = applicationContext;
	}
	
	/**
	 * Returns null until Spring has created this component and called setApplicationContext.
	 */
	public static ApplicationContext getCurrentContext() {
		return context;
	}
}
