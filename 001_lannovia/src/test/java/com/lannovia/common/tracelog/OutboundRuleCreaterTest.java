/*
 * Checks that OutboundRuleCreater numbers child spans of X-B3-SpanId in call order and records the
 * latest one as X-B3-SubSpanId.
 */
package com.lannovia.common.tracelog;

import static org.assertj.core.api.Assertions.assertThat;

import org.apache.logging.log4j.ThreadContext;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class OutboundRuleCreaterTest {

  private final OutboundRuleCreater creater = new OutboundRuleCreater() {};

  @AfterEach
  void clear() {
    // ThreadContext belongs to the thread and outlives each test.
    ThreadContext.clearMap();
  }

  @Test
  void eachCallGivesTheNextChildOfTheSpan() {
    ThreadContext.put("X-B3-SpanId", "1.2");

    assertThat(creater.getOutboundSpanId()).isEqualTo("1.2.1");
    assertThat(creater.getOutboundSpanId()).isEqualTo("1.2.2");
    assertThat(ThreadContext.get("X-B3-SubSpanId")).isEqualTo("1.2.2");
  }
}
