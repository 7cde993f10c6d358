/*
 * Integration tests that drive the catalog ingestor end to end by writing Flink compute pool
 * metadata to a Kafka topic and then reading the resulting catalog entities back over REST. Each
 * test builds a protobuf FlinkComputePoolMetadata, wraps it in a MetadataEvent and a
 * MetadataChange carrying an operation type, serializes that change as the data of a CloudEvent of
 * type "flink_compute_pool", and sends it with an "_lsrc" header. After a fixed wait the test
 * looks the entity up by pool id and checks how the pool's fields became entity attributes. The
 * tests cover create, delete, update, garbage records on the topic, and an update whose event time
 * is older than the stored state.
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
import io.confluent.kafka.schemaregistry.client.rest.exceptions.RestClientException;
import io.confluent.protobuf.events.catalog.v1.FlinkComputePoolMetadata;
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

import org.apache.atlas.model.instance.AtlasEntity;
import org.apache.kafka.common.serialization.Serde;
import org.apache.kafka.common.serialization.Serdes;
import org.apache.kafka.common.serialization.StringSerializer;
import org.apache.kafka.streams.KeyValue;
import org.junit.Assert;
import org.junit.Test;

/**
 * Relies on the parent test for the running cluster, bootstrapServers, restClient and sync(); this
 * class only adds ingestor settings and the scenarios.
 */
public class DataCatalogIngestorFlinkComputePoolMetadataTest extends DataCatalogTest {

  /**
   * One constant feeds both the ingestor's topic list and every send below, so the records are
   * written to the same topic the ingestor is configured with.
   */
  private static final String DEFAULT_TOPIC = "_catalog-ingest";

  /**
   * Extends the parent's properties rather than replacing them, so the parent's settings stay in
   * place and only the ingestor keys are added.
   */
  @Override
  protected Properties getSchemaRegistryProperties() {
    Properties props = super.getSchemaRegistryProperties();
    props.put("catalog.ingestor.enable", true);
    // The topic list is given as a one-element list, not a comma-separated string.
    props.put("catalog.ingestor.topics", Collections.singletonList(DEFAULT_TOPIC));
    props.put("catalog.ingestor.batch.size", 1);
    return props;
  }

