/*
 * Integration tests that publish catalog metadata as CloudEvents onto the ingest Kafka topic, then
 * check how the catalog creates, deprecates and reactivates logical-cluster and topic entities.
 * The checks go through the REST client, the metadata registry and, in one test, the metrics
 * service. Helper methods build a protobuf MetadataChange with op CREATE, DELETE or SNAPSHOT, wrap
 * it in a CloudEvent and send it as a record with headers. The snapshot helpers add the
 * ce_reconciliation, ce_page, ce_lastpage and ce_total headers that mark pages of a reconciliation
 * run. Each test calls sync(), builds a producer config, publishes events, sleeps while the
 * asynchronous ingestor catches up, and then asserts on entity state. getSchemaRegistryProperties
 * switches on ingestion of that topic and both kinds of reconciliation for the server under test.
 */
package io.confluent.catalog;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.common.collect.ImmutableList;
import com.google.protobuf.Timestamp;

import io.cloudevents.CloudEvent;
import io.cloudevents.core.builder.CloudEventBuilder;
import io.confluent.catalog.ingestion.ClientUtils;
import io.confluent.catalog.ingestion.KafkaUtils;
import io.confluent.catalog.ingestion.ReconciliationCache;
import io.confluent.catalog.ingestion.ReconciliationCache.ReconciliationCacheKey;
import io.confluent.catalog.ingestion.event.CloudEventSerde;
import io.confluent.catalog.ingestion.event.EventProcessor;
import io.confluent.catalog.ingestion.event.EventSerializer;
import io.confluent.catalog.util.Pair;
import io.confluent.catalog.web.rest.entities.SearchResult;
import io.confluent.kafka.schemaregistry.client.rest.exceptions.RestClientException;
import io.confluent.protobuf.events.catalog.v1.LogicalClusterMetadata;
import io.confluent.protobuf.events.catalog.v1.MetadataChange;
import io.confluent.protobuf.events.catalog.v1.MetadataEvent;
import io.confluent.protobuf.events.catalog.v1.OpType;
import io.confluent.protobuf.events.catalog.v1.TopicMetadata;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

import org.apache.atlas.model.instance.AtlasEntity.AtlasEntityWithExtInfo;
import org.apache.atlas.model.metrics.AtlasMetrics;
import org.apache.kafka.common.serialization.Serdes;
import org.apache.kafka.common.serialization.StringSerializer;
import org.apache.kafka.streams.KeyValue;
import org.junit.Assert;
import org.junit.Ignore;
import org.junit.Test;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Every test here uses sync(), bootstrapServers, restClient and metadataRegistry from the base
 * class, and the topic reconciliation test also uses its metricsService.
 */
public class DataCatalogReconciliationTest extends DataCatalogTest {
  /**
   * Immutable single-entry map that sets Content-Type to the schema-registry v1 JSON media type.
   */
  public static final Map<String, String> DEFAULT_REQUEST_PROPERTIES =
      Collections.singletonMap("Content-Type", "application/vnd.schemaregistry.v1+json");
  /**
   * The ingest topic shared by every helper's send and by the ingestor subscription set in
   * getSchemaRegistryProperties, so the records produced here are the ones the catalog consumes.
   */
  private static final String DEFAULT_TOPIC = "_catalog-ingest";
  /**
   * Thirty days in milliseconds: 30*24*60*60 is the int 2,592,000, and multiplying by the long
   * 1000L gives 2,592,000,000 as a long. An int 1000 would overflow, because the product is larger
   * than Integer.MAX_VALUE, 2,147,483,647.
   */
  public static final long MILLI_SECONDS_PER_MONTH = 30 * 24 * 60 * 60 * 1000L;

  private static final Logger log = LoggerFactory.getLogger(EventProcessor.class);
  /**
   * Keys passed to metrics.getMetric("entity", ...) in testTopicReconciliation. Each lookup yields
   * a map from type name, such as kafka_topic, to a count.
   */
  private static final String METRIC_ENTITY_ACTIVE = "entityActive";
  private static final String METRIC_ENTITY_DELETED = "entityDeleted";

  /*
  Helper method to ingest topic creation events
   */
  public void ingestTopicCreationMetadata(
      final Properties producerConfig,
      final List<String> topics,
      final String lkc) throws Exception {

    // The timestamp is taken once, before the loop, so every topic sent in one call shares the
    // same createTime. It is split into whole epoch seconds and the nanosecond remainder, as the
    // protobuf Timestamp expects.
    Instant now = Instant.now();
    Timestamp createTime = Timestamp.newBuilder().setSeconds(now.getEpochSecond())
        .setNanos(now.getNano()).build();
    // Each topic becomes its own CREATE change and its own Kafka record, whereas the snapshot
    // helper packs all topics into one record.
    for (String topicName: topics) {
      // The topic id is "id-" plus the name, so topic5 gives id-topic5, which the tests read back
      // from the id attribute. The deleteRetentionMs of 10 is also asserted after ingestion.
      TopicMetadata topicMetadata = TopicMetadata
          .newBuilder()
          .setTopicId(String.format("id-%s", topicName))
          .setTopicName(topicName)
          .setCreateTime(createTime)
          .setDeleteRetentionMs(10L)
          .build();

      MetadataEvent event =  MetadataEvent.newBuilder().setTopicMetadata(topicMetadata).build();
      // The lkc argument is the change source, and the tests find each topic under lkc, a colon
      // and the topic name, for example lkc-999:topic5. Passing a cluster id such as id-cluster5
      // as lkc places the topics under that cluster.
      MetadataChange change = MetadataChange.newBuilder().setSource(lkc)
          .setOp(OpType.CREATE).addEvents(event).build();

      // The CloudEvent data is the serialized protobuf bytes. new URI(lkc) throws
      // URISyntaxException for a source that is not a valid URI, and it propagates through throws
      // Exception.
      final CloudEvent cloudEvent = CloudEventBuilder.v1()
          .withId(UUID.randomUUID().toString())
          .withSource(new URI(lkc))
          .withType("kafka_topic")
          .withData(change.toByteArray())
          .build();

      Map<String, byte[]> headers = new HashMap<>();
      // The tests read these entities from metadataRegistry with tenant "default" and see that
      // value as the prefix of graphQL qualified names such as default:lkc-999:topic4.
      headers.put("_lsrc", "default".getBytes(StandardCharsets.UTF_8));

      // Sends one record keyed "hi" with the CloudEventSerde value serde and the header map. All
      // the helpers use the same key, topic, serdes and the arguments 3 and (short) 1.
      KafkaUtils.sendRecordsWithHeaders(producerConfig, DEFAULT_TOPIC,
          3, (short) 1, Serdes.String(), new CloudEventSerde(),
          ImmutableList.of(new Pair<>(new KeyValue<>("hi", cloudEvent), headers)));
    }
  }

  /**
   * Publishes one SNAPSHOT record that lists every given topic under source lkc, with
   * reconciliation headers built from the arguments. A null isReconciliation, lastPage or total
   * leaves that header out, while page is always sent. Values are sent as their String.valueOf
   * text, so true becomes the bytes of "true" and a total of 2 the bytes of "2". The tests number
   * pages from 0 and end a run either with lastPage true or with a total page count on every page.
   */
  public void ingestTopicSnapshotMetadata(
      final Properties producerConfig,
      final List<String> topics,
      final String lkc,
      final Boolean isReconciliation,
      final int page,
      final Boolean lastPage,
      final Integer total) throws Exception {

    // One builder collects all topics, so the whole page reaches the catalog as a single
    // MetadataChange.
    MetadataChange.Builder metadataChangeBuilder = MetadataChange.newBuilder();
    metadataChangeBuilder.setSource(lkc);
    metadataChangeBuilder.setOp(OpType.SNAPSHOT);

    for (String topicName: topics) {
      // Snapshot topics carry an id, a name and deleteRetentionMs but no createTime, unlike the
      // topics from the creation helper.
      TopicMetadata topicMetadata = TopicMetadata
          .newBuilder()
          .setTopicId(String.format("id-%s", topicName))
          .setTopicName(topicName)
          .setDeleteRetentionMs(10L)
          .build();

      MetadataEvent event =  MetadataEvent.newBuilder().setTopicMetadata(topicMetadata).build();
      metadataChangeBuilder.addEvents(event);
    }

    MetadataChange metadataChange = metadataChangeBuilder.build();

    final CloudEvent cloudEvent = CloudEventBuilder.v1()
        .withId(UUID.randomUUID().toString())
        .withSource(new URI(lkc))
        .withType("kafka_topic")
        .withData(metadataChange.toByteArray())
        .build();

    Map<String, byte[]> headers = new HashMap<>();
    headers.put("_lsrc", "default".getBytes(StandardCharsets.UTF_8));
    // This header is sent only for a non-null flag. The tests pass null for plain snapshots, true
    // for reconciliation pages, and false to send a page that is not flagged as reconciliation.
    if (isReconciliation != null) {
      headers.put("ce_reconciliation", String.valueOf(isReconciliation).getBytes(StandardCharsets.UTF_8));
    }
    // ce_page is unconditional because page is a primitive int and cannot be null.
    headers.put("ce_page", String.valueOf(page).getBytes(StandardCharsets.UTF_8));
    // lastPage and total are the two ways the tests close a run. testBasicReconciliation sends
    // lastPage true on page 1, while the cluster tests and the last run of
    // testTopicReconciliationBadHeaders send total 2 on both pages with no lastPage.
    if (lastPage != null) {
      headers.put("ce_lastpage", String.valueOf(lastPage).getBytes(StandardCharsets.UTF_8));
    }
    if (total != null) {
      headers.put("ce_total", String.valueOf(total).getBytes(StandardCharsets.UTF_8));
    }

    KafkaUtils.sendRecordsWithHeaders(producerConfig, DEFAULT_TOPIC,
        3, (short) 1, Serdes.String(), new CloudEventSerde(),
        ImmutableList.of(new Pair<>(new KeyValue<>("hi", cloudEvent), headers)));
  }

