/*
 * Drives the catalog through Kafka events and checks the result through the REST client. Each test
 * first publishes cluster and topic events, then tag and business metadata (BM) events, and polls
 * until the catalog shows them. It then stops the app, unloads the JanusGraph database, puts a
 * value for catalog.tag.and.bm.reconciliation.map into the app properties, recreates the catalog
 * topic and publishes a second snapshot. After restarting and syncing, the tests compare what the
 * REST client returns with the final state that snapshot describes. The producer config built in
 * setUp is passed to every send and to each topic recreation.
 */
package io.confluent.catalog;

import com.google.common.collect.ImmutableList;

import io.confluent.catalog.atlas.repository.graphdb.janus.CfltAtlasJanusGraphDatabase;
import io.confluent.catalog.ingestion.ClientUtils;
import io.confluent.catalog.ingestion.KafkaUtils;
import io.confluent.catalog.storage.serialization.MetadataRegistryKeySerde;
import io.confluent.catalog.storage.serialization.MetadataRegistryKeySerializer;
import io.confluent.catalog.storage.serialization.MetadataRegistryValueSerde;
import io.confluent.catalog.storage.serialization.MetadataRegistryValueSerializer;
import io.confluent.catalog.util.CatalogEventUtils;
import io.confluent.catalog.web.rest.entities.BusinessMetadataDefResponse;
import io.confluent.catalog.web.rest.entities.BusinessMetadataResponse;
import io.confluent.catalog.web.rest.entities.TagResponse;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;

import org.apache.atlas.model.instance.AtlasEntity;
import org.apache.atlas.model.typedef.AtlasStructDef.AtlasAttributeDef;
import org.apache.groovy.util.Maps;
import org.apache.kafka.test.TestUtils;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Ignore;
import org.junit.Test;

public class DataCatalogTagAndBmReconciliationTest extends DataCatalogTest {

  /**
   * Every event in these tests is produced to this topic. It is also the topic deleted and
   * recreated before each snapshot, so the snapshot is the only content on it when the app
   * restarts.
   */
  private static final String CATALOG_TOPIC = "_catalog";
  public static final String DEFAULT = "default";
  public static final String TOPIC_1 = "topic1";
  public static final String TOPIC_2 = "topic2";
  /**
   * Tags and BMs on topics are addressed as KAFKA_CLUSTER + ":" + topic name, for example
   * "lkc-9999:topic1". setupTopics fetches the kafka_logical_cluster entity by this same string.
   */
  public static final String KAFKA_CLUSTER = "lkc-9999";

  /**
   * Built in setUp for each test, using the metadata-registry key and value serializers.
   */
  private Properties producerConfig;

  /**
   * Builds the producer only after super.setUp() has run, so it reads the inherited
   * bootstrapServers as the base setup leaves it.
   */
  @Override
  @Before
  public void setUp() throws Exception {
    super.setUp();
    producerConfig = ClientUtils.producerConfig(bootstrapServers,
        MetadataRegistryKeySerializer.class, MetadataRegistryValueSerializer.class,
        new Properties());
  }

