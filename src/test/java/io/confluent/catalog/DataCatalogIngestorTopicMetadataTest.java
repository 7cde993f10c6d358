/*
 * Checks end-to-end topic-metadata ingestion into the catalog. Each test wraps protobuf
 * MetadataChange messages in CloudEvents. A MetadataChange holds a source cluster, an operation
 * type and one or more TopicMetadata events. The test publishes the CloudEvents with a "_lsrc"
 * header to the ingest topic, waits a fixed five seconds, and reads the kafka_logical_cluster and
 * kafka_topic entities back through restClient. getSchemaRegistryProperties adds the ingestor
 * settings that every test relies on. Each test calls sync() before producing, and later
 * assertions in a test depend on its earlier events having been applied in order.
 */
package io.confluent.catalog;

import static org.junit.Assert.assertEquals;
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
import io.confluent.catalog.ingestion.event.EventSerializer;
import io.confluent.catalog.util.Pair;
import io.confluent.catalog.web.rest.entities.SearchResult;
import io.confluent.kafka.schemaregistry.client.rest.exceptions.RestClientException;
import io.confluent.kafka.schemaregistry.utils.TestUtils;
import io.confluent.kafka.serializers.subject.TopicNameStrategy;
import io.confluent.protobuf.events.catalog.v1.MetadataChange;
import io.confluent.protobuf.events.catalog.v1.MetadataEvent;
import io.confluent.protobuf.events.catalog.v1.OpType;
import io.confluent.protobuf.events.catalog.v1.TopicMetadata;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

import org.apache.atlas.model.instance.AtlasEntity;
import org.apache.kafka.common.serialization.Serdes;
import org.apache.kafka.common.serialization.StringSerializer;
import org.apache.kafka.streams.KeyValue;
import org.junit.Test;

/**
 * Every test writes topics under the same cluster name "lkc-9999". The exact topic counts asserted
 * in each test therefore assume that no topics for that cluster carry over from another test.
 */
public class DataCatalogIngestorTopicMetadataTest extends DataCatalogTest {

  /**
   * The tests publish to this topic, and getSchemaRegistryProperties registers the same constant
   * with the ingestor. If only one of the two changed, the ingestor would read a topic the tests
   * never write.
   */
  private static final String DEFAULT_TOPIC = "_catalog-ingest";

