/*
 * Builds catalog metadata-change messages for the test topics "abc-0", "abc-1", and so on, and
 * publishes them to a local Kafka broker. Each public send method builds producer settings, a
 * header map and one or more CloudEvents, then hands everything to
 * KafkaUtils.sendRecordsWithHeaders in a single call. Every CloudEvent carries a protobuf
 * MetadataChange, serialized to bytes, as its data, with source "lkc-9999" and type "kafka_topic".
 * The methods differ only in how many topics go into each change and which operation types they
 * use. The main method runs the create-update-delete sequence for one topic.
 */
package io.confluent.catalog.util;

import com.google.common.collect.ImmutableList;

import io.cloudevents.CloudEvent;
import io.cloudevents.core.builder.CloudEventBuilder;
import io.confluent.catalog.ingestion.ClientUtils;
import io.confluent.catalog.ingestion.KafkaUtils;
import io.confluent.catalog.ingestion.event.CloudEventSerde;
import io.confluent.catalog.ingestion.event.EventSerializer;
import io.confluent.protobuf.events.catalog.v1.MetadataChange;
import io.confluent.protobuf.events.catalog.v1.MetadataEvent;
import io.confluent.protobuf.events.catalog.v1.OpType;
import io.confluent.protobuf.events.catalog.v1.TopicMetadata;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

import org.apache.kafka.common.serialization.Serde;
import org.apache.kafka.common.serialization.Serdes;
import org.apache.kafka.common.serialization.StringSerializer;
import org.apache.kafka.streams.KeyValue;

public class EventGenerator {

  /**
   * Every send method publishes to this topic.
   */
  private static final String DEFAULT_TOPIC = "_catalog-ingest";

  /**
   * Sends exactly one record, keyed "hi", whose single SNAPSHOT change lists all size topics. With
   * size 0 the record is still sent, but its change holds no events.
   */
  public static void sendSnapshot(int size) throws Exception {
    Properties producerConfig = ClientUtils.producerConfig(
        "localhost:9092",
        StringSerializer.class,
        EventSerializer.class,
        new Properties()
    );
    // The client metadata event
    MetadataChange.Builder change = MetadataChange.newBuilder()
        .setSource("lkc-9999")
        .setOp(OpType.SNAPSHOT);
    // All events go into the one shared builder, so size 3 yields one change listing abc-0, abc-1
    // and abc-2.
    for (int i = 0; i < size; i++) {
      TopicMetadata topicMetadata = TopicMetadata.newBuilder()
          .setTopicId("abc-" + i)
          .setTopicName("abc-" + i)
          .build();
      MetadataEvent event = MetadataEvent.newBuilder()
          .setTopicMetadata(topicMetadata)
          .build();
      change.addEvents(event);
    }
    // The change is built only once the loop ends, so the CloudEvent holds every topic gathered
    // above. A fresh random UUID gives each CloudEvent its own id.
    CloudEvent cloudEvent = CloudEventBuilder.v1()
        .withId(UUID.randomUUID().toString())
        .withSource(new URI("lkc-9999"))
        .withType("kafka_topic")
        .withData(change.build().toByteArray())
        .build();

    // Headers containing the logical cluster
    Map<String, byte[]> headers = new HashMap<>();
    headers.put("_lsrc", "tenant-1".getBytes(StandardCharsets.UTF_8));

    // The single record is wrapped in an ImmutableList, and every record gets the header map built
    // just above.
    KafkaUtils.sendRecordsWithHeaders(
        producerConfig,
        DEFAULT_TOPIC,
        3,
        (short) 1,
        Serdes.String(),
        (Serde) new CloudEventSerde(),
        ImmutableList.of(new Pair<>(new KeyValue<>("hi", cloudEvent), headers))
    );
  }

  /**
   * Sends one CREATE record per topic, so size n yields n records, each holding a single-event
   * change.
   */
  public static void sendCreates(int size) throws Exception {
    Properties producerConfig = ClientUtils.producerConfig(
        "localhost:9092",
        StringSerializer.class,
        EventSerializer.class,
        new Properties()
    );
    // Headers containing the logical cluster
    Map<String, byte[]> headers = new HashMap<>();
    headers.put("_lsrc", "tenant-1".getBytes(StandardCharsets.UTF_8));

    List<Pair<KeyValue<String, CloudEvent>, Map<String, byte[]>>> records = new ArrayList<>();
    // A fresh builder is made on each pass, so events from earlier topics never accumulate into
    // later changes.
    for (int i = 0; i < size; i++) {
      // The client metadata event
      MetadataChange.Builder change = MetadataChange.newBuilder()
          .setSource("lkc-9999")
          .setOp(OpType.CREATE);
      TopicMetadata topicMetadata = TopicMetadata.newBuilder()
          .setTopicId("abc-" + i)
          .setTopicName("abc-" + i)
          .build();
      MetadataEvent event = MetadataEvent.newBuilder()
          .setTopicMetadata(topicMetadata)
          .build();
      change.addEvents(event);
      CloudEvent cloudEvent = CloudEventBuilder.v1()
          .withId(UUID.randomUUID().toString())
          .withSource(new URI("lkc-9999"))
          .withType("kafka_topic")
          .withData(change.build().toByteArray())
          .build();

      // The loop index is the key, so record "2" carries topic abc-2. Every record shares the same
      // header map instance.
      records.add(new Pair<>(new KeyValue<>(String.valueOf(i), cloudEvent), headers));
    }
    KafkaUtils.sendRecordsWithHeaders(
        producerConfig,
        DEFAULT_TOPIC,
        3,
        (short) 1,
        Serdes.String(),
        (Serde) new CloudEventSerde(),
        records
    );
  }