  @Test
  @Ignore("needs tag and business metadata reconciliation"
      + " (catalog.tag.and.bm.reconciliation.map), which this version of the catalog lacks")
  public void testAddMissing() throws Exception {
    sync();
    setupTopics();

    // Send tag, BM and dummy events
    KafkaUtils.sendRecords(
        producerConfig,
        CATALOG_TOPIC,
        1,
        (short) 1,
        new MetadataRegistryKeySerde(),
        new MetadataRegistryValueSerde(),
        ImmutableList.of(
            CatalogEventUtils.createTagDef(DEFAULT, "PII"),
            CatalogEventUtils.createTag(DEFAULT, "PII", KAFKA_CLUSTER + ":" + TOPIC_1, null),
            CatalogEventUtils.dummy(DEFAULT),
            CatalogEventUtils.dummy(DEFAULT),
            CatalogEventUtils.createBmDef(DEFAULT, "BM_1", Arrays
                .asList(new AtlasAttributeDef("f1", "string"))),
            CatalogEventUtils.createBm(DEFAULT, "BM_1", KAFKA_CLUSTER + ":" + TOPIC_1,
                Maps.of("f1", "v1")),
            CatalogEventUtils.dummy(DEFAULT),
            CatalogEventUtils.dummy(DEFAULT),
            CatalogEventUtils.dummy(DEFAULT)
        )
    );

    // Wait for that to be processed
    TestUtils.waitForCondition(() -> {
      // The expected counts of 1 and 1 match the single tag event and the single BM event sent
      // above, both for topic1.
      List<TagResponse> tags = restClient
          .getTags("kafka_topic", KAFKA_CLUSTER + ":" + TOPIC_1);
      List<BusinessMetadataResponse> bms =
          restClient.getBMs("kafka_topic", KAFKA_CLUSTER + ":" + TOPIC_1);
      return tags.size() == 1 && bms.size() == 1;
    }, "Created Tag And BM");

    // Reset the DB and the topic
    stopAndPrepareReconcile();

    // Send a snapshot
    KafkaUtils.sendRecords(
        producerConfig,
        CATALOG_TOPIC,
        1,
        (short) 1,
        new MetadataRegistryKeySerde(),
        new MetadataRegistryValueSerde(),
        ImmutableList.of(
            CatalogEventUtils.createCluster(DEFAULT, KAFKA_CLUSTER),
            CatalogEventUtils.createTopic(DEFAULT, TOPIC_1, KAFKA_CLUSTER),
            CatalogEventUtils.createTopic(DEFAULT, TOPIC_2, KAFKA_CLUSTER),
            CatalogEventUtils.createTagDef(DEFAULT, "PII"),
            CatalogEventUtils.createTag(DEFAULT, "PII", KAFKA_CLUSTER + ":" + TOPIC_1, null),
            CatalogEventUtils.createTagDef(DEFAULT, "PII2"),
            CatalogEventUtils.createTag(DEFAULT, "PII2", KAFKA_CLUSTER + ":" + TOPIC_1, null),
            CatalogEventUtils.createBmDef(DEFAULT, "BM_1", Arrays
                .asList(new AtlasAttributeDef("f1", "string"))),
            CatalogEventUtils.createBm(DEFAULT, "BM_1", KAFKA_CLUSTER + ":" + TOPIC_1,
                Maps.of("f1", "v1")),
            CatalogEventUtils.createBmDef(DEFAULT, "BM_2", Arrays
                .asList(new AtlasAttributeDef("f1", "string"))),

            CatalogEventUtils.createBm(DEFAULT, "BM_2", KAFKA_CLUSTER + ":" + TOPIC_1,
                Maps.of("f2", "v2")),
            CatalogEventUtils.createBm(DEFAULT, "BM_2", KAFKA_CLUSTER + ":" + TOPIC_2,
                Maps.of("f1", "v2"))
        )
    );

    // Restart the app and sync to force a reconciliation
    restApp.start();
    // The reads below do no polling, so they depend on this sync() having let the restarted app
    // process the snapshot.
    sync();

    // Assert result
    List<TagResponse> tags =
        restClient.getTags("kafka_topic", KAFKA_CLUSTER + ":" + TOPIC_1);
    List<BusinessMetadataResponse> bmTopic1 =
        restClient.getBMs("kafka_topic", KAFKA_CLUSTER + ":" + TOPIC_1);
    List<BusinessMetadataResponse> bmTopic2 =
        restClient.getBMs("kafka_topic", KAFKA_CLUSTER + ":" + TOPIC_2);
    // The count is 2 because the snapshot attaches both PII and PII2 to topic1.
    Assert.assertEquals(2, tags.size());
    Assert.assertEquals(1, bmTopic1.size());
    Assert.assertEquals(1, bmTopic2.size());
  }

