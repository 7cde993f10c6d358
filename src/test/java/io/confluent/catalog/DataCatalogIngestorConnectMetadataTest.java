/*
 * Integration tests for connector metadata ingestion into the catalog. Each step builds
 * ConnectMetadata, wraps it in a MetadataEvent and then a MetadataChange with an OpType, and
 * serializes that change as the data of a CloudEvent of type "cn_connector". The record goes to
 * the ingest topic with an "_lsrc" header, the test sleeps five seconds for the ingestor, and then
 * it reads kafka_logical_cluster and cn_connector entities through the REST client to check their
 * attributes and "topics" relationships. The ingestor only consumes this topic because
 * getSchemaRegistryProperties enables it. Every check depends on that fixed sleep, so a slower
 * ingest makes the assertions see stale state.
 */
package io.confluent.catalog;

import com.google.common.collect.ImmutableList;

import io.cloudevents.CloudEvent;
import io.cloudevents.core.builder.CloudEventBuilder;
import io.confluent.catalog.ingestion.ClientUtils;
import io.confluent.catalog.ingestion.KafkaUtils;
import io.confluent.catalog.ingestion.event.CloudEventSerde;
import io.confluent.catalog.ingestion.event.EventSerializer;
import io.confluent.catalog.util.Pair;
import io.confluent.kafka.schemaregistry.client.rest.exceptions.RestClientException;
import io.confluent.protobuf.events.catalog.v1.ConnectMetadata;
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
import java.util.List;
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
 * Reuses restClient, bootstrapServers and sync() from DataCatalogTest, so each test talks to the
 * registry and Kafka set up there.
 */
public class DataCatalogIngestorConnectMetadataTest extends DataCatalogTest {

  /**
   * The producer calls send to this topic, and getSchemaRegistryProperties lists it as the
   * ingestor's only topic. The two must stay equal, or no record is consumed and every lookup
   * below fails.
   */
  private static final String DEFAULT_TOPIC = "_catalog-ingest";

