/*
 * Spring MVC configuration that registers the inbound request interceptor, enables async execution
 * and supplies the auditTxTaskExecutor pool. The audit aspect's advice runs on that pool. At
 * startup it adds a JVM shutdown hook that calls the same method the container calls on destroy.
 * That method logs a final line and shuts log4j down.
 */
package com.lannovia.common.conf;

import com.lannovia.common.tracelog.interceptor.InboundHttpServletRequestInterceptor;

import java.util.concurrent.Executor;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.scheduling.annotation.EnableAsync;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;
import org.springframework.web.servlet.config.annotation.EnableWebMvc;
import org.springframework.web.servlet.config.annotation.InterceptorRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurerAdapter;

@Configuration
@EnableWebMvc
@EnableAsync
public class LoggingConfigurerAdapter extends WebMvcConfigurerAdapter {
	
    private final Logger logger = LogManager.getLogger(LoggingConfigurerAdapter.class);

    public void addInterceptors(InterceptorRegistry registry) {
        // No path patterns are given, so the interceptor applies to every handler.
        registry.addInterceptor(getInterceptor());
    }

    @Bean
    public InboundHttpServletRequestInterceptor getInterceptor() {
        return new InboundHttpServletRequestInterceptor();
    }

    @PostConstruct
    private void init() {
        Runtime.getRuntime().addShutdownHook(
                new Thread() {
                    public void run() {
                    	onDestory();
                    }
                }
        );
    }

    @PreDestroy
    synchronized private void onDestory() {
        logger.info("--- End of onDestory Logging Module ---");
        LogManager.shutdown();
    }

	@Bean("auditTxTaskExecutor")
	public Executor taskExecutor() {
		final ThreadPoolTaskExecutor executor = new ThreadPoolTaskExecutor();
		// No queue capacity is set, so the default unbounded queue applies and the pool stays at
		// these ten threads.
		executor.setCorePoolSize(10);
	    executor.setThreadNamePrefix("AuditTxTaskExecutor-");
	    return executor;
	}
}
