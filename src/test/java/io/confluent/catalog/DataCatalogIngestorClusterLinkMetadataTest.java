/*
 * Integration tests that check how the catalog ingestor turns cluster-link metadata into linked
 * catalog entities. Each test builds protobuf MetadataChange payloads, wraps them in CloudEvents
 * and produces them with an "_lsrc" header to the topic that getSchemaRegistryProperties points
 * the ingestor at. It then waits a fixed five seconds and reads entities back through the
 * inherited restClient. The assertions compare three layouts: source and mirror in one cluster,
 * source and mirror in two clusters the catalog knows, and a remote cluster that is never
 * ingested. They check when a link becomes an Atlas relationship and when it becomes a plain
 * "external" attribute instead.
 */
package io.confluent.catalog;

import com.google.common.collect.ImmutableList;
import com.google.protobuf.Timestamp;

import io.cloudevents.CloudEvent;
import io.cloudevents.core.builder.CloudEventBuilder;
import io.confluent.catalog.ingestion.ClientUtils;
import io.confluent.catalog.ingestion.KafkaUtils;
import io.confluent.catalog.ingestion.event.CloudEventSerde;
import io.confluent.catalog.ingestion.event.EventSerializer;
import io.confluent.catalog.util.Pair;
import io.confluent.kafka.schemaregistry.client.rest.exceptions.RestClientException;
import io.confluent.protobuf.events.catalog.v1.ClusterLinkMetadata;
import io.confluent.protobuf.events.catalog.v1.MetadataChange;
import io.confluent.protobuf.events.catalog.v1.MetadataEvent;
import io.confluent.protobuf.events.catalog.v1.MirrorTopicMetadata;
import io.confluent.protobuf.events.catalog.v1.OpType;
import io.confluent.protobuf.events.catalog.v1.TopicMetadata;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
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
import org.junit.Ignore;
import org.junit.Test;

/**
 * Relies on DataCatalogTest for restClient, bootstrapServers, sync() and the base schema registry
 * properties that the override at the bottom extends.
 */
public class DataCatalogIngestorClusterLinkMetadataTest extends DataCatalogTest {

  /**
   * Shared by the producers and by the ingestor's topic list in getSchemaRegistryProperties.
   * Changing only one side means records are produced where nothing consumes them, and every
   * lookup then fails.
   */
  private static final String DEFAULT_TOPIC = "_catalog-ingest";