  /**
   * Covers create, update and delete of one connector. It also shows that deleting a connector
   * does not remove the topics it added to its logical cluster.
   */
  @Test
  public void testBasicIngestor() throws Exception {
    sync();

    // The value serializer named here is EventSerializer, but each send below also passes its own
    // value serde.
    final Properties producerConfig = ClientUtils
        .producerConfig(
            bootstrapServers,
            StringSerializer.class,
            EventSerializer.class,
            new Properties());

    // 1. Create new connector first
    ConnectMetadata connectMetadata1 = ConnectMetadata
        .newBuilder()
        .addTopics("topic-1")
        .setName("connector-1")
        .setClusterId("lcc-123")
        .setDlqTopic("dlq-topic-1")
        .setKafkaClusterId("lkc-321")
        .build();
    // Each MetadataEvent holds one connector; a MetadataChange can batch several of them.
    MetadataEvent event1 = MetadataEvent.newBuilder().setConnectMetadata(connectMetadata1).build();

    ConnectMetadata connectMetadata2 = ConnectMetadata
        .newBuilder()
        .addTopics("topic-2")
        .setName("connector-2")
        .setClusterId("lcc-456")
        .setDlqTopic("dlq-topic-2")
        .setKafkaClusterId("lkc-321")
        .build();
    MetadataEvent event2 = MetadataEvent.newBuilder().setConnectMetadata(connectMetadata2).build();

    // One CREATE change carries two connectors, connector-1 (lcc-123, topic-1) and connector-2
    // (lcc-456, topic-2), and both belong to cluster lkc-321.
    MetadataChange change1 = MetadataChange.newBuilder()
        .setSource("env-99999")
        .setOp(OpType.CREATE)
        .addEvents(event1)
        .addEvents(event2)
        .build();

    // The CloudEvent carries only the protobuf bytes of the change. The type "cn_connector" marks
    // what kind of metadata the data holds.
    CloudEvent cloudEvent1 = CloudEventBuilder.v1()
        .withId(UUID.randomUUID().toString())
        .withSource(new URI("env-9999"))
        .withType("cn_connector")
        .withData(change1.toByteArray())
        .build();

    // 2. Add another connector.
    ConnectMetadata connectMetadata3 = ConnectMetadata
        .newBuilder()
        .addTopics("topic-1")
        .setName("connector-3")
        .setClusterId("lcc-789")
        .setDlqTopic("dql-topic-3")
        .setKafkaClusterId("lkc-654")
        .build();
    // connector-3 belongs to lkc-654, so its topic-1 must not appear among lkc-321's topics.
    MetadataEvent event3 = MetadataEvent.newBuilder().setConnectMetadata(connectMetadata3).build();

    MetadataChange change2 = MetadataChange.newBuilder()
        .setSource("env-9999")
        .setOp(OpType.CREATE)
        .addEvents(event3)
        .build();

    CloudEvent cloudEvent2 = CloudEventBuilder.v1()
        .withId(UUID.randomUUID().toString())
        .withSource(new URI("env-9999"))
        .withType("cn_connector")
        .withData(change2.toByteArray())
        .build();
    // Every record in this file carries the "_lsrc" header with the UTF-8 bytes of "default".
    Map<String, byte[]> headers = new HashMap<>();
    headers.put("_lsrc", "default".getBytes(StandardCharsets.UTF_8));
    // Both CloudEvents go out in one call, encoded by CloudEventSerde, with the same key "hi".
    KafkaUtils.sendRecordsWithHeaders(
            producerConfig,
            DEFAULT_TOPIC,
            3,
            (short) 1,
            Serdes.String(),
            new CloudEventSerde(),
            ImmutableList.of(
                    new Pair<>(new KeyValue<>("hi", cloudEvent1), headers),
                    new Pair<>(new KeyValue<>("hi", cloudEvent2), headers)));
    // Wait for consumer to ingest
    Thread.sleep(5000);

    // The logical cluster is looked up by type and by the kafkaClusterId value that the connectors
    // sent.
    AtlasEntity.AtlasEntityWithExtInfo entity1 = restClient.getEntity(
        "kafka_logical_cluster",
        "lkc-321",
        false,
        false);
    Assert.assertEquals("kafka_logical_cluster", entity1.getEntity().getTypeName());
    // The relationship attribute comes back as a plain Object, so it is cast to a list of maps.
    // Its size is the number of related topic entities.
    List<Map<String, Object>> topics = (List<Map<String, Object>>)
        entity1.getEntity().getRelationshipAttribute("topics");
    // lkc-321 gets topic-1 from connector-1 and topic-2 from connector-2, giving 2. connector-3's
    // topic-1 is counted under lkc-654 only.
    Assert.assertEquals(2, topics.size());

    // Connectors are looked up by their clusterId, here "lcc-123" for connector-1.
    entity1 = restClient.getEntity(
        "cn_connector",
        "lcc-123",
        false,
        false);

    // Get existing entity
    Assert.assertNotNull(entity1);
    // Compare attributes
    Assert.assertEquals("dlq-topic-1", entity1.getEntity().getAttribute("dlqTopic"));

    topics = (List<Map<String, Object>>) entity1.getEntity()
        .getRelationshipAttribute("topics");
    // connector-1 declared only topic-1.
    Assert.assertEquals(1, topics.size());

    // 3. Update connector
    connectMetadata1 = ConnectMetadata
        .newBuilder()
        .addTopics("topic-1")
        .addTopics("topic-10")
        .setName("connector-1")
        .setClusterId("lcc-123")
        .setDlqTopic("dlq-topic-1")
        .setKafkaClusterId("lkc-321")
        .build();
    // Rebinding event1 matters later: the DELETE step reuses this two-topic event.
    event1 = MetadataEvent.newBuilder().setConnectMetadata(connectMetadata1).build();

    change1 = MetadataChange.newBuilder()
        .setSource("env-9999")
        .setOp(OpType.UPDATE)
        .addEvents(event1)
        .build();

    cloudEvent1 = CloudEventBuilder.v1()
        .withId(UUID.randomUUID().toString())
        .withSource(new URI("env-9999"))
        .withType("cn_connector")
        .withData(change1.toByteArray())
        .build();
    // A fresh map with the same single header. The earlier map would carry the same content.
    headers = new HashMap<>();
    headers.put("_lsrc", "default".getBytes(StandardCharsets.UTF_8));
    KafkaUtils.sendRecordsWithHeaders(
            producerConfig,
            DEFAULT_TOPIC,
            3,
            (short) 1,
            Serdes.String(),
            new CloudEventSerde(),
            ImmutableList.of(new Pair<>(new KeyValue<>("hi", cloudEvent1), headers)));
    // Wait for consumer to ingest
    Thread.sleep(5000);

    entity1 = restClient.getEntity(
        "kafka_logical_cluster",
        "lkc-321",
        false,
        false);
    Assert.assertEquals("kafka_logical_cluster", entity1.getEntity().getTypeName());
    topics = (List<Map<String, Object>>)
        entity1.getEntity().getRelationshipAttribute("topics");
    // lkc-321 now relates to topic-1, topic-2 and topic-10, which is 3.
    Assert.assertEquals(3, topics.size());

    entity1 = restClient.getEntity(
        "cn_connector",
        "lcc-123",
        false,
        false);

    // Get existing entity
    Assert.assertNotNull(entity1);
    // Compare attributes
    Assert.assertEquals("dlq-topic-1", entity1.getEntity().getAttribute("dlqTopic"));

    // ConnectMetadata here sets no status field, so the stored connector has no "status" attribute
    // after the update.
    Assert.assertEquals(null, entity1.getEntity().getAttribute("status"));

    topics = (List<Map<String, Object>>) entity1.getEntity()
        .getRelationshipAttribute("topics");
    // After the update, connector-1 holds topic-1 and topic-10.
    Assert.assertEquals(2, topics.size());

    // 4. Delete connector
    MetadataChange delete1 = MetadataChange.newBuilder()
        .setSource("env-9999")
        .setOp(OpType.DELETE)
        .addEvents(event1)
        .build();

    CloudEvent cloudEvent3 = CloudEventBuilder.v1()
        .withId(UUID.randomUUID().toString())
        .withSource(new URI("env-9999"))
        .withType("cn_connector")
        .withData(delete1.toByteArray())
        .build();

    // This call reuses the headers map from step 3.
    KafkaUtils.sendRecordsWithHeaders(
            producerConfig,
            DEFAULT_TOPIC,
            3,
            (short) 1,
            Serdes.String(),
            new CloudEventSerde(),
            ImmutableList.of(new Pair<>(new KeyValue<>("hi", cloudEvent3), headers)));
    // Wait for consumer to ingest
    Thread.sleep(5000);
    // Once the connector is deleted, getEntity throws RestClientException with status 404.
    // Assert.fail raises an AssertionError rather than a RestClientException, so the catch block
    // does not swallow it when no exception occurs.
    try {
      entity1 = restClient.getEntity(
          "cn_connector",
          "lcc-123",
          false,
          false);
      Assert.fail("Getting non-existing entity should fail");
    } catch (RestClientException rce) {
      Assert.assertEquals("Should get a 404 status for non-existing entity", 404, rce.getStatus());
    }
    entity1 = restClient.getEntity(
        "kafka_logical_cluster",
        "lkc-321",
        false,
        false);
    Assert.assertEquals("kafka_logical_cluster", entity1.getEntity().getTypeName());
    topics = (List<Map<String, Object>>)
        entity1.getEntity().getRelationshipAttribute("topics");
    // The cluster keeps all 3 topics after the connector is gone, so deleting a connector removes
    // only the cn_connector entity.
    Assert.assertEquals(3, topics.size());
  }

