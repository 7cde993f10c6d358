/*
 * Integration tests that publish logical-cluster CloudEvents to an ingest topic and then check the
 * catalog entities the running ingestor builds from them. Each test calls sync() and builds
 * LogicalClusterMetadata protobufs. It wraps them in MetadataEvent and MetadataChange messages and
 * puts the change bytes in a CloudEvent, sent through KafkaUtils with an _lsrc header of default.
 * It then sleeps five seconds for the asynchronous ingestion and asserts entity attributes. The
 * cases cover create then update, a deletion test that is ignored, undecodable records ahead of a
 * valid one, and an update whose event time is the epoch.
 */
package io.confluent.catalog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;

import com.google.common.collect.ImmutableList;
import com.google.protobuf.Timestamp;
import com.google.protobuf.util.Timestamps;

import io.cloudevents.CloudEvent;
import io.cloudevents.core.builder.CloudEventBuilder;
import io.confluent.catalog.ingestion.ClientUtils;
import io.confluent.catalog.ingestion.KafkaUtils;
import io.confluent.catalog.ingestion.event.CloudEventSerde;
import io.confluent.catalog.ingestion.event.EventProcessor;
import io.confluent.catalog.ingestion.event.EventSerializer;
import io.confluent.catalog.util.Pair;
import io.confluent.kafka.schemaregistry.client.rest.exceptions.RestClientException;
import io.confluent.protobuf.events.catalog.v1.LogicalClusterMetadata;
import io.confluent.protobuf.events.catalog.v1.MetadataChange;
import io.confluent.protobuf.events.catalog.v1.MetadataEvent;
import io.confluent.protobuf.events.catalog.v1.OpType;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

import org.apache.atlas.model.instance.AtlasEntity;
import org.apache.kafka.common.serialization.Serdes;
import org.apache.kafka.common.serialization.StringSerializer;
import org.apache.kafka.streams.KeyValue;
import org.junit.Ignore;
import org.junit.Test;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * bootstrapServers, restClient, metadataRegistry and sync() come from DataCatalogTest. The
 * override of getSchemaRegistryProperties at the end points the ingestor at the topic these tests
 * produce to.
 */
public class DataCatalogIngestorLogicalClusterMetadataTest extends DataCatalogTest {
  /**
   * Every test produces to this topic, and getSchemaRegistryProperties hands the same constant to
   * the ingestor. If one side changes without the other, the records go where nothing reads them.
   */
  private static final String DEFAULT_TOPIC = "_catalog-ingest";
  private static final Logger log = LoggerFactory.getLogger(EventProcessor.class);