  /**
   * Source topic, mirror topic and cluster link all live in lkc-111. Four records are produced
   * (topic create, mirror create, link UPDATE, link CREATE with createTime), then a link DELETE,
   * and the cleanup is checked on the link, the mirror topic and the cluster.
   */
  @Test
  @Ignore("needs update times stamped on cluster links, which this version of the catalog lacks")
  public void testSameEnvironmentSameClusterIngestor() throws Exception {
    sync();

    // The value serializer is EventSerializer and the extra Properties are empty, so no settings
    // are added beyond what ClientUtils.producerConfig builds.
    Properties producerConfig = ClientUtils.producerConfig(bootstrapServers,
            StringSerializer.class, EventSerializer.class, new Properties());

    // Topic 1 creation event
    TopicMetadata sourceTopicMetadata = TopicMetadata.newBuilder()
      .setTopicId("source-topic-id-111")
      .setTopicName("source-topic-name-111")
      .build();
    // The MetadataChange source, lkc-111, is the prefix of the qualified name used in the lookup
    // later, "lkc-111:source-topic-name-111".
    MetadataEvent event1 = MetadataEvent.newBuilder().setTopicMetadata(sourceTopicMetadata).build();
    MetadataChange change1 = MetadataChange.newBuilder()
      .setSource("lkc-111")
      .setOp(OpType.CREATE)
      .addEvents(event1)
      .build();
    // The CloudEvent type matches the Atlas type name queried later ("kafka_topic"), and the
    // payload is the raw protobuf bytes of the change.
    CloudEvent cloudEvent1 = CloudEventBuilder.v1()
      .withId(UUID.randomUUID().toString()).withSource(new URI("lkc-111"))
      .withData(change1.toByteArray())
      .withType("kafka_topic")
      .build();

    Instant now = Instant.now();
    // Copies both the epoch seconds and the nanos of the same Instant, so the protobuf Timestamp
    // equals the current instant.
    Timestamp updateTime = Timestamp.newBuilder().setSeconds(now.getEpochSecond()).setNanos(now.getNano()).build();

    // Topic 2 creation event
    MirrorTopicMetadata mirrorMetadata = MirrorTopicMetadata.newBuilder()
            .setLinkId("cluster-link-id-111")
            .setLinkName("cluster-link-name-111").setSourceTopicId("source-topic-id-111")
      .setSourceTopicName("source-topic-name-111").setMirrorTopicState("Stable")
            .setUpdateTime(updateTime).setRemoteClusterId("lkc-111")
      .build();
    // The mirror metadata points back at source-topic-id-111 and source-topic-name-111 through
    // remote cluster lkc-111. That is also this change's source, so the topic and the link stay
    // inside one cluster.
    TopicMetadata mirrorTopicMetadata = TopicMetadata.newBuilder()
      .setTopicId("mirror-topic-id-111")
      .setTopicName("mirror-topic-name-111")
      .setMirrorTopicMetadata(mirrorMetadata)
      .build();
    MetadataEvent event2 = MetadataEvent.newBuilder().setTopicMetadata(mirrorTopicMetadata).build();
    MetadataChange change2 = MetadataChange.newBuilder()
      .setSource("lkc-111")
      .setOp(OpType.CREATE)
      .addEvents(event2)
      .build();
    CloudEvent cloudEvent2 = CloudEventBuilder.v1()
      .withId(UUID.randomUUID().toString()).withSource(new URI("lkc-111"))
      .withData(change2.toByteArray())
      .withType("kafka_topic")
      .build();

    // Cluster link update event
    ClusterLinkMetadata clusterLinkMetadata = ClusterLinkMetadata.newBuilder()
            .setClusterLinkId("cluster-link-id-111")
            .setClusterLinkName("cluster-link-name-111")
            .setRemoteClusterId("lkc-111")
            .setLocalClusterId("lkc-111")
            .build();
    // This UPDATE carries no createTime and is queued before the CREATE below. The createTime and
    // updateTime checks later depend on the ingestor combining both records for the same link id.
    MetadataEvent event3 = MetadataEvent.newBuilder().setClusterLinkMetadata(clusterLinkMetadata).build();
    MetadataChange change3 = MetadataChange.newBuilder()
            .setSource("lkc-111")
            .setOp(OpType.UPDATE)
            .addEvents(event3)
            .build();
    CloudEvent cloudEvent3 = CloudEventBuilder.v1()
            .withId(UUID.randomUUID().toString()).withSource(new URI("lkc-111"))
            .withData(change3.toByteArray())
            .withType("kafka_cluster_link")
            .build();

    // Example: if now is 1,700,000,000 s, createTime is 1,699,900,000 s, about 27.8 hours earlier,
    // with the same nanos. This keeps createTime and updateTime apart for the assertNotEquals
    // further down.
    Timestamp createTime = Timestamp.newBuilder().setSeconds(Instant.now().getEpochSecond() - 100000).setNanos(now.getNano()).build();

    // Cluster link creation event with timestamp
    ClusterLinkMetadata clusterLinkMetadata2 = ClusterLinkMetadata.newBuilder()
            .setClusterLinkId("cluster-link-id-111")
            .setClusterLinkName("cluster-link-name-111")
            .setCreateTime(createTime)
            .setRemoteClusterId("lkc-111")
            .setLocalClusterId("lkc-111")
            .build();
    MetadataEvent event33 = MetadataEvent.newBuilder().setClusterLinkMetadata(clusterLinkMetadata2).build();
    MetadataChange change33 = MetadataChange.newBuilder()
            .setSource("lkc-111")
            .setOp(OpType.CREATE)
            .addEvents(event33)
            .build();
    CloudEvent cloudEvent33 = CloudEventBuilder.v1()
            .withId(UUID.randomUUID().toString()).withSource(new URI("lkc-111"))
            .withData(change33.toByteArray())
            .withType("kafka_cluster_link")
            .build();


    // One header map is shared by every record in the batch and is only read, so reusing it is
    // fine. The delete batch builds an equal map again.
    Map<String, byte[]> headers = new HashMap<>();
    headers.put("_lsrc", "default".getBytes(StandardCharsets.UTF_8));

    // All records use key "hi". Under Kafka's default key-hash partitioning they land in one
    // partition, so the ingestor reads them in list order: topic, mirror topic, link update, link
    // create.
    KafkaUtils.sendRecordsWithHeaders(
            producerConfig,
            DEFAULT_TOPIC,
            3,
            (short) 1,
            Serdes.String(),
            new CloudEventSerde(),
            ImmutableList.of(new Pair(new KeyValue<String, CloudEvent>("hi", cloudEvent1), headers),
                    new Pair(new KeyValue<String, CloudEvent>("hi", cloudEvent2), headers),
                    new Pair(new KeyValue<String, CloudEvent>("hi", cloudEvent3), headers),
                    new Pair(new KeyValue<String, CloudEvent>("hi", cloudEvent33), headers)));
    // A fixed sleep with no polling. If ingestion takes longer than 5000 ms, the lookups below
    // fail with a 404 or see partial state.
    Thread.sleep(5000l);
    // Check topic 1
    AtlasEntity.AtlasEntityWithExtInfo sourceTopicEntity = restClient.getEntity("kafka_topic", "lkc-111:source-topic-name-111", false, false);
    // The mirror_topics relationship comes back as a List. The Java assert keyword on the next
    // line is evaluated only when the JVM runs with -ea.
    List<?> list1 = (List<?>) sourceTopicEntity.getEntity().getRelationshipAttribute("mirror_topics");
    assert !list1.isEmpty();
    // Check topic 2
    AtlasEntity.AtlasEntityWithExtInfo mirrorTopicEntity = restClient.getEntity("kafka_topic", "lkc-111:mirror-topic-name-111", false, false);
    // In the same-cluster case the link is stored as the cluster_link relationship, so the
    // external source topic attributes stay null.
    Assert.assertNotNull(mirrorTopicEntity.getEntity().getRelationshipAttribute("cluster_link"));
    Assert.assertNull(mirrorTopicEntity.getEntity().getAttribute("externalSourceTopicName"));
    Assert.assertNull(mirrorTopicEntity.getEntity().getAttribute("externalSourceTopicId"));

    // Check cluster link
    AtlasEntity.AtlasEntityWithExtInfo clusterLinkEntity = restClient.getEntity("kafka_cluster_link", "lkc-111:cluster-link-id-111", false, false);

    // The cluster link's qualified name is the local cluster plus the link id, not the link name.
    Assert.assertNotNull(clusterLinkEntity.getEntity().getAttribute("createTime"));
    Assert.assertNotNull(clusterLinkEntity.getEntity().getAttribute("updateTime"));
    Assert.assertNotEquals(0, clusterLinkEntity.getEntity().getAttribute("createTime"));
    Assert.assertNotEquals(0, clusterLinkEntity.getEntity().getAttribute("updateTime"));
    // createTime and updateTime must both be set, be non-zero and differ from each other, so the
    // CREATE's createTime must survive alongside the update time.
    Assert.assertNotEquals(clusterLinkEntity.getEntity().getAttribute("createTime"), clusterLinkEntity.getEntity().getAttribute("updateTime"));

    // The remote cluster lkc-111 exists in the catalog, so the link gets a source_cluster
    // relationship and no externalSourceCluster string.
    Assert.assertNotNull(clusterLinkEntity.getEntity().getRelationshipAttribute("source_cluster"));
    Assert.assertNull(clusterLinkEntity.getEntity().getAttribute("externalSourceCluster"));
    // Check cluster
    AtlasEntity.AtlasEntityWithExtInfo clusterEntity = restClient.getEntity("kafka_logical_cluster", "lkc-111", false, false);
    Assert.assertNotNull(clusterEntity);

    // Cluster Link delete
    clusterLinkMetadata = ClusterLinkMetadata.newBuilder()
            .setClusterLinkId("cluster-link-id-111")
            .setClusterLinkName("cluster-link-name-111")
            .setRemoteClusterId("lkc-111")
            .setLocalClusterId("lkc-111")
            .build();
    // The DELETE names the same link id and clusters as the records above, so it targets the link
    // entity "lkc-111:cluster-link-id-111".
    MetadataEvent event4 = MetadataEvent.newBuilder().setClusterLinkMetadata(clusterLinkMetadata).build();
    MetadataChange change4 = MetadataChange.newBuilder()
            .setSource("lkc-111")
            .setOp(OpType.DELETE)
            .addEvents(event4)
            .build();
    CloudEvent cloudEvent4 = CloudEventBuilder.v1()
            .withId(UUID.randomUUID().toString()).withSource(new URI("lkc-111"))
            .withData(change4.toByteArray())
            .withType("kafka_cluster_link")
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
            ImmutableList.of(new Pair(new KeyValue<String, CloudEvent>("hi", cloudEvent4), headers)));