  /**
   * Checks that a connector id can be reused after deletion by running the same create/delete
   * cycle twice in a row.
   */
  @Test
  public void testRecreate() throws Exception {
    sync();

    final Properties producerConfig = ClientUtils
        .producerConfig(
            bootstrapServers,
            StringSerializer.class,
            StringSerializer.class,
            new Properties());
    // recreate twice
    createAndDeleteOne(producerConfig);
    // On this second pass, topic-1 from the first pass is still related to lkc-321, because
    // deletes keep topics. The expected count of 1 therefore means re-adding topic-1 does not add
    // a second relationship.
    createAndDeleteOne(producerConfig);
  }

  /**
   * Creates connector-1 (lcc-123, topic-1, cluster lkc-321), checks both entities, then deletes it
   * and expects a 404. The caller supplies the producer config, and the value serde passed on each
   * send is CloudEventSerde.
   */
  private void createAndDeleteOne(Properties producerConfig) throws Exception {
    // 1. Create new connector first
    ConnectMetadata connectMetadata1 = ConnectMetadata
        .newBuilder()
        .addTopics("topic-1")
        .setName("connector-1")
        .setClusterId("lcc-123")
        .setDlqTopic("dlq-topic-1")
        .setKafkaClusterId("lkc-321")
        .build();
    MetadataEvent event1 = MetadataEvent.newBuilder().setConnectMetadata(connectMetadata1).build();

    MetadataChange change1 = MetadataChange.newBuilder()
        .setSource("env-99999")
        .setOp(OpType.CREATE)
        .addEvents(event1)
        .build();

    CloudEvent cloudEvent1 = CloudEventBuilder.v1()
        .withId(UUID.randomUUID().toString())
        .withSource(new URI("env-9999"))
        .withType("cn_connector")
        .withData(change1.toByteArray())
        .build();
    Map<String, byte[]> headers = new HashMap<>();
    headers.put("_lsrc", "default".getBytes(StandardCharsets.UTF_8));
    // Sends one CREATE record and waits the same five seconds as the other tests.
    KafkaUtils.sendRecordsWithHeaders(
            producerConfig,
            DEFAULT_TOPIC,
            3,
            (short) 1,
            Serdes.String(),
            new CloudEventSerde(),
            ImmutableList.of(new Pair<>(new KeyValue<>("hi", cloudEvent1), headers)));
    // Wait for consumer to ingest
    Thread.sleep(5000);

    AtlasEntity.AtlasEntityWithExtInfo entity1 = restClient.getEntity(
        "kafka_logical_cluster",
        "lkc-321",
        false,
        false);
    Assert.assertEquals("kafka_logical_cluster", entity1.getEntity().getTypeName());
    List<Map<String, Object>> topics = (List<Map<String, Object>>)
        entity1.getEntity().getRelationshipAttribute("topics");
    // Only topic-1 is related to lkc-321 in this test.
    Assert.assertEquals(1, topics.size());

    entity1 = restClient.getEntity(
        "cn_connector",
        "lcc-123",
        false,
        false);

    // Get existing entity
    Assert.assertNotNull(entity1);
    // Compare attributes
    Assert.assertEquals("dlq-topic-1", entity1.getEntity().getAttribute("dlqTopic"));

    topics = (List<Map<String, Object>>) entity1.getEntity()
        .getRelationshipAttribute("topics");
    Assert.assertEquals(1, topics.size());

    // 2. Delete connector
    MetadataChange delete1 = MetadataChange.newBuilder()
        .setSource("env-9999")
        .setOp(OpType.DELETE)
        .addEvents(event1)
        .build();

    CloudEvent cloudEvent3 = CloudEventBuilder.v1()
        .withId(UUID.randomUUID().toString())
        .withSource(new URI("env-9999"))
        .withType("cn_connector")
        .withData(delete1.toByteArray())
        .build();

    KafkaUtils.sendRecordsWithHeaders(
            producerConfig,
            DEFAULT_TOPIC,
            3,
            (short) 1,
            Serdes.String(),
            new CloudEventSerde(),
            ImmutableList.of(new Pair<>(new KeyValue<>("hi", cloudEvent3), headers)));
    // Wait for consumer to ingest
    Thread.sleep(5000);
    // As in testBasicIngestor, a missing connector is reported as a RestClientException with
    // status 404.
    try {
      entity1 = restClient.getEntity(
          "cn_connector",
          "lcc-123",
          false,
          false);
      Assert.fail("Getting non-existing entity should fail");
    } catch (RestClientException rce) {
      Assert.assertEquals("Should get a 404 status for non-existing entity", 404, rce.getStatus());
    }
  }