  @Test
  public void testEntityCreation() throws Exception {
    // Every test calls sync() first, before any producer is built or record sent.
    sync();
    // Keys go out as plain strings and values through EventSerializer; the sends below also pass
    // explicit serdes for key and value.
    Properties producerConfig = ClientUtils.producerConfig(bootstrapServers, StringSerializer.class,
        EventSerializer.class, new Properties());
    Instant now = Instant.now();
    // Copies the instant at full nanosecond precision, while entity times are compared in
    // milliseconds. For example seconds 1700000000 and nanos 123456789 give Timestamps.toMillis of
    // 1700000000123, dropping the last 456789 nanoseconds.
    Timestamp currentTime = Timestamp.newBuilder().setSeconds(now.getEpochSecond()).setNanos(now.getNano()).build();

    // The first pool sets every field the assertions read (name, cloud, region, created, modified)
    // so each mapped attribute can be checked exactly.
    FlinkComputePoolMetadata flinkComputePoolMetadata1 = FlinkComputePoolMetadata.newBuilder()
            .setId("lfcp-1")
            .setName("compute-pool-1")
            .setCloud(FlinkComputePoolMetadata.Cloud.AWS)
            .setRegion("us-east-1")
            .setCreated(currentTime)
            .setModified(currentTime)
            .build();

    MetadataEvent event1 = MetadataEvent
            .newBuilder()
            .setFlinkComputePoolMetadata(flinkComputePoolMetadata1)
            .build();

    // The second pool sets only id and name, which tests how an event with no cloud, region or
    // timestamps is stored.
    FlinkComputePoolMetadata flinkComputePoolMetadata2 = FlinkComputePoolMetadata.newBuilder()
            .setId("lfcp-2")
            .setName("compute-pool-2")
            .build();

    MetadataEvent event2 = MetadataEvent
            .newBuilder()
            .setFlinkComputePoolMetadata(flinkComputePoolMetadata2)
            .build();

    // One CREATE change carries both events, so a single record must yield two entities.
    MetadataChange change1 = MetadataChange.newBuilder()
        .setSource("env-1")
        .setOp(OpType.CREATE)
        .addEvents(event1)
            .addEvents(event2)
        .build();

    // The serialized MetadataChange is the CloudEvent payload; the CloudEvent type string matches
    // the entity type name used in the lookups below.
    CloudEvent cloudEvent1 = CloudEventBuilder.v1()
        .withId(UUID.randomUUID().toString())
        .withSource(new URI("env-1"))
        .withType("flink_compute_pool")
        .withData(change1.toByteArray())
        .build();
    Map<String, byte[]> headers = new HashMap<>();
    // Every send in this class attaches this same "_lsrc" header with the UTF-8 bytes of
    // "default".
    headers.put("_lsrc", "default".getBytes(StandardCharsets.UTF_8));
    // Sends a list with one record, keyed "hi", paired with its header map; the numeric arguments
    // 3 and (short) 1 are the same in every send here.
    KafkaUtils.sendRecordsWithHeaders(producerConfig, DEFAULT_TOPIC, 3, (short) 1,
        Serdes.String(), (Serde) new CloudEventSerde(), ImmutableList.of(new Pair(new KeyValue("hi", cloudEvent1), headers)));
    // Ingestion runs apart from the test thread, so the test waits a fixed five seconds; if
    // processing takes longer the lookup that follows fails.
    Thread.sleep(5000);
    // Entities are fetched by type name and by the pool id from the protobuf, so the id field
    // serves as the lookup key.
    AtlasEntity.AtlasEntityWithExtInfo entity1 = restClient.getEntity("flink_compute_pool", flinkComputePoolMetadata1.getId(), false, false);
    Assert.assertEquals(flinkComputePoolMetadata1.getName(), entity1.getEntity().getAttribute("name"));
    // The cloud enum is stored by its constant name, so Cloud.AWS is expected as the string "AWS"
    // in the provider attribute.
    Assert.assertEquals(flinkComputePoolMetadata1.getCloud().name(), entity1.getEntity().getAttribute("provider"));
    Assert.assertEquals(flinkComputePoolMetadata1.getRegion(), entity1.getEntity().getAttribute("region"));
    // createTime comes from created and updateTime from modified, both in epoch milliseconds.
    Assert.assertEquals(Timestamps.toMillis(currentTime), entity1.getEntity().getAttribute("createTime"));
    Assert.assertEquals(Timestamps.toMillis(currentTime), entity1.getEntity().getAttribute("updateTime"));
    // No deactivated timestamp was set, so deactivateTime is expected to be 0.
    Assert.assertEquals(0, entity1.getEntity().getAttribute("deactivateTime"));

    entity1 = restClient.getEntity("flink_compute_pool", flinkComputePoolMetadata2.getId(), false, false);
    Assert.assertEquals(flinkComputePoolMetadata2.getName(), entity1.getEntity().getAttribute("name"));
    // Although pool 2 carried no created or modified timestamps, its createTime and updateTime are
    // asserted to be non-zero.
    Assert.assertNotEquals(0, entity1.getEntity().getAttribute("createTime"));
    Assert.assertNotEquals(0, entity1.getEntity().getAttribute("updateTime"));
    Assert.assertEquals(0, entity1.getEntity().getAttribute("deactivateTime"));
  }

