package com.lannovia.common.tracelog;

import org.apache.logging.log4j.ThreadContext;

public abstract class OutboundRuleCreater {
	
	/**
	 * Sub SpanId = subSpandId.2
	 * 
	 * Nested Sub SpanID = subSpandId.2.2
	 */
	protected String getOutboundSpanId() {
		// Each call gives the next child span id for this thread and stores it. Span "abc" gives
		// "abc.1", then "abc.2", and a stored "abc.2.2" becomes "abc.2.3".
		String subSpanId = ThreadContext.get("X-B3-SubSpanId"); // get subSpanId
		
		if (subSpanId == null) {
			subSpanId = ThreadContext.get("X-B3-SpanId") + "." + "1";
		}else {
			// increment the last sequence number of the current sub span id
			int dotIdx = subSpanId.lastIndexOf(".");
			String prefix = subSpanId.substring(0, dotIdx);
			// The part after the last dot must be an integer, or NumberFormatException is thrown.
			int spanSequnce = Integer.parseInt(subSpanId.substring(dotIdx+1))+1;
			subSpanId = prefix + "." + spanSequnce;
		}
		
		ThreadContext.put("X-B3-SubSpanId", subSpanId);  // save subSpanId
		return subSpanId;
	}
}
