/*
 * Wraps a log4j logger so callers get the usual logging methods plus audit. audit fetches the
 * AuditTxService bean from the context held by CommonApplicationContextAware and hands it the
 * record. The constructor is private, so instances come only from the static create methods, keyed
 * by caller class, a given class or a name.
 */
package com.lannovia.common.logger;

import com.lannovia.common.CommonApplicationContextAware;
import com.lannovia.common.auditlog.AuditTx;
import com.lannovia.common.auditlog.AuditTxService;

import java.io.IOException;
import java.util.concurrent.ExecutionException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.spi.AbstractLogger;
import org.apache.logging.log4j.spi.ExtendedLoggerWrapper;
import org.apache.logging.log4j.util.StackLocatorUtil;
import org.springframework.context.ApplicationContext;

public class EsunLogger extends ExtendedLoggerWrapper{

	private static final long serialVersionUID = -6876435361313450090L;
	
    private final ExtendedLoggerWrapper logger;

    /**
     * @param logger the log4j logger to wrap
     */
    private EsunLogger(Logger logger) {
        // The cast needs the underlying log4j logger to extend AbstractLogger; otherwise it throws
        // ClassCastException.
        super((AbstractLogger) logger, logger.getName(), logger.getMessageFactory());
        // The field points at this wrapper itself, not at the wrapped logger.
        this.logger                 = this;
    }

    /**
	 * create EsunLogger instance with current class name
	 * 
	 * @return EsunLogger
	 */
	public static EsunLogger create() {
		// The stack depth selects the class whose code called create(), so the logger takes that
		// caller's class name.
		Logger wrapped = LogManager.getLogger(StackLocatorUtil.getCallerClass(2));

        return new EsunLogger(wrapped);
	}
	
	/**
	 * @param loggerClass the logger class
	 * @return EsunLogger
	 */
	public static EsunLogger create(Class<?> loggerClass) {
		Logger wrapped = LogManager.getLogger(loggerClass);

        return new EsunLogger(wrapped);
	}
	
	/**
	 * @param name the logger name
	 * @return EsunLogger
	 */
	public static EsunLogger create(String name) {
		Logger wrapped = LogManager.getLogger(name);

        return new EsunLogger(wrapped);
	}
	
	/**
	 * Instances come from the static factories rather than from Spring, so the service is looked
	 * up from the stored context on each call instead of being injected.
	 */
	public void audit (AuditTx auditTx) throws IOException, InterruptedException, ExecutionException
    {
		
        ApplicationContext ctx = CommonApplicationContextAware.getCurrentContext();
        
        AuditTxService txService = ctx.getBean(AuditTxService.class);
        txService.sendAuditTx(auditTx);
        
    }
}