  @Test
  @Ignore("needs tag and business metadata reconciliation"
      + " (catalog.tag.and.bm.reconciliation.map), which this version of the catalog lacks")
  public void testRemoveExtra() throws Exception {
    sync();
    setupTopics();
    KafkaUtils.sendRecords(
        producerConfig,
        CATALOG_TOPIC,
        1,
        (short) 1,
        new MetadataRegistryKeySerde(),
        new MetadataRegistryValueSerde(),
        ImmutableList.of(
            CatalogEventUtils.createTagDef(DEFAULT, "PII"),
            CatalogEventUtils.createTag(DEFAULT, "PII", KAFKA_CLUSTER + ":" + TOPIC_1, null),
            CatalogEventUtils.createTagDef(DEFAULT, "PII2"),
            CatalogEventUtils.createTag(DEFAULT, "PII2", KAFKA_CLUSTER + ":" + TOPIC_1, null),
            CatalogEventUtils.deleteTag(DEFAULT, "PII", KAFKA_CLUSTER + ":" + TOPIC_1, null),
            CatalogEventUtils.deleteTagDef(DEFAULT, "PII"),
            //Dummy
            CatalogEventUtils.dummy(DEFAULT),
            CatalogEventUtils.dummy(DEFAULT),
            CatalogEventUtils.createBmDef(DEFAULT, "BM_1", Arrays
                .asList(new AtlasAttributeDef("f1", "string"))),
            CatalogEventUtils
                .createBm(DEFAULT, "BM_1", KAFKA_CLUSTER + ":" + TOPIC_1,
                    Maps.of("f1", "v1")),
            CatalogEventUtils
                .createBm(DEFAULT, "BM_1", KAFKA_CLUSTER + ":" + TOPIC_2,
                    Maps.of("f1", "v1")),
            CatalogEventUtils
                .deleteBm(DEFAULT, "BM_1", KAFKA_CLUSTER + ":" + TOPIC_2,
                    Maps.of("f1", "v1")),
            CatalogEventUtils.dummy(DEFAULT)
        )
    );
    TestUtils.waitForCondition(() -> {
      List<TagResponse> tags =
          restClient.getTags("kafka_topic", KAFKA_CLUSTER + ":" + TOPIC_1);
      List<BusinessMetadataResponse> bmTopic1 =
          restClient.getBMs("kafka_topic", KAFKA_CLUSTER + ":" + TOPIC_1);
      List<BusinessMetadataResponse> bmTopic2 =
          restClient.getBMs("kafka_topic", KAFKA_CLUSTER + ":" + TOPIC_2);
      // The waited-for state is 1 tag (PII2), 1 BM on topic1 and no BM on topic2, matching the net
      // result of the events above.
      return tags.size() == 1 && bmTopic1.size() == 1 & bmTopic2.isEmpty();
    }, "Created Tag And BM");
    // The map set here uses hosts=*, so the restart below runs with the wildcard host value.
    stopAndPrepareReconcile();
    KafkaUtils.sendRecords(
        producerConfig,
        CATALOG_TOPIC,
        1,
        (short) 1,
        new MetadataRegistryKeySerde(),
        new MetadataRegistryValueSerde(),
        ImmutableList.of(
            CatalogEventUtils.createCluster(DEFAULT, KAFKA_CLUSTER),
            CatalogEventUtils.createTopic(DEFAULT, TOPIC_1, KAFKA_CLUSTER),
            CatalogEventUtils.createTopic(DEFAULT, TOPIC_2, KAFKA_CLUSTER),

            CatalogEventUtils.createTagDef(DEFAULT, "PII"),
            CatalogEventUtils.createTag(DEFAULT, "PII", KAFKA_CLUSTER + ":" + TOPIC_1, null),
            CatalogEventUtils.createTagDef(DEFAULT, "PII2"),
            CatalogEventUtils.createTag(DEFAULT, "PII2", KAFKA_CLUSTER + ":" + TOPIC_1, null),
            CatalogEventUtils.deleteTag(DEFAULT, "PII", KAFKA_CLUSTER + ":" + TOPIC_1, null),
            CatalogEventUtils.deleteTagDef(DEFAULT, "PII"),
            CatalogEventUtils.deleteTag(DEFAULT, "PII2", KAFKA_CLUSTER + ":" + TOPIC_1, null),
            CatalogEventUtils.deleteTagDef(DEFAULT, "PII2"),

            CatalogEventUtils.createBmDef(DEFAULT, "BM_1", Arrays
                .asList(new AtlasAttributeDef("f1", "string"))),
            CatalogEventUtils
                .createBm(DEFAULT, "BM_1", KAFKA_CLUSTER + ":" + TOPIC_1,
                    Maps.of("f1", "v1")),
            CatalogEventUtils
                .createBm(DEFAULT, "BM_1", KAFKA_CLUSTER + ":" + TOPIC_2,
                    Maps.of("f1", "v1")),
            CatalogEventUtils
                .deleteBm(DEFAULT, "BM_1", KAFKA_CLUSTER + ":" + TOPIC_2,
                    Maps.of("f1", "v1")),
            CatalogEventUtils
                .deleteBm(DEFAULT, "BM_1", KAFKA_CLUSTER + ":" + TOPIC_1,
                    Maps.of("f1", "v1"))
        )
    );
    restApp.start();
    // The assertions that follow read the catalog once, right after this sync, with no retry.
    sync();
    List<TagResponse> tags =
        restClient.getTags("kafka_topic", KAFKA_CLUSTER + ":" + TOPIC_1);
    List<BusinessMetadataResponse> bmTopic1 =
        restClient.getBMs("kafka_topic", KAFKA_CLUSTER + ":" + TOPIC_1);
    List<BusinessMetadataResponse> bmTopic2 =
        restClient.getBMs("kafka_topic", KAFKA_CLUSTER + ":" + TOPIC_2);
    // The list is empty because the snapshot deletes PII before PII2, and deletes both tag
    // definitions.
    Assert.assertTrue(tags.isEmpty());
    // BM_1 on topic1 existed in the first state, and only the snapshot's last event removes it.
    Assert.assertTrue(bmTopic1.isEmpty());
    Assert.assertTrue(bmTopic2.isEmpty());
  }


