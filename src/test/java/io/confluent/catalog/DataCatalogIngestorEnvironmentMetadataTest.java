/*
 * Integration tests that publish environment metadata through Kafka and then read the resulting
 * catalog entity back over REST. Each test follows the same chain of wrappers. An
 * EnvironmentMetadata goes into a MetadataEvent, then a SNAPSHOT MetadataChange, and finally a
 * CloudEvent whose data is the change's protobuf bytes. The record is sent with an "_lsrc" header,
 * the test sleeps five seconds, and then it asserts on the attributes of the fetched
 * cf_environment entity. The tests can only see these records because getSchemaRegistryProperties
 * enables the ingestor on the same topic the tests write to.
 */
package io.confluent.catalog;

import com.google.common.collect.ImmutableList;
import com.google.protobuf.Timestamp;
import com.google.protobuf.util.Timestamps;

import io.cloudevents.CloudEvent;
import io.cloudevents.core.builder.CloudEventBuilder;
import io.confluent.catalog.ingestion.ClientUtils;
import io.confluent.catalog.ingestion.KafkaUtils;
import io.confluent.catalog.ingestion.event.CloudEventSerde;
import io.confluent.catalog.ingestion.event.EventSerializer;
import io.confluent.catalog.util.Pair;
import io.confluent.protobuf.events.catalog.v1.EnvironmentMetadata;
import io.confluent.protobuf.events.catalog.v1.MetadataChange;
import io.confluent.protobuf.events.catalog.v1.MetadataEvent;
import io.confluent.protobuf.events.catalog.v1.OpType;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

import org.apache.atlas.model.instance.AtlasEntity.AtlasEntityWithExtInfo;
import org.apache.kafka.common.serialization.Serdes;
import org.apache.kafka.common.serialization.StringSerializer;
import org.apache.kafka.streams.KeyValue;
import org.junit.Assert;
import org.junit.Test;

/**
 * Uses bootstrapServers and restClient without declaring them, so both come from DataCatalogTest.
 */
public class DataCatalogIngestorEnvironmentMetadataTest extends DataCatalogTest {

  /**
   * Must equal the topic listed under catalog.ingestor.topics below; otherwise nothing sent here
   * would be ingested.
   */
  private static final String DEFAULT_TOPIC = "_catalog-ingest";