  @Test
  public void testEntityDeletion() throws Exception {
    sync();
    Properties producerConfig = ClientUtils.producerConfig(bootstrapServers, StringSerializer.class,
        EventSerializer.class, new Properties());

    Instant now = Instant.now();
    Timestamp currentTime = Timestamp.newBuilder().setSeconds(now.getEpochSecond()).setNanos(now.getNano()).build();

    FlinkComputePoolMetadata flinkComputePoolMetadata1 = FlinkComputePoolMetadata.newBuilder()
            .setId("lfcp-1")
            .setName("compute-pool-1")
            .setCloud(FlinkComputePoolMetadata.Cloud.AWS)
            .setRegion("us-east-1")
            .setCreated(currentTime)
            .setModified(currentTime)
            .build();

    MetadataEvent event1 = MetadataEvent
            .newBuilder()
            .setFlinkComputePoolMetadata(flinkComputePoolMetadata1)
            .build();

    MetadataChange change1 = MetadataChange.newBuilder()
        .setSource("env-1")
        .setOp(OpType.CREATE)
        .addEvents(event1)
        .build();

    CloudEvent cloudEvent1 = CloudEventBuilder.v1()
        .withId(UUID.randomUUID().toString())
        .withSource(new URI("env-1"))
        .withType("flink_compute_pool")
        .withData(change1.toByteArray())
        .build();
    Map<String, byte[]> headers = new HashMap<>();
    headers.put("_lsrc", "default".getBytes(StandardCharsets.UTF_8));
    // First creates the pool and confirms it exists, so the later 404 can only come from the
    // DELETE.
    KafkaUtils.sendRecordsWithHeaders(producerConfig, DEFAULT_TOPIC, 3, (short) 1,
        Serdes.String(), (Serde) new CloudEventSerde(), ImmutableList.of(new Pair(new KeyValue("hi", cloudEvent1), headers)));
    Thread.sleep(5000);
    AtlasEntity.AtlasEntityWithExtInfo entity1 = restClient.getEntity("flink_compute_pool", flinkComputePoolMetadata1.getId(), false, false);
    Assert.assertEquals(flinkComputePoolMetadata1.getName(), entity1.getEntity().getAttribute("name"));
    Assert.assertEquals(flinkComputePoolMetadata1.getCloud().name(), entity1.getEntity().getAttribute("provider"));
    Assert.assertEquals(flinkComputePoolMetadata1.getRegion(), entity1.getEntity().getAttribute("region"));
    Assert.assertEquals(Timestamps.toMillis(currentTime), entity1.getEntity().getAttribute("createTime"));
    Assert.assertEquals(Timestamps.toMillis(currentTime), entity1.getEntity().getAttribute("updateTime"));
    Assert.assertEquals(0, entity1.getEntity().getAttribute("deactivateTime"));

    now = Instant.now();
    Timestamp deprecatedTime = Timestamp.newBuilder().setSeconds(now.getEpochSecond())
            .setNanos(now.getNano())
            .build();

    // newBuilder(existing) copies every field of the created pool, so the delete message matches
    // the create apart from the added deactivated time.
    flinkComputePoolMetadata1 = FlinkComputePoolMetadata.newBuilder(flinkComputePoolMetadata1)
        .setDeactivated(deprecatedTime)
        .build();

    event1 = MetadataEvent
            .newBuilder()
            .setFlinkComputePoolMetadata(flinkComputePoolMetadata1)
            .build();

    // Same source and pool id as the create, but with the DELETE operation type.
    MetadataChange change = MetadataChange.newBuilder()
        .setSource("env-1")
        .setOp(OpType.DELETE)
        .addEvents(event1)
        .build();

    CloudEvent cloudEvent3 = CloudEventBuilder.v1()
        .withId(UUID.randomUUID().toString())
        .withSource(new URI("env-1"))
        .withType("flink_compute_pool")
        .withData(change.toByteArray())
        .build();
    // Reuses the header map from the create send; it still holds only the "_lsrc" entry.
    KafkaUtils.sendRecordsWithHeaders(producerConfig, DEFAULT_TOPIC, 3, (short) 1,
        Serdes.String(), (Serde) new CloudEventSerde(), ImmutableList.of(new Pair(new KeyValue("hi", cloudEvent3), headers)));
    Thread.sleep(5000);
    // After the delete is ingested the entity must be gone: getEntity has to throw
    // RestClientException with status 404, and returning normally fails the test.
    try {
      entity1 = restClient.getEntity("flink_compute_pool", flinkComputePoolMetadata1.getId(), false, false);
      Assert.fail("Getting non-existing entity should fail");
    } catch (RestClientException rce) {
      Assert.assertEquals("Should get a 404 status for non-existing entity", 404, rce.getStatus());
    }
  }

