/*
 * Describes one traced JdbcOperations call and is serialized to JSON for the log: target method,
 * SQL text when a sql or callString argument exists, inner statements, duration and exception
 * message.
 */
package com.lannovia.common.tracesql;

import java.io.Serializable;
import java.util.List;

public class TraceSql extends ResultInfo implements Serializable {

	private static final long serialVersionUID = -6082312566569703519L;
	
	private String method;
	/**
	 * The same list instance the proxies append to, so statements made during the call are present
	 * when this is logged.
	 */
	private List<SqlStatement> statement;
	private String sqlStatement;
	private long executeTime;
	private String throwable;
	
	public String getMethod() {
		return method;
	}
	public void setMethod(String method) {
		this.method = method;
	}
	public List<SqlStatement> getStatement() {
		return statement;
	}
	public void setStatement(List<SqlStatement> statement) {
		this.statement = statement;
	}
	public String getSqlStatement() {
		return sqlStatement;
	}
	public void setSqlStatement(String sqlStatement) {
		this.sqlStatement = sqlStatement;
	}
	public long getExecuteTime() {
		return executeTime;
	}
	public void setExecuteTime(long executeTime) {
		this.executeTime = executeTime;
	}
	public String getThrowable() {
		return throwable;
	}
	public void setThrowable(String throwable) {
		this.throwable = throwable;
	}
	
}
