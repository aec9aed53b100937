/*
 * Writes each audit message to a log4j logger chosen by name: the primary name normally, the
 * failover name while the circuit breaker flag is true.
 */
package com.lannovia.common.auditlog.broker;

import javax.annotation.PostConstruct;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class EsunbankKafkaProducer {
	
	@Value("${com.lannovia.tx.kafka4j.name:kafka4j}")
    private String kafka4j;
	
	@Value("${com.lannovia.tx.kafka4j.failover.file.name:kafka4jFailover}")
    private String txFailover;
	
	private boolean circuitBreakerFlag = false;
	
    private Logger logger;

    @PostConstruct
    private void init()
    {
    	logger = LogManager.getLogger(kafka4j);
    }

    public void setCircuitBreaker(final boolean circuitBreakerFlag) {
    	// Repeating the current value does nothing, so a logger lookup happens only on a real
    	// switch.
    	if(this.circuitBreakerFlag != circuitBreakerFlag) {
    		if(!circuitBreakerFlag) {
    			init();
    		} else {
    			logger = LogManager.getLogger(txFailover);
    		}
    		this.circuitBreakerFlag = circuitBreakerFlag;
    	}
    }
    
    public void sync(String message){
        logger.info(message);
    }
}
