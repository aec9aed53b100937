/*
 * Checks AuditTxService inside a small Spring context that holds only the service, the audit
 * aspect and the Kafka producer class. A valid record must appear as JSON on the kafka4j logger.
 * An invalid one must raise AuditTxException, whose message is a JSON map of field errors plus the
 * target class.
 */
package com.lannovia.common.auditlog;

import static org.assertj.core.api.Assertions.assertThat;
import static org.awaitility.Awaitility.await;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.lannovia.common.auditlog.aspect.AuditTxAspect;
import com.lannovia.common.auditlog.broker.EsunbankKafkaProducer;

import java.time.Duration;
import java.util.Date;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.core.env.MapPropertySource;

@ExtendWith(OutputCaptureExtension.class)
class AuditTxServiceTest {

  private static AnnotationConfigApplicationContext context;

  @BeforeAll
  static void start() {
    context = new AnnotationConfigApplicationContext();
    // This source is added first, so it outranks every other property source.
    context.getEnvironment().getPropertySources().addFirst(
        new MapPropertySource("test", Map.of("com.lannovia.tx.enabled", "true")));
    // Only these three classes are registered, and no package scan runs.
    context.register(AuditTxService.class, AuditTxAspect.class, EsunbankKafkaProducer.class);
    context.refresh();
  }

  @AfterAll
  static void stop() {
    context.close();
  }

  /**
   * Fills every field with short values, so only status varies between tests. The unitCode "U1"
   * stays within the 1 to 4 character limit, which the invalid test breaks with "12345".
   */
  static AuditTx record(String status) {
    AuditTx auditTx = new AuditTx();
    auditTx.setMsgNo("M-1");
    auditTx.setTxnCode("TX01");
    auditTx.setTxnTime(new Date());
    auditTx.setSenderCode("S1");
    auditTx.setReceiverCode("R1");
    auditTx.setOperatorCode("O1");
    auditTx.setUnitCode("U1");
    auditTx.setStatus(status);
    return auditTx;
  }

  @Test
  void validRecordIsWrittenToTheKafka4jLogger(CapturedOutput output) throws Exception {
    context.getBean(AuditTxService.class).sendAuditTx(record("N"));

    // Waits, because the line reaches standard output after sendAuditTx returns. The pattern
    // requires the JSON to start with msgNo and to have status immediately after unitCode.
    await().atMost(Duration.ofSeconds(5)).untilAsserted(() -> assertThat(output.getOut())
        .containsPattern("kafka4j +\\{\"msgNo\":\"M-1\".*\"unitCode\":\"U1\",\"status\":\"N\""));
  }

  @Test
  @SuppressWarnings("unchecked")
  void invalidRecordThrowsFieldMessagesAndTarget() throws Exception {
    AuditTx auditTx = record("X");
    auditTx.setMsgNo(null);
    auditTx.setUnitCode("12345");

    AuditTxException e = assertThrows(AuditTxException.class,
        () -> context.getBean(AuditTxService.class).sendAuditTx(auditTx));

    // The message parses as a JSON map. Three field errors plus target make four entries, so no
    // other field may fail.
    Map<String, Object> messages = new ObjectMapper().readValue(e.getMessage(), Map.class);
    assertThat(messages).containsEntry("status", "status field must be Y/N!")
        .containsEntry("msgNo", "msgNo field is null!")
        .containsEntry("unitCode", "unitCode field length is 1 to 4 character!")
        .containsEntry("target", AuditTxService.class.getName())
        .hasSize(4);
  }

  @Test
  void statusMustBePresent() {
    AuditTxException e = assertThrows(AuditTxException.class,
        () -> context.getBean(AuditTxService.class).sendAuditTx(record(null)));

    // Either message is accepted for a null status, because both a null check and the Y/N check
    // could report it.
    assertThat(e.getMessage()).containsPattern("\"status\":\"status field (is null|must be Y/N)!\"");
  }
}
