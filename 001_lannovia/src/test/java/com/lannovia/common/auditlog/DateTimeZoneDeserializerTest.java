package com.lannovia.common.auditlog;

import static org.assertj.core.api.Assertions.assertThat;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.lannovia.common.auditlog.custom.DateTimeZoneDeserializer;

import java.text.SimpleDateFormat;
import java.time.Instant;
import java.util.Date;

import org.junit.jupiter.api.Test;

class DateTimeZoneDeserializerTest {

  static Date read(String text) throws Exception {
    JsonParser parser = new JsonFactory().createParser("\"" + text + "\"");
    parser.nextToken();
    return new DateTimeZoneDeserializer().deserialize(parser, null);
  }

  @Test
  void readsTextWithAndWithoutZone() throws Exception {
    assertThat(read("2024-01-02 03:04:05.+0800"))
        .isEqualTo(Date.from(Instant.parse("2024-01-01T19:04:05Z")));
    assertThat(read("2024-01-02 03:04:05"))
        .isEqualTo(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse("2024-01-02 03:04:05"));
  }

  @Test
  void otherTextFails() {
    assertThrows(RuntimeException.class, () -> read("02/01/2024"));
  }
}
