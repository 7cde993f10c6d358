/*
 * Stand-in for the serializers' default subject naming: "<topic>-key" or "<topic>-value".
 */
package io.confluent.kafka.serializers.subject;

import io.confluent.kafka.schemaregistry.ParsedSchema;

public class TopicNameStrategy {

  public String subjectName(String topic, boolean isKey, ParsedSchema schema) {
    return topic + (isKey ? "-key" : "-value");
  }
}