  /*
  Sends snapshot events mimicking a basic reconciliation
  for all topics being added initially and reingested
   */
  @Test
  public void testBasicReconciliation() throws Exception {
    // sync() runs first in every test, before any producer config is built or any event is sent.
    sync();

    // String keys and EventSerializer values, with no extra properties. The helpers pass this
    // config to KafkaUtils on each send.
    final Properties producerConfig = ClientUtils.producerConfig(
        this.bootstrapServers,
        StringSerializer.class,
        EventSerializer.class,
        new Properties()
    );

    //Page 1 is not the last page of the reconciliation so there will be no deletion
    ingestTopicSnapshotMetadata(producerConfig, Arrays.asList("topic1", "topic2"),
        "lkc-999", true, 0, false, null);
    //Page 2 is the last page of the reconciliation so delete all extraneous topics from page 1 and 2
    ingestTopicSnapshotMetadata(producerConfig, Arrays.asList("topic3", "topic4", "topic5"),
        "lkc-999", true, 1, true, null);

    // Ingestion is asynchronous, so the test waits ten seconds before reading. The assertions rely
    // on both pages having been processed by then.
    Thread.sleep(10_000L);

    AtlasEntityWithExtInfo entity =
        restClient.getEntity("kafka_logical_cluster", "lkc-999", false, false);
    Assert.assertEquals("kafka_logical_cluster", entity.getEntity().getTypeName());
    // No cluster event was sent, yet the logical cluster lkc-999 exists and lists all five topics
    // from both pages in its topics relationship.
    List<Map<String, Object>> topics =
        (List<Map<String, Object>>)entity.getEntity().getRelationshipAttribute("topics");
    Assert.assertEquals(5, topics.size());

    // Sending the same two-page run again must leave the count at five. Reconciling topics that
    // are already known therefore creates no duplicates and deprecates none.
    ingestTopicSnapshotMetadata(producerConfig, Arrays.asList("topic1", "topic2"),
        "lkc-999", true, 0, false, null);
    //Page 2 is the last page of the reconciliation so delete all extraneous topics from page 1 and 2
    ingestTopicSnapshotMetadata(producerConfig, Arrays.asList("topic3", "topic4", "topic5"),
        "lkc-999", true, 1, true, null);

    Thread.sleep(10_000L);

    entity = restClient.getEntity("kafka_logical_cluster", "lkc-999", false, false);
    Assert.assertEquals("kafka_logical_cluster", entity.getEntity().getTypeName());
    topics = (List<Map<String, Object>>)entity.getEntity().getRelationshipAttribute("topics");
    Assert.assertEquals(5, topics.size());

    entity = restClient.getEntity("kafka_topic", "lkc-999:topic5",
        false, false);
    Assert.assertNotNull(entity);
    Assert.assertEquals("id-topic5", entity.getEntity().getAttribute("id"));
    // restClient returns deleteRetentionMs as an Integer, so the int literal 10 is used here.
    // assertEquals(Object, Object) does not treat Integer 10 and Long 10 as equal.
    Assert.assertEquals(10, entity.getEntity().getAttribute("deleteRetentionMs"));

    // Verify the cache read-write operations
    ReconciliationCache cache = new ReconciliationCache(2, 3);
    // A cache built inside the test, separate from the one configured for the server, with a key
    // made of tenant, source and entity kind. The assertion after the first getOrDefault expects
    // that call to have put an entry for the key.
    ReconciliationCacheKey key =
            new ReconciliationCache.ReconciliationCacheKey("default", "lkc-999", "topic");
    // These sets are kept and changed later. The test expects changes made through the held
    // references to show up in sets returned by later getOrDefault calls.
    HashSet<Integer> pageNumberSet = cache.getOrDefault(key).getPageNumbers();
    Assert.assertTrue(cache.contains(key));
    // Timeline from the first getOrDefault: the entry is expected at about 2000 ms and 2500 ms and
    // gone at about 3000 ms (2000 + 500 + 500). This holds even though the entry was read and its
    // sets were changed in between.
    Thread.sleep(2000);

    // check cache TTL read-write operations
    Assert.assertTrue(cache.contains(key));
    HashSet<String> entityNamesSet = cache.getOrDefault(key).getEntities();
    // Page 0 and topic1 are added only through the references obtained earlier. The checks that
    // follow confirm the cache saw them.
    pageNumberSet.add(0);
    entityNamesSet.add("topic1");
    Thread.sleep(500);
    Assert.assertTrue(cache.contains(key));

    pageNumberSet = cache.getOrDefault(key).getPageNumbers();
    entityNamesSet = cache.getOrDefault(key).getEntities();
    Assert.assertTrue(pageNumberSet.contains(0));
    Assert.assertTrue(entityNamesSet.contains("topic1"));
    // These additions come just before the final sleep and do not keep the entry alive past the
    // expected expiry.
    pageNumberSet.add(1);
    entityNamesSet.add("topic2");
    Thread.sleep(500);

    // cache should be empty now
    Assert.assertFalse(cache.contains(key));
  }

  /*
  Helper method to ingest kafka cluster creation events
   */
  public void ingestKafkaClusterCreationMetadata(
      final Properties producerConfig,
      final List<String> clusters,
      final String env) throws Exception {

    // Taken once, so every cluster in one call shares the created time. The tests later require
    // each deprecatedTime to fall after this createTime.
    Instant now = Instant.now();
    Timestamp createTime = Timestamp.newBuilder().setSeconds(now.getEpochSecond())
        .setNanos(now.getNano()).build();
    for (String cluster: clusters) {

      // The cluster id is "id-" plus the name, and entities are looked up by that id, such as
      // id-cluster5, while name holds the plain name. testKafkaClusterDeprecateAndActivate reads
      // these fields back as sku BASIC, provider AWS, region WA, availability SINGLE_ZONE, cku 1
      // and network public.
      LogicalClusterMetadata clusterMetadata = LogicalClusterMetadata
          .newBuilder()
          .setClusterId(String.format("id-%s", cluster))
          .setName(cluster)
          .setClusterStatus(LogicalClusterMetadata.ClusterStatus.PROVISIONING)
          .setSku(LogicalClusterMetadata.Sku.BASIC)
          .setCloud(LogicalClusterMetadata.Cloud.AWS)
          .setRegion("WA")
          .setAvailability(LogicalClusterMetadata.Availability.SINGLE_ZONE)
          .setCku(1).setSelectedNetworkType("public")
          .setCreated(createTime)
          .build();

      MetadataEvent event =  MetadataEvent
          .newBuilder()
          .setLogicalClusterMetadata(clusterMetadata)
          .build();
      // env is both the change source and the CloudEvent source. Cluster qualified names in
      // graphQL come out as tenant plus cluster id, such as default:id-cluster4, with no env part.
      MetadataChange change = MetadataChange.newBuilder()
          .setSource(env)
          .setOp(OpType.CREATE)
          .addEvents(event)
          .build();

      final CloudEvent cloudEvent = CloudEventBuilder.v1()
          .withId(UUID.randomUUID().toString())
          .withSource(new URI(env))
          .withType("kafka_topic")
          .withData(change.toByteArray())
          .build();

      Map<String, byte[]> headers = new HashMap<>();
      // Same tenant header as the topic helpers, which is why the registry reads use "default".
      headers.put("_lsrc", "default".getBytes(StandardCharsets.UTF_8));

      KafkaUtils.sendRecordsWithHeaders(producerConfig, DEFAULT_TOPIC,
          3, (short) 1, Serdes.String(), new CloudEventSerde(),
          ImmutableList.of(new Pair<>(new KeyValue<>("hi", cloudEvent), headers)));
    }
  }

