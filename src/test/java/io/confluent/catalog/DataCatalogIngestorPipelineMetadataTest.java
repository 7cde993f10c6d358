/*
 * Integration tests for catalog ingestion of pipeline metadata. Each test builds protobuf
 * PipelineMetadata records, wraps them in MetadataChange messages with a CREATE, UPDATE or DELETE
 * operation, and stores those bytes as the data of CloudEvents produced to the ingest topic.
 * getSchemaRegistryProperties turns on the ingestor in the registry the base class starts and
 * points it at that topic. After a fixed sleep, the tests read the resulting Kafka cluster, ksql
 * cluster and pipeline entities through restClient and assert their relationship counts. They
 * expect updates to add to existing relationships, deletes to give 404, recreation after delete,
 * undecodable records to be skipped, and an update with an older event time to leave state
 * unchanged.
 */
package io.confluent.catalog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;

import com.google.common.collect.ImmutableList;

import io.cloudevents.CloudEvent;
import io.cloudevents.core.builder.CloudEventBuilder;
import io.confluent.catalog.ingestion.ClientUtils;
import io.confluent.catalog.ingestion.KafkaUtils;
import io.confluent.catalog.ingestion.event.CloudEventSerde;
import io.confluent.catalog.ingestion.event.EventSerializer;
import io.confluent.catalog.util.Pair;
import io.confluent.kafka.schemaregistry.client.rest.exceptions.RestClientException;
import io.confluent.protobuf.events.catalog.v1.ActivatedResources;
import io.confluent.protobuf.events.catalog.v1.MetadataChange;
import io.confluent.protobuf.events.catalog.v1.MetadataEvent;
import io.confluent.protobuf.events.catalog.v1.OpType;
import io.confluent.protobuf.events.catalog.v1.PipelineMetadata;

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
 * Extends DataCatalogTest, which supplies the sync(), bootstrapServers and restClient members
 * every test here relies on.
 */
public class DataCatalogIngestorPipelineMetadataTest extends DataCatalogTest {

  /**
   * Topic the tests produce to, and the only topic getSchemaRegistryProperties tells the ingestor
   * to consume; the two uses must name the same topic or no event reaches the catalog.
   */
  private static final String DEFAULT_TOPIC = "_catalog-ingest";