  @Test
  public void testBasicIngestor() throws Exception {
    sync();
    Properties producerConfig = ClientUtils.producerConfig(
        bootstrapServers,
        StringSerializer.class,
        EventSerializer.class,
        new Properties()
    );
    // The Instant is split into seconds and nanos for the protobuf Timestamp. The asserted millis
    // come from Timestamps.toMillis, which drops sub-millisecond nanos: seconds 10 and nanos
    // 987654321 give 10987.
    Instant now = Instant.now();
    Timestamp currentTime =
        Timestamp.newBuilder().setSeconds(now.getEpochSecond()).setNanos(
            now.getNano()).build();
    // lkc-1 sets every field, so each mapped attribute can be asserted after the sleep.
    // clusterStatus is read back as status, cloud as provider, selectedNetworkType as network, and
    // created and modified as createTime and updateTime.
    LogicalClusterMetadata logicalClusterMetadata1 = LogicalClusterMetadata.newBuilder()
        .setClusterId("lkc-1")
        .setName("cluster-1")
        .setClusterStatus(LogicalClusterMetadata.ClusterStatus.PROVISIONING)
        .setSku(LogicalClusterMetadata.Sku.BASIC)
        .setCloud(LogicalClusterMetadata.Cloud.AWS)
        .setRegion("WA")
        .setAvailability(LogicalClusterMetadata.Availability.SINGLE_ZONE)
        .setCku(1)
        .setSelectedNetworkType("public")
        .setCreated(currentTime)
        .setModified(currentTime)
        .build();
    MetadataEvent event1 = MetadataEvent.newBuilder().setLogicalClusterMetadata(logicalClusterMetadata1).build();
    // lkc-2 sets only id, name and status, so only name and status are checked for it below.
    LogicalClusterMetadata logicalClusterMetadata2 = LogicalClusterMetadata.newBuilder()
        .setClusterId("lkc-2")
        .setName("cluster-2")
        .setClusterStatus(LogicalClusterMetadata.ClusterStatus.UP)
        .build();
    MetadataEvent event2 = MetadataEvent.newBuilder().setLogicalClusterMetadata(logicalClusterMetadata2).build();
    // One MetadataChange can carry several events. This single CREATE holds both lkc-1 and lkc-2,
    // and both are looked up afterwards.
    MetadataChange change1 = MetadataChange.newBuilder()
        .setSource("env-1")
        .setOp(OpType.CREATE)
        .addEvents(event1)
        .addEvents(event2)
        .build();
    // The serialized change becomes the CloudEvent data. The type string is the same one passed as
    // the entity type to restClient.getEntity below, and no event time is set here, unlike in
    // testOldData.
    CloudEvent cloudEvent1 = CloudEventBuilder.v1()
        .withId(UUID.randomUUID().toString())
        .withSource(new URI("env-1"))
        .withType("kafka_logical_cluster")
        .withData(change1.toByteArray())
        .build();

    // lkc-3 travels in a second CloudEvent with a different source, sent in the same call as the
    // first.
    LogicalClusterMetadata logicalClusterMetadata3 = LogicalClusterMetadata.newBuilder()
        .setClusterId("lkc-3")
        .setName("cluster-3")
        .setClusterStatus(LogicalClusterMetadata.ClusterStatus.PROVISIONING)
        .build();
    MetadataEvent event3 = MetadataEvent.newBuilder().setLogicalClusterMetadata(logicalClusterMetadata3).build();
    MetadataChange change2 = MetadataChange.newBuilder()
        .setSource("env-3")
        .setOp(OpType.CREATE)
        .addEvents(event3)
        .build();
    CloudEvent cloudEvent2 = CloudEventBuilder.v1()
        .withId(UUID.randomUUID().toString())
        .withSource(new URI("env-3"))
        .withType("kafka_logical_cluster")
        .withData(change2.toByteArray())
        .build();
    // Every record gets this header. Its value is the same string later passed as the first
    // argument of metadataRegistry.getEntity in testDeletion.
    Map<String, byte[]> headers = new HashMap<>();
    headers.put("_lsrc", "default".getBytes(StandardCharsets.UTF_8));
    // Both records use the key hi, so Kafka's default key-hash partitioner places them on one
    // partition and they are consumed in send order.
    KafkaUtils.sendRecordsWithHeaders(
        producerConfig,
        DEFAULT_TOPIC,
        3,
        (short) 1,
        Serdes.String(),
        new CloudEventSerde(),
        ImmutableList.of(new Pair(new KeyValue("hi", cloudEvent1), headers),
                         new Pair(new KeyValue("hi", cloudEvent2), headers))
    );

    // Ingestion happens asynchronously after the send returns, so the test waits a fixed five
    // seconds. If ingestion takes longer, the lookups below find nothing and the test fails.
    Thread.sleep(5000);
    AtlasEntity.AtlasEntityWithExtInfo entity1 = restClient.getEntity("kafka_logical_cluster", "lkc-1", false, false);
    assertEquals("cluster-1", entity1.getEntity().getAttribute("name"));
    assertEquals("PROVISIONING", entity1.getEntity().getAttribute("status"));
    assertEquals("BASIC", entity1.getEntity().getAttribute("sku"));
    assertEquals("AWS", entity1.getEntity().getAttribute("provider"));
    assertEquals("WA", entity1.getEntity().getAttribute("region"));
    assertEquals("SINGLE_ZONE", entity1.getEntity().getAttribute("availability"));
    // The attribute is typed Object, so assertEquals(Object, Object) is chosen. The expected 1 is
    // boxed to Integer, and cku must come back as an equal Integer.
    assertEquals(1, entity1.getEntity().getAttribute("cku"));
    assertEquals("public", entity1.getEntity().getAttribute("network"));
    // The expected millis box to Long, so createTime must come back as a Long of the same value.
    // The 0 on deactivateTime boxes to Integer, and that field is never set on lkc-1.
    assertEquals(Timestamps.toMillis(currentTime), entity1.getEntity().getAttribute("createTime"));
    assertEquals(Timestamps.toMillis(currentTime), entity1.getEntity().getAttribute("updateTime"));
    assertEquals(0, entity1.getEntity().getAttribute("deactivateTime"));
    // lkc-2 exists only because it was the second event inside the same MetadataChange as lkc-1.
    AtlasEntity.AtlasEntityWithExtInfo entity2 = restClient.getEntity("kafka_logical_cluster", "lkc-2", false, false);
    assertEquals("cluster-2", entity2.getEntity().getAttribute("name"));
    assertEquals("UP", entity2.getEntity().getAttribute("status"));

    // A fresh timestamp, distinct from the creation time. The assertions below prove that the
    // UPDATE replaced createTime and updateTime instead of keeping the earlier values.
    now = Instant.now();
    currentTime =
            Timestamp.newBuilder().setSeconds(now.getEpochSecond()).setNanos(
                    now.getNano()).build();

    // Same cluster id as the lkc-2 created above, with every field changed. Each changed field is
    // asserted below to have been overwritten.
    logicalClusterMetadata2 = LogicalClusterMetadata.newBuilder()
        .setClusterId("lkc-2")
        .setName("cluster-100")
        .setClusterStatus(LogicalClusterMetadata.ClusterStatus.DOWN)
        .setSku(LogicalClusterMetadata.Sku.BASIC)
        .setCloud(LogicalClusterMetadata.Cloud.GCP)
        .setRegion("CA")
        .setAvailability(LogicalClusterMetadata.Availability.SINGLE_ZONE)
        .setCku(1)
        .setSelectedNetworkType("public")
        .setCreated(currentTime)
        .setModified(currentTime)
        .build();
    // The rebuilt lkc-2 is wrapped and sent under OpType.UPDATE. Like the creates above, this
    // CloudEvent sets no event time.
    event1 = MetadataEvent.newBuilder().setLogicalClusterMetadata(logicalClusterMetadata2).build();
    change1 = MetadataChange.newBuilder()
        .setSource("env-1")
        .setOp(OpType.UPDATE)
        .addEvents(event1)
        .build();
    cloudEvent1 = CloudEventBuilder.v1()
        .withId(UUID.randomUUID().toString())
        .withSource(new URI("env-1"))
        .withType("kafka_logical_cluster")
        .withData(change1.toByteArray())
        .build();
    // A fresh header map carries the same _lsrc value, so the update lands where the create did.
    headers = new HashMap<>();
    headers.put("_lsrc", "default".getBytes(StandardCharsets.UTF_8));
    KafkaUtils.sendRecordsWithHeaders(
        producerConfig,
        DEFAULT_TOPIC,
        3,
        (short) 1,
        Serdes.String(),
        new CloudEventSerde(),
        ImmutableList.of(new Pair(new KeyValue("hi", cloudEvent1), headers))
    );


    Thread.sleep(5000);
    // entity1 is reused to hold lkc-2. The provider, region and times checked here were set only
    // by the UPDATE, because the CREATE gave lkc-2 just a name and status.
    entity1 = restClient.getEntity("kafka_logical_cluster", "lkc-2", false, false);
    assertEquals("cluster-100", entity1.getEntity().getAttribute("name"));
    assertEquals("DOWN", entity1.getEntity().getAttribute("status"));
    assertEquals("BASIC", entity1.getEntity().getAttribute("sku"));
    assertEquals("GCP", entity1.getEntity().getAttribute("provider"));
    assertEquals("CA", entity1.getEntity().getAttribute("region"));
    assertEquals("SINGLE_ZONE", entity1.getEntity().getAttribute("availability"));
    assertEquals(1, entity1.getEntity().getAttribute("cku"));
    assertEquals("public", entity1.getEntity().getAttribute("network"));
    assertEquals(Timestamps.toMillis(currentTime), entity1.getEntity().getAttribute("createTime"));
    assertEquals(Timestamps.toMillis(currentTime), entity1.getEntity().getAttribute("updateTime"));
    // deactivateTime stays Integer zero, because the update sets no deactivated time either.
    assertEquals(0, entity1.getEntity().getAttribute("deactivateTime"));
  }