  /**
   * Mirrors the creation helper but sends an OpType.DELETE change, and the cluster metadata
   * carries a deactivated time instead of a created time. testKafkaClusterDeprecateAndActivate
   * expects this to deprecate the cluster and every topic under it with one shared deprecatedTime.
   * It also expects a later creation event for the same cluster to reactivate them all.
   */
  public void ingestKafkaClusterDeletionMetadata(
          final Properties producerConfig,
          final List<String> clusters,
          final String env) throws Exception {

    Instant now = Instant.now();
    // Captured once before the loop and set as the deactivated time of every cluster in this call.
    Timestamp deactivatedTime = Timestamp.newBuilder().setSeconds(now.getEpochSecond())
            .setNanos(now.getNano()).build();
    for (String cluster: clusters) {

      // The deprecated entity still reports this name, sku, provider, region, availability, cku
      // and network afterwards, as the test asserts after deletion.
      LogicalClusterMetadata clusterMetadata = LogicalClusterMetadata
              .newBuilder()
              .setClusterId(String.format("id-%s", cluster))
              .setName(cluster)
              .setClusterStatus(LogicalClusterMetadata.ClusterStatus.PROVISIONING)
              .setSku(LogicalClusterMetadata.Sku.BASIC)
              .setCloud(LogicalClusterMetadata.Cloud.AWS)
              .setRegion("WA")
              .setAvailability(LogicalClusterMetadata.Availability.SINGLE_ZONE)
              .setCku(1).setSelectedNetworkType("public")
              .setDeactivated(deactivatedTime)
              .build();

      MetadataEvent event =  MetadataEvent
              .newBuilder()
              .setLogicalClusterMetadata(clusterMetadata)
              .build();
      // The DELETE op is what marks the change as a removal; the payload otherwise matches a
      // creation event.
      MetadataChange change = MetadataChange.newBuilder()
              .setSource(env)
              .setOp(OpType.DELETE)
              .addEvents(event)
              .build();

      final CloudEvent cloudEvent = CloudEventBuilder.v1()
              .withId(UUID.randomUUID().toString())
              .withSource(new URI(env))
              .withType("kafka_topic")
              .withData(change.toByteArray())
              .build();

      Map<String, byte[]> headers = new HashMap<>();
      headers.put("_lsrc", "default".getBytes(StandardCharsets.UTF_8));

      KafkaUtils.sendRecordsWithHeaders(producerConfig, DEFAULT_TOPIC,
              3, (short) 1, Serdes.String(), new CloudEventSerde(),
              ImmutableList.of(new Pair<>(new KeyValue<>("hi", cloudEvent), headers)));
    }
  }

  /*
  Helper method to ingest kafka cluster snapshot events
   */
  public void ingestKafkaClusterSnapshotMetadata(
      final Properties producerConfig,
      final List<String> clusters,
      final String env,
      final Boolean isReconciliation,
      final int page,
      final Boolean lastPage,
      final Integer total) throws Exception {

    // Publishes one SNAPSHOT record that lists every given cluster under source env. The optional
    // headers follow the same rules as ingestTopicSnapshotMetadata: a null flag or total is
    // omitted and page is always sent.
    MetadataChange.Builder metadataChangeBuilder = MetadataChange.newBuilder();
    metadataChangeBuilder.setSource(env);
    metadataChangeBuilder.setOp(OpType.SNAPSHOT);

    for (String cluster: clusters) {
      // Only id and name are set. testKafkaClusterReconciliation still reads network public for
      // cluster4 after such a snapshot, so the sparse snapshot is expected to leave fields stored
      // by the creation event in place.
      LogicalClusterMetadata clusterMetadata = LogicalClusterMetadata
          .newBuilder()
          .setClusterId(String.format("id-%s", cluster))
          .setName(cluster)
          .build();

      MetadataEvent event =  MetadataEvent.newBuilder().setLogicalClusterMetadata(clusterMetadata).build();
      metadataChangeBuilder.addEvents(event);
    }

    MetadataChange metadataChange = metadataChangeBuilder.build();

    // This helper's CloudEvent type is kafka_logical_cluster, while the other helpers send
    // kafka_topic.
    final CloudEvent cloudEvent = CloudEventBuilder.v1()
        .withId(UUID.randomUUID().toString())
        .withSource(new URI(env))
        .withType("kafka_logical_cluster")
        .withData(metadataChange.toByteArray())
        .build();

    Map<String, byte[]> headers = new HashMap<>();
    headers.put("_lsrc", "default".getBytes(StandardCharsets.UTF_8));
    if (isReconciliation != null) {
      headers.put("ce_reconciliation", String.valueOf(isReconciliation).getBytes(StandardCharsets.UTF_8));
    }
    headers.put("ce_page", String.valueOf(page).getBytes(StandardCharsets.UTF_8));
    if (lastPage != null) {
      headers.put("ce_lastpage", String.valueOf(lastPage).getBytes(StandardCharsets.UTF_8));
    }
    if (total != null) {
      headers.put("ce_total", String.valueOf(total).getBytes(StandardCharsets.UTF_8));
    }

    KafkaUtils.sendRecordsWithHeaders(producerConfig, DEFAULT_TOPIC,
        3, (short) 1, Serdes.String(), new CloudEventSerde(),
        ImmutableList.of(new Pair<>(new KeyValue<>("hi", cloudEvent), headers)));
  }

  /*
  Ingest kafka cluster creation first then also reconcile all events.
  This should not create new entities and should deprecate the kafka cluster entity missing from the snapshot
   */
  @Test
  public void testKafkaClusterReconciliation() throws Exception {
    sync();

    final Properties producerConfig = ClientUtils.producerConfig(
        this.bootstrapServers,
        StringSerializer.class,
        EventSerializer.class,
        new Properties()
    );

    // Five clusters under env-999, each sent as its own CREATE record.
    ingestKafkaClusterCreationMetadata(producerConfig, Arrays.asList("cluster1", "cluster2", "cluster3",
        "cluster4", "cluster5"), "env-999");

    // A five-second wait lets the creation records be ingested before the search.
    Thread.sleep(5_000L);

    // A qualifiedName search on ":" that returns five entities while all clusters are active, and
    // four once cluster5 is deprecated.
    SearchResult result = restClient.searchAttribute(
            "kafka_logical_cluster", "qualifiedName", ":", true, -1, 0);
    Assert.assertEquals(5, result.getEntities().size());

    AtlasEntityWithExtInfo entity = restClient.getEntity(
        "kafka_logical_cluster", "id-cluster5", false, false);
    Assert.assertEquals("cluster5", entity.getEntity().getAttribute("name"));

    // Publish both reconciliation pages with a total of 2 and without setting lastPage
    ingestKafkaClusterSnapshotMetadata(producerConfig, Arrays.asList("cluster1", "cluster2"),
        "env-999", true, 0, null, 2);
    ingestKafkaClusterSnapshotMetadata(producerConfig, Arrays.asList("cluster3", "cluster4"),
        "env-999", true, 1, null, 2);

    // Waits for both snapshot pages. With total 2 and both pages present, the run is expected to
    // be complete, and cluster5, absent from both pages, is deprecated.
    Thread.sleep(5_000L);

    // check for correctness in graphql search
    String query = "query {\n" +
        "  kafka_logical_cluster(where: {id: {_starts_with: \"id\"}}, order_by: {name: desc}) {\n" +
        "    qualifiedName\n" +
        "    name\n" +
        "    network\n" +
        "  }\n" +
        "}";
    // The query keeps ids starting with "id" and orders by name descending. With cluster5
    // deprecated and excluded, cluster4 comes first and four rows are returned. The errors array
    // is expected to be present and empty.
    JsonNode graphQLResult = restClient.graphQL(query);
    ArrayNode errors = (ArrayNode) graphQLResult.get("errors");
    Assert.assertEquals(0, errors.size());
    ObjectNode data = (ObjectNode) graphQLResult.get("data");
    ArrayNode allClusters = (ArrayNode) data.get("kafka_logical_cluster");
    Assert.assertEquals(4, allClusters.size());
    ObjectNode cluster = (ObjectNode) allClusters.get(0);
    String qualifiedName = cluster.get("qualifiedName").textValue();
    // A cluster's qualified name is the tenant, a colon and the cluster id.
    Assert.assertEquals("default:id-cluster4", qualifiedName);
    String network = cluster.get("network").textValue();
    // network comes from the earlier creation event, because the snapshot sets only id and name.
    Assert.assertEquals("public", network);

    result = restClient.searchAttribute("kafka_logical_cluster", "qualifiedName", ":", true, -1, 0);
    Assert.assertEquals(4, result.getEntities().size());

    // restClient refuses a deprecated entity with error code 4040009. metadataRegistry.getEntity
    // with tenant default still returns it, with a non-null deprecatedTime.
    try {
      entity = restClient.getEntity("kafka_logical_cluster", "id-cluster5", false, false);
      Assert.fail("Getting a deprecated entity should fail");
    } catch (RestClientException rce) {
      Assert.assertEquals("Should get a 4040009 status for a deprecated entity", 4040009, rce.getErrorCode());
    }

    entity = metadataRegistry.getEntity("default", "kafka_logical_cluster", "id-cluster5", false, false);
    Assert.assertNotNull(entity);
    Assert.assertNotNull(entity.getEntity().getAttribute("deprecatedTime"));

    // tests for time duration, Dates based on current time.
    long currentTimeMillis = new java.util.Date().getTime();
    // thirtyDaysAgo is now minus 2,592,000,000 ms. The three checks require both times to be
    // recent and deprecation to come after creation.
    java.util.Date thirtyDaysAgo = new java.util.Date(currentTimeMillis - MILLI_SECONDS_PER_MONTH);
    // Read through metadataRegistry, both times are java.util.Date objects, so the casts hold. The
    // REST client instead reports an active entity's deprecatedTime as the number 0.
    Date createTime = (Date)entity.getEntity().getAttribute("createTime");
    Date deprecatedTime = (Date)entity.getEntity().getAttribute("deprecatedTime");
    Assert.assertTrue(deprecatedTime.after(thirtyDaysAgo));
    Assert.assertTrue(createTime.after(thirtyDaysAgo));
    Assert.assertTrue(deprecatedTime.after(createTime));

    Assert.assertEquals("cluster5", entity.getEntity().getAttribute("name"));
  }