  @Test
  @Ignore("needs tag and business metadata reconciliation"
      + " (catalog.tag.and.bm.reconciliation.map), which this version of the catalog lacks")
  public void testConflictUpdate() throws Exception {
    sync();
    setupTopics();

    // Send BM and BM def events
    KafkaUtils.sendRecords(
        producerConfig,
        CATALOG_TOPIC,
        1,
        (short) 1,
        new MetadataRegistryKeySerde(),
        new MetadataRegistryValueSerde(),
        ImmutableList.of(
            // BM 1
            CatalogEventUtils.createBmDef(DEFAULT, "BM_1", Arrays
                .asList(new AtlasAttributeDef("f1", "string"))),
            CatalogEventUtils.createBm(DEFAULT, "BM_1", KAFKA_CLUSTER + ":" + TOPIC_1,
                Maps.of("f1", "v1")),
            CatalogEventUtils
                .updateBm(DEFAULT, "BM_1", KAFKA_CLUSTER + ":" + TOPIC_1, Maps.of("f1", "v1"),
                    Maps.of("f1", "v2")),
            CatalogEventUtils.dummy(DEFAULT),
            // BM 2
            CatalogEventUtils.createBmDef(DEFAULT, "BM_2", Arrays
                .asList(new AtlasAttributeDef("b2", "string"))),
            CatalogEventUtils.createBm(DEFAULT, "BM_2", KAFKA_CLUSTER + ":" + TOPIC_2,
                Maps.of("b2", "v1")),
            CatalogEventUtils.dummy(DEFAULT),
            CatalogEventUtils
                .updateBm(DEFAULT, "BM_2",
                    KAFKA_CLUSTER + ":" + TOPIC_2,
                    Maps.of("b2", "v1"),
                    Maps.of("b2", "v3")),

            CatalogEventUtils.dummy(DEFAULT),
            CatalogEventUtils.updateBmDef(
                DEFAULT,
                "BM_2",
                Arrays
                    .asList(new AtlasAttributeDef("b2", "string")),
                Arrays.asList(
                    new AtlasAttributeDef("b2", "string"),
                    new AtlasAttributeDef("b4", "string")
                )),
            CatalogEventUtils.updateBmDef(
                DEFAULT,
                "BM_1",
                Arrays
                    .asList(new AtlasAttributeDef("f1", "string")),
                Arrays.asList(
                    new AtlasAttributeDef("f1", "string"),
                    new AtlasAttributeDef("a1", "string")
                )),
            CatalogEventUtils.dummy(DEFAULT)
        )
    );

    // Wait for that to be processed
    TestUtils.waitForCondition(() -> {
      List<BusinessMetadataResponse> bmTopic1 =
          restClient.getBMs("kafka_topic", KAFKA_CLUSTER + ":" + TOPIC_1);
      List<BusinessMetadataResponse> bmTopic2 =
          restClient.getBMs("kafka_topic", KAFKA_CLUSTER + ":" + TOPIC_2);
      // getBMDefs returns a list per name; the condition expects exactly one definition for each.
      List<BusinessMetadataDefResponse> bmDef1 = restClient.getBMDefs("BM_1");
      List<BusinessMetadataDefResponse> bmDef2 = restClient.getBMDefs("BM_2");
      // Waits for BM_1.f1=v2, BM_2.b2=v3, a1 on the BM_1 definition and b4 on the BM_2 definition.
      // Each check matches the last matching event sent above.
      return bmTopic1.size() == 1 & Objects.equals(bmTopic1.get(0).getAttribute("f1"), "v2") &
          bmTopic2.size() == 1 & Objects
          .equals(bmTopic2.get(0).getAttribute("b2"), "v3") &
          bmDef1.size() == 1 & bmDef1.get(0).hasAttribute("a1") &
          bmDef2.size() == 1 & bmDef2.get(0).hasAttribute("b4");
    }, "BM and BMDef updated");

    // Reset the DB and the topic
    stopAndPrepareReconcile();

    // Send another snapshot with conflict
    KafkaUtils.sendRecords(
        producerConfig,
        CATALOG_TOPIC,
        1,
        (short) 1,
        new MetadataRegistryKeySerde(),
        new MetadataRegistryValueSerde(),
        ImmutableList.of(
            CatalogEventUtils.createCluster(DEFAULT, KAFKA_CLUSTER),
            CatalogEventUtils.createTopic(DEFAULT, TOPIC_1, KAFKA_CLUSTER),
            CatalogEventUtils.createTopic(DEFAULT, TOPIC_2, KAFKA_CLUSTER),

            // BM1
            CatalogEventUtils.createBmDef(DEFAULT, "BM_1", Arrays
                .asList(new AtlasAttributeDef("f1", "string"))),
            CatalogEventUtils.createBm(DEFAULT, "BM_1", KAFKA_CLUSTER + ":" + TOPIC_1,
                Maps.of("f1", "v1")), //By default we send the original attributes, we will have a conflict between local/vs remote
            CatalogEventUtils
                .updateBm(DEFAULT, "BM_1", KAFKA_CLUSTER + ":" + TOPIC_1, Maps.of("f1", "v1"),
                    Maps.of("f1", "v2")),
            CatalogEventUtils
                .updateBm(DEFAULT, "BM_1", KAFKA_CLUSTER + ":" + TOPIC_1, Maps.of("f1", "v2"),
                    Maps.of("f1", "v3")),
            // BM_2
            CatalogEventUtils.createBmDef(DEFAULT, "BM_2", Arrays
                .asList(new AtlasAttributeDef("b2", "string"))),
            CatalogEventUtils.createBm(DEFAULT, "BM_2", KAFKA_CLUSTER + ":" + TOPIC_2,
                Maps.of("b2", "v1")),
            CatalogEventUtils
                .updateBm(DEFAULT, "BM_2", KAFKA_CLUSTER + ":" + TOPIC_2, Maps.of("b2", "v1"),
                    Maps.of("b2", "v2")),
            CatalogEventUtils
                .updateBm(DEFAULT, "BM_2", KAFKA_CLUSTER + ":" + TOPIC_2, Maps.of("b2", "v1"),
                    Maps.of("b2", "v3")),
            CatalogEventUtils.updateBmDef(
                DEFAULT,
                "BM_2",
                Arrays
                    .asList(new AtlasAttributeDef("b2", "string")),
                Arrays.asList(
                    new AtlasAttributeDef("b2", "string"),
                    new AtlasAttributeDef("b3", "string")
                )),
            CatalogEventUtils.updateBmDef(
                DEFAULT,
                "BM_2",
                Arrays
                    .asList(new AtlasAttributeDef("b2", "string")),
                Arrays.asList(
                    new AtlasAttributeDef("b2", "string"),
                    new AtlasAttributeDef("b4", "string")
                )),
            CatalogEventUtils.updateBmDef(
                DEFAULT,
                "BM_1",
                Arrays
                    .asList(new AtlasAttributeDef("f1", "string")),
                Arrays.asList(
                    new AtlasAttributeDef("f1", "string"),
                    new AtlasAttributeDef("a1", "string")
                )),
            CatalogEventUtils.updateBmDef(
                DEFAULT,
                "BM_1",
                Arrays.asList(new AtlasAttributeDef("f1", "string"),
                    new AtlasAttributeDef("a1", "string")),
                Arrays.asList(
                    new AtlasAttributeDef("f1", "string"),
                    new AtlasAttributeDef("a1", "string"),
                    new AtlasAttributeDef("a2", "string")
                )
            )
        )
    );

    // Restart the app and sync to force a reconciliation
    restApp.start();
    // Reconciliation is checked only by the direct reads below, so this sync() must have processed
    // the snapshot before they run.
    sync();

    // Assert result
    List<BusinessMetadataResponse> bmTopic1 =
        restClient.getBMs("kafka_topic", KAFKA_CLUSTER + ":" + TOPIC_1);
    List<BusinessMetadataResponse> bmTopic2 =
        restClient.getBMs("kafka_topic", KAFKA_CLUSTER + ":" + TOPIC_2);

    List<BusinessMetadataDefResponse> bmDef1 = restClient.getBMDefs("BM_1");
    List<BusinessMetadataDefResponse> bmDef2 = restClient.getBMDefs("BM_2");

    // One BM on topic1 is expected even though the snapshot holds three BM_1 events for it: one
    // create and two updates.
    Assert.assertEquals(1, bmTopic1.size());
    // In the snapshot BM_1.f1 goes from v1 to v2, then from v2 to v3. The expected v3 is the
    // snapshot's final value, not the v2 of the first state.
    Assert.assertEquals("v3", bmTopic1.get(0).getAttribute("f1"));
    Assert.assertEquals(1, bmTopic2.size());
    // In the snapshot BM_2.b2 goes from v1 to v2. The next update names v1 as its old value, not
    // the current v2, and sets v3. The expected value is v3, from that last update.
    Assert.assertEquals("v3", bmTopic2.get(0).getAttribute("b2"));
    Assert.assertEquals(1, bmDef1.size());
    // The BM_1 definition in the snapshot goes from [f1] to [f1, a1], then from [f1, a1] to [f1,
    // a1, a2]. Both a1 and a2 are expected.
    Assert.assertTrue(bmDef1.get(0).hasAttribute("a1"));
    Assert.assertTrue(bmDef1.get(0).hasAttribute("a2"));
    Assert.assertEquals(1, bmDef2.size());
    // Both BM_2 definition updates in the snapshot start from [b2]. The first targets [b2, b3] and
    // the later one [b2, b4]. The result must have b4 and must not have b3, matching the later
    // update.
    Assert.assertTrue(bmDef2.get(0).hasAttribute("b4"));
    Assert.assertFalse(bmDef2.get(0).hasAttribute("b3"));
  }