  /**
   * Checks that records whose value is not a CloudEvent do not stop ingestion of valid records
   * that follow them on the same topic.
   */
  @Test
  public void testBadData() throws Exception {
    sync();

    final Properties producerConfig = ClientUtils
        .producerConfig(
            bootstrapServers,
            StringSerializer.class,
            StringSerializer.class,
            new Properties());
    Map<String, byte[]> headers = new HashMap<>();
    headers.put("_lsrc", "default".getBytes(StandardCharsets.UTF_8));
    // Serdes.String() writes "bye" and "bye2" as plain text, so the ingestor receives values it
    // cannot read as CloudEvents.
    KafkaUtils.sendRecordsWithHeaders(
            producerConfig,
            DEFAULT_TOPIC,
            3,
            (short) 1,
            Serdes.String(),
            Serdes.String(),
            ImmutableList.of(
                    new Pair<>(new KeyValue<>("hi", "bye"), headers),
                    new Pair<>(new KeyValue<>("hi", "bye2"), headers)));

    // Wait for consumer to ingest
    Thread.sleep(5000);

    ConnectMetadata connectMetadata1 = ConnectMetadata
        .newBuilder()
        .addTopics("topic-1")
        .setName("connector-1")
        .setClusterId("lcc-123")
        .setDlqTopic("dlq-topic-1")
        .setKafkaClusterId("lkc-321")
        .build();
    MetadataEvent event1 = MetadataEvent.newBuilder().setConnectMetadata(connectMetadata1).build();

    MetadataChange change1 = MetadataChange.newBuilder()
        .setSource("env-99999")
        .setOp(OpType.CREATE)
        .addEvents(event1)
        .build();

    CloudEvent cloudEvent1 = CloudEventBuilder.v1()
        .withId(UUID.randomUUID().toString())
        .withSource(new URI("env-9999"))
        .withType("cn_connector")
        .withData(change1.toByteArray())
        .build();
    headers = new HashMap<>();
    headers.put("_lsrc", "default".getBytes(StandardCharsets.UTF_8));
    // A valid CREATE follows the two unreadable records. The assertions after it pass only if the
    // ingestor moved past them.
    KafkaUtils.sendRecordsWithHeaders(
            producerConfig,
            DEFAULT_TOPIC,
            3,
            (short) 1,
            Serdes.String(),
            new CloudEventSerde(),
            ImmutableList.of(new Pair<>(new KeyValue<>("hi", cloudEvent1), headers)));
    // Wait for consumer to ingest
    Thread.sleep(5000);

    AtlasEntity.AtlasEntityWithExtInfo entity1 = restClient.getEntity(
        "kafka_logical_cluster",
        "lkc-321",
        false,
        false);
    Assert.assertEquals("kafka_logical_cluster", entity1.getEntity().getTypeName());
    List<Map<String, Object>> topics = (List<Map<String, Object>>)
        entity1.getEntity().getRelationshipAttribute("topics");
    // One connector with one topic gives lkc-321 exactly 1 topic.
    Assert.assertEquals(1, topics.size());

    entity1 = restClient.getEntity(
        "cn_connector",
        "lcc-123",
        false,
        false);

    // Get existing entity
    Assert.assertNotNull(entity1);
    // Compare attributes
    Assert.assertEquals("dlq-topic-1", entity1.getEntity().getAttribute("dlqTopic"));

    topics = (List<Map<String, Object>>) entity1.getEntity()
        .getRelationshipAttribute("topics");
    Assert.assertEquals(1, topics.size());
  }