    // Same fixed wait as above; the delete must be applied before the 404 check below.
    Thread.sleep(5000l);
    // Check cluster link deleted
    try {
      // If getEntity returns normally, Assert.fail throws an AssertionError, which the
      // RestClientException catch does not swallow. Only a 404 passes.
      clusterLinkEntity = restClient.getEntity("kafka_cluster_link", "lkc-111:cluster-link-id-111", false, false);
      Assert.fail("Getting non-existing entity should fail");
    } catch (RestClientException rce) {
      Assert.assertEquals("Should get a 404 status for non-existing entity", 404, rce.getStatus());
    }
    // Check mirror topic also updated
    mirrorTopicEntity = restClient.getEntity("kafka_topic", "lkc-111:mirror-topic-name-111", false, false);
    // The mirror topic itself remains after the link is deleted, but its cluster_link relationship
    // must be cleared, and no external attributes are filled in its place.
    Assert.assertNull(mirrorTopicEntity.getEntity().getRelationshipAttribute("cluster_link"));
    Assert.assertNull(mirrorTopicEntity.getEntity().getAttribute("externalSourceTopicName"));
    Assert.assertNull(mirrorTopicEntity.getEntity().getAttribute("externalSourceTopicId"));

    // Check cluster again
    clusterEntity = restClient.getEntity("kafka_logical_cluster", "lkc-111", false, false);
    Assert.assertNotNull(clusterEntity);
    // The logical cluster survives the link deletion. source_links and destination_links are read
    // as plain attributes and must be null.
    Assert.assertNull(clusterEntity.getEntity().getAttribute("source_links"));
    Assert.assertNull(clusterEntity.getEntity().getAttribute("destination_links"));
  }

  /**
   * The source topic is in lkc-111, while the mirror topic and the cluster link are in lkc-222
   * with remote lkc-111. Both clusters come from ingested records, so the link across them is
   * still a relationship.
   */
  @Test
  public void testSameEnvironmentDifferentClusterIngestor() throws Exception {
    sync();

    Properties producerConfig = ClientUtils.producerConfig(bootstrapServers,
            StringSerializer.class, EventSerializer.class, new Properties());

    // Create topic 1
    TopicMetadata sourceTopicMetadata = TopicMetadata.newBuilder()
      .setTopicId("source-topic-id-111")
      .setTopicName("source-topic-name-111")
      .build();
    MetadataEvent event1 = MetadataEvent.newBuilder().setTopicMetadata(sourceTopicMetadata).build();
    MetadataChange change1 = MetadataChange.newBuilder()
      .setSource("lkc-111")
      .setOp(OpType.CREATE)
      .addEvents(event1)
      .build();
    CloudEvent cloudEvent1 = CloudEventBuilder.v1()
      .withId(UUID.randomUUID().toString()).withSource(new URI("lkc-111"))
      .withData(change1.toByteArray())
      .withType("kafka_topic")
      .build();

    Instant now = Instant.now();
    Timestamp updateTime = Timestamp.newBuilder().setSeconds(now.getEpochSecond()).setNanos(now.getNano()).build();

    // Create topic 2
    MirrorTopicMetadata mirrorMetadata = MirrorTopicMetadata.newBuilder()
            .setLinkId("cluster-link-id-222")
            .setLinkName("cluster-link-name-222").setSourceTopicId("source-topic-id-111")
      .setSourceTopicName("source-topic-name-111").setMirrorTopicState("Stable")
            .setUpdateTime(updateTime).setRemoteClusterId("lkc-111")
      .build();
    TopicMetadata mirrorTopicMetadata = TopicMetadata.newBuilder()
      .setTopicId("mirror-topic-id-222")
      .setTopicName("mirror-topic-name-222")
      .setMirrorTopicMetadata(mirrorMetadata)
      .build();
    MetadataEvent event2 = MetadataEvent.newBuilder().setTopicMetadata(mirrorTopicMetadata).build();
    // The mirror topic's change source is lkc-222, so its qualified name becomes
    // "lkc-222:mirror-topic-name-222", although its mirror metadata names remote lkc-111.
    MetadataChange change2 = MetadataChange.newBuilder()
      .setSource("lkc-222")
      .setOp(OpType.CREATE)
      .addEvents(event2)
      .build();
    CloudEvent cloudEvent2 = CloudEventBuilder.v1()
      .withId(UUID.randomUUID().toString()).withSource(new URI("lkc-222"))
      .withData(change2.toByteArray())
      .withType("kafka_topic")
      .build();

    // Create cluster link
    ClusterLinkMetadata clusterLinkMetadata = ClusterLinkMetadata.newBuilder()
            .setClusterLinkId("cluster-link-id-222")
            .setClusterLinkName("cluster-link-name-222")
            .setRemoteClusterId("lkc-111")
            .setLocalClusterId("lkc-222")
            .build();
    MetadataEvent event3 = MetadataEvent.newBuilder().setClusterLinkMetadata(clusterLinkMetadata).build();
    // A plain CREATE with no createTime; this test checks relationships only, not timestamps.
    MetadataChange change3 = MetadataChange.newBuilder()
            .setSource("lkc-222")
            .setOp(OpType.CREATE)
            .addEvents(event3)
            .build();
    CloudEvent cloudEvent3 = CloudEventBuilder.v1()
            .withId(UUID.randomUUID().toString()).withSource(new URI("lkc-222"))
            .withData(change3.toByteArray())
            .withType("kafka_cluster_link")
            .build();


    Map<String, byte[]> headers = new HashMap<>();
    headers.put("_lsrc", "default".getBytes(StandardCharsets.UTF_8));

    // Three records this time, in the order topic, mirror topic, link, all under key "hi".
    KafkaUtils.sendRecordsWithHeaders(
            producerConfig,
            DEFAULT_TOPIC,
            3,
            (short) 1,
            Serdes.String(),
            new CloudEventSerde(),
            ImmutableList.of(new Pair(new KeyValue<String, CloudEvent>("hi", cloudEvent1), headers),
                    new Pair(new KeyValue<String, CloudEvent>("hi", cloudEvent2), headers),
                    new Pair(new KeyValue<String, CloudEvent>("hi", cloudEvent3), headers)));
    Thread.sleep(5000l);
    // Check topic 1
    AtlasEntity.AtlasEntityWithExtInfo sourceTopicEntity = restClient.getEntity("kafka_topic", "lkc-111:source-topic-name-111", false, false);
    List<?> list1 = (List<?>) sourceTopicEntity.getEntity().getRelationshipAttribute("mirror_topics");
    // The source topic in lkc-111 must list the mirror from lkc-222, so the relationship crosses
    // clusters.
    assert !list1.isEmpty();
    // Check mirror topic
    AtlasEntity.AtlasEntityWithExtInfo mirrorTopicEntity = restClient.getEntity("kafka_topic", "lkc-222:mirror-topic-name-222", false, false);
    Assert.assertNotNull(mirrorTopicEntity.getEntity().getRelationshipAttribute("cluster_link"));
    Assert.assertNull(mirrorTopicEntity.getEntity().getAttribute("externalSourceTopicName"));
    Assert.assertNull(mirrorTopicEntity.getEntity().getAttribute("externalSourceTopicId"));

    // Check cluster link
    AtlasEntity.AtlasEntityWithExtInfo clusterLinkEntity = restClient.getEntity("kafka_cluster_link", "lkc-222:cluster-link-id-222", false, false);
    Assert.assertNotNull(clusterLinkEntity.getEntity().getRelationshipAttribute("source_cluster"));
    Assert.assertNull(clusterLinkEntity.getEntity().getAttribute("externalSourceCluster"));
    // Check cluster
    AtlasEntity.AtlasEntityWithExtInfo clusterEntity = restClient.getEntity("kafka_logical_cluster", "lkc-111", false, false);
    Assert.assertNotNull(clusterEntity);
    // Both lkc-111 and lkc-222 must exist as logical cluster entities after ingestion.
    AtlasEntity.AtlasEntityWithExtInfo clusterEntity2 = restClient.getEntity("kafka_logical_cluster", "lkc-222", false, false);
    Assert.assertNotNull(clusterEntity2);
  }

  /**
   * The remote cluster lkc-333 named in the mirror and link metadata never appears as a change
   * source. The ingestor must therefore record the source as external attributes instead of
   * relationships.
   */
  @Test
  public void testDifferentEnvironmentIngestor() throws Exception {
    sync();

    Properties producerConfig = ClientUtils.producerConfig(bootstrapServers,
            StringSerializer.class, EventSerializer.class, new Properties());

    // Creating Topic 1
    TopicMetadata sourceTopicMetadata = TopicMetadata.newBuilder()
      .setTopicId("source-topic-id-111")
      .setTopicName("source-topic-name-111")
      .build();
    MetadataEvent event1 = MetadataEvent.newBuilder().setTopicMetadata(sourceTopicMetadata).build();
    MetadataChange change1 = MetadataChange.newBuilder()
      .setSource("lkc-111")
      .setOp(OpType.CREATE)
      .addEvents(event1)
      .build();
    CloudEvent cloudEvent1 = CloudEventBuilder.v1()
      .withId(UUID.randomUUID().toString()).withSource(new URI("lkc-111"))
      .withData(change1.toByteArray())
      .withType("kafka_topic")
      .build();

    Instant now = Instant.now();
    Timestamp updateTime = Timestamp.newBuilder().setSeconds(now.getEpochSecond()).setNanos(now.getNano()).build();

    // Creating Topic 2
    MirrorTopicMetadata mirrorMetadata = MirrorTopicMetadata.newBuilder()
            .setLinkId("cluster-link-id-222")
            .setLinkName("cluster-link-name-222").setSourceTopicId("source-topic-id-111")
      .setSourceTopicName("source-topic-name-111").setMirrorTopicState("Stable")
            .setUpdateTime(updateTime).setRemoteClusterId("lkc-333")
      .build();
    TopicMetadata mirrorTopicMetadata = TopicMetadata.newBuilder()
      .setTopicId("mirror-topic-id-222")
      .setTopicName("mirror-topic-name-222")
      .setMirrorTopicMetadata(mirrorMetadata)
      .build();
    MetadataEvent event2 = MetadataEvent.newBuilder().setTopicMetadata(mirrorTopicMetadata).build();
    // The mirror topic is created in lkc-222 and is looked up as "lkc-222:mirror-topic-name-222".
    MetadataChange change2 = MetadataChange.newBuilder()
      .setSource("lkc-222")
      .setOp(OpType.CREATE)
      .addEvents(event2)
      .build();
    CloudEvent cloudEvent2 = CloudEventBuilder.v1()
      .withId(UUID.randomUUID().toString()).withSource(new URI("lkc-222"))
      .withData(change2.toByteArray())
      .withType("kafka_topic")
      .build();

    // Creating cluster link
    ClusterLinkMetadata clusterLinkMetadata = ClusterLinkMetadata.newBuilder()
            .setClusterLinkId("cluster-link-id-222")
            .setClusterLinkName("cluster-link-name-222")
            .setRemoteClusterId("lkc-333")
            .setLocalClusterId("lkc-222")
            .build();
    MetadataEvent event3 = MetadataEvent.newBuilder().setClusterLinkMetadata(clusterLinkMetadata).build();
    MetadataChange change3 = MetadataChange.newBuilder()
            .setSource("lkc-222")
            .setOp(OpType.CREATE)
            .addEvents(event3)
            .build();
    CloudEvent cloudEvent3 = CloudEventBuilder.v1()
            .withId(UUID.randomUUID().toString()).withSource(new URI("lkc-222"))
            .withData(change3.toByteArray())
            .withType("kafka_cluster_link")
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
            ImmutableList.of(new Pair(new KeyValue<String, CloudEvent>("hi", cloudEvent1), headers),
                    new Pair(new KeyValue<String, CloudEvent>("hi", cloudEvent2), headers),
            new Pair(new KeyValue<String, CloudEvent>("hi", cloudEvent3), headers)));
    Thread.sleep(5000l);
    // Verify topic 1
    AtlasEntity.AtlasEntityWithExtInfo sourceTopicEntity = restClient.getEntity("kafka_topic", "lkc-111:source-topic-name-111", false, false);
    List<?> list1 = (List<?>) sourceTopicEntity.getEntity().getRelationshipAttribute("mirror_topics");
    // Unlike the tests above, the source topic's mirror_topics must be empty, because the mirror's
    // remote cluster is lkc-333, not lkc-111.
    assert list1.isEmpty();
    // Verify topic 2
    AtlasEntity.AtlasEntityWithExtInfo mirrorTopicEntity = restClient.getEntity("kafka_topic", "lkc-222:mirror-topic-name-222", false, false);
    // The mirror still gets the cluster_link relationship, because the link itself lives in
    // lkc-222, which is known.
    Assert.assertNotNull(mirrorTopicEntity.getEntity().getRelationshipAttribute("cluster_link"));

    // With no reachable source entity, the source topic name and id from MirrorTopicMetadata are
    // copied as plain attributes.
    Assert.assertEquals("source-topic-name-111", mirrorTopicEntity.getEntity().getAttribute("externalSourceTopicName"));
    Assert.assertEquals("source-topic-id-111", mirrorTopicEntity.getEntity().getAttribute("externalSourceTopicId"));

    // Verify cluster-link
    AtlasEntity.AtlasEntityWithExtInfo clusterLinkEntity = restClient.getEntity("kafka_cluster_link", "lkc-222:cluster-link-id-222", false, false);
    // No source_cluster relationship is made for the unknown remote; its id is kept as the
    // externalSourceCluster string instead.
    Assert.assertNull(clusterLinkEntity.getEntity().getRelationshipAttribute("source_cluster"));
    Assert.assertEquals("lkc-333", clusterLinkEntity.getEntity().getAttribute("externalSourceCluster"));
    // Verify clusters
    AtlasEntity.AtlasEntityWithExtInfo clusterEntity1 = restClient.getEntity("kafka_logical_cluster", "lkc-111", false, false);
    Assert.assertNotNull(clusterEntity1);
    AtlasEntity.AtlasEntityWithExtInfo clusterEntity2 = restClient.getEntity("kafka_logical_cluster", "lkc-222", false, false);
    Assert.assertNotNull(clusterEntity2);
    // lkc-333 is only referenced, never ingested, so no logical cluster entity is created for it
    // and the lookup must give a 404.
    try {
      restClient.getEntity("kafka_logical_cluster", "lkc-333", false, false);
      Assert.fail("Getting non-existing entity should fail");
    } catch (RestClientException rce) {
      Assert.assertEquals("Should get a 404 status for non-existing entity", 404, rce.getStatus());
    }
  }

  /**
   * Turns the ingestor on and subscribes it to DEFAULT_TOPIC with batch size 1, on top of the base
   * properties. Without this the produced records are never read and every entity lookup fails.
   */
  @Override
  protected Properties getSchemaRegistryProperties() {
    Properties props = super.getSchemaRegistryProperties();
    // The flag and the batch size are stored as Boolean and Integer objects, and the topic list as
    // a singleton List, not as strings.
    props.put("catalog.ingestor.enable", true);
    props.put("catalog.ingestor.topics", Collections.singletonList(DEFAULT_TOPIC));
    props.put("catalog.ingestor.batch.size", 1);
    return props;
  }

}
