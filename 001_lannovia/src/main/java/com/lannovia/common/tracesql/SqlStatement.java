/*
 * One recorded call on a proxied JDBC object: its String arguments or method name, its duration in
 * milliseconds and, through ResultInfo, what it returned.
 */
package com.lannovia.common.tracesql;

import java.io.Serializable;

public class SqlStatement extends ResultInfo implements Serializable {
	
	private static final long serialVersionUID = -1729427688364220011L;
	
	private String statement;
	private long executeTime;	
	
	public String getStatement() {
		return statement;
	}
	public void setStatement(String statement) {
		this.statement = statement;
	}
	public long getExecuteTime() {
		return executeTime;
	}
	public void setExecuteTime(long executeTime) {
		this.executeTime = executeTime;
	}
	
}
