package io.confluent.catalog.ingestion.event;

import io.cloudevents.kafka.CloudEventSerializer;

/**
 * Writes catalog ingest events as CloudEvents in binary mode: the data, a serialized
 * MetadataChange, becomes the record value and the attributes become ce_ headers, the form
 * {@link CloudEventSerde} reads back. It needs the record headers, so it serves as a value
 * serializer only.
 */
public class EventSerializer extends CloudEventSerializer {
}