  /**
   * Creates lkc-1, then sends a DELETE carrying a deactivated time. The REST lookup is then
   * expected to fail, while the registry still holds the entity with its time attributes as Date
   * values.
   */
  @Test
  @Ignore("needs the deactivation time taken from a cluster's DELETE event, which this version of the catalog lacks")
  public void testDeletion() throws Exception {
    sync();
    Properties producerConfig = ClientUtils.producerConfig(
        bootstrapServers,
        StringSerializer.class,
        StringSerializer.class,
        new Properties()
    );
    Instant now = Instant.now();
    Timestamp currentTime =
        Timestamp.newBuilder().setSeconds(now.getEpochSecond()).setNanos(
            now.getNano()).build();
    // Same fully populated lkc-1 as in testBasicIngestor, so the same attribute mapping is
    // asserted after creation.
    LogicalClusterMetadata logicalClusterMetadata1 = LogicalClusterMetadata.newBuilder()
        .setClusterId("lkc-1")
        .setName("cluster-1")
        .setClusterStatus(LogicalClusterMetadata.ClusterStatus.PROVISIONING)
        .setSku(LogicalClusterMetadata.Sku.BASIC)
        .setCloud(LogicalClusterMetadata.Cloud.AWS)
        .setRegion("WA")
        .setAvailability(LogicalClusterMetadata.Availability.SINGLE_ZONE)
        .setCku(1)
        .setSelectedNetworkType("public")
        .setCreated(currentTime)
        .setModified(currentTime)
        .build();
    MetadataEvent event1 = MetadataEvent.newBuilder().setLogicalClusterMetadata(logicalClusterMetadata1).build();
    MetadataChange change1 = MetadataChange.newBuilder()
        .setSource("env-1")
        .setOp(OpType.CREATE)
        .addEvents(event1)
        .build();
    CloudEvent cloudEvent1 = CloudEventBuilder.v1()
        .withId(UUID.randomUUID().toString())
        .withSource(new URI("env-1"))
        .withType("kafka_logical_cluster")
        .withData(change1.toByteArray())
        .build();
    Map<String, byte[]> headers = new HashMap<>();
    headers.put("_lsrc", "default".getBytes(StandardCharsets.UTF_8));
    // The create is sent alone and ingested before any DELETE exists, so the assertions that
    // follow check the live entity.
    KafkaUtils.sendRecordsWithHeaders(
        producerConfig,
        DEFAULT_TOPIC,
        3,
        (short) 1,
        Serdes.String(),
        new CloudEventSerde(),
        ImmutableList.of(new Pair(new KeyValue("hi", cloudEvent1), headers))
    );

    Thread.sleep(5000);
    AtlasEntity.AtlasEntityWithExtInfo entity1 = restClient.getEntity("kafka_logical_cluster", "lkc-1", false, false);
    assertEquals("cluster-1", entity1.getEntity().getAttribute("name"));
    assertEquals("PROVISIONING", entity1.getEntity().getAttribute("status"));
    assertEquals("BASIC", entity1.getEntity().getAttribute("sku"));
    assertEquals("AWS", entity1.getEntity().getAttribute("provider"));
    assertEquals("WA", entity1.getEntity().getAttribute("region"));
    assertEquals("SINGLE_ZONE", entity1.getEntity().getAttribute("availability"));
    assertEquals(1, entity1.getEntity().getAttribute("cku"));
    assertEquals("public", entity1.getEntity().getAttribute("network"));
    assertEquals(Timestamps.toMillis(currentTime), entity1.getEntity().getAttribute("createTime"));
    assertEquals(Timestamps.toMillis(currentTime), entity1.getEntity().getAttribute("updateTime"));
    assertEquals(0, entity1.getEntity().getAttribute("deactivateTime"));

    now = Instant.now();
    // Taken after the five-second sleep, so deprecatedTime is at least five seconds later than
    // currentTime. The Date comparisons below can therefore tell the two apart.
    Timestamp deprecatedTime =
            Timestamp.newBuilder().setSeconds(now.getEpochSecond()).setNanos(
                    now.getNano()).build();

    // The DELETE carries the full metadata plus deactivated. The registry copy read below keeps
    // all of these attributes.
    logicalClusterMetadata1 = LogicalClusterMetadata.newBuilder()
        .setClusterId("lkc-1")
        .setName("cluster-1")
        .setClusterStatus(LogicalClusterMetadata.ClusterStatus.PROVISIONING)
        .setSku(LogicalClusterMetadata.Sku.BASIC)
        .setCloud(LogicalClusterMetadata.Cloud.AWS)
        .setRegion("WA")
        .setAvailability(LogicalClusterMetadata.Availability.SINGLE_ZONE)
        .setCku(1)
        .setSelectedNetworkType("public")
        .setCreated(currentTime)
        .setModified(currentTime)
        .setDeactivated(deprecatedTime)
        .build();
    event1 = MetadataEvent.newBuilder().setLogicalClusterMetadata(logicalClusterMetadata1).build();
    // The same cluster id under OpType.DELETE, with created and modified unchanged from the
    // create.
    MetadataChange delete1 = MetadataChange.newBuilder()
        .setSource("env-1")
        .setOp(OpType.DELETE)
        .addEvents(event1)
        .build();
    CloudEvent cloudEvent3 = CloudEventBuilder.v1()
        .withId(UUID.randomUUID().toString())
        .withSource(new URI("env-1"))
        .withType("kafka_logical_cluster")
        .withData(delete1.toByteArray())
        .build();

    // The headers map from the create above is reused, so the DELETE goes to the same _lsrc.
    KafkaUtils.sendRecordsWithHeaders(
        producerConfig,
        DEFAULT_TOPIC,
        3,
        (short) 1,
        Serdes.String(),
        new CloudEventSerde(),
        ImmutableList.of(new Pair(new KeyValue("hi", cloudEvent3), headers))
    );


    // The same fixed wait as after the create, before the lookups that expect the deletion.
    Thread.sleep(5000);
    // After a DELETE the REST lookup is expected to fail with error code 4040009. The entity still
    // exists, though: it is read back directly from metadataRegistry below.
    try {
      entity1 = restClient.getEntity("kafka_logical_cluster", "lkc-1", false, false);
      fail("Getting a deprecated entity should fail");
    } catch (RestClientException rce) {
      assertEquals("Should get a 4040009 status for a deprecated entity", 4040009, rce.getErrorCode());
    }
    // Reads the registry directly instead of through REST. The first argument matches the _lsrc
    // header value sent with every record.
    entity1 = metadataRegistry.getEntity("default", "kafka_logical_cluster", "lkc-1", false, false);
    assertNotNull(entity1);
    assertEquals("cluster-1", entity1.getEntity().getAttribute("name"));
    assertEquals("PROVISIONING", entity1.getEntity().getAttribute("status"));
    assertEquals("BASIC", entity1.getEntity().getAttribute("sku"));
    assertEquals("AWS", entity1.getEntity().getAttribute("provider"));
    assertEquals("WA", entity1.getEntity().getAttribute("region"));
    assertEquals("SINGLE_ZONE", entity1.getEntity().getAttribute("availability"));
    assertEquals(1, entity1.getEntity().getAttribute("cku"));
    assertEquals("public", entity1.getEntity().getAttribute("network"));
    // Read this way, the time attributes come back as java.util.Date. The expected millis are
    // therefore wrapped in Date rather than compared as plain numbers, as in the REST checks.
    assertEquals(new Date(Timestamps.toMillis(currentTime)), entity1.getEntity().getAttribute("createTime"));
    assertEquals(new Date(Timestamps.toMillis(currentTime)), entity1.getEntity().getAttribute("updateTime"));
    assertEquals(new Date(Timestamps.toMillis(deprecatedTime)), entity1.getEntity().getAttribute("deactivateTime"));
    // deprecatedTime is a separate attribute from deactivateTime. It must be present and must not
    // equal Integer zero, the value deactivateTime has on live entities.
    assertNotNull(entity1.getEntity().getAttribute("deprecatedTime"));
    assertNotEquals(0, entity1.getEntity().getAttribute("deprecatedTime"));
  }