  /**
   * Runs create, update and delete in sequence. Two CloudEvents create three topics. An UPDATE
   * rewrites abc's id and adds configs without adding a topic. A DELETE of abc drops the cluster's
   * topics relationship from 3 to 2.
   */
  @Test
  public void testBasicIngestor() throws Exception {
    // to make sure all data initialized
    sync();
    // Built once and reused for every send in this test.
    Properties producerConfig = ClientUtils.producerConfig(bootstrapServers,
        StringSerializer.class, EventSerializer.class, new Properties());

    TopicMetadata topicMetadata1 = TopicMetadata.newBuilder()
        .setTopicId("abc-123")
        .setTopicName("abc")
        .build();
    MetadataEvent event1 = MetadataEvent.newBuilder()
        .setTopicMetadata(topicMetadata1)
        .build();
    TopicMetadata topicMetadata2 = TopicMetadata.newBuilder()
        .setTopicId("xyz-456")
        .setTopicName("xyz")
        .build();
    MetadataEvent event2 = MetadataEvent.newBuilder()
        .setTopicMetadata(topicMetadata2)
        .build();

    // One MetadataChange can carry several events, so this single change, and the one record that
    // holds it, yields two topics.
    MetadataChange change1 = MetadataChange.newBuilder()
        .setSource("lkc-9999")
        .setOp(OpType.CREATE)
        .addEvents(event1)
        .addEvents(event2)
        .build();

    // Each CloudEvent gets a fresh random UUID as its id, so no two records share one. The payload
    // is the serialized MetadataChange. Both sources are "lkc-9999", the name later used to fetch
    // the logical-cluster entity and the prefix of each topic lookup such as "lkc-9999:abc".
    CloudEvent cloudEvent1 = CloudEventBuilder.v1()
        .withId(UUID.randomUUID().toString())
        .withSource(new URI("lkc-9999"))
        .withType("kafka_topic")
        .withData(change1.toByteArray())
        .build();

    TopicMetadata topicMetadata3 = TopicMetadata.newBuilder()
        .setTopicId("def-456")
        .setTopicName("def")
        .build();
    MetadataEvent event3 = MetadataEvent.newBuilder()
        .setTopicMetadata(topicMetadata3)
        .build();

    MetadataChange change2 = MetadataChange.newBuilder()
        .setSource("lkc-9999")
        .setOp(OpType.CREATE)
        .addEvents(event3)
        .build();

    CloudEvent cloudEvent2 = CloudEventBuilder.v1()
        .withId(UUID.randomUUID().toString())
        .withSource(new URI("lkc-9999"))
        .withType("kafka_topic")
        .withData(change2.toByteArray())
        .build();

    // The "_lsrc" header value "default" is the same name that testSchemaAttachRate later uses as
    // the tenant in its search and in getSchemaAttachRate.
    Map<String, byte[]> headers = new HashMap<>();
    headers.put("_lsrc", "default".getBytes(StandardCharsets.UTF_8));
    // Both CloudEvents go out in one call, in list order, each keyed "hi" and carrying the same
    // header map.
    KafkaUtils.sendRecordsWithHeaders(producerConfig,
        DEFAULT_TOPIC, 3, (short) 1,
        Serdes.String(),
        new CloudEventSerde(),
        ImmutableList.of(
            new Pair<>(new KeyValue<>("hi", cloudEvent1), headers),
            new Pair<>(new KeyValue<>("hi", cloudEvent2), headers))
    );

    // Ingestion runs asynchronously, and this fixed sleep is the only wait before reading back. A
    // slower ingestor shows up as failed assertions, not as a timeout.
    Thread.sleep(5000);

    AtlasEntity.AtlasEntityWithExtInfo entity = restClient.getEntity("kafka_logical_cluster",
        "lkc-9999", false, false);
    assertEquals("kafka_logical_cluster", entity.getEntity().getTypeName());

    // The relationship attribute comes back as a list of maps, one per related topic, hence the
    // unchecked cast. Expected count: two topics from cloudEvent1 plus one from cloudEvent2 gives
    // 3.
    List<Map<String, Object>> topics = (List<Map<String, Object>>) entity.getEntity()
        .getRelationshipAttribute("topics");
    assertEquals(3, topics.size());

    // Topic entities are fetched by "<cluster>:<topic name>". Their "id" attribute holds the
    // TopicMetadata topic id, not the qualified name.
    entity = restClient.getEntity("kafka_topic", "lkc-9999:abc", false, false);
    assertNotNull(entity);
    assertEquals("abc-123", entity.getEntity().getAttribute("id"));

    // Same topic name abc with a new id and three extra configs. Long.MAX_VALUE checks that the
    // largest long survives the round trip unchanged. The single throttled-replica entry checks
    // that a repeated field comes back as a list.
    topicMetadata1 = TopicMetadata.newBuilder()
        .setTopicId("abc-999")
        .setTopicName("abc")
        .setCompressionType(TopicMetadata.CompressionType.LZ4)
        .setFileDeleteDelayMs(Long.MAX_VALUE)
        .addFollowerReplicationThrottledReplicas("0:100")
        .build();
    event1 = MetadataEvent.newBuilder()
        .setTopicMetadata(topicMetadata1)
        .build();

    change1 = MetadataChange.newBuilder()
        .setSource("lkc-9999")
        .setOp(OpType.UPDATE)
        .addEvents(event1)
        .build();

    cloudEvent1 = CloudEventBuilder.v1()
        .withId(UUID.randomUUID().toString())
        .withSource(new URI("lkc-9999"))
        .withType("kafka_topic")
        .withData(change1.toByteArray())
        .build();

    headers = new HashMap<>();
    headers.put("_lsrc", "default".getBytes(StandardCharsets.UTF_8));
    KafkaUtils.sendRecordsWithHeaders(producerConfig,
        DEFAULT_TOPIC, 3, (short) 1,
        Serdes.String(),
        new CloudEventSerde(),
        ImmutableList.of(
            new Pair<>(new KeyValue<>("hi", cloudEvent1), headers))
    );

    Thread.sleep(5000);

    entity = restClient.getEntity("kafka_logical_cluster", "lkc-9999", false, false);
    assertEquals("kafka_logical_cluster", entity.getEntity().getTypeName());

    topics = (List<Map<String, Object>>) entity.getEntity()
        .getRelationshipAttribute("topics");
    // Still three. The UPDATE found the existing abc by its qualified name and did not add a
    // topic, even though the topic id changed.
    assertEquals(3, topics.size());

    entity = restClient.getEntity("kafka_topic", "lkc-9999:abc", false, false);
    assertNotNull(entity);
    // Neither event here sets a CloudEvent time, and the new id is applied. Compare testOldData,
    // where an update stamped earlier than the snapshot leaves the stored id unchanged.
    assertEquals("abc-999", entity.getEntity().getAttribute("id"));
    assertEquals(TopicMetadata.CompressionType.LZ4.name(),
        entity.getEntity().getAttribute("compressionType"));
    assertEquals(Long.MAX_VALUE, entity.getEntity().getAttribute("fileDeleteDelayMs"));
    assertEquals(Collections.singletonList("0:100"),
        entity.getEntity().getAttribute("followerReplicationThrottledReplicas"));

    // The delete reuses event1, which is now the updated abc event carrying id abc-999, the id the
    // catalog holds at this point.
    MetadataChange delete1 = MetadataChange.newBuilder()
        .setSource("lkc-9999")
        .setOp(OpType.DELETE)
        .addEvents(event1)
        .build();

    CloudEvent cloudEvent3 = CloudEventBuilder.v1()
        .withId(UUID.randomUUID().toString())
        .withSource(new URI("lkc-9999"))
        .withType("kafka_topic")
        .withData(delete1.toByteArray())
        .build();

    KafkaUtils.sendRecordsWithHeaders(producerConfig,
        DEFAULT_TOPIC, 3, (short) 1,
        Serdes.String(),
        new CloudEventSerde(),
        ImmutableList.of(
            new Pair<>(new KeyValue<>("hi", cloudEvent3), headers))
    );

    Thread.sleep(5000);

    // Reading a deleted topic must throw RestClientException with status 404. fail() throws an
    // AssertionError, which this catch does not swallow, so a lookup that still succeeds fails the
    // test.
    try {
      entity = restClient.getEntity("kafka_topic", "lkc-9999:abc", false, false);
      fail("Getting non-existing entity should fail");
    } catch (RestClientException rce) {
      assertEquals("Should get a 404 status for non-existing entity", 404, rce.getStatus());
    }

    entity = restClient.getEntity("kafka_logical_cluster", "lkc-9999", false, false);
    assertEquals("kafka_logical_cluster", entity.getEntity().getTypeName());

    topics = (List<Map<String, Object>>) entity.getEntity()
        .getRelationshipAttribute("topics");
    // Two topics remain, xyz and def, after abc's deletion.
    assertEquals(2, topics.size());
  }

