package com.lannovia.common.tracelog.bean;

/**
 * Same fields as InboundInfo, for calls made to other servers.
 */
public class OutboundInfo extends InboundInfo {

	private static final long serialVersionUID = -5114632090405962741L;

}