  /**
   * Checks that an update whose CloudEvent time is older than the stored entity leaves the entity
   * unchanged.
   */
  @Test
  public void testOldData() throws Exception {
    sync();

    final Properties producerConfig = ClientUtils
        .producerConfig(
            bootstrapServers,
            StringSerializer.class,
            EventSerializer.class,
            new Properties());

    // 1. Create new connector first
    ConnectMetadata connectMetadata1 = ConnectMetadata
        .newBuilder()
        .addTopics("topic-1")
        .setName("connector-1")
        .setClusterId("lcc-123")
        .setDlqTopic("dlq-topic-1")
        .setKafkaClusterId("lkc-321")
        .build();
    MetadataEvent event1 = MetadataEvent.newBuilder().setConnectMetadata(connectMetadata1).build();

    ConnectMetadata connectMetadata2 = ConnectMetadata
        .newBuilder()
        .addTopics("topic-2")
        .setName("connector-2")
        .setClusterId("lcc-456")
        .setDlqTopic("dlq-topic-2")
        .setKafkaClusterId("lkc-321")
        .build();
    MetadataEvent event2 = MetadataEvent.newBuilder().setConnectMetadata(connectMetadata2).build();

    MetadataChange change1 = MetadataChange.newBuilder()
        .setSource("env-9999")
        .setOp(OpType.CREATE)
        .addEvents(event1)
        .addEvents(event2)
        .build();

    // Unlike testBasicIngestor, the create events here carry the current time, giving the stored
    // entities a recent timestamp to compare against.
    CloudEvent cloudEvent1 = CloudEventBuilder.v1()
        .withId(UUID.randomUUID().toString())
        .withSource(new URI("env-9999"))
        .withType("cn_connector")
        .withData(change1.toByteArray())
        .withTime(OffsetDateTime.now())
        .build();

    // 2. Add another connector.
    ConnectMetadata connectMetadata3 = ConnectMetadata
        .newBuilder()
        .addTopics("topic-1")
        .setName("connector-3")
        .setClusterId("lcc-789")
        .setDlqTopic("dlq-topic-3")
        .setKafkaClusterId("lkc-654")
        .build();
    MetadataEvent event3 = MetadataEvent.newBuilder().setConnectMetadata(connectMetadata3).build();

    MetadataChange change2 = MetadataChange.newBuilder()
        .setSource("env-9999")
        .setOp(OpType.CREATE)
        .addEvents(event3)
        .build();

    CloudEvent cloudEvent2 = CloudEventBuilder.v1()
        .withId(UUID.randomUUID().toString())
        .withSource(new URI("env-9999"))
        .withType("cn_connector")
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
            ImmutableList.of(
                    new Pair<>(new KeyValue<>("hi", cloudEvent1), headers),
                    new Pair<>(new KeyValue<>("hi", cloudEvent2), headers)));
    // Wait for consumer to ingest
    Thread.sleep(5000);