  @Test
  public void testEntityUpdate() throws Exception {
    sync();
    Properties producerConfig = ClientUtils.producerConfig(bootstrapServers, StringSerializer.class,
        EventSerializer.class, new Properties());
    Instant now = Instant.now();
    Timestamp currentTime = Timestamp.newBuilder().setSeconds(now.getEpochSecond()).setNanos(now.getNano()).build();

    FlinkComputePoolMetadata flinkComputePoolMetadata1 = FlinkComputePoolMetadata.newBuilder()
            .setId("lfcp-1")
            .setName("compute-pool-1")
            .setCloud(FlinkComputePoolMetadata.Cloud.AWS)
            .setRegion("us-east-1")
            .setCreated(currentTime)
            .setModified(currentTime)
            .build();

    MetadataEvent event1 = MetadataEvent
            .newBuilder()
            .setFlinkComputePoolMetadata(flinkComputePoolMetadata1)
            .build();

    MetadataChange change1 = MetadataChange.newBuilder()
        .setSource("env-1")
        .setOp(OpType.CREATE)
        .addEvents(event1)
        .build();

    CloudEvent cloudEvent1 = CloudEventBuilder.v1()
        .withId(UUID.randomUUID().toString())
        .withSource(new URI("env-1"))
        .withType("flink_compute_pool")
        .withData(change1.toByteArray())
        .build();
    Map<String, byte[]> headers = new HashMap<>();
    headers.put("_lsrc", "default".getBytes(StandardCharsets.UTF_8));
    KafkaUtils.sendRecordsWithHeaders(producerConfig, DEFAULT_TOPIC, 3, (short) 1,
        Serdes.String(), (Serde) new CloudEventSerde(), ImmutableList.of(new Pair(new KeyValue("hi", cloudEvent1), headers)));
    Thread.sleep(5000);
    AtlasEntity.AtlasEntityWithExtInfo entity1 = restClient.getEntity("flink_compute_pool", flinkComputePoolMetadata1.getId(), false, false);
    Assert.assertEquals(flinkComputePoolMetadata1.getName(), entity1.getEntity().getAttribute("name"));
    Assert.assertEquals(flinkComputePoolMetadata1.getCloud().name(), entity1.getEntity().getAttribute("provider"));
    Assert.assertEquals(flinkComputePoolMetadata1.getRegion(), entity1.getEntity().getAttribute("region"));
    Assert.assertEquals(Timestamps.toMillis(currentTime), entity1.getEntity().getAttribute("createTime"));
    Assert.assertEquals(Timestamps.toMillis(currentTime), entity1.getEntity().getAttribute("updateTime"));
    Assert.assertEquals(0, entity1.getEntity().getAttribute("deactivateTime"));

    now = Instant.now();
    // A new timestamp taken after the first ingest, so the update's created and modified differ
    // from the stored ones.
    currentTime = Timestamp.newBuilder().setSeconds(now.getEpochSecond()).setNanos(now.getNano()).build();

    // A fresh message rather than a copy: same id and name, but cloud changes from AWS to AZURE
    // and region from us-east-1 to us-east-2.
    flinkComputePoolMetadata1 = FlinkComputePoolMetadata.newBuilder()
            .setId("lfcp-1")
            .setName("compute-pool-1")
            .setCloud(FlinkComputePoolMetadata.Cloud.AZURE)
            .setRegion("us-east-2")
            .setCreated(currentTime)
            .setModified(currentTime)
            .build();
    event1 = MetadataEvent
            .newBuilder()
            .setFlinkComputePoolMetadata(flinkComputePoolMetadata1)
            .build();
    // Sent as UPDATE for an entity that already exists from the CREATE above.
    change1 = MetadataChange.newBuilder()
        .setSource("env-1")
        .setOp(OpType.UPDATE)
        .addEvents(event1)
        .build();

    cloudEvent1 = CloudEventBuilder.v1()
        .withId(UUID.randomUUID().toString())
        .withSource(new URI("env-1"))
        .withType("flink_compute_pool")
        .withData(change1.toByteArray())
        .build();
    headers = new HashMap<>();
    headers.put("_lsrc", "default".getBytes(StandardCharsets.UTF_8));
    KafkaUtils.sendRecordsWithHeaders(producerConfig, DEFAULT_TOPIC, 3, (short) 1,
        Serdes.String(), (Serde) new CloudEventSerde(), ImmutableList.of(new Pair(new KeyValue("hi", cloudEvent1), headers)));
    Thread.sleep(5000);

    entity1 = restClient.getEntity("flink_compute_pool", flinkComputePoolMetadata1.getId(), false, false);
    Assert.assertEquals(flinkComputePoolMetadata1.getName(), entity1.getEntity().getAttribute("name"));
    // Provider and region must now show the updated values, "AZURE" and "us-east-2".
    Assert.assertEquals(flinkComputePoolMetadata1.getCloud().name(), entity1.getEntity().getAttribute("provider"));
    Assert.assertEquals(flinkComputePoolMetadata1.getRegion(), entity1.getEntity().getAttribute("region"));
    // createTime is also expected to follow the update's created field, not to keep the first
    // create's value.
    Assert.assertEquals(Timestamps.toMillis(currentTime), entity1.getEntity().getAttribute("createTime"));
    Assert.assertEquals(Timestamps.toMillis(currentTime), entity1.getEntity().getAttribute("updateTime"));
    Assert.assertEquals(0, entity1.getEntity().getAttribute("deactivateTime"));
  }

