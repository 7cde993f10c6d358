/*
 * Combines EventSerializer and the CloudEvents Kafka deserializer into one Kafka Serde for
 * CloudEvent values.
 */
package io.confluent.catalog.ingestion.event;

import io.cloudevents.CloudEvent;
import io.cloudevents.kafka.CloudEventDeserializer;

import org.apache.kafka.common.serialization.Serdes;

/**
 * The value serde of the ingest topics: writes with {@link EventSerializer} and reads CloudEvents
 * in binary or structured mode.
 */
public class CloudEventSerde extends Serdes.WrapperSerde<CloudEvent> {
  public CloudEventSerde() {
    super(new EventSerializer(), new CloudEventDeserializer());
  }
}