  /*
  Ingest kafka cluster creation first then also reconcile with certain pages missing.
  This should not create new entities and should deprecate the kafka cluster entity missing from the snapshot
   */
  @Test
  public void testKafkaClusterBadHeaders() throws Exception {
    sync();

    final Properties producerConfig = ClientUtils.producerConfig(
            this.bootstrapServers,
            StringSerializer.class,
            EventSerializer.class,
            new Properties()
    );

    // The creation records and the first snapshot run are produced back to back, with no wait in
    // between.
    ingestKafkaClusterCreationMetadata(producerConfig, Arrays.asList("cluster1", "cluster2", "cluster3",
            "cluster4", "cluster5"), "env-999");

    // Page 1 is not flagged as a reconciliation, so no deletion should occur
    ingestKafkaClusterSnapshotMetadata(producerConfig, Arrays.asList("cluster1", "cluster2"),
            "env-999", true, 0, null, 2);
    ingestKafkaClusterSnapshotMetadata(producerConfig, Arrays.asList("cluster3", "cluster4"),
            "env-999", false, 1, null, 2);

    Thread.sleep(5_000L);

    // Five results, and a deprecatedTime of 0 for cluster5, show that the run containing an
    // unflagged page deprecated nothing.
    SearchResult result = restClient.searchAttribute("kafka_logical_cluster",
            "qualifiedName", ":", true, -1, 0);
    // All are still active and are not in a deleted state
    Assert.assertEquals(5, result.getEntities().size());

    AtlasEntityWithExtInfo entity = restClient.getEntity(
            "kafka_logical_cluster", "id-cluster5", false, false);
    Assert.assertNotNull(entity);
    // An active entity read through restClient reports deprecatedTime as the integer 0, so the
    // literal 0 is compared.
    Assert.assertEquals(0, entity.getEntity().getAttribute("deprecatedTime"));
    Assert.assertEquals("cluster5", entity.getEntity().getAttribute("name"));

    // This fully flagged pair is still expected to leave all five clusters active. Only the fourth
    // run below deprecates cluster5, so the outcome depends on the pages already sent earlier in
    // this test, not only on the current pair.
    ingestKafkaClusterSnapshotMetadata(producerConfig, Arrays.asList("cluster1", "cluster2"),
            "env-999", true, 0, null, 2);
    ingestKafkaClusterSnapshotMetadata(producerConfig, Arrays.asList("cluster3", "cluster4"),
            "env-999", true, 1, null, 2);

    Thread.sleep(5_000L);

    result = restClient.searchAttribute("kafka_logical_cluster",
            "qualifiedName", ":", true, -1, 0);
    // All are still active and are not in a deleted state
    Assert.assertEquals(5, result.getEntities().size());

    entity = restClient.getEntity("kafka_logical_cluster", "id-cluster5", false, false);
    Assert.assertNotNull(entity);
    Assert.assertEquals(0, entity.getEntity().getAttribute("deprecatedTime"));
    Assert.assertEquals("cluster5", entity.getEntity().getAttribute("name"));

    // Publishing reconciliation without page 0 no deletion should occur
    // Just updates for page 1 (as page 1 was missing)
    ingestKafkaClusterSnapshotMetadata(producerConfig, Arrays.asList("cluster3", "cluster4"),
            "env-999", true, 1, null, 2);

    Thread.sleep(5_000L);

    result = restClient.searchAttribute("kafka_logical_cluster",
            "qualifiedName", ":", true, -1, 0);
    // All are still active and are not in a deleted state
    Assert.assertEquals(5, result.getEntities().size());

    entity = restClient.getEntity("kafka_logical_cluster", "id-cluster5", false, false);
    Assert.assertNotNull(entity);
    Assert.assertEquals(0, entity.getEntity().getAttribute("deprecatedTime"));
    Assert.assertEquals("cluster5", entity.getEntity().getAttribute("name"));

    // Now publish both pages of the reconciliation which will trigger deletion of cluster5
    ingestKafkaClusterSnapshotMetadata(producerConfig, Arrays.asList("cluster1", "cluster2"),
            "env-999", true, 0, null, 2);
    // Only this fourth run of pages 0 and 1 is expected to deprecate cluster5.
    ingestKafkaClusterSnapshotMetadata(producerConfig, Arrays.asList("cluster3", "cluster4"),
            "env-999", true, 1, null, 2);

    Thread.sleep(5_000L);

    result = restClient.searchAttribute("kafka_logical_cluster", "qualifiedName", ":", true, -1, 0);
    // Four results show cluster5 has left the active set.
    Assert.assertEquals(4, result.getEntities().size());

    try {
      entity = restClient.getEntity("kafka_logical_cluster", "id-cluster5", false, false);
      Assert.fail("Getting a deprecated entity should fail");
    } catch (RestClientException rce) {
      Assert.assertEquals("Should get a 4040009 status for a deprecated entity", 4040009, rce.getErrorCode());
    }

    // The registry still holds cluster5 under tenant default, now with a deprecatedTime.
    entity = metadataRegistry.getEntity("default", "kafka_logical_cluster", "id-cluster5", false, false);
    Assert.assertNotNull(entity);
    Assert.assertNotNull(entity.getEntity().getAttribute("deprecatedTime"));

    // tests for time duration, Dates based on current time.
    long currentTimeMillis = new java.util.Date().getTime();
    java.util.Date thirtyDaysAgo = new java.util.Date(currentTimeMillis - MILLI_SECONDS_PER_MONTH);
    Date createTime = (Date)entity.getEntity().getAttribute("createTime");
    Date deprecatedTime = (Date)entity.getEntity().getAttribute("deprecatedTime");
    Assert.assertTrue(deprecatedTime.after(thirtyDaysAgo));
    Assert.assertTrue(createTime.after(thirtyDaysAgo));
    Assert.assertTrue(deprecatedTime.after(createTime));

    Assert.assertEquals("cluster5", entity.getEntity().getAttribute("name"));
  }

