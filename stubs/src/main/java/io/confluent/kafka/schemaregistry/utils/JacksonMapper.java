/*
 * Stand-in for the schema registry's shared Jackson mapper.
 */
package io.confluent.kafka.schemaregistry.utils;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

public class JacksonMapper {

  /**
   * Default Jackson settings (dates as epoch millis, small numbers as Integer and big ones as
   * Long), reading past properties a class does not know.
   */
  public static final ObjectMapper INSTANCE = new ObjectMapper()
      .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

  private JacksonMapper() {
  }
}