    /**
     * Sends two plain-string values that are not CloudEvents, then a valid CREATE for lkc-1, and
     * expects lkc-1 to be ingested. Undecodable records must not stop consumption of later records
     * on the same partition.
     */
    @Test
    public void testBadData() throws Exception {
      sync();
      Properties producerConfig = ClientUtils.producerConfig(
        bootstrapServers,
        StringSerializer.class,
        StringSerializer.class,
        new Properties()
      );
      Map<String, byte[]> headers = new HashMap<>();
      headers.put("_lsrc", "default".getBytes(StandardCharsets.UTF_8));
      // Both bad records use the same key as the valid record sent after them. Under Kafka's
      // key-hash partitioning they share one partition and sit ahead of it.
      KafkaUtils.sendRecordsWithHeaders(
        producerConfig,
        DEFAULT_TOPIC,
        3,
        (short) 1,
        Serdes.String(),
        Serdes.String(),
        ImmutableList.of(new Pair(new KeyValue("hi", "bye"), headers),
          new Pair(new KeyValue("hi", "bye2"), headers))
      );

      // The wait gives the ingestor time to reach the two string records before the valid
      // CloudEvent is produced behind them.
      Thread.sleep(5000);
      Instant now = Instant.now();
      Timestamp currentTime =
        Timestamp.newBuilder().setSeconds(now.getEpochSecond()).setNanos(
          now.getNano()).build();
      // Same fully populated lkc-1 as in the other tests, so every mapped attribute confirms that
      // the valid record was fully processed.
      LogicalClusterMetadata logicalClusterMetadata1 = LogicalClusterMetadata.newBuilder()
        .setClusterId("lkc-1")
        .setName("cluster-1")
        .setClusterStatus(LogicalClusterMetadata.ClusterStatus.PROVISIONING)
        .setSku(LogicalClusterMetadata.Sku.BASIC)
        .setCloud(LogicalClusterMetadata.Cloud.AWS)
        .setRegion("WA")
        .setAvailability(LogicalClusterMetadata.Availability.SINGLE_ZONE)
        .setCku(1)
        .setSelectedNetworkType("public")
        .setCreated(currentTime)
        .setModified(currentTime)
        .build();
      MetadataEvent event1 = MetadataEvent.newBuilder().setLogicalClusterMetadata(logicalClusterMetadata1).build();
      MetadataChange change1 = MetadataChange.newBuilder()
        .setSource("env-1")
        .setOp(OpType.CREATE)
        .addEvents(event1)
        .build();
      CloudEvent cloudEvent1 = CloudEventBuilder.v1()
        .withId(UUID.randomUUID().toString())
        .withSource(new URI("env-1"))
        .withType("kafka_logical_cluster")
        .withData(change1.toByteArray())
        .build();
      headers = new HashMap<>();
      headers.put("_lsrc", "default".getBytes(StandardCharsets.UTF_8));
      // Uses the same key hi as the bad records, so the valid record sits after them on their
      // partition.
      KafkaUtils.sendRecordsWithHeaders(
        producerConfig,
        DEFAULT_TOPIC,
        3,
        (short) 1,
        Serdes.String(),
        new CloudEventSerde(),
        ImmutableList.of(new Pair(new KeyValue("hi", cloudEvent1), headers))
      );

      Thread.sleep(5000);
      // The checks match those in testBasicIngestor, because a successful ingestion after bad data
      // should look exactly like one without it.
      AtlasEntity.AtlasEntityWithExtInfo entity1 = restClient.getEntity("kafka_logical_cluster", "lkc-1", false, false);
      assertEquals("cluster-1", entity1.getEntity().getAttribute("name"));
      assertEquals("PROVISIONING", entity1.getEntity().getAttribute("status"));
      assertEquals("BASIC", entity1.getEntity().getAttribute("sku"));
      assertEquals("AWS", entity1.getEntity().getAttribute("provider"));
      assertEquals("WA", entity1.getEntity().getAttribute("region"));
      assertEquals("SINGLE_ZONE", entity1.getEntity().getAttribute("availability"));
      assertEquals(1, entity1.getEntity().getAttribute("cku"));
      assertEquals("public", entity1.getEntity().getAttribute("network"));
      assertEquals(Timestamps.toMillis(currentTime), entity1.getEntity().getAttribute("createTime"));
      assertEquals(Timestamps.toMillis(currentTime), entity1.getEntity().getAttribute("updateTime"));
      assertEquals(0, entity1.getEntity().getAttribute("deactivateTime"));
    }