  /*
  Ingest kafka cluster creation and topics of cluster5, then reconcile clusters without cluster5.
  cluster5 and all of its topics should be deprecated on reconciliation.
   */
  @Test
  public void testKafkaClusterReconciliationWithAllTopicDeprecated() throws Exception {
    sync();

    final Properties producerConfig = ClientUtils.producerConfig(
        this.bootstrapServers,
        StringSerializer.class,
        EventSerializer.class,
        new Properties()
    );

    // Same five clusters as the other cluster tests; cluster5 is the one later left out of the
    // snapshot.
    ingestKafkaClusterCreationMetadata(producerConfig, Arrays.asList("cluster1", "cluster2", "cluster3",
        "cluster4", "cluster5"), "env-999");

    Thread.sleep(5_000L);

    SearchResult result = restClient.searchAttribute(
        "kafka_logical_cluster", "qualifiedName", ":", true, -1, 0);
    Assert.assertEquals(5, result.getEntities().size());

    AtlasEntityWithExtInfo entity = restClient.getEntity(
        "kafka_logical_cluster", "id-cluster5", false, false);
    Assert.assertEquals("cluster5", entity.getEntity().getAttribute("name"));

    // The topics use id-cluster5, cluster5's id, as their source. They are created under that
    // cluster with qualified names such as id-cluster5:topic1.
    ingestTopicCreationMetadata(producerConfig, Arrays.asList("topic1", "topic2", "topic3"), "id-cluster5");

    Thread.sleep(5_000L);

    // Publish both reconciliation pages with a total of 2 and without setting lastPage
    ingestKafkaClusterSnapshotMetadata(producerConfig, Arrays.asList("cluster1", "cluster2"),
        "env-999", true, 0, null, 2);
    ingestKafkaClusterSnapshotMetadata(producerConfig, Arrays.asList("cluster3", "cluster4"),
        "env-999", true, 1, null, 2);

    // Waits for the two snapshot pages, which leave out cluster5. The test expects cluster5 and
    // all three of its topics to be deprecated.
    Thread.sleep(5_000L);

    result = restClient.searchAttribute("kafka_logical_cluster", "qualifiedName", ":", true, -1, 0);
    Assert.assertEquals(4, result.getEntities().size());

    try {
      entity = restClient.getEntity("kafka_logical_cluster", "id-cluster5", false, false);
      Assert.fail("Getting a deprecated entity should fail");
    } catch (RestClientException rce) {
      Assert.assertEquals("Should get a 4040009 status for a deprecated entity", 4040009, rce.getErrorCode());
    }

    entity = metadataRegistry.getEntity("default", "kafka_logical_cluster", "id-cluster5", false, false);
    Assert.assertNotNull(entity);
    Assert.assertNotNull(entity.getEntity().getAttribute("deprecatedTime"));

    // tests for time duration, Dates based on current time.
    long currentTimeMillis = new java.util.Date().getTime();
    java.util.Date thirtyDaysAgo = new java.util.Date(currentTimeMillis - MILLI_SECONDS_PER_MONTH);
    Date createTime = (Date)entity.getEntity().getAttribute("createTime");
    Date deprecatedTime = (Date)entity.getEntity().getAttribute("deprecatedTime");
    Assert.assertTrue(deprecatedTime.after(thirtyDaysAgo));
    Assert.assertTrue(createTime.after(thirtyDaysAgo));
    Assert.assertTrue(deprecatedTime.after(createTime));

    Assert.assertEquals("cluster5", entity.getEntity().getAttribute("name"));

    try {
      // Each topic of cluster5 gets the same checks: restClient refuses it with 4040009, and
      // metadataRegistry still holds it with a recent deprecatedTime after its createTime and with
      // its id and deleteRetentionMs intact.
      entity = restClient.getEntity("kafka_topic", "id-cluster5:topic1", false, false);
      Assert.fail("Getting a deprecated entity should fail");
    } catch (RestClientException rce) {
      Assert.assertEquals("Should get a 4040009 status for a deprecated entity", 4040009, rce.getErrorCode());
    }

    entity = metadataRegistry.getEntity("default", "kafka_topic", "id-cluster5:topic1", false, false);
    Assert.assertNotNull(entity);
    Assert.assertNotNull(entity.getEntity().getAttribute("deprecatedTime"));

    // The thirty-day reference is recomputed before each topic's time checks.
    currentTimeMillis = new java.util.Date().getTime();
    thirtyDaysAgo = new java.util.Date(currentTimeMillis - MILLI_SECONDS_PER_MONTH);
    createTime = (Date)entity.getEntity().getAttribute("createTime");
    deprecatedTime = (Date)entity.getEntity().getAttribute("deprecatedTime");
    Assert.assertTrue(deprecatedTime.after(thirtyDaysAgo));
    Assert.assertTrue(createTime.after(thirtyDaysAgo));
    Assert.assertTrue(deprecatedTime.after(createTime));
    Assert.assertEquals("id-topic1", entity.getEntity().getAttribute("id"));
    // metadataRegistry returns deleteRetentionMs as a Long, so 10L is needed. An int 10 would be
    // boxed to Integer and fail the equality check.
    Assert.assertEquals(10L, entity.getEntity().getAttribute("deleteRetentionMs"));

    try {
      entity = restClient.getEntity("kafka_topic", "id-cluster5:topic2", false, false);
      Assert.fail("Getting a deprecated entity should fail");
    } catch (RestClientException rce) {
      Assert.assertEquals("Should get a 4040009 status for a deprecated entity", 4040009, rce.getErrorCode());
    }
    entity = metadataRegistry.getEntity("default", "kafka_topic", "id-cluster5:topic2", false, false);
    Assert.assertNotNull(entity);
    Assert.assertNotNull(entity.getEntity().getAttribute("deprecatedTime"));

    currentTimeMillis = new java.util.Date().getTime();
    thirtyDaysAgo = new java.util.Date(currentTimeMillis - MILLI_SECONDS_PER_MONTH);
    createTime = (Date)entity.getEntity().getAttribute("createTime");
    deprecatedTime = (Date)entity.getEntity().getAttribute("deprecatedTime");
    Assert.assertTrue(deprecatedTime.after(thirtyDaysAgo));
    Assert.assertTrue(createTime.after(thirtyDaysAgo));
    Assert.assertTrue(deprecatedTime.after(createTime));
    Assert.assertEquals("id-topic2", entity.getEntity().getAttribute("id"));
    Assert.assertEquals(10L, entity.getEntity().getAttribute("deleteRetentionMs"));

    try {
      entity = restClient.getEntity("kafka_topic", "id-cluster5:topic3", false, false);
      Assert.fail("Getting a deprecated entity should fail");
    } catch (RestClientException rce) {
      Assert.assertEquals("Should get a 4040009 status for a deprecated entity", 4040009, rce.getErrorCode());
    }

    entity = metadataRegistry.getEntity("default", "kafka_topic", "id-cluster5:topic3", false, false);
    Assert.assertNotNull(entity);
    Assert.assertNotNull(entity.getEntity().getAttribute("deprecatedTime"));

    currentTimeMillis = new java.util.Date().getTime();
    thirtyDaysAgo = new java.util.Date(currentTimeMillis - MILLI_SECONDS_PER_MONTH);
    createTime = (Date)entity.getEntity().getAttribute("createTime");
    deprecatedTime = (Date)entity.getEntity().getAttribute("deprecatedTime");
    Assert.assertTrue(deprecatedTime.after(thirtyDaysAgo));
    Assert.assertTrue(createTime.after(thirtyDaysAgo));
    Assert.assertTrue(deprecatedTime.after(createTime));
    Assert.assertEquals("id-topic3", entity.getEntity().getAttribute("id"));
    Assert.assertEquals(10L, entity.getEntity().getAttribute("deleteRetentionMs"));
  }


