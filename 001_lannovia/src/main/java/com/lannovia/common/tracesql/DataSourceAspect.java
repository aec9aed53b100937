package com.lannovia.common.tracesql;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.PostConstruct;

import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Before;
import org.springframework.stereotype.Component;

/**
 * Refuses getConnection when a frame of one of the pool classes listed below is called directly
 * from a com.lannovia class. The exception is thrown before the pool is entered.
 */
@Component
@Aspect
public class DataSourceAspect {
	
	private String[] dataSourceClazz = new String[0];
	
	/**
	 * Keeps only the names of classes present on the classpath. If none are found the array stays
	 * empty and no connection is ever refused.
	 */
	@PostConstruct
	private void initDataSourceClass() {
		List<String> clazzs = new ArrayList<>();
		try {
			clazzs.add(Class.forName("org.apache.commons.dbcp2.BasicDataSource").getName());
		} catch (ClassNotFoundException e) {
			//other jar,ignore this exception.
		}
		try {
			clazzs.add(Class.forName("org.springframework.jdbc.datasource.DataSourceUtils").getName());
		} catch (ClassNotFoundException e) {
			//other jar,ignore this exception.
		}
		try {
			clazzs.add(Class.forName("org.apache.tomcat.jdbc.pool.DataSource").getName());
		} catch (ClassNotFoundException e) {
			//other jar,ignore this exception.
		}
		this.dataSourceClazz = clazzs.toArray(new String[clazzs.size()]);
	}
	
	@Before("execution (* javax.sql.DataSource.getConnection(..)) || execution (* org.apache.tomcat.jdbc.pool..*.getConnection(..))")
	private void onConnection(JoinPoint joinPoint) throws SQLException{
		
		StackTraceElement[] stackTraceElements = Thread.currentThread().getStackTrace();
		for(String classObj : dataSourceClazz) {
			// Frames run innermost first, so frame j is the caller of frame i. Matching is by
			// prefix, so any class whose name begins with a listed name also counts.
			for(int i=0,j=i+1;i<stackTraceElements.length;i++,j++){
				if(stackTraceElements[i].getClassName().startsWith(classObj)){
					if( j<stackTraceElements.length &&  stackTraceElements[j].getClassName().startsWith("com.lannovia")){
						throw new SQLException("Access denied! You can not get any sql connection from custom programs("+stackTraceElements[j].getClassName()+").");
					}
				}
			}
		}
	}
}