  @Test
  public void testBadData() throws Exception {
    sync();
    // Values are serialized as plain strings here, so the first send can put non-CloudEvent data
    // on the ingest topic.
    Properties producerConfig = ClientUtils.producerConfig(bootstrapServers, StringSerializer.class,
        StringSerializer.class, new Properties());
    Map<String, byte[]> headers = new HashMap<>();
    headers.put("_lsrc", "default".getBytes(StandardCharsets.UTF_8));
    // Two string records, "bye" and "bye2", reach the ingest topic where CloudEvents are expected;
    // the test gives them five seconds to be consumed before the real event.
    KafkaUtils.sendRecordsWithHeaders(producerConfig, DEFAULT_TOPIC, 3, (short) 1,
        Serdes.String(), Serdes.String(), ImmutableList.of(new Pair(new KeyValue("hi", "bye"), headers),
            new Pair(new KeyValue("hi", "bye2"), headers)));
    Thread.sleep(5000);

    Instant now = Instant.now();
    Timestamp currentTime = Timestamp.newBuilder().setSeconds(now.getEpochSecond()).setNanos(now.getNano()).build();

    FlinkComputePoolMetadata flinkComputePoolMetadata1 = FlinkComputePoolMetadata.newBuilder()
            .setId("lfcp-1")
            .setName("compute-pool-1")
            .setCloud(FlinkComputePoolMetadata.Cloud.AWS)
            .setRegion("us-east-1")
            .setCreated(currentTime)
            .setModified(currentTime)
            .build();

    MetadataEvent event1 = MetadataEvent
            .newBuilder()
            .setFlinkComputePoolMetadata(flinkComputePoolMetadata1)
            .build();

    MetadataChange change1 = MetadataChange.newBuilder()
        .setSource("env-1")
        .setOp(OpType.CREATE)
        .addEvents(event1)
        .build();

    CloudEvent cloudEvent1 = CloudEventBuilder.v1()
        .withId(UUID.randomUUID().toString())
        .withSource(new URI("env-1"))
        .withType("flink_compute_pool")
        .withData(change1.toByteArray())
        .build();
    headers = new HashMap<>();
    headers.put("_lsrc", "default".getBytes(StandardCharsets.UTF_8));
    // A valid CREATE sent after the garbage; the assertions below show it is still ingested, so
    // the bad records did not block the topic.
    KafkaUtils.sendRecordsWithHeaders(producerConfig, DEFAULT_TOPIC, 3, (short) 1,
        Serdes.String(), (Serde) new CloudEventSerde(), ImmutableList.of(new Pair(new KeyValue("hi", cloudEvent1), headers)));
    Thread.sleep(5000);
    AtlasEntity.AtlasEntityWithExtInfo entity1 = restClient.getEntity("flink_compute_pool", flinkComputePoolMetadata1.getId(), false, false);
    Assert.assertEquals(flinkComputePoolMetadata1.getName(), entity1.getEntity().getAttribute("name"));
    Assert.assertEquals(flinkComputePoolMetadata1.getCloud().name(), entity1.getEntity().getAttribute("provider"));
    Assert.assertEquals(flinkComputePoolMetadata1.getRegion(), entity1.getEntity().getAttribute("region"));
    Assert.assertEquals(Timestamps.toMillis(currentTime), entity1.getEntity().getAttribute("createTime"));
    Assert.assertEquals(Timestamps.toMillis(currentTime), entity1.getEntity().getAttribute("updateTime"));
    Assert.assertEquals(0, entity1.getEntity().getAttribute("deactivateTime"));
  }