  /**
   * Sends a create whose updateTime is 123456 seconds before its createTime, an inconsistent pair.
   * The test expects the two stored timestamps to be equal afterwards.
   */
  @Test
  public void testFixIncorrectTimestamps() throws Exception {
    // to make sure all data initialized
    sync();
    Properties producerConfig = ClientUtils.producerConfig(bootstrapServers,
        StringSerializer.class, EventSerializer.class, new Properties());

    // Both timestamps share the same nanos, so the only difference between them is exactly 123456
    // whole seconds.
    Instant now = Instant.now();
    Timestamp createTime = Timestamp.newBuilder()
        .setSeconds(now.getEpochSecond()).setNanos(now.getNano()).build();
    Timestamp updateTime = Timestamp.newBuilder()
        .setSeconds(now.getEpochSecond() - 123456).setNanos(now.getNano()).build();

    TopicMetadata topicMetadata1 = TopicMetadata.newBuilder()
        .setTopicId("abc-123")
        .setTopicName("abc")
        .setCreateTime(createTime)
        .setUpdateTime(updateTime)
        .build();
    MetadataEvent event1 = MetadataEvent.newBuilder()
        .setTopicMetadata(topicMetadata1)
        .build();

    MetadataChange change1 = MetadataChange.newBuilder()
        .setSource("lkc-9999")
        .setOp(OpType.CREATE)
        .addEvents(event1)
        .build();

    CloudEvent cloudEvent1 = CloudEventBuilder.v1()
        .withId(UUID.randomUUID().toString())
        .withSource(new URI("lkc-9999"))
        .withType("kafka_topic")
        .withData(change1.toByteArray())
        .build();

    Map<String, byte[]> headers = new HashMap<>();
    headers.put("_lsrc", "default".getBytes(StandardCharsets.UTF_8));
    KafkaUtils.sendRecordsWithHeaders(producerConfig,
        DEFAULT_TOPIC, 3, (short) 1,
        Serdes.String(),
        new CloudEventSerde(),
        ImmutableList.of(new Pair<>(new KeyValue<>("hi", cloudEvent1), headers))
    );

    Thread.sleep(5000);

    AtlasEntity.AtlasEntityWithExtInfo entity = restClient.getEntity("kafka_topic", "lkc-9999:abc",
        false, false);

    // Compares the stored values with each other rather than with either input. It passes
    // whichever value the ingestor keeps, as long as createTime and updateTime match.
    assertEquals(entity.getEntity().getAttribute("createTime"),
        entity.getEntity().getAttribute("updateTime"));
  }

  /**
   * Checks that attributes set through REST (owner, description, ownerEmail) survive a later
   * UPDATE event that does not carry them. It also checks that the createTime from the CREATE
   * survives an UPDATE that omits it.
   */
  @Test
  public void testUpdateAfterCreate() throws Exception {
    // to make sure all data initialized
    sync();
    Properties producerConfig = ClientUtils.producerConfig(bootstrapServers,
        StringSerializer.class, EventSerializer.class, new Properties());

    Instant now = Instant.now();
    Timestamp createTime = Timestamp.newBuilder()
        .setSeconds(now.getEpochSecond()).setNanos(now.getNano()).build();

    TopicMetadata topicMetadata1 = TopicMetadata.newBuilder()
        .setTopicId("abc-123")
        .setTopicName("abc")
        .setCreateTime(createTime)
        .build();
    MetadataEvent event1 = MetadataEvent.newBuilder()
        .setTopicMetadata(topicMetadata1)
        .build();

    MetadataChange change1 = MetadataChange.newBuilder()
        .setSource("lkc-9999")
        .setOp(OpType.CREATE)
        .addEvents(event1)
        .build();

    CloudEvent cloudEvent1 = CloudEventBuilder.v1()
        .withId(UUID.randomUUID().toString())
        .withSource(new URI("lkc-9999"))
        .withType("kafka_topic")
        .withData(change1.toByteArray())
        .build();

    Map<String, byte[]> headers = new HashMap<>();
    headers.put("_lsrc", "default".getBytes(StandardCharsets.UTF_8));
    KafkaUtils.sendRecordsWithHeaders(producerConfig,
        DEFAULT_TOPIC, 3, (short) 1,
        Serdes.String(),
        new CloudEventSerde(),
        ImmutableList.of(new Pair<>(new KeyValue<>("hi", cloudEvent1), headers))
    );

    Thread.sleep(5000);

    AtlasEntity.AtlasEntityWithExtInfo entity = restClient.getEntity("kafka_topic", "lkc-9999:abc",
        false, false);

    assertEquals("abc-123", entity.getEntity().getAttribute("id"));
    // The stored createTime is epoch milliseconds as a Long. Timestamps.toMillis drops the
    // sub-millisecond part, e.g. seconds 10 and nanos 123456789 become 10123.
    assertEquals(Long.valueOf(Timestamps.toMillis(createTime)),
        entity.getEntity().getAttribute("createTime"));

    // The partial entity carries only qualifiedName, to identify the topic, plus the three fields
    // to set. The assertions that follow confirm that id is untouched by the partial update.
    AtlasEntity partialEntity = new AtlasEntity("kafka_topic");
    partialEntity.setAttribute("qualifiedName", "lkc-9999:abc");
    partialEntity.setAttribute("owner", "foo");
    partialEntity.setAttribute("description", "something");
    partialEntity.setAttribute("ownerEmail", "foo@abc.com");

    restClient.partiallyUpdateEntity(new AtlasEntity.AtlasEntityWithExtInfo(partialEntity));

    entity = restClient.getEntity("kafka_topic", "lkc-9999:abc", false, false);

    assertEquals("abc-123", entity.getEntity().getAttribute("id"));
    assertEquals("foo", entity.getEntity().getAttribute("owner"));
    assertEquals("something", entity.getEntity().getAttribute("description"));
    assertEquals("foo@abc.com", entity.getEntity().getAttribute("ownerEmail"));

    // This UPDATE keeps the same id but has no createTime and none of the REST-set fields. It
    // tests that missing values in an event do not erase stored ones.
    TopicMetadata topicMetadata2 = TopicMetadata.newBuilder()
        .setTopicId("abc-123")
        .setTopicName("abc")
        .build();
    MetadataEvent event2 = MetadataEvent.newBuilder()
        .setTopicMetadata(topicMetadata2)
        .build();

    MetadataChange change2 = MetadataChange.newBuilder()
        .setSource("lkc-9999")
        .setOp(OpType.UPDATE)
        .addEvents(event2)
        .build();

    CloudEvent cloudEvent2 = CloudEventBuilder.v1()
        .withId(UUID.randomUUID().toString())
        .withSource(new URI("lkc-9999"))
        .withType("kafka_topic")
        .withData(change2.toByteArray())
        .build();

    headers = new HashMap<>();
    headers.put("_lsrc", "default".getBytes(StandardCharsets.UTF_8));
    KafkaUtils.sendRecordsWithHeaders(producerConfig,
        DEFAULT_TOPIC, 3, (short) 1,
        Serdes.String(),
        new CloudEventSerde(),
        ImmutableList.of(
            new Pair<>(new KeyValue<>("hi", cloudEvent2), headers))
    );

    Thread.sleep(5000);

    entity = restClient.getEntity("kafka_topic", "lkc-9999:abc", false, false);

    assertEquals("abc-123", entity.getEntity().getAttribute("id"));
    assertEquals(Long.valueOf(Timestamps.toMillis(createTime)),
        entity.getEntity().getAttribute("createTime"));
    assertEquals("foo", entity.getEntity().getAttribute("owner"));
    assertEquals("something", entity.getEntity().getAttribute("description"));
    assertEquals("foo@abc.com", entity.getEntity().getAttribute("ownerEmail"));
  }