  /*
  Create topics and their cluster, deprecate the cluster along with its topics, then activate them again
   */
  @Test
  public void testKafkaClusterDeprecateAndActivate() throws Exception {
    sync();

    final Properties producerConfig = ClientUtils.producerConfig(
        this.bootstrapServers,
        StringSerializer.class,
        EventSerializer.class,
        new Properties()
    );

    // Topics arrive before any cluster event for id-cluster1.
    ingestTopicCreationMetadata(producerConfig, Arrays.asList("topic1", "topic2", "topic3"), "id-cluster1");
    Thread.sleep(5_000L);
    SearchResult result = restClient.searchAttribute("kafka_topic", "qualifiedName", ":id-cluster1", true, -1, 0);
    Assert.assertEquals(3, result.getEntities().size());

    // The topics alone produce a cluster entity with an empty name, no sku and deprecatedTime 0.
    // The creation event below fills in its attributes.
    AtlasEntityWithExtInfo entity = restClient.getEntity("kafka_logical_cluster", "id-cluster1", false, false);
    Assert.assertEquals("", entity.getEntity().getAttribute("name"));
    Assert.assertNull(entity.getEntity().getAttribute("sku"));
    Assert.assertEquals(0, entity.getEntity().getAttribute("deprecatedTime"));

    ingestKafkaClusterCreationMetadata(producerConfig, Arrays.asList("cluster1"), "env-999");
    Thread.sleep(5_000L);
    entity = restClient.getEntity("kafka_logical_cluster", "id-cluster1", false, false);
    // After the creation event, the same entity carries every field set by
    // ingestKafkaClusterCreationMetadata and is still active.
    Assert.assertEquals("cluster1", entity.getEntity().getAttribute("name"));
    Assert.assertEquals("BASIC", entity.getEntity().getAttribute("sku"));
    Assert.assertEquals("AWS", entity.getEntity().getAttribute("provider"));
    Assert.assertEquals("WA", entity.getEntity().getAttribute("region"));
    Assert.assertEquals("SINGLE_ZONE", entity.getEntity().getAttribute("availability"));
    Assert.assertEquals(1, entity.getEntity().getAttribute("cku"));
    Assert.assertEquals("public", entity.getEntity().getAttribute("network"));
    Assert.assertEquals(0, entity.getEntity().getAttribute("deprecatedTime"));

    // A snapshot with no ce_reconciliation header, sent as pages 0 and 1 with lastPage true. It
    // adds topic4, raising the count to four, and topics 1 to 3 remain since they are listed.
    ingestTopicSnapshotMetadata(producerConfig, Arrays.asList("topic1", "topic2"), "id-cluster1", null, 0, false, null);
    ingestTopicSnapshotMetadata(producerConfig, Arrays.asList("topic3", "topic4"), "id-cluster1", null, 1, true, null);
    Thread.sleep(5_000L);

    result = restClient.searchAttribute("kafka_topic", "qualifiedName", ":id-cluster1", true, -1, 0);
    Assert.assertEquals(4, result.getEntities().size());

    entity = restClient.getEntity("kafka_topic", "id-cluster1:topic4", false, false);
    Assert.assertNotNull(entity);
    Assert.assertEquals("id-topic4", entity.getEntity().getAttribute("id"));
    Assert.assertEquals(10, entity.getEntity().getAttribute("deleteRetentionMs"));
    Assert.assertEquals(0, entity.getEntity().getAttribute("deprecatedTime"));

    // Deleting the cluster is expected to deprecate it together with all four of its topics.
    ingestKafkaClusterDeletionMetadata(producerConfig, Arrays.asList("cluster1"), "env-999");
    Thread.sleep(5_000L);

    try {
      entity = restClient.getEntity("kafka_logical_cluster", "id-cluster1", false, false);
      Assert.fail("Getting a deprecated entity should fail");
    } catch (RestClientException rce) {
      Assert.assertEquals("Should get a 4040009 status for a deprecated entity", 4040009, rce.getErrorCode());
    }

    entity = metadataRegistry.getEntity("default", "kafka_logical_cluster", "id-cluster1", false, false);
    Assert.assertNotNull(entity);
    Assert.assertNotNull(entity.getEntity().getAttribute("deprecatedTime"));

    // tests for time duration, Dates based on current time.
    long currentTimeMillis = new java.util.Date().getTime();
    java.util.Date thirtyDaysAgo = new java.util.Date(currentTimeMillis - MILLI_SECONDS_PER_MONTH);
    Date createTime = (Date)entity.getEntity().getAttribute("createTime");
    // Kept as the reference value: each topic's deprecatedTime must equal this exact Date.
    Date clusterDeprecatedTime = (Date)entity.getEntity().getAttribute("deprecatedTime");
    Assert.assertTrue(clusterDeprecatedTime.after(thirtyDaysAgo));
    Assert.assertTrue(createTime.after(thirtyDaysAgo));
    Assert.assertTrue(clusterDeprecatedTime.after(createTime));

    Assert.assertEquals("cluster1", entity.getEntity().getAttribute("name"));
    Assert.assertEquals("BASIC", entity.getEntity().getAttribute("sku"));
    Assert.assertEquals("AWS", entity.getEntity().getAttribute("provider"));
    Assert.assertEquals("WA", entity.getEntity().getAttribute("region"));
    Assert.assertEquals("SINGLE_ZONE", entity.getEntity().getAttribute("availability"));
    Assert.assertEquals(1, entity.getEntity().getAttribute("cku"));
    Assert.assertEquals("public", entity.getEntity().getAttribute("network"));

    result = restClient.searchAttribute("kafka_topic", "qualifiedName", ":id-cluster1", true, -1, 0);
    // Zero results show every topic of the deprecated cluster is excluded from the search.
    Assert.assertEquals(0, result.getEntities().size());

    try {
      entity = restClient.getEntity("kafka_topic", "id-cluster1:topic1", false, false);
      Assert.fail("Getting a deprecated entity should fail");
    } catch (RestClientException rce) {
      Assert.assertEquals("Should get a 4040009 status for a deprecated entity", 4040009, rce.getErrorCode());
    }
    entity = metadataRegistry.getEntity("default", "kafka_topic", "id-cluster1:topic1", false, false);
    Assert.assertNotNull(entity);

    createTime = (Date)entity.getEntity().getAttribute("createTime");
    Date deprecatedTime = (Date)entity.getEntity().getAttribute("deprecatedTime");
    Assert.assertTrue(deprecatedTime.after(thirtyDaysAgo));
    Assert.assertTrue(createTime.after(thirtyDaysAgo));
    Assert.assertTrue(deprecatedTime.after(createTime));
    // The topic's deprecatedTime equals the cluster's deprecatedTime, so the cluster and its
    // topics share one deprecation time.
    Assert.assertEquals(deprecatedTime, clusterDeprecatedTime);
    Assert.assertEquals("id-topic1", entity.getEntity().getAttribute("id"));
    Assert.assertEquals(10L, entity.getEntity().getAttribute("deleteRetentionMs"));

    try {
      entity = restClient.getEntity("kafka_topic", "id-cluster1:topic2", false, false);
      Assert.fail("Getting a deprecated entity should fail");
    } catch (RestClientException rce) {
      Assert.assertEquals("Should get a 4040009 status for a deprecated entity", 4040009, rce.getErrorCode());
    }
    entity = metadataRegistry.getEntity("default", "kafka_topic", "id-cluster1:topic2", false, false);
    Assert.assertNotNull(entity);
    Assert.assertNotNull(entity.getEntity().getAttribute("deprecatedTime"));

    createTime = (Date)entity.getEntity().getAttribute("createTime");
    deprecatedTime = (Date)entity.getEntity().getAttribute("deprecatedTime");
    Assert.assertTrue(deprecatedTime.after(thirtyDaysAgo));
    Assert.assertTrue(createTime.after(thirtyDaysAgo));
    Assert.assertTrue(deprecatedTime.after(createTime));
    Assert.assertEquals(deprecatedTime, clusterDeprecatedTime);
    Assert.assertEquals("id-topic2", entity.getEntity().getAttribute("id"));
    Assert.assertEquals(10L, entity.getEntity().getAttribute("deleteRetentionMs"));

    try {
      entity = restClient.getEntity("kafka_topic", "id-cluster1:topic3", false, false);
      Assert.fail("Getting a deprecated entity should fail");
    } catch (RestClientException rce) {
      Assert.assertEquals("Should get a 4040009 status for a deprecated entity", 4040009, rce.getErrorCode());
    }
    entity = metadataRegistry.getEntity("default", "kafka_topic", "id-cluster1:topic3", false, false);
    Assert.assertNotNull(entity);

    createTime = (Date)entity.getEntity().getAttribute("createTime");
    deprecatedTime = (Date)entity.getEntity().getAttribute("deprecatedTime");
    Assert.assertTrue(deprecatedTime.after(thirtyDaysAgo));
    Assert.assertTrue(createTime.after(thirtyDaysAgo));
    Assert.assertTrue(deprecatedTime.after(createTime));
    Assert.assertEquals(deprecatedTime, clusterDeprecatedTime);
    Assert.assertEquals("id-topic3", entity.getEntity().getAttribute("id"));
    Assert.assertEquals(10L, entity.getEntity().getAttribute("deleteRetentionMs"));

    try {
      entity = restClient.getEntity("kafka_topic", "id-cluster1:topic4", false, false);
      Assert.fail("Getting a deprecated entity should fail");
    } catch (RestClientException rce) {
      Assert.assertEquals("Should get a 4040009 status for a deprecated entity", 4040009, rce.getErrorCode());
    }
    entity = metadataRegistry.getEntity("default", "kafka_topic", "id-cluster1:topic4", false, false);
    Assert.assertNotNull(entity);

    // topic4 came from a snapshot, whose TopicMetadata has no createTime, and only its
    // deprecatedTime is compared here.
    createTime = (Date)entity.getEntity().getAttribute("createTime");
    deprecatedTime = (Date)entity.getEntity().getAttribute("deprecatedTime");
    Assert.assertTrue(deprecatedTime.after(thirtyDaysAgo));
    Assert.assertEquals(deprecatedTime, clusterDeprecatedTime);
    Assert.assertEquals("id-topic4", entity.getEntity().getAttribute("id"));
    Assert.assertEquals(10L, entity.getEntity().getAttribute("deleteRetentionMs"));

    // A snapshot sent while the cluster is deprecated. topic5 is new, yet the search stays at zero
    // and topic5 takes the cluster's deprecatedTime.
    ingestTopicSnapshotMetadata(producerConfig, Arrays.asList("topic1", "topic2"), "id-cluster1", null, 0, false, null);
    ingestTopicSnapshotMetadata(producerConfig, Arrays.asList("topic3", "topic4", "topic5"), "id-cluster1", null, 1, true, null);
    Thread.sleep(5_000L);

    result = restClient.searchAttribute("kafka_topic", "qualifiedName", ":id-cluster1", true, -1, 0);
    Assert.assertEquals(0, result.getEntities().size());

    try {
      entity = restClient.getEntity("kafka_topic", "id-cluster1:topic5", false, false);
      Assert.fail("Getting a deprecated entity should fail");
    } catch (RestClientException rce) {
      Assert.assertEquals("Should get a 4040009 status for a deprecated entity", 4040009, rce.getErrorCode());
    }

    entity = metadataRegistry.getEntity("default", "kafka_topic", "id-cluster1:topic5", false, false);
    Assert.assertNotNull(entity);
    deprecatedTime = (Date)entity.getEntity().getAttribute("deprecatedTime");
    Assert.assertTrue(deprecatedTime.after(thirtyDaysAgo));
    Assert.assertEquals(deprecatedTime, clusterDeprecatedTime);
    Assert.assertEquals("id-topic5", entity.getEntity().getAttribute("id"));
    Assert.assertEquals(10L, entity.getEntity().getAttribute("deleteRetentionMs"));

    // Re-creating cluster1 is expected to reactivate the cluster and all five topics, each again
    // reporting deprecatedTime 0 through restClient.
    ingestKafkaClusterCreationMetadata(producerConfig, Arrays.asList("cluster1"), "env-999");
    Thread.sleep(5_000L);

    entity = restClient.getEntity("kafka_logical_cluster", "id-cluster1", false, false);
    Assert.assertNotNull(entity);
    Assert.assertEquals("cluster1", entity.getEntity().getAttribute("name"));
    Assert.assertEquals("BASIC", entity.getEntity().getAttribute("sku"));
    Assert.assertEquals("AWS", entity.getEntity().getAttribute("provider"));
    Assert.assertEquals("WA", entity.getEntity().getAttribute("region"));
    Assert.assertEquals("SINGLE_ZONE", entity.getEntity().getAttribute("availability"));
    Assert.assertEquals(1, entity.getEntity().getAttribute("cku"));
    Assert.assertEquals("public", entity.getEntity().getAttribute("network"));
    Assert.assertEquals(0, entity.getEntity().getAttribute("deprecatedTime"));

    result = restClient.searchAttribute("kafka_topic", "qualifiedName", ":id-cluster1", true, -1, 0);
    // Five results include topic5, which was first seen while the cluster was deprecated.
    Assert.assertEquals(5, result.getEntities().size());

    entity = restClient.getEntity("kafka_topic", "id-cluster1:topic1", false, false);
    Assert.assertNotNull(entity);
    Assert.assertEquals("id-topic1", entity.getEntity().getAttribute("id"));
    Assert.assertEquals(10, entity.getEntity().getAttribute("deleteRetentionMs"));
    Assert.assertEquals(0, entity.getEntity().getAttribute("deprecatedTime"));

    entity = restClient.getEntity("kafka_topic", "id-cluster1:topic2", false, false);
    Assert.assertNotNull(entity);
    Assert.assertEquals("id-topic2", entity.getEntity().getAttribute("id"));
    Assert.assertEquals(10, entity.getEntity().getAttribute("deleteRetentionMs"));
    Assert.assertEquals(0, entity.getEntity().getAttribute("deprecatedTime"));

    entity = restClient.getEntity("kafka_topic", "id-cluster1:topic3", false, false);
    Assert.assertNotNull(entity);
    Assert.assertEquals("id-topic3", entity.getEntity().getAttribute("id"));
    Assert.assertEquals(10, entity.getEntity().getAttribute("deleteRetentionMs"));
    Assert.assertEquals(0, entity.getEntity().getAttribute("deprecatedTime"));

    entity = restClient.getEntity("kafka_topic", "id-cluster1:topic4", false, false);
    Assert.assertNotNull(entity);
    Assert.assertEquals("id-topic4", entity.getEntity().getAttribute("id"));
    Assert.assertEquals(10, entity.getEntity().getAttribute("deleteRetentionMs"));
    Assert.assertEquals(0, entity.getEntity().getAttribute("deprecatedTime"));

    entity = restClient.getEntity("kafka_topic", "id-cluster1:topic5", false, false);
    Assert.assertNotNull(entity);
    Assert.assertEquals("id-topic5", entity.getEntity().getAttribute("id"));
    Assert.assertEquals(10, entity.getEntity().getAttribute("deleteRetentionMs"));
    Assert.assertEquals(0, entity.getEntity().getAttribute("deprecatedTime"));
  }