  /**
   * Creates three pipelines, two on kafka cluster lkc-123 with ksql cluster lksqlc-123 and one on
   * lkc-123 with ksql cluster lksqlc-456, then updates and deletes pipeline-123, checking counts
   * after each stage.
   */
  @Test
  public void testBasicIngestor() throws Exception {
    // Called before anything is produced, as in every test in this class.
    sync();

    // The same producer configuration is reused for all three sends in this test.
    Properties producerConfig = ClientUtils.producerConfig(
        bootstrapServers,
        StringSerializer.class,
        EventSerializer.class,
        new Properties()
    );

    // Create a source pipeline: pipeline-123
    ActivatedResources activatedResources1 = ActivatedResources.newBuilder()
        .addTopicNames("topic-act-1")
        .addConnectorIds("lcc-1")
        .addStreamNames("stream-1")
        .addTableNames("table-1").build();
    // Pipeline-123 names three topics on lkc-123: input topic-1, output topic-out-1 and activated
    // topic-act-1. Pipeline-456 below names three more, and pipeline-789 a further three, which is
    // where the expected total of 9 comes from.
    PipelineMetadata pipelineMetadata1 = PipelineMetadata.newBuilder()
        .setId("pipeline-123")
        .setName("pipeline123")
        .setKafkaClusterId("lkc-123")
        .setKsqlClusterId("lksqlc-123")
        .addInputTopicNames("topic-1")
        .addOutputTopicNames("topic-out-1")
        .setActivatedResources(activatedResources1)
        .build();

    // Each PipelineMetadata is wrapped in a MetadataEvent so that several can be batched into one
    // MetadataChange sharing a single operation.
    MetadataEvent event1 = MetadataEvent.newBuilder()
        .setPipelineMetadata(pipelineMetadata1)
        .build();

    // Create another source pipeline: pipeline-456
    ActivatedResources activatedResources2 = ActivatedResources.newBuilder()
        .addTopicNames("topic-act-2")
        .addConnectorIds("lcc-2")
        .addStreamNames("stream-2")
        .addTableNames("table-2").build();
    PipelineMetadata pipelineMetadata2 = PipelineMetadata.newBuilder()
        .setId("pipeline-456")
        .setName("pipeline456")
        .setKafkaClusterId("lkc-123")
        .setKsqlClusterId("lksqlc-123")
        .addInputTopicNames("topic-2")
        .addOutputTopicNames("topic-out-2")
        .setActivatedResources(activatedResources2)
        .build();

    MetadataEvent event2 = MetadataEvent.newBuilder()
        .setPipelineMetadata(pipelineMetadata2)
        .build();

    // Combine two pipeline create events into a cloud event
    MetadataChange change1 = MetadataChange.newBuilder()
        .setSource("env-999")
        .setOp(OpType.CREATE)
        .addEvents(event1)
        .addEvents(event2)
        .build();

    // The CloudEvent data is the raw protobuf bytes of the MetadataChange; source and type are the
    // same in every event of this file.
    CloudEvent cloudEvent1 = CloudEventBuilder.v1()
        .withId(UUID.randomUUID().toString())
        .withSource(new URI("env-999"))
        .withType("pl_pipeline")
        .withData(change1.toByteArray())
        .build();

    // Create another processing pipeline
    ActivatedResources activatedResources3 = ActivatedResources.newBuilder()
        .addTopicNames("topic-act-3")
        .addConnectorIds("lcc-3")
        .addStreamNames("stream-3")
        .addTableNames("table-3").build();
    // Use a different ksql cluster: lksqlc-456.  This should add a new ksql service
    PipelineMetadata pipelineMetadata3 = PipelineMetadata.newBuilder()
        .setId("pipeline-789")
        .setName("pipeline789")
        .setKafkaClusterId("lkc-123")
        .setKsqlClusterId("lksqlc-456")
        .addInputTopicNames("topic-3")
        .addOutputTopicNames("topic-out-3")
        .setActivatedResources(activatedResources3)
        .build();

    MetadataEvent event3 = MetadataEvent.newBuilder()
        .setPipelineMetadata(pipelineMetadata3)
        .build();

    MetadataChange change2 = MetadataChange.newBuilder()
        .setSource("env-999")
        .setOp(OpType.CREATE)
        .addEvents(event3)
        .build();

    CloudEvent cloudEvent2 = CloudEventBuilder.v1()
        .withId(UUID.randomUUID().toString())
        .withSource(new URI("env-999"))
        .withType("pl_pipeline")
        .withData(change2.toByteArray())
        .build();

    // Send the cloud events
    Map<String, byte[]> headers = new HashMap<>();
    // Every record is sent with this _lsrc header, and the same map is shared by both records.
    headers.put("_lsrc", "default".getBytes(StandardCharsets.UTF_8));
    // Both CloudEvents go in one call. Pipelines 123 and 456 travel together in the first record
    // and pipeline-789 alone in the second.
    KafkaUtils.sendRecordsWithHeaders(producerConfig, DEFAULT_TOPIC, 3, (short) 1,
        Serdes.String(), new CloudEventSerde(),
        ImmutableList.of(new Pair<>(new KeyValue<>("hi", cloudEvent1), headers),
                         new Pair<>(new KeyValue<>("hi", cloudEvent2), headers)));

    // Ingestion runs asynchronously in the registry and this fixed five-second wait is the only
    // synchronization, so the assertions that follow assume every record has been processed by
    // then.
    Thread.sleep(5000);

    // Check the first kafka cluster, for pipelines 1 and 2
    AtlasEntity.AtlasEntityWithExtInfo entity =
        restClient.getEntity("kafka_logical_cluster", "lkc-123", false, false);
    assertEquals("kafka_logical_cluster", entity.getEntity().getTypeName());
    List<Map<String, Object>> topics =
        (List<Map<String, Object>>) entity.getEntity().getRelationshipAttribute("topics");
    // 9 topics are three per pipeline (input, output, activated) for pipelines 123, 456 and 789.
    // All three name lkc-123, even though 789 uses a different ksql cluster.
    assertEquals(9, topics.size());

    // Check the first ksql cluster, for pipelines 1 and 2
    entity = restClient.getEntity("ksql_logical_cluster", "lksqlc-123", false, false);
    assertEquals("ksql_logical_cluster", entity.getEntity().getTypeName());
    List<Map<String, Object>> streams =
        (List<Map<String, Object>>) entity.getEntity().getRelationshipAttribute("streams");
    // Only stream-1 and stream-2 are counted; stream-3 belongs to pipeline-789 on lksqlc-456.
    assertEquals(2, streams.size());

    // Check the first pipeline
    entity = restClient.getEntity("pl_pipeline", "pipeline-123", false, false);
    assertNotNull(entity);
    assertEquals("pipeline123", entity.getEntity().getAttribute("name"));
    List<Map<String, Object>> activated_streams =
        (List<Map<String, Object>>) entity.getEntity().getRelationshipAttribute("activated_streams");
    // At this point pipeline-123 has activated only stream-1.
    assertEquals(1, activated_streams.size());

    // Now let's update pipeline 1
    ActivatedResources activatedResources4 = ActivatedResources.newBuilder()
        .addStreamNames("stream-4").build();
    // The update carries a new input topic-4 and activated stream-4 but omits the output topic and
    // the other activated resources from the create.
    pipelineMetadata1 = PipelineMetadata.newBuilder()
        .setId("pipeline-123")
        .setName("pipeline123")
        .setKafkaClusterId("lkc-123")
        .setKsqlClusterId("lksqlc-123")
        .addInputTopicNames("topic-4")
        .setActivatedResources(activatedResources4)
        .build();

    event1 = MetadataEvent.newBuilder()
        .setPipelineMetadata(pipelineMetadata1)
        .build();

    // Only the op changes to UPDATE; the same id pipeline-123 identifies the pipeline being
    // updated.
    change1 = MetadataChange.newBuilder()
        .setSource("env-999")
        .setOp(OpType.UPDATE)
        .addEvents(event1)
        .build();

    cloudEvent1 = CloudEventBuilder.v1()
        .withId(UUID.randomUUID().toString())
        .withSource(new URI("env-999"))
        .withType("pl_pipeline")
        .withData(change1.toByteArray())
        .build();

    // Send the pipeline update event
    headers = new HashMap<>();
    headers.put("_lsrc", "default".getBytes(StandardCharsets.UTF_8));
    KafkaUtils.sendRecordsWithHeaders(producerConfig, DEFAULT_TOPIC, 3, (short) 1,
        Serdes.String(), new CloudEventSerde(),
        ImmutableList.of(new Pair<>(new KeyValue<>("hi", cloudEvent1), headers)));

    Thread.sleep(5000);

    // Check the first kafka cluster, for pipelines 1 and 2
    entity = restClient.getEntity("kafka_logical_cluster", "lkc-123", false, false);
    assertEquals("kafka_logical_cluster", entity.getEntity().getTypeName());
    topics = (List<Map<String, Object>>) entity.getEntity().getRelationshipAttribute("topics");
    // 10 is the previous 9 plus topic-4. Topics left out of the update are still counted, so the
    // expected state is a merge rather than a replacement.
    assertEquals(10, topics.size());

    // Check the first ksql cluster, for pipelines 1 and 2
    entity = restClient.getEntity("ksql_logical_cluster", "lksqlc-123", false, false);
    assertEquals("ksql_logical_cluster", entity.getEntity().getTypeName());
    streams = (List<Map<String, Object>>) entity.getEntity().getRelationshipAttribute("streams");
    // 3 is stream-1, stream-2 and the new stream-4.
    assertEquals(3, streams.size());

    // Check the first pipeline
    entity = restClient.getEntity("pl_pipeline", "pipeline-123", false, false);
    assertNotNull(entity);
    assertEquals("pipeline123", entity.getEntity().getAttribute("name"));
    activated_streams =
        (List<Map<String, Object>>) entity.getEntity().getRelationshipAttribute("activated_streams");
    // 2 is stream-1 from the create plus stream-4 from the update, so the update adds to the
    // pipeline's relationships instead of replacing them.
    assertEquals(2, activated_streams.size());

    // Now send a deletion event for pipeline 1
    MetadataChange delete1 = MetadataChange.newBuilder()
        .setSource("env-999")
        .setOp(OpType.DELETE)
        .addEvents(event1)
        .build();

    // The delete reuses event1, the updated metadata, so it targets pipeline-123.
    CloudEvent cloudEvent3 = CloudEventBuilder.v1()
        .withId(UUID.randomUUID().toString())
        .withSource(new URI("env-999"))
        .withType("pl_pipeline")
        .withData(delete1.toByteArray())
        .build();

    // Reuses the header map built for the update send.
    KafkaUtils.sendRecordsWithHeaders(producerConfig, DEFAULT_TOPIC, 3, (short) 1,
        Serdes.String(), new CloudEventSerde(),
        ImmutableList.of(new Pair<>(new KeyValue<>("hi", cloudEvent3), headers)));

    Thread.sleep(5000);

    // Try getting the first pipeline
    try {
      entity = restClient.getEntity("pl_pipeline", "pipeline-123", false, false);
      // fail throws an AssertionError, which the RestClientException catch does not intercept, so
      // the test fails if the pipeline still exists.
      fail("Getting non-existing entity should fail");
    } catch (RestClientException rce) {
      assertEquals("Should get a 404 status for non-existing entity", 404, rce.getStatus());
    }

    // Check the first kafka cluster, for pipelines 1 and 2
    entity = restClient.getEntity("kafka_logical_cluster", "lkc-123", false, false);
    assertEquals("kafka_logical_cluster", entity.getEntity().getTypeName());
    topics = (List<Map<String, Object>>) entity.getEntity().getRelationshipAttribute("topics");
    // Still 10: deleting the pipeline does not remove the topics it referenced from the Kafka
    // cluster.
    assertEquals(10, topics.size());
  }

