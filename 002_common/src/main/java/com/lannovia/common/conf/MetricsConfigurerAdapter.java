/*
 * Declares a Spring bean named taskScheduler backed by a default ThreadPoolTaskScheduler, which
 * Spring's scheduling support can pick up by that name.
 */
package com.lannovia.common.conf;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.scheduling.concurrent.ThreadPoolTaskScheduler;

@Configuration
public class MetricsConfigurerAdapter {

  @Bean
  public ThreadPoolTaskScheduler taskScheduler() {
    return new ThreadPoolTaskScheduler();
  }
}
