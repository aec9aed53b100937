/*
 * Exercises DateTimeZoneDeserializer on text with an explicit offset, text without one, text in a
 * foreign format and parses running on four threads at once.
 */
package com.lannovia.common.auditlog;

import static org.assertj.core.api.Assertions.assertThat;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.lannovia.common.auditlog.custom.DateTimeZoneDeserializer;

import java.text.SimpleDateFormat;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.jupiter.api.Test;

class DateTimeZoneDeserializerTest {

  /**
   * Quotes the text so the parser yields a single string token, and moves onto that token before
   * deserializing. The context argument is null.
   */
  static Date read(String text) throws Exception {
    JsonParser parser = new JsonFactory().createParser("\"" + text + "\"");
    parser.nextToken();
    return new DateTimeZoneDeserializer().deserialize(parser, null);
  }

  @Test
  void readsTextWithAndWithoutZone() throws Exception {
    // 03:04:05 at +0800 is eight hours ahead of UTC, so the instant is 19:04:05 on the previous
    // day.
    assertThat(read("2024-01-02 03:04:05.+0800"))
        .isEqualTo(Date.from(Instant.parse("2024-01-01T19:04:05Z")));
    // Without an offset, the result must equal a plain SimpleDateFormat parse, which uses the JVM
    // default zone.
    assertThat(read("2024-01-02 03:04:05"))
        .isEqualTo(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse("2024-01-02 03:04:05"));
  }

  @Test
  void concurrentReadsEachGetTheirOwnDate() throws Exception {
    ExecutorService pool = Executors.newFixedThreadPool(4);
    try {
      List<Future<Integer>> wrong = new ArrayList<>();
      for (int day = 10; day < 14; day++) {
        String text = "2024-01-" + day + " 03:04:05.+0000";
        Date expected = Date.from(Instant.parse("2024-01-" + day + "T03:04:05Z"));
        // Each task parses its own day 2000 times and counts both mismatches and exceptions. Any
        // state leaking between threads shows up as a nonzero count.
        wrong.add(pool.submit(() -> {
          int count = 0;
          for (int i = 0; i < 2000; i++) {
            try {
              count += expected.equals(read(text)) ? 0 : 1;
            } catch (Exception e) {
              count++;
            }
          }
          return count;
        }));
      }
      for (Future<Integer> count : wrong) {
        assertThat(count.get()).isZero();
      }
    } finally {
      pool.shutdown();
    }
  }

  @Test
  void otherTextFails() {
    // Slash-separated text matches neither accepted form, so it must raise an unchecked exception.
    assertThrows(RuntimeException.class, () -> read("02/01/2024"));
  }
}