  /**
   * Ingest topic creation first and then do a reconciliation.
   * This should not create duplicate entities and should deprecate the topic missing from the snapshot.
   */
  @Test
  @Ignore("needs deprecated topics counted as deleted in the tenant metrics and update times defaulted to create times, which this version of the catalog lacks")
  public void testTopicReconciliation() throws Exception {
    sync();

    final Properties producerConfig = ClientUtils.producerConfig(
        this.bootstrapServers,
        StringSerializer.class,
        EventSerializer.class,
        new Properties()
    );

    // Five topics are created individually under lkc-999. This test is skipped by @Ignore.
    ingestTopicCreationMetadata(producerConfig, Arrays.asList("topic1", "topic2", "topic3", "topic4", "topic5"),
        "lkc-999");

    Thread.sleep(5_000L);

    AtlasEntityWithExtInfo entity =
        restClient.getEntity("kafka_logical_cluster", "lkc-999", false, false);
    Assert.assertEquals("kafka_logical_cluster", entity.getEntity().getTypeName());
    List<Map<String, Object>> topics =
        (List<Map<String, Object>>)entity.getEntity().getRelationshipAttribute("topics");
    Assert.assertEquals(5, topics.size());

    // Search on the lkc-999: prefix, which counts only active topics.
    SearchResult result = restClient.searchAttribute("kafka_topic", "qualifiedName", "lkc-999:", true, -1, 0);
    Assert.assertEquals(5, result.getEntities().size());

    // Right after creation, createTime and updateTime are both non-zero and equal.
    entity =  metadataRegistry.getEntity("default", "kafka_topic", "lkc-999:topic1", false, false);
    Assert.assertNotEquals(0, entity.getEntity().getAttribute("createTime"));
    Assert.assertNotEquals(0, entity.getEntity().getAttribute("updateTime"));
    Assert.assertEquals(entity.getEntity().getAttribute("createTime"), entity.getEntity().getAttribute("updateTime"));

    entity = restClient.getEntity("kafka_topic", "lkc-999:topic5",
        false, false);
    Assert.assertNotNull(entity);
    Assert.assertEquals("id-topic5", entity.getEntity().getAttribute("id"));

    // Through metadataRegistry, an active topic's deprecatedTime is Date(0). The test then clears
    // it to null and writes the entity back, and the metrics below still expect five active topics
    // and no deleted ones.
    entity =  metadataRegistry.getEntity("default", "kafka_topic", "lkc-999:topic2", false, false);
    Assert.assertEquals(new Date(0), entity.getEntity().getAttribute("deprecatedTime"));
    entity.getEntity().setAttribute("deprecatedTime", null);
    Assert.assertNull(entity.getEntity().getAttribute("deprecatedTime"));
    metadataRegistry.createOrUpdateEntity("default", entity);

    // wait for the update to be reflected in the metrics
    Thread.sleep(1000);
    AtlasMetrics metrics = metricsService.getMetrics("default");

    Map<String, Long> activeEntityCount = (Map<String, Long>) metrics.getMetric("entity", METRIC_ENTITY_ACTIVE);
    Assert.assertEquals(5, activeEntityCount.get("kafka_topic").longValue());
    Map<String, Long> deletedEntityCount = (Map<String, Long>) metrics.getMetric("entity", METRIC_ENTITY_DELETED);
    Assert.assertTrue(deletedEntityCount.isEmpty());

    // Publish both reconciliation pages, the second one being the last page
    ingestTopicSnapshotMetadata(producerConfig, Arrays.asList("topic1", "topic2"), "lkc-999", true, 0, false, null);
    ingestTopicSnapshotMetadata(producerConfig, Arrays.asList("topic3", "topic4"), "lkc-999", true, 1, true, null);

    Thread.sleep(5_000L);

    // The cluster's topics relationship still lists five, including the deprecated topic5, while
    // search and graphQL return four.
    entity = restClient.getEntity("kafka_logical_cluster", "lkc-999", false, false);
    topics = (List<Map<String, Object>>)entity.getEntity().getRelationshipAttribute("topics");
    Assert.assertEquals(5, topics.size());

    // check for correctness in graphql search
    String query = "query {\n" +
        "  kafka_topic(where: {name: {_starts_with: \"topic\"}}, order_by: {name: desc}) {\n" +
        "    qualifiedName\n" +
        "    tags\n" +
        "    deleteRetentionMs\n" +
        "  }\n" +
        "}";
    // Ordered by name descending with topic5 excluded, topic4 comes first; its qualified name has
    // the tenant, cluster id and topic name.
    JsonNode graphQLResult = restClient.graphQL(query);
    ArrayNode errors = (ArrayNode) graphQLResult.get("errors");
    Assert.assertEquals(0, errors.size());
    ObjectNode data = (ObjectNode) graphQLResult.get("data");
    ArrayNode allTopics = (ArrayNode) data.get("kafka_topic");
    Assert.assertEquals(4, allTopics.size());
    ObjectNode topic = (ObjectNode) allTopics.get(0);
    String qualifiedName = topic.get("qualifiedName").textValue();
    Assert.assertEquals("default:lkc-999:topic4", qualifiedName);
    int deleteRetentionMs = topic.get("deleteRetentionMs").intValue();
    Assert.assertEquals(10, deleteRetentionMs);

    result = restClient.searchAttribute("kafka_topic", "qualifiedName", "lkc-999:", true, -1, 0);
    Assert.assertEquals(4, result.getEntities().size());

    try {
      entity = restClient.getEntity("kafka_topic", "lkc-999:topic5", false, false);
      Assert.fail("Getting a deprecated entity should fail");
    } catch (RestClientException rce) {
      Assert.assertEquals("Should get a 4040009 status for a deprecated entity", 4040009, rce.getErrorCode());
    }

    // After the reconciliation, the metrics are expected to count four active kafka_topic entities
    // and one deleted.
    metrics = metricsService.getMetrics("default");

    activeEntityCount = (Map<String, Long>) metrics.getMetric("entity", METRIC_ENTITY_ACTIVE);
    Assert.assertEquals(4, activeEntityCount.get("kafka_topic").longValue());
    deletedEntityCount = (Map<String, Long>) metrics.getMetric("entity", METRIC_ENTITY_DELETED);
    Assert.assertEquals(1, deletedEntityCount.get("kafka_topic").longValue());

    entity =  metadataRegistry.getEntity("default", "kafka_topic", "lkc-999:topic1", false, false);
    // Reconciliation leaves topic1's updateTime equal to its createTime.
    Assert.assertEquals(entity.getEntity().getAttribute("createTime"), entity.getEntity().getAttribute("updateTime"));

    entity =  metadataRegistry.getEntity("default", "kafka_topic", "lkc-999:topic5", false, false);
    Assert.assertNotNull(entity);
    Assert.assertNotNull(entity.getEntity().getAttribute("deprecatedTime"));

    // tests for time duration, Dates based on current time.
    long currentTimeMillis = new java.util.Date().getTime();
    java.util.Date thirtyDaysAgo = new java.util.Date(currentTimeMillis - MILLI_SECONDS_PER_MONTH);
    Date createTime = (Date)entity.getEntity().getAttribute("createTime");
    Date deprecatedTime = (Date)entity.getEntity().getAttribute("deprecatedTime");
    Assert.assertTrue(deprecatedTime.after(thirtyDaysAgo));
    Assert.assertTrue(createTime.after(thirtyDaysAgo));
    Assert.assertTrue(deprecatedTime.after(createTime));
    Assert.assertEquals("id-topic5", entity.getEntity().getAttribute("id"));
    Assert.assertEquals(10L, entity.getEntity().getAttribute("deleteRetentionMs"));

    // Republishing reconciliation events should not reactivate any
    // Old topic5
    ingestTopicSnapshotMetadata(producerConfig, Arrays.asList("topic1", "topic2"), "lkc-999", true, 0, false, null);
    ingestTopicSnapshotMetadata(producerConfig, Arrays.asList("topic3", "topic4"), "lkc-999", true, 1, true, null);

    Thread.sleep(5_000L);

    try {
      entity = restClient.getEntity("kafka_topic", "lkc-999:topic5", false, false);
      Assert.fail("Getting a deprecated entity should fail");
    } catch (RestClientException rce) {
      Assert.assertEquals("Should get a 4040009 status for a deprecated entity", 4040009, rce.getErrorCode());
    }

    entity = metadataRegistry.getEntity("default", "kafka_topic", "lkc-999:topic5", false, false);
    Assert.assertNotNull(entity);
    Assert.assertNotNull(entity.getEntity().getAttribute("deprecatedTime"));

    // Sending the same run again keeps topic5 deprecated, with its createTime and deprecatedTime
    // unchanged from the first reconciliation.
    Date createTime2 = (Date)entity.getEntity().getAttribute("createTime");
    Date deprecatedTime2 = (Date)entity.getEntity().getAttribute("deprecatedTime");
    Assert.assertEquals(createTime2, createTime);
    Assert.assertEquals(deprecatedTime2, deprecatedTime);
    Assert.assertEquals("id-topic5", entity.getEntity().getAttribute("id"));
    Assert.assertEquals(10L, entity.getEntity().getAttribute("deleteRetentionMs"));
  }