    AtlasEntity.AtlasEntityWithExtInfo entity1 = restClient.getEntity(
        "kafka_logical_cluster",
        "lkc-321",
        false,
        false);
    Assert.assertEquals("kafka_logical_cluster", entity1.getEntity().getTypeName());
    List<Map<String, Object>> topics = (List<Map<String, Object>>)
        entity1.getEntity().getRelationshipAttribute("topics");
    Assert.assertEquals(2, topics.size());

    entity1 = restClient.getEntity(
        "cn_connector",
        "lcc-123",
        false,
        false);

    // Get existing entity
    Assert.assertNotNull(entity1);
    // Compare attributes
    Assert.assertEquals("dlq-topic-1", entity1.getEntity().getAttribute("dlqTopic"));

    topics = (List<Map<String, Object>>) entity1.getEntity()
        .getRelationshipAttribute("topics");
    Assert.assertEquals(1, topics.size());

    // 3. Update connector with an event time older than the existing entity
    connectMetadata1 = ConnectMetadata
        .newBuilder()
        .addTopics("topic-1")
        .addTopics("topic-10")
        .setName("connector-1")
        .setClusterId("lcc-123")
        .setDlqTopic("dlq-topic-1")
        .setKafkaClusterId("lkc-321")
        .build();
    event1 = MetadataEvent.newBuilder().setConnectMetadata(connectMetadata1).build();