  /**
   * Runs the same create-then-delete cycle twice with identical ids, so the second round shows a
   * deleted pipeline can be created again with the same results.
   */
  @Test
  public void testRecreate() throws Exception {
    sync();

    Properties producerConfig = ClientUtils.producerConfig(
        bootstrapServers,
        StringSerializer.class,
        StringSerializer.class,
        new Properties()
    );

    createAndDeleteOne(producerConfig);
    // The second round expects the same counts again. Since the basic test shows pipeline deletion
    // keeps topics, the topic count stays 3 here because the recreated pipeline names the same
    // three topics.
    createAndDeleteOne(producerConfig);
  }

  /**
   * Creates pipeline-123 with one input, one output and one activated topic and checks its
   * entities. It then deletes the pipeline and expects a 404 when reading it.
   */
  private void createAndDeleteOne(Properties producerConfig) throws Exception {
    // Create a source pipeline: pipeline-123
    ActivatedResources activatedResources1 = ActivatedResources.newBuilder()
        .addTopicNames("topic-act-1")
        .addConnectorIds("lcc-1")
        .addStreamNames("stream-1")
        .addTableNames("table-1").build();
    PipelineMetadata pipelineMetadata1 = PipelineMetadata.newBuilder()
        .setId("pipeline-123")
        .setName("pipeline123")
        .setKafkaClusterId("lkc-123")
        .setKsqlClusterId("lksqlc-123")
        .addInputTopicNames("topic-1")
        .addOutputTopicNames("topic-out-1")
        .setActivatedResources(activatedResources1)
        .build();

    MetadataEvent event1 = MetadataEvent.newBuilder()
        .setPipelineMetadata(pipelineMetadata1)
        .build();

    // Wrap the pipeline create event in a cloud event
    MetadataChange change1 = MetadataChange.newBuilder()
        .setSource("env-999")
        .setOp(OpType.CREATE)
        .addEvents(event1)
        .build();

    CloudEvent cloudEvent1 = CloudEventBuilder.v1()
        .withId(UUID.randomUUID().toString())
        .withSource(new URI("env-999"))
        .withType("pl_pipeline")
        .withData(change1.toByteArray())
        .build();

    // Send the cloud event
    Map<String, byte[]> headers = new HashMap<>();
    headers.put("_lsrc", "default".getBytes(StandardCharsets.UTF_8));
    KafkaUtils.sendRecordsWithHeaders(producerConfig, DEFAULT_TOPIC, 3, (short) 1,
        Serdes.String(), new CloudEventSerde(),
        ImmutableList.of(new Pair<>(new KeyValue<>("hi", cloudEvent1), headers)));

    Thread.sleep(5000);

    // Check the first kafka cluster, for pipeline 1
    AtlasEntity.AtlasEntityWithExtInfo entity =
        restClient.getEntity("kafka_logical_cluster", "lkc-123", false, false);
    assertEquals("kafka_logical_cluster", entity.getEntity().getTypeName());
    List<Map<String, Object>> topics =
        (List<Map<String, Object>>) entity.getEntity().getRelationshipAttribute("topics");
    // 3 topics: topic-1, topic-out-1 and topic-act-1.
    assertEquals(3, topics.size());

    // Check the first ksql cluster, for pipeline 1
    entity = restClient.getEntity("ksql_logical_cluster", "lksqlc-123", false, false);
    assertEquals("ksql_logical_cluster", entity.getEntity().getTypeName());
    List<Map<String, Object>> streams =
        (List<Map<String, Object>>) entity.getEntity().getRelationshipAttribute("streams");
    // Only stream-1 is on lksqlc-123.
    assertEquals(1, streams.size());

    // Check the first pipeline
    entity = restClient.getEntity("pl_pipeline", "pipeline-123", false, false);
    assertNotNull(entity);
    assertEquals("pipeline123", entity.getEntity().getAttribute("name"));
    List<Map<String, Object>> activated_tables =
        (List<Map<String, Object>>) entity.getEntity().getRelationshipAttribute("activated_tables");
    // table-1 is the only activated table.
    assertEquals(1, activated_tables.size());

    // Now send a deletion event for pipeline 1
    MetadataChange delete1 = MetadataChange.newBuilder()
        .setSource("env-999")
        .setOp(OpType.DELETE)
        .addEvents(event1)
        .build();

    CloudEvent cloudEvent3 = CloudEventBuilder.v1()
        .withId(UUID.randomUUID().toString())
        .withSource(new URI("env-999"))
        .withType("pl_pipeline")
        .withData(delete1.toByteArray())
        .build();

    // Sent with the same header map as the create.
    KafkaUtils.sendRecordsWithHeaders(producerConfig, DEFAULT_TOPIC, 3, (short) 1,
        Serdes.String(), new CloudEventSerde(),
        ImmutableList.of(new Pair<>(new KeyValue<>("hi", cloudEvent3), headers)));

    Thread.sleep(5000);

    // Try to get the deleted pipeline
    try {
      entity = restClient.getEntity("pl_pipeline", "pipeline-123", false, false);
      fail("Getting non-existing entity should fail");
    } catch (RestClientException rce) {
      assertEquals("Should get a 404 status for non-existing entity", 404, rce.getStatus());
    }
  }