  /**
   * Ingest topic creation first and then do reconciliations with bad headers.
   * Only the reconciliation with valid headers should deprecate the topic missing from the snapshot.
   */
  @Test
  public void testTopicReconciliationBadHeaders() throws Exception {
    sync();

    final Properties producerConfig = ClientUtils.producerConfig(
        this.bootstrapServers,
        StringSerializer.class,
        EventSerializer.class,
        new Properties()
    );

    // Five topics are created under lkc-999, with no wait before the snapshot runs.
    ingestTopicCreationMetadata(producerConfig, Arrays.asList("topic1", "topic2", "topic3", "topic4", "topic5"),
        "lkc-999");

    // Page 1 is not flagged as a reconciliation, so no deletion should occur
    ingestTopicSnapshotMetadata(producerConfig, Arrays.asList("topic1", "topic2"), "lkc-999", true, 0, false, null);
    ingestTopicSnapshotMetadata(producerConfig, Arrays.asList("topic3", "topic4"), "lkc-999", false, 1, true, null);

    Thread.sleep(5_000L);

    // topic5 stays active, reported with deprecatedTime 0, after the run whose page 1 is
    // unflagged.
    AtlasEntityWithExtInfo entity = restClient.getEntity("kafka_topic", "lkc-999:topic5", false, false);
    Assert.assertNotNull(entity);
    Assert.assertEquals(0, entity.getEntity().getAttribute("deprecatedTime"));
    Assert.assertEquals("id-topic5", entity.getEntity().getAttribute("id"));
    Assert.assertEquals(10, entity.getEntity().getAttribute("deleteRetentionMs"));

    // This pair is fully flagged and ends with lastPage true, yet the test expects topic5 to stay
    // active. Only the later run using total deprecates it, so the result depends on the pages
    // already sent in this test.
    ingestTopicSnapshotMetadata(producerConfig, Arrays.asList("topic1", "topic2"), "lkc-999", true, 0, false, null);
    ingestTopicSnapshotMetadata(producerConfig, Arrays.asList("topic3", "topic4"), "lkc-999", true, 1, true, null);

    Thread.sleep(5_000L);

    entity = restClient.getEntity("kafka_topic", "lkc-999:topic5", false, false);
    Assert.assertNotNull(entity);
    Assert.assertEquals(0, entity.getEntity().getAttribute("deprecatedTime"));
    Assert.assertEquals("id-topic5", entity.getEntity().getAttribute("id"));
    Assert.assertEquals(10, entity.getEntity().getAttribute("deleteRetentionMs"));

    // Republishing reconciliation with a total instead of lastPage deprecates topic5
    ingestTopicSnapshotMetadata(producerConfig, Arrays.asList("topic1", "topic2"), "lkc-999", true, 0, null, 2);
    ingestTopicSnapshotMetadata(producerConfig, Arrays.asList("topic3", "topic4"), "lkc-999", true, 1, null, 2);

    Thread.sleep(5_000L);

    // The relationship keeps all five topics while search returns four.
    AtlasEntityWithExtInfo entityWithExtInfo =
            restClient.getEntity("kafka_logical_cluster", "lkc-999", false, false);
    List<Map<String, Object>> topics =
            (List<Map<String, Object>>)entityWithExtInfo.getEntity().getRelationshipAttribute("topics");
    Assert.assertEquals(5, topics.size());

    SearchResult result = restClient.searchAttribute("kafka_topic", "qualifiedName", "lkc-999:", true, -1, 0);
    Assert.assertEquals(4, result.getEntities().size());

    try {
      entity = restClient.getEntity("kafka_topic", "lkc-999:topic5", false, false);
      Assert.fail("Getting a deprecated entity should fail");
    } catch (RestClientException rce) {
      Assert.assertEquals("Should get a 4040009 status for a deprecated entity", 4040009, rce.getErrorCode());
    }

    // The deprecated topic5 remains readable through metadataRegistry, with a recent
    // deprecatedTime after its createTime.
    entity = metadataRegistry.getEntity("default", "kafka_topic", "lkc-999:topic5", false, false);
    Assert.assertNotNull(entity);
    Assert.assertNotNull(entity.getEntity().getAttribute("deprecatedTime"));

    // tests for time duration, Dates based on current time.
    long currentTimeMillis = new java.util.Date().getTime();
    java.util.Date thirtyDaysAgo = new java.util.Date(currentTimeMillis - MILLI_SECONDS_PER_MONTH);
    Date createTime = (Date)entity.getEntity().getAttribute("createTime");
    Date deprecatedTime = (Date)entity.getEntity().getAttribute("deprecatedTime");
    Assert.assertTrue(deprecatedTime.after(thirtyDaysAgo));
    Assert.assertTrue(createTime.after(thirtyDaysAgo));
    Assert.assertTrue(deprecatedTime.after(createTime));

    Assert.assertEquals("id-topic5", entity.getEntity().getAttribute("id"));
    Assert.assertEquals(10L, entity.getEntity().getAttribute("deleteRetentionMs"));
  }

  /**
   * Extends the base server properties with the settings these tests depend on. The ingestor
   * consumes DEFAULT_TOPIC, reconciliation is on for both clusters and topics, and the batch size
   * is 1. The server's reconciliation cache holds at most 5 entries with a 15-second TTL. Values
   * are stored as Boolean, Integer and List objects rather than strings.
   */
  @Override
  protected Properties getSchemaRegistryProperties() {
    Properties props = super.getSchemaRegistryProperties();
    props.put("catalog.ingestor.enable", true);
    props.put("catalog.ingestor.topics", Collections.singletonList(DEFAULT_TOPIC));
    // Both reconciliation switches are on, since the tests cover cluster and topic reconciliation.
    props.put("catalog.reconciliation.cluster.enable", true);
    props.put("catalog.reconciliation.topic.enable", true);
    props.put("catalog.ingestor.batch.size", 1);
    props.put("catalog.reconciliation.cache.max.size", 5);
    // The 15-second TTL is longer than each 5- or 10-second wait between publishing a run and
    // checking its result.
    props.put("catalog.reconciliation.cache.ttl.sec", 15);
    return props;
  }
}