  /**
   * Sends three records per index, so size n yields 3n records. Each record carries its own
   * single-event change with a CREATE, UPDATE or DELETE operation.
   */
  public static void sendCreateUpdateDelete(int size) throws Exception {
    Properties producerConfig = ClientUtils.producerConfig(
        "localhost:9092",
        StringSerializer.class,
        EventSerializer.class,
        new Properties()
    );
    // Headers containing the logical cluster
    Map<String, byte[]> headers = new HashMap<>();
    headers.put("_lsrc", "tenant-1".getBytes(StandardCharsets.UTF_8));

    List<Pair<KeyValue<String, CloudEvent>, Map<String, byte[]>>> records = new ArrayList<>();
    for (int i = 0; i < size; i++) {
      // The client metadata event
      MetadataChange.Builder createChange = MetadataChange.newBuilder()
          .setSource("lkc-9999")
          .setOp(OpType.CREATE);
      TopicMetadata createTopicMetadata = TopicMetadata.newBuilder()
          .setTopicId("abc-" + i)
          .setTopicName("abc-" + i)
          .build();
      MetadataEvent createEvent = MetadataEvent.newBuilder()
          .setTopicMetadata(createTopicMetadata)
          .build();
      createChange.addEvents(createEvent);
      CloudEvent createCloudEvent = CloudEventBuilder.v1()
          .withId(UUID.randomUUID().toString())
          .withSource(new URI("lkc-9999"))
          .withType("kafka_topic")
          .withData(createChange.build().toByteArray())
          .build();

      // Update topic
      MetadataChange.Builder updateChange = MetadataChange.newBuilder()
          .setSource("lkc-9999")
          .setOp(OpType.UPDATE);
      // The topic id is one ahead of the name. For i = 0, create uses id abc-0 and name abc-0,
      // while this update uses id abc-1 and name abc-0.
      TopicMetadata updateTopicMetadata = TopicMetadata.newBuilder()
          .setTopicId("abc-" + (i + 1))
          .setTopicName("abc-" + i)
          .build();
      MetadataEvent updateEvent = MetadataEvent.newBuilder()
          .setTopicMetadata(updateTopicMetadata)
          .build();
      updateChange.addEvents(updateEvent);
      CloudEvent updateCloudEvent = CloudEventBuilder.v1()
          .withId(UUID.randomUUID().toString())
          .withSource(new URI("lkc-9999"))
          .withType("kafka_topic")
          .withData(updateChange.build().toByteArray())
          .build();

      // Delete topic
      MetadataChange.Builder deleteChange = MetadataChange.newBuilder()
          .setSource("lkc-9999")
          .setOp(OpType.DELETE);
      // This reuses the update's TopicMetadata, so for i = 0 the delete also carries id abc-1 and
      // name abc-0.
      MetadataEvent deleteEvent = MetadataEvent.newBuilder()
          .setTopicMetadata(updateTopicMetadata)
          .build();
      deleteChange.addEvents(deleteEvent);
      CloudEvent deleteCloudEvent = CloudEventBuilder.v1()
          .withId(UUID.randomUUID().toString())
          .withSource(new URI("lkc-9999"))
          .withType("kafka_topic")
          .withData(deleteChange.build().toByteArray())
          .build();

      // All three records share key String.valueOf(i) and are added in create, update, delete
      // order. For i = 0, the list holds create, update and delete for key "0" before any record
      // for key "1".
      records.add(new Pair<>(new KeyValue<>(String.valueOf(i), createCloudEvent), headers));
      records.add(new Pair<>(new KeyValue<>(String.valueOf(i), updateCloudEvent), headers));
      records.add(new Pair<>(new KeyValue<>(String.valueOf(i), deleteCloudEvent), headers));
    }
    KafkaUtils.sendRecordsWithHeaders(
        producerConfig,
        DEFAULT_TOPIC,
        3,
        (short) 1,
        Serdes.String(),
        (Serde) new CloudEventSerde(),
        records
    );
  }

  /**
   * Publishes create, update and delete records for topic index 0 only.
   */
  public static void main(String[] args) throws Exception {
    sendCreateUpdateDelete(1);
  }
}