  @Test
  public void testNoReconcileIfHostNotMatch() throws Exception {
    sync();

    // Create cluster and topics
    setupTopics();

    //Create Tag for topic 2
    KafkaUtils.sendRecords(
        producerConfig,
        CATALOG_TOPIC,
        1,
        (short) 1,
        new MetadataRegistryKeySerde(),
        new MetadataRegistryValueSerde(),
        ImmutableList.of(
            CatalogEventUtils.createTagDef(DEFAULT, "PII"),
            CatalogEventUtils.dummy(DEFAULT),
            CatalogEventUtils.createTag(DEFAULT, "PII", KAFKA_CLUSTER + ":" + TOPIC_2, null)
        )
    );

    // Wait for that to be processed
    TestUtils.waitForCondition(() -> {
      List<TagResponse> tags = restClient
          .getTags("kafka_topic", KAFKA_CLUSTER + ":" + TOPIC_2);
      // One tag on topic2 means PII was applied before the app is stopped.
      return tags.size() == 1;
    }, "Created tag");

    // Reset the DB and the topic, with a reconciliation map that matches no host
    restApp.stop();
    CfltAtlasJanusGraphDatabase.unload();
    restApp.prop.put("catalog.tag.and.bm.reconciliation.map", "hosts=invalid-host;tenants=default");
    ClientUtils.deleteAndRecreateTopic(CATALOG_TOPIC, 1, (short) 1, producerConfig);

    // Send a snapshot with missing tag
    KafkaUtils.sendRecords(
        producerConfig,
        CATALOG_TOPIC,
        1,
        (short) 1,
        new MetadataRegistryKeySerde(),
        new MetadataRegistryValueSerde(),
        ImmutableList.of(
            CatalogEventUtils.createCluster(DEFAULT, KAFKA_CLUSTER),
            CatalogEventUtils.createTopic(DEFAULT, TOPIC_1, KAFKA_CLUSTER),
            CatalogEventUtils.createTopic(DEFAULT, TOPIC_2, KAFKA_CLUSTER),
            CatalogEventUtils.createTagDef(DEFAULT, "PII"),
            CatalogEventUtils.createTag(DEFAULT, "PII", KAFKA_CLUSTER + ":" + TOPIC_1, null),
            CatalogEventUtils.createTag(DEFAULT, "PII", KAFKA_CLUSTER + ":" + TOPIC_2, null)
        )
    );

    // Restart restapp and sync
    restApp.start();
    sync();

    // Assert that no tag was set
    List<TagResponse> tags = restClient.getTags("kafka_topic", KAFKA_CLUSTER + ":" + TOPIC_1);
    // Only topic1 is checked; the PII tag that the snapshot also names for topic2 is not asserted
    // here.
    Assert.assertEquals(0, tags.size());

  }