  /**
   * Runs the same create-then-delete cycle twice on one qualified name. A topic must be creatable
   * again after deletion, and the count must be 1 both times.
   */
  @Test
  public void testRecreate() throws Exception {
    // to make sure all data initialized
    sync();
    Properties producerConfig = ClientUtils.producerConfig(bootstrapServers,
        StringSerializer.class, StringSerializer.class, new Properties());

    createAndDeleteOne(producerConfig);
    createAndDeleteOne(producerConfig);
  }

  /**
   * Creates abc under lkc-9999, expects exactly one topic, then deletes it and expects a 404 on
   * lookup. The count of 1 assumes no other topic exists for the cluster. For the second call, the
   * delete at the end of the first call provides that.
   */
  private void createAndDeleteOne(Properties producerConfig) throws Exception {
    TopicMetadata topicMetadata1 = TopicMetadata.newBuilder()
        .setTopicId("abc-123")
        .setTopicName("abc")
        .build();
    MetadataEvent event1 = MetadataEvent.newBuilder()
        .setTopicMetadata(topicMetadata1)
        .build();

    MetadataChange change1 = MetadataChange.newBuilder()
        .setSource("lkc-9999")
        .setOp(OpType.CREATE)
        .addEvents(event1)
        .build();

    CloudEvent cloudEvent1 = CloudEventBuilder.v1()
        .withId(UUID.randomUUID().toString())
        .withSource(new URI("lkc-9999"))
        .withType("kafka_topic")
        .withData(change1.toByteArray())
        .build();

    // A new header map is built per call, each with the same "_lsrc" value.
    Map<String, byte[]> headers = new HashMap<>();
    headers.put("_lsrc", "default".getBytes(StandardCharsets.UTF_8));
    KafkaUtils.sendRecordsWithHeaders(producerConfig,
        DEFAULT_TOPIC, 3, (short) 1,
        Serdes.String(),
        new CloudEventSerde(),
        ImmutableList.of(new Pair<>(new KeyValue<>("hi", cloudEvent1), headers))
    );

    Thread.sleep(5000);

    AtlasEntity.AtlasEntityWithExtInfo entity = restClient.getEntity("kafka_logical_cluster",
        "lkc-9999", false, false);
    assertEquals("kafka_logical_cluster", entity.getEntity().getTypeName());

    List<Map<String, Object>> topics = (List<Map<String, Object>>) entity.getEntity()
        .getRelationshipAttribute("topics");
    assertEquals(1, topics.size());

    // The delete carries the very event used for the create, so name and id both match the stored
    // topic.
    MetadataChange delete1 = MetadataChange.newBuilder()
        .setSource("lkc-9999")
        .setOp(OpType.DELETE)
        .addEvents(event1)
        .build();

    CloudEvent cloudEvent3 = CloudEventBuilder.v1()
        .withId(UUID.randomUUID().toString())
        .withSource(new URI("lkc-9999"))
        .withType("kafka_topic")
        .withData(delete1.toByteArray())
        .build();

    KafkaUtils.sendRecordsWithHeaders(producerConfig,
        DEFAULT_TOPIC, 3, (short) 1,
        Serdes.String(),
        new CloudEventSerde(),
        ImmutableList.of(
            new Pair<>(new KeyValue<>("hi", cloudEvent3), headers))
    );

    Thread.sleep(5000);

    // On the second invocation, this check passes only if the recreated topic was deleted again,
    // not just the first one.
    try {
      entity = restClient.getEntity("kafka_topic", "lkc-9999:abc", false, false);
      fail("Getting non-existing entity should fail");
    } catch (RestClientException rce) {
      assertEquals("Should get a 404 status for non-existing entity", 404, rce.getStatus());
    }
  }