  /**
   * Repeats the create and update of testBasicIngestor, but every CloudEvent now carries an event
   * time. The creates use the current time and the update uses the epoch, and the update is
   * expected to leave lkc-2 unchanged.
   */
  @Test
  public void testOldData() throws Exception {
    sync();
    Properties producerConfig = ClientUtils.producerConfig(
        bootstrapServers,
        StringSerializer.class,
        EventSerializer.class,
        new Properties()
    );
    Instant now = Instant.now();
    Timestamp currentTime =
        Timestamp.newBuilder().setSeconds(now.getEpochSecond()).setNanos(
            now.getNano()).build();
    LogicalClusterMetadata logicalClusterMetadata1 = LogicalClusterMetadata.newBuilder()
        .setClusterId("lkc-1")
        .setName("cluster-1")
        .setClusterStatus(LogicalClusterMetadata.ClusterStatus.PROVISIONING)
        .setSku(LogicalClusterMetadata.Sku.BASIC)
        .setCloud(LogicalClusterMetadata.Cloud.AWS)
        .setRegion("WA")
        .setAvailability(LogicalClusterMetadata.Availability.SINGLE_ZONE)
        .setCku(1)
        .setSelectedNetworkType("public")
        .setCreated(currentTime)
        .setModified(currentTime)
        .build();
    MetadataEvent event1 = MetadataEvent.newBuilder().setLogicalClusterMetadata(logicalClusterMetadata1).build();
    LogicalClusterMetadata logicalClusterMetadata2 = LogicalClusterMetadata.newBuilder()
        .setClusterId("lkc-2")
        .setName("cluster-2")
        .setClusterStatus(LogicalClusterMetadata.ClusterStatus.UP)
        .build();
    MetadataEvent event2 = MetadataEvent.newBuilder().setLogicalClusterMetadata(logicalClusterMetadata2).build();
    MetadataChange change1 = MetadataChange.newBuilder()
        .setSource("env-1")
        .setOp(OpType.CREATE)
        .addEvents(event1)
        .addEvents(event2)
        .build();
    // The event time here is now, so this create is newer than the epoch-timed update sent later.
    CloudEvent cloudEvent1 = CloudEventBuilder.v1()
        .withId(UUID.randomUUID().toString())
        .withSource(new URI("env-1"))
        .withType("kafka_logical_cluster")
        .withData(change1.toByteArray())
        .withTime(OffsetDateTime.now())
        .build();

    LogicalClusterMetadata logicalClusterMetadata3 = LogicalClusterMetadata.newBuilder()
        .setClusterId("lkc-3")
        .setName("cluster-3")
        .setClusterStatus(LogicalClusterMetadata.ClusterStatus.PROVISIONING)
        .build();
    MetadataEvent event3 = MetadataEvent.newBuilder().setLogicalClusterMetadata(logicalClusterMetadata3).build();
    MetadataChange change2 = MetadataChange.newBuilder()
        .setSource("env-3")
        .setOp(OpType.CREATE)
        .addEvents(event3)
        .build();
    // This second create also carries a current event time, like the first.
    CloudEvent cloudEvent2 = CloudEventBuilder.v1()
        .withId(UUID.randomUUID().toString())
        .withSource(new URI("env-3"))
        .withType("kafka_logical_cluster")
        .withData(change2.toByteArray())
        .withTime(OffsetDateTime.now())
        .build();
    Map<String, byte[]> headers = new HashMap<>();
    headers.put("_lsrc", "default".getBytes(StandardCharsets.UTF_8));
    KafkaUtils.sendRecordsWithHeaders(
        producerConfig,
        DEFAULT_TOPIC,
        3,
        (short) 1,
        Serdes.String(),
        new CloudEventSerde(),
        ImmutableList.of(new Pair(new KeyValue("hi", cloudEvent1), headers),
                         new Pair(new KeyValue("hi", cloudEvent2), headers))
    );

    Thread.sleep(5000);
    AtlasEntity.AtlasEntityWithExtInfo entity1 = restClient.getEntity("kafka_logical_cluster", "lkc-1", false, false);
    assertEquals("cluster-1", entity1.getEntity().getAttribute("name"));
    assertEquals("PROVISIONING", entity1.getEntity().getAttribute("status"));
    assertEquals("BASIC", entity1.getEntity().getAttribute("sku"));
    assertEquals("AWS", entity1.getEntity().getAttribute("provider"));
    assertEquals("WA", entity1.getEntity().getAttribute("region"));
    assertEquals("SINGLE_ZONE", entity1.getEntity().getAttribute("availability"));
    assertEquals(1, entity1.getEntity().getAttribute("cku"));
    assertEquals("public", entity1.getEntity().getAttribute("network"));
    assertEquals(Timestamps.toMillis(currentTime), entity1.getEntity().getAttribute("createTime"));
    assertEquals(Timestamps.toMillis(currentTime), entity1.getEntity().getAttribute("updateTime"));
    assertEquals(0, entity1.getEntity().getAttribute("deactivateTime"));
    AtlasEntity.AtlasEntityWithExtInfo entity2 = restClient.getEntity("kafka_logical_cluster", "lkc-2", false, false);
    assertEquals("cluster-2", entity2.getEntity().getAttribute("name"));
    assertEquals("UP", entity2.getEntity().getAttribute("status"));

    now = Instant.now();
    currentTime =
        Timestamp.newBuilder().setSeconds(now.getEpochSecond()).setNanos(
            now.getNano()).build();

    logicalClusterMetadata2 = LogicalClusterMetadata.newBuilder()
        .setClusterId("lkc-2")
        .setName("cluster-100")
        .setClusterStatus(LogicalClusterMetadata.ClusterStatus.DOWN)
        .setSku(LogicalClusterMetadata.Sku.BASIC)
        .setCloud(LogicalClusterMetadata.Cloud.GCP)
        .setRegion("CA")
        .setAvailability(LogicalClusterMetadata.Availability.SINGLE_ZONE)
        .setCku(1)
        .setSelectedNetworkType("public")
        .setCreated(currentTime)
        .setModified(currentTime)
        .build();
    event1 = MetadataEvent.newBuilder().setLogicalClusterMetadata(logicalClusterMetadata2).build();
    change1 = MetadataChange.newBuilder()
        .setSource("env-1")
        .setOp(OpType.UPDATE)
        .addEvents(event1)
        .build();
    // The event time is the epoch instant, zero seconds. The system zone changes only its offset,
    // not the instant, so on any machine it falls before the creates' times.
    cloudEvent1 = CloudEventBuilder.v1()
        .withId(UUID.randomUUID().toString())
        .withSource(new URI("env-1"))
        .withType("kafka_logical_cluster")
        .withData(change1.toByteArray())
        .withTime(OffsetDateTime.ofInstant(Instant.ofEpochSecond(0, 0), ZoneId.systemDefault())).build();
    headers = new HashMap<>();
    headers.put("_lsrc", "default".getBytes(StandardCharsets.UTF_8));
    KafkaUtils.sendRecordsWithHeaders(
        producerConfig,
        DEFAULT_TOPIC,
        3,
        (short) 1,
        Serdes.String(),
        new CloudEventSerde(),
        ImmutableList.of(new Pair(new KeyValue("hi", cloudEvent1), headers))
    );


    Thread.sleep(5000);
    // lkc-2 keeps the values from the CREATE, cluster-2 and UP. testBasicIngestor applies the same
    // UPDATE payload, and the only difference here is the older event time.
    entity2 = restClient.getEntity("kafka_logical_cluster", "lkc-2", false, false);
    assertEquals("cluster-2", entity2.getEntity().getAttribute("name"));
    assertEquals("UP", entity2.getEntity().getAttribute("status"));
  }

  @Override
  protected Properties getSchemaRegistryProperties() {
    // Starts from the base registry properties and adds the ingestor settings. The topic list
    // holds DEFAULT_TOPIC, the topic every test produces to.
    Properties props = super.getSchemaRegistryProperties();
    props.put("catalog.ingestor.enable", true);
    props.put("catalog.ingestor.topics", Collections.singletonList(DEFAULT_TOPIC));
    props.put("catalog.ingestor.batch.size", 1);
    return props;
  }
}