  /**
   * The steps run in this order: stop the app, unload the JanusGraph database, set the
   * reconciliation map to hosts=*;tenants=default, then delete and recreate CATALOG_TOPIC. The app
   * is not restarted here. Callers first send the snapshot to the fresh topic, then call
   * restApp.start() and sync(). The map is written into restApp.prop while the app is stopped,
   * ahead of that start.
   */
  public void stopAndPrepareReconcile() throws Exception {
    restApp.stop();
    CfltAtlasJanusGraphDatabase.unload();
    restApp.prop.put("catalog.tag.and.bm.reconciliation.map", "hosts=*;tenants=default");
    ClientUtils.deleteAndRecreateTopic(CATALOG_TOPIC, 1, (short) 1, producerConfig);
  }

  /**
   * Publishes the cluster and both topics. It waits a fixed time, then checks that the logical
   * cluster entity exists with its two topics. Tests call it after their first sync() and before
   * any tag or BM event that names these topics.
   */
  public void setupTopics() throws Exception {
    KafkaUtils.sendRecords(
        producerConfig,
        CATALOG_TOPIC,
        1,
        (short) 1,
        new MetadataRegistryKeySerde(),
        new MetadataRegistryValueSerde(),
        ImmutableList.of(
            CatalogEventUtils.createCluster(DEFAULT, KAFKA_CLUSTER),
            CatalogEventUtils.createTopic(DEFAULT, TOPIC_1, KAFKA_CLUSTER),
            CatalogEventUtils.createTopic(DEFAULT, TOPIC_2, KAFKA_CLUSTER)
        )
    );

    // A fixed five-second pause replaces polling. If ingestion takes longer, the entity lookup and
    // the assertions below fail.
    Thread.sleep(5000);
    // Get logical cluster
    AtlasEntity.AtlasEntityWithExtInfo entity =
        restClient.getEntity("kafka_logical_cluster", "lkc-9999", false, false);
    // The lookup uses the literal "lkc-9999", the same value as KAFKA_CLUSTER.
    Assert.assertEquals("kafka_logical_cluster", entity.getEntity().getTypeName());

    // Assert it has 2 topics
    List<Map<String, Object>> topics =
        (List<Map<String, Object>>) entity.getEntity().getRelationshipAttribute("topics");
    Assert.assertEquals(2, topics.size());
  }

  /**
   * Starts from the inherited properties and adds ingestor settings: ingestion turned on, a
   * one-element topic list holding "_catalog-ingest", and a batch size of 1. The events in these
   * tests are produced to CATALOG_TOPIC, not to that topic.
   */
  @Override
  protected Properties getSchemaRegistryProperties() {
    Properties props = super.getSchemaRegistryProperties();
    props.put("catalog.ingestor.enable", true);
    props.put("catalog.ingestor.topics", Collections.singletonList("_catalog-ingest"));
    props.put("catalog.ingestor.batch.size", 1);
    return props;
  }
}