  @Test
  public void testOldData() throws Exception {
    sync();
    Properties producerConfig = ClientUtils.producerConfig(bootstrapServers, StringSerializer.class,
        EventSerializer.class, new Properties());
    Instant now = Instant.now();
    Timestamp currentTime = Timestamp.newBuilder().setSeconds(now.getEpochSecond()).setNanos(now.getNano()).build();

    FlinkComputePoolMetadata flinkComputePoolMetadata1 = FlinkComputePoolMetadata.newBuilder()
            .setId("lfcp-1")
            .setName("compute-pool-1")
            .setCloud(FlinkComputePoolMetadata.Cloud.AWS)
            .setRegion("us-east-1")
            .setCreated(currentTime)
            .setModified(currentTime)
            .build();

    MetadataEvent event1 = MetadataEvent
            .newBuilder()
            .setFlinkComputePoolMetadata(flinkComputePoolMetadata1)
            .build();

    FlinkComputePoolMetadata flinkComputePoolMetadata2 = FlinkComputePoolMetadata.newBuilder()
            .setId("lfcp-2")
            .setName("compute-pool-2")
            .build();

    MetadataEvent event2 = MetadataEvent
            .newBuilder()
            .setFlinkComputePoolMetadata(flinkComputePoolMetadata2)
            .build();

    MetadataChange change1 = MetadataChange.newBuilder()
        .setSource("env-1")
        .setOp(OpType.CREATE)
        .addEvents(event1)
            .addEvents(event2)
        .build();

    // This create carries an explicit event time of the current moment, which the later stale
    // update is compared against.
    CloudEvent cloudEvent1 = CloudEventBuilder.v1()
        .withId(UUID.randomUUID().toString())
        .withSource(new URI("env-1"))
        .withType("flink_compute_pool")
        .withData(change1.toByteArray())
        .withTime(OffsetDateTime.now())
        .build();
    Map<String, byte[]> headers = new HashMap<>();
    headers.put("_lsrc", "default".getBytes(StandardCharsets.UTF_8));
    KafkaUtils.sendRecordsWithHeaders(producerConfig, DEFAULT_TOPIC, 3, (short) 1,
        Serdes.String(), (Serde) new CloudEventSerde(), ImmutableList.of(new Pair(new KeyValue("hi", cloudEvent1), headers)));
    Thread.sleep(5000);
    AtlasEntity.AtlasEntityWithExtInfo entity1 = restClient.getEntity("flink_compute_pool", flinkComputePoolMetadata1.getId(), false, false);
    Assert.assertEquals(flinkComputePoolMetadata1.getName(), entity1.getEntity().getAttribute("name"));
    Assert.assertEquals(flinkComputePoolMetadata1.getCloud().name(), entity1.getEntity().getAttribute("provider"));
    Assert.assertEquals(flinkComputePoolMetadata1.getRegion(), entity1.getEntity().getAttribute("region"));
    Assert.assertEquals(Timestamps.toMillis(currentTime), entity1.getEntity().getAttribute("createTime"));
    Assert.assertEquals(Timestamps.toMillis(currentTime), entity1.getEntity().getAttribute("updateTime"));
    Assert.assertEquals(0, entity1.getEntity().getAttribute("deactivateTime"));

    entity1 = restClient.getEntity("flink_compute_pool", flinkComputePoolMetadata2.getId(), false, false);
    Assert.assertEquals(flinkComputePoolMetadata2.getName(), entity1.getEntity().getAttribute("name"));
    Assert.assertNotEquals(0, entity1.getEntity().getAttribute("createTime"));
    Assert.assertNotEquals(0, entity1.getEntity().getAttribute("updateTime"));
    Assert.assertEquals(0, entity1.getEntity().getAttribute("deactivateTime"));

    // currentTime is not refreshed here, so the update carries the same created and modified
    // values as the create; the time assertions below therefore cannot tell which event won, and
    // only provider and region can.
    flinkComputePoolMetadata1 = FlinkComputePoolMetadata.newBuilder()
            .setId("lfcp-1")
            .setName("compute-pool-1")
            .setCloud(FlinkComputePoolMetadata.Cloud.AZURE)
            .setRegion("us-east-2")
            .setCreated(currentTime)
            .setModified(currentTime)
            .build();
    event1 = MetadataEvent
            .newBuilder()
            .setFlinkComputePoolMetadata(flinkComputePoolMetadata1)
            .build();
    // UPDATE with AZURE and us-east-2, which would replace the stored values if it were applied.
    change1 = MetadataChange.newBuilder()
        .setSource("env-1")
        .setOp(OpType.UPDATE)
        .addEvents(event1)
        .build();

    // An event time older than the stored state must not overwrite it
    cloudEvent1 = CloudEventBuilder.v1()
        .withId(UUID.randomUUID().toString())
        .withSource(new URI("env-1"))
        .withType("flink_compute_pool")
        .withData(change1.toByteArray())
        .withTime(OffsetDateTime.ofInstant(Instant.ofEpochSecond(0), ZoneId.systemDefault()))
        .build();
    // Fresh header map with the same single "_lsrc" entry as before.
    headers = new HashMap<>();
    headers.put("_lsrc", "default".getBytes(StandardCharsets.UTF_8));
    KafkaUtils.sendRecordsWithHeaders(producerConfig, DEFAULT_TOPIC, 3, (short) 1,
        Serdes.String(), (Serde) new CloudEventSerde(), ImmutableList.of(new Pair(new KeyValue("hi", cloudEvent1), headers)));
    Thread.sleep(5000);

    entity1 = restClient.getEntity("flink_compute_pool", flinkComputePoolMetadata1.getId(), false, false);
    // The name matches either way, since both messages use "compute-pool-1".
    Assert.assertEquals(flinkComputePoolMetadata1.getName(), entity1.getEntity().getAttribute("name"));
    // Literals from the first message are needed because flinkComputePoolMetadata1 now holds the
    // rejected AZURE data; "AWS" and "us-east-1" show the stale update left the entity unchanged.
    Assert.assertEquals("AWS", entity1.getEntity().getAttribute("provider"));
    Assert.assertEquals("us-east-1", entity1.getEntity().getAttribute("region"));
    Assert.assertEquals(Timestamps.toMillis(currentTime), entity1.getEntity().getAttribute("createTime"));
    Assert.assertEquals(Timestamps.toMillis(currentTime), entity1.getEntity().getAttribute("updateTime"));
    Assert.assertEquals(0, entity1.getEntity().getAttribute("deactivateTime"));
  }
}