  @Test
  public void testBasicIngestor() throws Exception {
    sync();
    // Values are declared as EventSerializer, while each send call passes a CloudEventSerde. The
    // same Properties object is reused for both sends in this test.
    Properties producerConfig = ClientUtils.producerConfig(
        bootstrapServers,
        StringSerializer.class,
        EventSerializer.class,
        new Properties());

    // The protobuf Timestamp keeps full nanosecond precision, but the assertion compares
    // Timestamps.toMillis, which floors the nanos. For example, 1700000000 s with 123456789 ns
    // becomes 1700000000123 ms.
    Instant now = Instant.now();
    Timestamp createTime = Timestamp.newBuilder()
        .setSeconds(now.getEpochSecond())
        .setNanos(now.getNano())
        .build();

    // The environment id is the key that getEntity looks up later, and the environment name is
    // checked against the "name" attribute.
    EnvironmentMetadata environmentMetadata1 =
        EnvironmentMetadata.newBuilder().setEnvironmentId("env-123").setEnvironmentName("ENV123")
            .setCreateTime(createTime).build();

    MetadataEvent event1 =
        MetadataEvent.newBuilder().setEnvironmentMetadata(environmentMetadata1).build();

    MetadataChange change1 = MetadataChange.newBuilder().setSource("env-123").setOp(
        OpType.SNAPSHOT).addEvents(event1).build();

    // The CloudEvent type matches the Atlas type name asserted below. No event time is set here,
    // unlike the events in testOldData.
    CloudEvent cloudEvent1 = CloudEventBuilder.v1()
        .withId(UUID.randomUUID().toString())
        .withSource(new URI("env-123"))
        .withType("cf_environment")
        .withData(change1.toByteArray()).build();

    // Every send in this file attaches "_lsrc" = "default" as UTF-8 bytes.
    Map<String, byte[]> headers = new HashMap<>();
    headers.put("_lsrc", "default".getBytes(StandardCharsets.UTF_8));
    KafkaUtils.sendRecordsWithHeaders(
        producerConfig,
        DEFAULT_TOPIC,
        3,
        (short) 1,
        Serdes.String(),
        new CloudEventSerde(),
        ImmutableList.of(
            new Pair(new KeyValue<>("hi", cloudEvent1), headers)
        )
    );

    // A fixed sleep is the only wait for asynchronous ingestion. If ingestion takes longer than
    // five seconds, the assertions that follow fail.
    Thread.sleep(5000);

    AtlasEntityWithExtInfo entity = restClient.getEntity("cf_environment", "env-123", false,
        false);

    Assert.assertNotNull(entity);
    Assert.assertEquals("cf_environment", entity.getEntity().getTypeName());
    Assert.assertEquals("ENV123", entity.getEntity().getAttribute("name"));
    // The catalog stores createTime as a Long of epoch millis, so the expected value is boxed with
    // Long.valueOf for assertEquals to match.
    Assert.assertEquals(Long.valueOf(Timestamps.toMillis(createTime)), entity.getEntity().getAttribute("createTime"));

    // update test
    Timestamp updateTime = Timestamps.fromMillis(System.currentTimeMillis());
    // The second snapshot reuses id env-123 but sets only updateTime. Timestamps.fromMillis has no
    // sub-millisecond part, so the round trip through toMillis is exact.
    environmentMetadata1 =
        EnvironmentMetadata.newBuilder().setEnvironmentId("env-123").setEnvironmentName("ENV123")
            .setUpdateTime(updateTime).build();

    event1 = MetadataEvent.newBuilder().setEnvironmentMetadata(environmentMetadata1).build();

    change1 = MetadataChange.newBuilder().setSource("env-123").setOp(
        OpType.SNAPSHOT).addEvents(event1).build();

    cloudEvent1 = CloudEventBuilder.v1()
        .withId(UUID.randomUUID().toString())
        .withSource(new URI("env-123"))
        .withType("cf_environment")
        .withData(change1.toByteArray()).build();

    headers = new HashMap<>();
    headers.put("_lsrc", "default".getBytes(StandardCharsets.UTF_8));
    KafkaUtils.sendRecordsWithHeaders(
        producerConfig,
        DEFAULT_TOPIC,
        3,
        (short) 1,
        Serdes.String(),
        new CloudEventSerde(),
        ImmutableList.of(
            new Pair(new KeyValue<>("hi", cloudEvent1), headers)
        )
    );

    Thread.sleep(5000);
    entity = restClient.getEntity("cf_environment", "env-123", false, false);

    Assert.assertNotNull(entity);
    Assert.assertEquals("cf_environment", entity.getEntity().getTypeName());
    Assert.assertEquals("ENV123", entity.getEntity().getAttribute("name"));
    // Only updateTime is checked after the update. Whether createTime from the first snapshot
    // survives is not asserted.
    Assert.assertEquals(Long.valueOf(Timestamps.toMillis(updateTime)), entity.getEntity().getAttribute("updateTime"));
  }

  @Test
  public void testRecreate() throws Exception {

  }

  @Test
  public void testBadData() throws Exception {
    // basic bad data
    sync();
    // String values are used so the first two records carry plain text instead of a serialized
    // CloudEvent. This same config is also passed to the later CloudEvent send.
    Properties producerConfig = ClientUtils.producerConfig(
        bootstrapServers,
        StringSerializer.class,
        StringSerializer.class,
        new Properties());

    Map<String, byte[]> headers = new HashMap<>();
    headers.put("_lsrc", "default".getBytes(StandardCharsets.UTF_8));
    // The payloads "bye" and "bye2" are not CloudEvents. The valid event sent afterwards must
    // still be ingested, so this test shows that malformed records do not stop later records on
    // the topic.
    KafkaUtils.sendRecordsWithHeaders(
        producerConfig,
        DEFAULT_TOPIC,
        3,
        (short) 1,
        Serdes.String(),
        Serdes.String(),
        ImmutableList.of(
            new Pair(new KeyValue<>("hi", "bye"), headers),
            new Pair(new KeyValue<>("hi", "bye2"), headers)
        )
    );

    // Gives the ingestor time to consume and reject the bad records before the valid one is
    // produced.
    Thread.sleep(5000);

    Instant now = Instant.now();
    Timestamp createTime = Timestamp.newBuilder()
        .setSeconds(now.getEpochSecond())
        .setNanos(now.getNano())
        .build();
    EnvironmentMetadata environmentMetadata1 =
        EnvironmentMetadata.newBuilder().setEnvironmentId("env-123").setEnvironmentName("ENV123")
            .setCreateTime(createTime).build();

    MetadataEvent event1 =
        MetadataEvent.newBuilder().setEnvironmentMetadata(environmentMetadata1).build();

    MetadataChange change1 = MetadataChange.newBuilder().setSource("env-123").setOp(
        OpType.SNAPSHOT).addEvents(event1).build();

    CloudEvent cloudEvent1 = CloudEventBuilder.v1()
        .withId(UUID.randomUUID().toString())
        .withSource(new URI("env-123"))
        .withType("cf_environment")
        .withData(change1.toByteArray()).build();

    headers = new HashMap<>();
    headers.put("_lsrc", "default".getBytes(StandardCharsets.UTF_8));
    KafkaUtils.sendRecordsWithHeaders(
        producerConfig,
        DEFAULT_TOPIC,
        3,
        (short) 1,
        Serdes.String(),
        new CloudEventSerde(),
        ImmutableList.of(
            new Pair(new KeyValue<>("hi", cloudEvent1), headers)
        )
    );

    Thread.sleep(5000);

    AtlasEntityWithExtInfo entity = restClient.getEntity("cf_environment", "env-123", false,
        false);

    // Passing these assertions means ingestion continued after the two unreadable records.
    Assert.assertNotNull(entity);
    Assert.assertEquals("cf_environment", entity.getEntity().getTypeName());
    Assert.assertEquals("ENV123", entity.getEntity().getAttribute("name"));
    Assert.assertEquals(Long.valueOf(Timestamps.toMillis(createTime)), entity.getEntity().getAttribute("createTime"));
  }