  /**
   * Publishes two plain-string records ahead of a valid CloudEvent on the same topic. The test
   * expects the valid event still to be ingested, so records that cannot be read as events must
   * not halt consumption of later ones.
   */
  @Test
  public void testBadData() throws Exception {
    // to make sure all data initialized
    sync();
    Properties producerConfig = ClientUtils.producerConfig(bootstrapServers,
        StringSerializer.class, StringSerializer.class, new Properties());

    Map<String, byte[]> headers = new HashMap<>();
    headers.put("_lsrc", "default".getBytes(StandardCharsets.UTF_8));
    // The String value serde writes "bye" and "bye2" as raw text, not as CloudEvents.
    KafkaUtils.sendRecordsWithHeaders(producerConfig,
        DEFAULT_TOPIC, 3, (short) 1,
        Serdes.String(),
        Serdes.String(),
        ImmutableList.of(
            new Pair<>(new KeyValue<>("hi", "bye"), headers),
            new Pair<>(new KeyValue<>("hi", "bye2"), headers))
    );

    // Waits so the bad records reach the ingestor before the valid event is sent.
    Thread.sleep(5000);

    TopicMetadata topicMetadata1 = TopicMetadata.newBuilder()
        .setTopicId("abc-123")
        .setTopicName("abc")
        .build();
    MetadataEvent event1 = MetadataEvent.newBuilder()
        .setTopicMetadata(topicMetadata1)
        .build();

    MetadataChange change1 = MetadataChange.newBuilder()
        .setSource("lkc-9999")
        .setOp(OpType.CREATE)
        .addEvents(event1)
        .build();

    CloudEvent cloudEvent1 = CloudEventBuilder.v1()
        .withId(UUID.randomUUID().toString())
        .withSource(new URI("lkc-9999"))
        .withType("kafka_topic")
        .withData(change1.toByteArray())
        .build();

    headers = new HashMap<>();
    headers.put("_lsrc", "default".getBytes(StandardCharsets.UTF_8));
    KafkaUtils.sendRecordsWithHeaders(producerConfig,
        DEFAULT_TOPIC, 3, (short) 1,
        Serdes.String(),
        new CloudEventSerde(),
        ImmutableList.of(
            new Pair<>(new KeyValue<>("hi", cloudEvent1), headers))
    );

    Thread.sleep(5000);

    AtlasEntity.AtlasEntityWithExtInfo entity = restClient.getEntity("kafka_logical_cluster",
        "lkc-9999", false, false);
    assertEquals("kafka_logical_cluster", entity.getEntity().getTypeName());

    List<Map<String, Object>> topics = (List<Map<String, Object>>) entity.getEntity()
        .getRelationshipAttribute("topics");
    // Exactly one topic: the bad records added nothing, and the later valid record was still
    // processed.
    assertEquals(1, topics.size());
  }

