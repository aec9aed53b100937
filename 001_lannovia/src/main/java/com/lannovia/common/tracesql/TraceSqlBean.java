/*
 * A serializable holder for a method name, its recorded statements, a duration and an error
 * message; it does not extend ResultInfo, so it carries no result or size.
 */
package com.lannovia.common.tracesql;

import java.io.Serializable;
import java.util.List;

public class TraceSqlBean implements Serializable{

	private static final long serialVersionUID = -2984921096663428298L;
	
	private String method;
	private List<SqlStatement> statementList;
	private long executeTime;
	private String throwable;
	public String getMethod() {
		return method;
	}
	public void setMethod(String method) {
		this.method = method;
	}
	public List<SqlStatement> getStatementList() {
		return statementList;
	}
	public void setStatementList(List<SqlStatement> statementList) {
		this.statementList = statementList;
	}
	public long getExecuteTime() {
		return executeTime;
	}
	public void setExecuteTime(long executeTime) {
		this.executeTime = executeTime;
	}
	/**
	 * Exposed under the property name throwableMsg although the field is named throwable.
	 */
	public String getThrowableMsg() {
		return throwable;
	}
	public void setThrowableMsg(String throwable) {
		this.throwable = throwable;
	}

}