  /**
   * Sends two plain string records that are not CloudEvents ahead of a valid create, then checks
   * that the valid pipeline was still ingested.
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

    // Send cloud events with invalid data
    Map<String, byte[]> headers = new HashMap<>();
    headers.put("_lsrc", "default".getBytes(StandardCharsets.UTF_8));
    // The String value serde writes "bye" and "bye2" as plain text, which cannot be read as a
    // CloudEvent carrying a MetadataChange. The ingestor is expected to drop them and keep
    // consuming.
    KafkaUtils.sendRecordsWithHeaders(producerConfig, DEFAULT_TOPIC, 3, (short) 1,
        Serdes.String(), Serdes.String(),
        ImmutableList.of(new Pair<>(new KeyValue<>("hi", "bye"), headers),
                         new Pair<>(new KeyValue<>("hi", "bye2"), headers)));

    // The wait gives the bad records time to be consumed before the valid event is produced.
    Thread.sleep(5000);

    // Create a source pipeline: pipeline-123
    ActivatedResources activatedResources1 = ActivatedResources.newBuilder()
        .addTopicNames("topic-act-1")
        .addConnectorIds("lcc-1")
        .addStreamNames("stream-1")
        .addTableNames("table-1").build();
    PipelineMetadata pipelineMetadata1 = PipelineMetadata.newBuilder()
        .setId("pipeline-123")
        .setName("pipeline123")
        .setKafkaClusterId("lkc-123")
        .setKsqlClusterId("lksqlc-123")
        .addInputTopicNames("topic-1")
        .addOutputTopicNames("topic-out-1")
        .setActivatedResources(activatedResources1)
        .build();

    MetadataEvent event1 = MetadataEvent.newBuilder()
        .setPipelineMetadata(pipelineMetadata1)
        .build();

    // Wrap the pipeline create event in a cloud event
    MetadataChange change1 = MetadataChange.newBuilder()
        .setSource("env-999")
        .setOp(OpType.CREATE)
        .addEvents(event1)
        .build();

    CloudEvent cloudEvent1 = CloudEventBuilder.v1()
        .withId(UUID.randomUUID().toString())
        .withSource(new URI("env-999"))
        .withType("pl_pipeline")
        .withData(change1.toByteArray())
        .build();

    // Send the cloud events. Bad data should be dropped, but the rest sent through.
    headers = new HashMap<>();
    headers.put("_lsrc", "default".getBytes(StandardCharsets.UTF_8));
    // Only the valid CloudEvent is in this send; the CloudEventSerde replaces the String serde
    // used for the bad records.
    KafkaUtils.sendRecordsWithHeaders(producerConfig, DEFAULT_TOPIC, 3, (short) 1,
        Serdes.String(), new CloudEventSerde(),
        ImmutableList.of(new Pair<>(new KeyValue<>("hi", cloudEvent1), headers)));

    Thread.sleep(5000);

    // Check the first kafka cluster, for pipeline 1
    AtlasEntity.AtlasEntityWithExtInfo entity =
        restClient.getEntity("kafka_logical_cluster", "lkc-123", false, false);
    assertEquals("kafka_logical_cluster", entity.getEntity().getTypeName());
    List<Map<String, Object>> topics =
        (List<Map<String, Object>>) entity.getEntity().getRelationshipAttribute("topics");
    // The counts match a lone create of pipeline-123 (topic-1, topic-out-1, topic-act-1), so the
    // bad records added nothing.
    assertEquals(3, topics.size());

    // Check the first ksql cluster, for pipeline 1
    entity = restClient.getEntity("ksql_logical_cluster", "lksqlc-123", false, false);
    assertEquals("ksql_logical_cluster", entity.getEntity().getTypeName());
    List<Map<String, Object>> streams =
        (List<Map<String, Object>>) entity.getEntity().getRelationshipAttribute("streams");
    assertEquals(1, streams.size());

    // Check the first pipeline
    entity = restClient.getEntity("pl_pipeline", "pipeline-123", false, false);
    assertNotNull(entity);
    assertEquals("pipeline123", entity.getEntity().getAttribute("name"));
    List<Map<String, Object>> activated_tables =
        (List<Map<String, Object>>) entity.getEntity().getRelationshipAttribute("activated_tables");
    assertEquals(1, activated_tables.size());
  }

  /**
   * Repeats the create stage of testBasicIngestor with event times set. It then sends the same
   * update stamped with time zero and expects the counts from before the update.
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

    // Create a source pipeline: pipeline-123
    ActivatedResources activatedResources1 = ActivatedResources.newBuilder()
        .addTopicNames("topic-act-1")
        .addConnectorIds("lcc-1")
        .addStreamNames("stream-1")
        .addTableNames("table-1").build();
    PipelineMetadata pipelineMetadata1 = PipelineMetadata.newBuilder()
        .setId("pipeline-123")
        .setName("pipeline123")
        .setKafkaClusterId("lkc-123")
        .setKsqlClusterId("lksqlc-123")
        .addInputTopicNames("topic-1")
        .addOutputTopicNames("topic-out-1")
        .setActivatedResources(activatedResources1)
        .build();

    MetadataEvent event1 = MetadataEvent.newBuilder()
        .setPipelineMetadata(pipelineMetadata1)
        .build();

    // Create another source pipeline: pipeline-456
    ActivatedResources activatedResources2 = ActivatedResources.newBuilder()
        .addTopicNames("topic-act-2")
        .addConnectorIds("lcc-2")
        .addStreamNames("stream-2")
        .addTableNames("table-2").build();
    PipelineMetadata pipelineMetadata2 = PipelineMetadata.newBuilder()
        .setId("pipeline-456")
        .setName("pipeline456")
        .setKafkaClusterId("lkc-123")
        .setKsqlClusterId("lksqlc-123")
        .addInputTopicNames("topic-2")
        .addOutputTopicNames("topic-out-2")
        .setActivatedResources(activatedResources2)
        .build();

    MetadataEvent event2 = MetadataEvent.newBuilder()
        .setPipelineMetadata(pipelineMetadata2)
        .build();

    // Combine two pipeline create events into a cloud event
    MetadataChange change1 = MetadataChange.newBuilder()
        .setSource("env-999")
        .setOp(OpType.CREATE)
        .addEvents(event1)
        .addEvents(event2)
        .build();

    // The create is stamped with the current clock, which is later than the epoch-zero time given
    // to the update below.
    CloudEvent cloudEvent1 = CloudEventBuilder.v1()
        .withId(UUID.randomUUID().toString())
        .withSource(new URI("env-999"))
        .withType("pl_pipeline")
        .withData(change1.toByteArray())
        .withTime(OffsetDateTime.now())
        .build();

    // Create another processing pipeline
    ActivatedResources activatedResources3 = ActivatedResources.newBuilder()
        .addTopicNames("topic-act-3")
        .addConnectorIds("lcc-3")
        .addStreamNames("stream-3")
        .addTableNames("table-3").build();
    // Use a different ksql cluster: lksqlc-456.  This should add a new ksql service
    PipelineMetadata pipelineMetadata3 = PipelineMetadata.newBuilder()
        .setId("pipeline-789")
        .setName("pipeline789")
        .setKafkaClusterId("lkc-123")
        .setKsqlClusterId("lksqlc-456")
        .addInputTopicNames("topic-3")
        .addOutputTopicNames("topic-out-3")
        .setActivatedResources(activatedResources3)
        .build();

    MetadataEvent event3 = MetadataEvent.newBuilder()
        .setPipelineMetadata(pipelineMetadata3)
        .build();

    MetadataChange change2 = MetadataChange.newBuilder()
        .setSource("env-999")
        .setOp(OpType.CREATE)
        .addEvents(event3)
        .build();

    CloudEvent cloudEvent2 = CloudEventBuilder.v1()
        .withId(UUID.randomUUID().toString())
        .withSource(new URI("env-999"))
        .withType("pl_pipeline")
        .withData(change2.toByteArray())
        .withTime(OffsetDateTime.now())
        .build();

    // Send the cloud events
    Map<String, byte[]> headers = new HashMap<>();
    headers.put("_lsrc", "default".getBytes(StandardCharsets.UTF_8));
    KafkaUtils.sendRecordsWithHeaders(producerConfig, DEFAULT_TOPIC, 3, (short) 1,
        Serdes.String(), new CloudEventSerde(),
        ImmutableList.of(new Pair<>(new KeyValue<>("hi", cloudEvent1), headers),
            new Pair<>(new KeyValue<>("hi", cloudEvent2), headers)));

    Thread.sleep(5000);

    // Check the first kafka cluster, for pipelines 1 and 2
    AtlasEntity.AtlasEntityWithExtInfo entity =
        restClient.getEntity("kafka_logical_cluster", "lkc-123", false, false);
    assertEquals("kafka_logical_cluster", entity.getEntity().getTypeName());
    List<Map<String, Object>> topics =
        (List<Map<String, Object>>) entity.getEntity().getRelationshipAttribute("topics");
    assertEquals(9, topics.size());

    // Check the first ksql cluster, for pipelines 1 and 2
    entity = restClient.getEntity("ksql_logical_cluster", "lksqlc-123", false, false);
    assertEquals("ksql_logical_cluster", entity.getEntity().getTypeName());
    List<Map<String, Object>> streams =
        (List<Map<String, Object>>) entity.getEntity().getRelationshipAttribute("streams");
    assertEquals(2, streams.size());

    // Check the first pipeline
    entity = restClient.getEntity("pl_pipeline", "pipeline-123", false, false);
    assertNotNull(entity);
    assertEquals("pipeline123", entity.getEntity().getAttribute("name"));
    List<Map<String, Object>> activated_streams =
        (List<Map<String, Object>>) entity.getEntity().getRelationshipAttribute("activated_streams");
    assertEquals(1, activated_streams.size());

    // Now let's update pipeline 1
    ActivatedResources activatedResources4 = ActivatedResources.newBuilder()
        .addStreamNames("stream-4").build();
    pipelineMetadata1 = PipelineMetadata.newBuilder()
        .setId("pipeline-123")
        .setName("pipeline123")
        .setKafkaClusterId("lkc-123")
        .setKsqlClusterId("lksqlc-123")
        .addInputTopicNames("topic-4")
        .setActivatedResources(activatedResources4)
        .build();

    event1 = MetadataEvent.newBuilder()
        .setPipelineMetadata(pipelineMetadata1)
        .build();

    change1 = MetadataChange.newBuilder()
        .setSource("env-999")
        .setOp(OpType.UPDATE)
        .addEvents(event1)
        .build();

    // The update carries an event time older than the create, so it should not be applied
    cloudEvent1 = CloudEventBuilder.v1()
        .withId(UUID.randomUUID().toString())
        .withSource(new URI("env-999"))
        .withType("pl_pipeline")
        .withData(change1.toByteArray())
        .withTime(OffsetDateTime.ofInstant(Instant.ofEpochSecond(0), ZoneId.systemDefault()))
        .build();

    // Send the pipeline update event
    headers = new HashMap<>();
    headers.put("_lsrc", "default".getBytes(StandardCharsets.UTF_8));
    // This update is otherwise identical to the one in testBasicIngestor, which raised topics to
    // 10 and streams to 3. Any difference in the counts below therefore comes from the event time
    // alone.
    KafkaUtils.sendRecordsWithHeaders(producerConfig, DEFAULT_TOPIC, 3, (short) 1,
        Serdes.String(), new CloudEventSerde(),
        ImmutableList.of(new Pair<>(new KeyValue<>("hi", cloudEvent1), headers)));

    Thread.sleep(5000);

    // Check the first kafka cluster, for pipelines 1 and 2
    entity = restClient.getEntity("kafka_logical_cluster", "lkc-123", false, false);
    assertEquals("kafka_logical_cluster", entity.getEntity().getTypeName());
    topics = (List<Map<String, Object>>) entity.getEntity().getRelationshipAttribute("topics");
    // 9, not 10: topic-4 from the stale update was not added.
    assertEquals(9, topics.size());

    // Check the first ksql cluster, for pipelines 1 and 2
    entity = restClient.getEntity("ksql_logical_cluster", "lksqlc-123", false, false);
    assertEquals("ksql_logical_cluster", entity.getEntity().getTypeName());
    streams = (List<Map<String, Object>>) entity.getEntity().getRelationshipAttribute("streams");
    // 2, not 3: stream-4 from the stale update was not added.
    assertEquals(2, streams.size());

    // Check the first pipeline
    entity = restClient.getEntity("pl_pipeline", "pipeline-123", false, false);
    assertNotNull(entity);
    assertEquals("pipeline123", entity.getEntity().getAttribute("name"));
    activated_streams = (List<Map<String, Object>>) entity.getEntity().getRelationshipAttribute("activated_streams");
    // pipeline-123 still has only stream-1 activated.
    assertEquals(1, activated_streams.size());
  }

  /**
   * Keeps the base registry properties and adds three that turn on the ingestor, name the topic it
   * consumes and set its batch size.
   */
  @Override
  protected Properties getSchemaRegistryProperties() {
    Properties props = super.getSchemaRegistryProperties();
    props.put("catalog.ingestor.enable", true);
    // Given as a list; here it holds only the topic the tests produce to.
    props.put("catalog.ingestor.topics", Collections.singletonList(DEFAULT_TOPIC));
    props.put("catalog.ingestor.batch.size", 1);
    return props;
  }
}