  /**
   * Every CloudEvent here has an explicit time. The test expects an event older than the stored
   * state to leave id and segmentBytes alone while still filling timestamps that are missing. A
   * newer event is applied normally. Trace: a SNAPSHOT stamped now stores abc and xyz with
   * segmentBytes 100. An older UPDATE and CREATE for abc then change neither field, though the
   * CREATE fills createTime. A current UPDATE moves xyz to 200, and an older CREATE for xyz only
   * adds createTime.
   */
  @Test
  public void testOldData() throws Exception {
    // to make sure all data initialized
    sync();
    Properties producerConfig = ClientUtils.producerConfig(bootstrapServers,
        StringSerializer.class, EventSerializer.class, new Properties());

    TopicMetadata topicMetadata1 = TopicMetadata.newBuilder()
        .setTopicId("abc-123")
        .setTopicName("abc")
        .setSegmentBytes(100)
        .build();
    MetadataEvent event1 = MetadataEvent.newBuilder()
        .setTopicMetadata(topicMetadata1)
        .build();
    TopicMetadata topicMetadata2 = TopicMetadata.newBuilder()
        .setTopicId("xyz-456")
        .setTopicName("xyz")
        .setSegmentBytes(100)
        .build();
    MetadataEvent event2 = MetadataEvent.newBuilder()
        .setTopicMetadata(topicMetadata2)
        .build();

    // Although the op is SNAPSHOT rather than CREATE, the count of 2 below shows it creates both
    // topics.
    MetadataChange change1 = MetadataChange.newBuilder()
        .setSource("lkc-9999")
        .setOp(OpType.SNAPSHOT)
        .addEvents(event1)
        .addEvents(event2)
        .build();

    // Stamped now, so at this point the snapshot is the newest state for abc and xyz.
    CloudEvent cloudEvent1 = CloudEventBuilder.v1()
        .withId(UUID.randomUUID().toString())
        .withSource(new URI("lkc-9999"))
        .withType("kafka_topic")
        .withData(change1.toByteArray())
        .withTime(OffsetDateTime.now())
        .build();

    Map<String, byte[]> headers = new HashMap<>();
    headers.put("_lsrc", "default".getBytes(StandardCharsets.UTF_8));
    KafkaUtils.sendRecordsWithHeaders(producerConfig,
        DEFAULT_TOPIC, 3, (short) 1,
        Serdes.String(),
        new CloudEventSerde(),
        ImmutableList.of(new Pair<>(new KeyValue<>("hi", cloudEvent1), headers))
    );

    Thread.sleep(5000);

    AtlasEntity.AtlasEntityWithExtInfo entity = restClient.getEntity("kafka_logical_cluster",
        "lkc-9999", false, false);
    assertEquals("kafka_logical_cluster", entity.getEntity().getTypeName());

    List<Map<String, Object>> topics = (List<Map<String, Object>>) entity.getEntity()
        .getRelationshipAttribute("topics");
    assertEquals(2, topics.size());

    entity = restClient.getEntity("kafka_topic", "lkc-9999:abc", false, false);
    assertNotNull(entity);
    assertEquals("abc-123", entity.getEntity().getAttribute("id"));
    assertEquals(100, entity.getEntity().getAttribute("segmentBytes"));

    topicMetadata1 = TopicMetadata.newBuilder()
        .setTopicId("abc-999")
        .setTopicName("abc")
        .setSegmentBytes(200)
        .build();
    event1 = MetadataEvent.newBuilder()
        .setTopicMetadata(topicMetadata1)
        .build();

    change1 = MetadataChange.newBuilder()
        .setSource("lkc-9999")
        .setOp(OpType.UPDATE)
        .addEvents(event1)
        .build();

    // Stamped at epoch second 1234567891, well before the snapshot's time, so this update is older
    // than the stored state.
    cloudEvent1 = CloudEventBuilder.v1()
        .withId(UUID.randomUUID().toString())
        .withSource(new URI("lkc-9999"))
        .withType("kafka_topic")
        .withData(change1.toByteArray())
        .withTime(
            OffsetDateTime.ofInstant(Instant.ofEpochSecond(1234567891), ZoneId.systemDefault()))
        .build();

    headers = new HashMap<>();
    headers.put("_lsrc", "default".getBytes(StandardCharsets.UTF_8));
    KafkaUtils.sendRecordsWithHeaders(producerConfig,
        DEFAULT_TOPIC, 3, (short) 1,
        Serdes.String(),
        new CloudEventSerde(),
        ImmutableList.of(
            new Pair<>(new KeyValue<>("hi", cloudEvent1), headers))
    );

    Thread.sleep(5000);

    entity = restClient.getEntity("kafka_logical_cluster", "lkc-9999", false, false);
    assertEquals("kafka_logical_cluster", entity.getEntity().getTypeName());

    topics = (List<Map<String, Object>>) entity.getEntity()
        .getRelationshipAttribute("topics");
    assertEquals(2, topics.size());

    entity = restClient.getEntity("kafka_topic", "lkc-9999:abc", false, false);
    assertNotNull(entity);
    // Id and segmentBytes still come from the snapshot. Both timestamps read 0 because neither the
    // snapshot nor this update set them.
    assertEquals("abc-123", entity.getEntity().getAttribute("id"));
    assertEquals(100, entity.getEntity().getAttribute("segmentBytes"));
    assertEquals(0, entity.getEntity().getAttribute("createTime"));
    assertEquals(0, entity.getEntity().getAttribute("updateTime"));

    // createTime is 1234 seconds before the current time.
    Instant now = Instant.now();
    Timestamp createTime = Timestamp.newBuilder()
        .setSeconds(now.getEpochSecond() - 1234)
        .setNanos(now.getNano())
        .build();

    topicMetadata1 = TopicMetadata.newBuilder()
        .setTopicId("abc-999")
        .setTopicName("abc")
        .setSegmentBytes(500)
        .setCreateTime(createTime)
        .build();
    event1 = MetadataEvent.newBuilder()
        .setTopicMetadata(topicMetadata1)
        .build();

    change1 = MetadataChange.newBuilder()
        .setSource("lkc-9999")
        .setOp(OpType.CREATE)
        .addEvents(event1)
        .build();

    // Stamped at epoch second 123456789, earlier than every event sent so far in this test.
    cloudEvent1 = CloudEventBuilder.v1()
        .withId(UUID.randomUUID().toString())
        .withSource(new URI("lkc-9999"))
        .withType("kafka_topic")
        .withData(change1.toByteArray())
        .withTime(OffsetDateTime.ofInstant(Instant.ofEpochSecond(123456789),
            ZoneId.systemDefault()))
        .build();

    headers = new HashMap<>();
    headers.put("_lsrc", "default".getBytes(StandardCharsets.UTF_8));
    KafkaUtils.sendRecordsWithHeaders(producerConfig,
        DEFAULT_TOPIC, 3, (short) 1,
        Serdes.String(),
        new CloudEventSerde(),
        ImmutableList.of(
            new Pair<>(new KeyValue<>("hi", cloudEvent1), headers))
    );

    Thread.sleep(5000);

    entity = restClient.getEntity("kafka_logical_cluster", "lkc-9999", false, false);
    assertEquals("kafka_logical_cluster", entity.getEntity().getTypeName());

    topics = (List<Map<String, Object>>) entity.getEntity()
        .getRelationshipAttribute("topics");
    assertEquals(2, topics.size());

    entity = restClient.getEntity("kafka_topic", "lkc-9999:abc", false, false);
    assertNotNull(entity);
    // The old CREATE did not replace id abc-123 or segmentBytes 100 with abc-999 or 500. Its
    // createTime did fill the empty createTime, and updateTime was set to the same millisecond
    // value.
    assertEquals("abc-123", entity.getEntity().getAttribute("id"));
    assertEquals(100, entity.getEntity().getAttribute("segmentBytes"));
    assertEquals(Long.valueOf(Timestamps.toMillis(createTime)),
        entity.getEntity().getAttribute("createTime"));
    assertEquals(Long.valueOf(Timestamps.toMillis(createTime)),
        entity.getEntity().getAttribute("updateTime"));

    // This xyz update carries an updateTime and is stamped now, newer than the snapshot, so it is
    // expected to be applied.
    now = Instant.now();
    Timestamp updateTime = Timestamp.newBuilder()
        .setSeconds(now.getEpochSecond()).setNanos(now.getNano()).build();

    topicMetadata1 = TopicMetadata.newBuilder()
        .setTopicId("xyz-456")
        .setTopicName("xyz")
        .setSegmentBytes(200)
        .setUpdateTime(updateTime)
        .build();
    event1 = MetadataEvent.newBuilder()
        .setTopicMetadata(topicMetadata1)
        .build();

    change1 = MetadataChange.newBuilder()
        .setSource("lkc-9999")
        .setOp(OpType.UPDATE)
        .addEvents(event1)
        .build();

    cloudEvent1 = CloudEventBuilder.v1()
        .withId(UUID.randomUUID().toString())
        .withSource(new URI("lkc-9999"))
        .withType("kafka_topic")
        .withData(change1.toByteArray())
        .withTime(OffsetDateTime.now())
        .build();

    headers = new HashMap<>();
    headers.put("_lsrc", "default".getBytes(StandardCharsets.UTF_8));
    KafkaUtils.sendRecordsWithHeaders(producerConfig,
        DEFAULT_TOPIC, 3, (short) 1,
        Serdes.String(),
        new CloudEventSerde(),
        ImmutableList.of(
            new Pair<>(new KeyValue<>("hi", cloudEvent1), headers))
    );

    Thread.sleep(5000);

    entity = restClient.getEntity("kafka_topic", "lkc-9999:xyz", false, false);
    assertNotNull(entity);
    assertEquals("xyz-456", entity.getEntity().getAttribute("id"));
    // segmentBytes moves from the snapshot's 100 to 200, and updateTime is taken from the event.
    assertEquals(200, entity.getEntity().getAttribute("segmentBytes"));
    assertEquals(Long.valueOf(Timestamps.toMillis(updateTime)),
        entity.getEntity().getAttribute("updateTime"));

    // createTime is exactly 100 seconds before updateTime, with nanos left at 0.
    createTime = Timestamp.newBuilder()
        .setSeconds(updateTime.getSeconds() - 100)
        .build();
    topicMetadata1 = TopicMetadata.newBuilder()
        .setTopicId("xyz-999")
        .setTopicName("xyz")
        .setSegmentBytes(300)
        .setCreateTime(createTime)
        .build();
    event1 = MetadataEvent.newBuilder()
        .setTopicMetadata(topicMetadata1)
        .build();

    change1 = MetadataChange.newBuilder()
        .setSource("lkc-9999")
        .setOp(OpType.CREATE)
        .addEvents(event1)
        .build();

    // Instant.ofEpochMilli(1234567910) lies about 14.3 days after the epoch (1234567910 ms /
    // 86400000 ms per day). That is far older than the xyz update stamped now.
    cloudEvent1 = CloudEventBuilder.v1()
        .withId(UUID.randomUUID().toString())
        .withSource(new URI("lkc-9999"))
        .withType("kafka_topic")
        .withData(change1.toByteArray())
        .withTime(OffsetDateTime.ofInstant(Instant.ofEpochMilli(1234567910),
            ZoneId.systemDefault()))
        .build();

    headers = new HashMap<>();
    headers.put("_lsrc", "default".getBytes(StandardCharsets.UTF_8));
    KafkaUtils.sendRecordsWithHeaders(producerConfig,
        DEFAULT_TOPIC, 3, (short) 1,
        Serdes.String(),
        new CloudEventSerde(),
        ImmutableList.of(
            new Pair<>(new KeyValue<>("hi", cloudEvent1), headers))
    );

    Thread.sleep(5000);

    entity = restClient.getEntity("kafka_topic", "lkc-9999:xyz", false, false);
    assertNotNull(entity);
    // The old CREATE leaves id xyz-456 and segmentBytes 200 in place instead of xyz-999 and 300.
    // It only fills the previously empty createTime, while updateTime from the newer update is
    // kept.
    assertEquals("xyz-456", entity.getEntity().getAttribute("id"));
    assertEquals(200, entity.getEntity().getAttribute("segmentBytes"));
    assertEquals(Long.valueOf(Timestamps.toMillis(createTime)),
        entity.getEntity().getAttribute("createTime"));
    assertEquals(Long.valueOf(Timestamps.toMillis(updateTime)),
        entity.getEntity().getAttribute("updateTime"));
    // Checks the test's own inputs rather than stored data. The stored pair used above has
    // createTime exactly 100 seconds before updateTime.
    assertEquals(createTime.getSeconds() + 100, updateTime.getSeconds());
  }