  @Test
  public void testOldData() throws Exception {
    // basic old data
    sync();
    Properties producerConfig = ClientUtils.producerConfig(
        bootstrapServers,
        StringSerializer.class,
        EventSerializer.class,
        new Properties());


    // add a new entry
    Instant now = Instant.now();
    Timestamp updateTime = Timestamp.newBuilder()
        .setSeconds(now.getEpochSecond())
        .setNanos(now.getNano())
        .build();
    EnvironmentMetadata environmentMetadata1 =
        EnvironmentMetadata.newBuilder().setEnvironmentId("env-123").setEnvironmentName("ENV123")
            .setUpdateTime(updateTime).build();

    MetadataEvent event1 =
        MetadataEvent.newBuilder().setEnvironmentMetadata(environmentMetadata1).build();

    MetadataChange change1 = MetadataChange.newBuilder().setSource("env-123").setOp(
        OpType.SNAPSHOT).addEvents(event1).build();

    // Unlike the earlier tests, an explicit event time of "now" is set here. The last event in
    // this test uses a much older time.
    CloudEvent cloudEvent1 = CloudEventBuilder.v1()
        .withId(UUID.randomUUID().toString())
        .withSource(new URI("env-123"))
        .withType("cf_environment")
        .withData(change1.toByteArray()).withTime(OffsetDateTime.now()).build();

    Instant now2 = Instant.now();
    Timestamp updateTime2 = Timestamp.newBuilder()
        .setSeconds(now2.getEpochSecond())
        .setNanos(now2.getNano())
        .build();

    EnvironmentMetadata environmentMetadata2 =
        EnvironmentMetadata.newBuilder().setEnvironmentId("env-456").setEnvironmentName("ENV456")
            .setUpdateTime(updateTime2).build();

    MetadataEvent event2 =
        MetadataEvent.newBuilder().setEnvironmentMetadata(environmentMetadata2).build();

    MetadataChange change2 = MetadataChange.newBuilder().setSource("env-123").setOp(
        OpType.SNAPSHOT).addEvents(event2).build();

    // The second environment, env-456, is sent in the same batch as env-123, so one send produces
    // two separate entities.
    CloudEvent cloudEvent2 = CloudEventBuilder.v1()
        .withId(UUID.randomUUID().toString())
        .withSource(new URI("env-456"))
        .withType("cf_environment")
        .withData(change2.toByteArray()).withTime(OffsetDateTime.now()).build();

    Map<String, byte[]> headers = new HashMap<>();
    headers.put("_lsrc", "default".getBytes(StandardCharsets.UTF_8));
    // Both records are sent in a single call, and both must be readable after the single sleep
    // below.
    KafkaUtils.sendRecordsWithHeaders(
        producerConfig,
        DEFAULT_TOPIC,
        3,
        (short) 1,
        Serdes.String(),
        new CloudEventSerde(),
        ImmutableList.of(
            new Pair(new KeyValue<>("hi", cloudEvent1), headers),
            new Pair(new KeyValue<>("hi", cloudEvent2), headers)
        )
    );

    Thread.sleep(5000);

    AtlasEntityWithExtInfo entity1 = restClient.getEntity("cf_environment", "env-123", false,
        false);

    Assert.assertNotNull(entity1);
    Assert.assertEquals("cf_environment", entity1.getEntity().getTypeName());
    Assert.assertEquals("ENV123", entity1.getEntity().getAttribute("name"));
    Assert.assertEquals(Long.valueOf(Timestamps.toMillis(updateTime)), entity1.getEntity().getAttribute("updateTime"));

    AtlasEntityWithExtInfo entity2 = restClient.getEntity("cf_environment", "env-456", false,
        false);

    Assert.assertNotNull(entity2);
    Assert.assertEquals("cf_environment", entity2.getEntity().getTypeName());
    Assert.assertEquals("ENV456", entity2.getEntity().getAttribute("name"));
    // The expected updateTime2 becomes the baseline that the stale event below must not overwrite.
    Assert.assertEquals(Long.valueOf(Timestamps.toMillis(updateTime2)), entity2.getEntity().getAttribute("updateTime"));


    // update 456 with old data
    Instant now3 = Instant.now();
    // updateTime3 is taken after updateTime2, so by metadata time it is newer.
    Timestamp updateTime3 = Timestamp.newBuilder()
        .setSeconds(now3.getEpochSecond())
        .setNanos(now3.getNano())
        .build();
    EnvironmentMetadata environmentMetadata3 =
        EnvironmentMetadata.newBuilder().setEnvironmentId("env-456").setEnvironmentName("ENV456")
            .setUpdateTime(updateTime3).build();

    MetadataEvent event3 =
        MetadataEvent.newBuilder().setEnvironmentMetadata(environmentMetadata3).build();

    MetadataChange change3 = MetadataChange.newBuilder().setSource("env-456").setOp(
        OpType.SNAPSHOT).addEvents(event3).build();
    
    // The CloudEvent time is set to the Unix epoch (second 0), which is far earlier than the time
    // of the event that created env-456. The assertions below expect env-456 to keep updateTime2
    // rather than updateTime3. This shows the stale event is dropped because of its CloudEvent
    // time, even though its metadata updateTime is later.
    cloudEvent1 = CloudEventBuilder.v1()
        .withId(UUID.randomUUID().toString())
        .withSource(new URI("env-456"))
        .withType("cf_environment")
        .withData(change3.toByteArray()).withTime(
            OffsetDateTime.ofInstant(Instant.ofEpochSecond(0), ZoneId.systemDefault())).build();

      headers = new HashMap<>();
      headers.put("_lsrc", "default".getBytes(StandardCharsets.UTF_8));
      KafkaUtils.sendRecordsWithHeaders(
              producerConfig,
              DEFAULT_TOPIC,
              3,
              (short) 1,
              Serdes.String(),
              new CloudEventSerde(),
              ImmutableList.of(
                      new Pair(new KeyValue<>("hi", cloudEvent1), headers)
              )
      );

    Thread.sleep(5000);

    // Checks that env-123, which the stale event did not target, is unchanged.
    entity1 = restClient.getEntity("cf_environment", "env-123", false, false);

    Assert.assertNotNull(entity1);
    Assert.assertEquals("cf_environment", entity1.getEntity().getTypeName());
    Assert.assertEquals("ENV123", entity1.getEntity().getAttribute("name"));
    Assert.assertEquals(Long.valueOf(Timestamps.toMillis(updateTime)), entity1.getEntity().getAttribute("updateTime"));

    entity2 = restClient.getEntity("cf_environment", "env-456", false, false);

    Assert.assertNotNull(entity2);
    Assert.assertEquals("cf_environment", entity2.getEntity().getTypeName());
    Assert.assertEquals("ENV456", entity2.getEntity().getAttribute("name"));
    // env-456 must still show updateTime2 and not updateTime3, which confirms that the epoch-dated
    // event had no effect.
    Assert.assertEquals(Long.valueOf(Timestamps.toMillis(updateTime2)), entity2.getEntity().getAttribute("updateTime"));

  }

  /**
   * Changes the properties handed to the schema registry so the catalog ingestor is active for
   * these tests.
   */
  @Override
  protected Properties getSchemaRegistryProperties() {
    Properties props = super.getSchemaRegistryProperties();
    // Without this flag the ingestor stays off, and every getEntity call above would find nothing
    // written by the tests.
    props.put("catalog.ingestor.enable", true);
    // Subscribes the ingestor to DEFAULT_TOPIC, the only topic the tests produce to. The value is
    // a List object, not a comma-separated string.
    props.put("catalog.ingestor.topics", Collections.singletonList(DEFAULT_TOPIC));
    // The ingestor batch size is set to 1, passed as an Integer object like the other non-String
    // values placed in these Properties.
    props.put("catalog.ingestor.batch.size", 1);
    return props;
  }
}