    change1 = MetadataChange.newBuilder()
        .setSource("env-9999")
        .setOp(OpType.UPDATE)
        .addEvents(event1)
        .build();

    // Epoch second 0 is the same instant in every zone, so ZoneId.systemDefault() changes only the
    // offset and not the ordering against now().
    cloudEvent1 = CloudEventBuilder.v1()
        .withId(UUID.randomUUID().toString())
        .withSource(new URI("env-9999"))
        .withType("cn_connector")
        .withData(change1.toByteArray())
        .withTime(OffsetDateTime.ofInstant(Instant.ofEpochSecond(0), ZoneId.systemDefault()))
        .build();
    headers = new HashMap<>();
    headers.put("_lsrc", "default".getBytes(StandardCharsets.UTF_8));
    KafkaUtils.sendRecordsWithHeaders(
            producerConfig,
            DEFAULT_TOPIC,
            3,
            (short) 1,
            Serdes.String(),
            new CloudEventSerde(),
            ImmutableList.of(new Pair<>(new KeyValue<>("hi", cloudEvent1), headers)));
    // Wait for consumer to ingest
    Thread.sleep(5000);

    entity1 = restClient.getEntity(
        "kafka_logical_cluster",
        "lkc-321",
        false,
        false);
    Assert.assertEquals("kafka_logical_cluster", entity1.getEntity().getTypeName());
    topics = (List<Map<String, Object>>)
        entity1.getEntity().getRelationshipAttribute("topics");
    // Still 2, topic-1 and topic-2. Had the update applied, topic-10 would have raised this to 3,
    // as in testBasicIngestor.
    Assert.assertEquals(2, topics.size());

    entity1 = restClient.getEntity(
        "cn_connector",
        "lcc-123",
        false,
        false);

    // Get existing entity
    Assert.assertNotNull(entity1);
    // Compare attributes
    Assert.assertEquals("dlq-topic-1", entity1.getEntity().getAttribute("dlqTopic"));

    topics = (List<Map<String, Object>>) entity1.getEntity()
        .getRelationshipAttribute("topics");
    // connector-1 still holds only topic-1, so the old UPDATE added nothing.
    Assert.assertEquals(1, topics.size());
  }

  /**
   * Configures the registry under test so the catalog ingestor runs, reads DEFAULT_TOPIC, and has
   * its batch size set to 1.
   */
  @Override
  protected Properties getSchemaRegistryProperties() {
    Properties props = super.getSchemaRegistryProperties();
    // The values are put as Boolean, List and Integer objects rather than strings, so whatever
    // reads these Properties must accept those types.
    props.put("catalog.ingestor.enable", true);
    props.put("catalog.ingestor.topics",
        Collections.singletonList(DEFAULT_TOPIC));
    props.put("catalog.ingestor.batch.size",
        1);
    return props;
  }
}