  /**
   * Registers schemas before any topic exists, then creates three topics. Two of them have a
   * subject that TopicNameStrategy derives from their name, so the expected attach rate is 2/3.
   */
  @Test
  public void testSchemaAttachRate() throws Exception {
    TopicNameStrategy subjectNameStrategy = new TopicNameStrategy();
    String topic1 = "schemaAttachedTopic1";
    String topic2 = "schemaAttachedTopic2";
    String topic3 = "nonSchemaAttachedTopic";
    // TopicNameStrategy names a subject "<topic>-key" when isKey is true and "<topic>-value"
    // otherwise. That gives "schemaAttachedTopic1-key" and "schemaAttachedTopic2-value", so either
    // form counts as attached here.
    String subject1 = subjectNameStrategy.subjectName(topic1, true, null);
    String subject2 = subjectNameStrategy.subjectName(topic2, false, null);
    // Matches no topic name. It is registered so that a subject with no topic is shown not to
    // raise the rate.
    String subject3 = "randomSubject";

    // Four distinct random Avro schemas, so each registration yields its own id.
    List<String> allSchemasInSubject = TestUtils.getRandomCanonicalAvroString(4);

    // The expected ids 1 to 4 assume nothing else was registered first. subject1 ends with two
    // versions, and subject2 and subject3 with one each.
    TestUtils.registerAndVerifySchema(restClient, allSchemasInSubject.get(0), 1, subject1);
    TestUtils.registerAndVerifySchema(restClient, allSchemasInSubject.get(1), 2, subject1);
    TestUtils.registerAndVerifySchema(restClient, allSchemasInSubject.get(2), 3, subject2);
    TestUtils.registerAndVerifySchema(restClient, allSchemasInSubject.get(3), 4, subject3);

    // to make sure all data initialized and synced
    sync();

    // Searches subject-version entities for tenant "default" once sync() has run.
    SearchResult searchResult = restClient.searchAttribute(
        "sr_subject_version", "tenant", "default", true, -1, 0);

    // Four subject versions in total: two under subject1 and one each under subject2 and subject3.
    assertEquals(4, searchResult.getEntities().size());

    Properties producerConfig = ClientUtils.producerConfig(bootstrapServers,
        StringSerializer.class, EventSerializer.class, new Properties());

    TopicMetadata topicMetadata1 = TopicMetadata.newBuilder()
        .setTopicId("abc-123")
        .setTopicName(topic1)
        .build();
    MetadataEvent event1 = MetadataEvent.newBuilder()
        .setTopicMetadata(topicMetadata1)
        .build();
    TopicMetadata topicMetadata2 = TopicMetadata.newBuilder()
        .setTopicId("xyz-456")
        .setTopicName(topic2)
        .build();
    MetadataEvent event2 = MetadataEvent.newBuilder()
        .setTopicMetadata(topicMetadata2)
        .build();

    MetadataChange change1 = MetadataChange.newBuilder()
        .setSource("lkc-9999")
        .setOp(OpType.CREATE)
        .addEvents(event1)
        .addEvents(event2)
        .build();

    CloudEvent cloudEvent1 = CloudEventBuilder.v1()
        .withId(UUID.randomUUID().toString())
        .withSource(new URI("lkc-9999"))
        .withType("kafka_topic")
        .withData(change1.toByteArray())
        .build();

    TopicMetadata topicMetadata3 = TopicMetadata.newBuilder()
        .setTopicId("def-456")
        .setTopicName(topic3)
        .build();
    MetadataEvent event3 = MetadataEvent.newBuilder()
        .setTopicMetadata(topicMetadata3)
        .build();

    MetadataChange change2 = MetadataChange.newBuilder()
        .setSource("lkc-9999")
        .setOp(OpType.CREATE)
        .addEvents(event3)
        .build();

    CloudEvent cloudEvent2 = CloudEventBuilder.v1()
        .withId(UUID.randomUUID().toString())
        .withSource(new URI("lkc-9999"))
        .withType("kafka_topic")
        .withData(change2.toByteArray())
        .build();

    Map<String, byte[]> headers = new HashMap<>();
    headers.put("_lsrc", "default".getBytes(StandardCharsets.UTF_8));
    KafkaUtils.sendRecordsWithHeaders(producerConfig,
        DEFAULT_TOPIC, 3, (short) 1,
        Serdes.String(),
        new CloudEventSerde(),
        ImmutableList.of(
            new Pair<>(new KeyValue<>("hi", cloudEvent1), headers),
            new Pair<>(new KeyValue<>("hi", cloudEvent2), headers))
    );

    Thread.sleep(5000);

    AtlasEntity.AtlasEntityWithExtInfo entity = restClient.getEntity("kafka_logical_cluster",
        "lkc-9999", false, false);
    assertEquals("kafka_logical_cluster", entity.getEntity().getTypeName());

    List<Map<String, Object>> topics = (List<Map<String, Object>>) entity.getEntity()
        .getRelationshipAttribute("topics");
    // Three topics, as in testBasicIngestor: two from cloudEvent1 and one from cloudEvent2.
    assertEquals(3, topics.size());

    // schemaAttachedTopic1 and schemaAttachedTopic2 have subjects and nonSchemaAttachedTopic does
    // not, so the rate is 2/3, about 0.667. The 0.01 delta absorbs floating-point rounding.
    double attachRate = metricsService.getSchemaAttachRate("default").get();
    assertEquals(2 / 3d, attachRate, 0.01);
  }

  /**
   * Adds ingestor settings to the properties from the base test: enables the ingestor, gives it
   * DEFAULT_TOPIC as a one-element topic list and sets its batch size to 1. Every test in this
   * class depends on these settings.
   */
  @Override
  protected Properties getSchemaRegistryProperties() {
    Properties props = super.getSchemaRegistryProperties();
    props.put("catalog.ingestor.enable", true);
    props.put("catalog.ingestor.topics", Collections.singletonList(DEFAULT_TOPIC));
    props.put("catalog.ingestor.batch.size", 1);
    return props;
  }
}
