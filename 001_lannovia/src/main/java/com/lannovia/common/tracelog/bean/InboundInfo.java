package com.lannovia.common.tracelog.bean;

import java.io.Serializable;

/**
 * One traced call, written as a JSON line: what was called, over which transport, the body (or a
 * placeholder), the status and the cost in milliseconds.
 */
public class InboundInfo implements Serializable {

	private static final long serialVersionUID = 3307281374985212634L;

	private String queryStr;
	private String type;
	private String body;
	private String status;
	private long costTime;

	public String getQueryStr() {
		return queryStr;
	}
	public void setQueryStr(String queryStr) {
		this.queryStr = queryStr;
	}
	public String getType() {
		return type;
	}
	public void setType(String type) {
		this.type = type;
	}
	public String getBody() {
		return body;
	}
	public void setBody(String body) {
		this.body = body;
	}
	public String getStatus() {
		return status;
	}
	public void setStatus(String status) {
		this.status = status;
	}
	public long getCostTime() {
		return costTime;
	}
	public void setCostTime(long costTime) {
		this.costTime = costTime;
	}

}
