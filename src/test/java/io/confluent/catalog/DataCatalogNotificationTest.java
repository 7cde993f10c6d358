/*
 * Integration tests for the catalog's entity notification path, from input to published output.
 * The input is either CloudEvents carrying protobuf metadata changes, produced onto the
 * "_catalog-ingest" topic, or schemas registered through the REST app. A string consumer on
 * "_confluent-catalog-entities" reads the resulting Atlas entity notifications and checks each
 * one's key, "tenant" header, entity type name and relationship attributes. setUp gives each test
 * a fresh consumer and tearDown closes it, while one static WireMock server spans the whole class.
 * Snapshot checks post an entity snapshot and expect the same entities again, and the remaining
 * tests take the listener or Kafka notifier from the hook's injector to check per-tenant locking
 * and exception propagation.
 */
package io.confluent.catalog;

import static org.mockito.Mockito.any;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.github.tomakehurst.wiremock.WireMockServer;
import com.google.common.collect.ImmutableList;
import com.google.inject.Injector;

import io.cloudevents.CloudEvent;
import io.confluent.catalog.client.rest.CatalogRestService;
import io.confluent.catalog.hook.SchemaAtlasHook;
import io.confluent.catalog.ingestion.ClientUtils;
import io.confluent.catalog.ingestion.KafkaUtils;
import io.confluent.catalog.ingestion.event.CloudEventSerde;
import io.confluent.catalog.ingestion.event.EventSerializer;
import io.confluent.catalog.notification.EntityNotificationListenerV2;
import io.confluent.catalog.notification.MultiTenantKafkaNotification;
import io.confluent.catalog.util.Pair;
import io.confluent.kafka.schemaregistry.client.rest.utils.UrlList;
import io.confluent.protobuf.events.catalog.v1.MetadataChange;
import io.confluent.protobuf.events.catalog.v1.MetadataEvent;
import io.confluent.protobuf.events.catalog.v1.OpType;
import io.confluent.protobuf.events.catalog.v1.TopicMetadata;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import javax.inject.Inject;

import org.apache.atlas.discovery.AtlasDiscoveryService;
import org.apache.atlas.exception.AtlasBaseException;
import org.apache.atlas.model.instance.AtlasEntity;
import org.apache.atlas.model.notification.EntityNotification.EntityNotificationV2;
import org.apache.atlas.notification.AtlasNotificationMessageDeserializer;
import org.apache.atlas.notification.NotificationException;
import org.apache.atlas.notification.NotificationInterface;
import org.apache.commons.lang.StringUtils;
import org.apache.kafka.clients.consumer.ConsumerConfig;
import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.ConsumerRecords;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.clients.producer.Producer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.common.serialization.Serdes;
import org.apache.kafka.common.serialization.StringSerializer;
import org.apache.kafka.streams.KeyValue;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class DataCatalogNotificationTest extends DataCatalogTest {

  /**
   * Fixed port for the class-wide WireMock server, so initClass fails if another process already
   * holds 8088.
   */
  private static final int LOCAL_PORT = 8088;

  /**
   * Static so that one server serves every test: started once in initClass and stopped once in
   * shutDown.
   */
  private static WireMockServer wireMockServer;

  /**
   * Recreated in every setUp and closed in tearDown, so each test polls with its own consumer
   * instance.
   */
  private KafkaConsumer<String, String> consumer;

  private static AtlasEntity atlasEntity;

  @BeforeClass
  public static void initClass() {
    // Runs once before any test, so the server is already listening when the first setUp runs.
    wireMockServer = new WireMockServer(LOCAL_PORT);
    wireMockServer.start();
  }

  @Before
  @Override
  @Inject
  public void setUp() throws Exception {
    // The base setup runs first, and the consumer built below reads bootstrapServers from the base
    // class.
    super.setUp();

    Properties consumerProps = new Properties();
    consumerProps.put(ConsumerConfig.BOOTSTRAP_SERVERS_CONFIG, bootstrapServers);
    consumerProps.put(ConsumerConfig.GROUP_ID_CONFIG, "test-consumer-1");
    consumerProps.put(ConsumerConfig.KEY_DESERIALIZER_CLASS_CONFIG,
        "org.apache.kafka.common.serialization.StringDeserializer");
    consumerProps.put(ConsumerConfig.VALUE_DESERIALIZER_CLASS_CONFIG,
        "org.apache.kafka.common.serialization.StringDeserializer");
    // With "earliest", a group that has no committed offset starts at the beginning of the topic,
    // so notifications written before partition assignment still reach the first poll.
    consumerProps.put(ConsumerConfig.AUTO_OFFSET_RESET_CONFIG, "earliest");
    consumer = new KafkaConsumer<>(consumerProps);

    // The topic the notification side publishes entity notifications to; every test reads its
    // results from here.
    consumer.subscribe(Arrays.asList("_confluent-catalog-entities"));

    atlasEntity = mock(AtlasEntity.class);


  }

  @After
  @Override
  public void tearDown() throws Exception {
    super.tearDown();
    // The consumer is closed after the base teardown, in the reverse of the order setUp built
    // things.
    consumer.close();
  }


  @AfterClass
  public static void shutDown() {
    wireMockServer.stop();
  }

  @Override
  protected Properties getSchemaRegistryProperties() {
    // Extends the base registry settings with the ingestor and notification options these tests
    // depend on.
    Properties prop = super.getSchemaRegistryProperties();
    // Turns on the ingestor, which consumes "_catalog-ingest" and takes batches of size 1.
    prop.put("catalog.ingestor.enable", true);
    prop.put("catalog.ingestor.topics",
        Collections.singletonList("_catalog-ingest"));
    prop.put("catalog.ingestor.batch.size", 1);
    // Turns on notifications, designating host "schema-registry-0" and setting host.name to
    // "schema-registry-0.local".
    prop.setProperty("catalog.notifications.enable", "true");
    prop.setProperty("catalog.notifications.designated.host", "schema-registry-0");
    prop.setProperty("host.name", "schema-registry-0.local");
    return prop;
  }

  @Test
  public void testTopicAndCluster() throws Exception {
    sync();

    // Must equal the topic listed in catalog.ingestor.topics, or the events below are never
    // ingested.
    String DEFAULT_TOPIC = "_catalog-ingest";
    Properties producerConfig =
        ClientUtils.producerConfig(bootstrapServers, StringSerializer.class,
            EventSerializer.class, new Properties());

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

    // One change from source "lkc-9999" carries two topic events (abc and xyz); change2 below adds
    // a third (def), so three topics are created in all.
    MetadataChange change1 = MetadataChange.newBuilder()
        .setSource("lkc-9999")
        .setOp(OpType.CREATE)
        .addEvents(event1)
        .addEvents(event2)
        .build();

    // Wraps the serialized protobuf change as the data of a v1 CloudEvent of type "kafka_topic".
    CloudEvent cloudEvent1 = io.cloudevents.core.builder.CloudEventBuilder.v1()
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

    CloudEvent cloudEvent2 = io.cloudevents.core.builder.CloudEventBuilder.v1()
        .withId(UUID.randomUUID().toString())
        .withSource(new URI("lkc-9999"))
        .withType("kafka_topic")
        .withData(change2.toByteArray())
        .build();


    // The "_lsrc" header names the tenant ("default"), and the notifications read back are
    // expected to carry that same value as their key and "tenant" header.
    Map<String, byte[]> headers = new HashMap<>();
    headers.put("_lsrc",
        "default".getBytes(StandardCharsets.UTF_8));


    // Sends both events under key "hi" with the same tenant header, through the String key serde
    // and the CloudEvent value serde.
    KafkaUtils.sendRecordsWithHeaders(
        producerConfig,
        DEFAULT_TOPIC,
        3,
        (short) 1,
        Serdes.String(),
        new CloudEventSerde(),
        ImmutableList.of(
            new Pair(new KeyValue<String, CloudEvent>("hi", cloudEvent1), headers),
            new Pair(new KeyValue<String, CloudEvent>("hi", cloudEvent2), headers))
    );

    // The counters track notifications by entity type: 3 topic notifications (abc, xyz, def) and 4
    // logical-cluster notifications are expected.
    int kafkaCount = 0;
    int topicCount = 0;

    // Gives up after 30 s; the loop stops as soon as both targets are met.
    long timeoutTime = System.currentTimeMillis() + 30000;

    AtlasNotificationMessageDeserializer deserializer =
        NotificationInterface.NotificationType.ENTITIES.getDeserializer();
    // All records of a poll are counted, even past the target, so surplus notifications in the
    // same batch make the exact asserts below fail.
    while ((kafkaCount < 4 || topicCount < 3) && System.currentTimeMillis() < timeoutTime) {
      ConsumerRecords<String, String> records = consumer.poll(100);
      for (ConsumerRecord<String, String> record : records) {
        // Every notification must be keyed by tenant and carry a "tenant" header with the same
        // value.
        Assert.assertEquals("default", record.key());
        Assert.assertEquals("default", new String(
            record.headers().lastHeader("tenant").value()));
        EntityNotificationV2 message = (EntityNotificationV2) deserializer.deserialize(record.value());
        String typeName = message.getEntity().getTypeName();
        // Type names other than the two counted here fall through and are ignored.
        switch (typeName) {
          case "kafka_logical_cluster":
            kafkaCount++;
            break;
          case "kafka_topic":
            topicCount++;
            checkRelationAttribute(message, "logical_cluster");
            break;
        }
      }
    }
    // Exact equality, so both missing and duplicated notifications fail the test.
    Assert.assertEquals(3, topicCount);
    Assert.assertEquals(4, kafkaCount);

    sync();

    timeoutTime = System.currentTimeMillis() + 30000;

    Map<String, String> headerProperties =  new HashMap<>();;
    headerProperties.put("Content-Type", "application/vnd.schemaregistry.v1+json");
    headerProperties.put("tenant", "default");

    // Requests a snapshot for tenant "default", which is expected to republish that tenant's
    // entities onto the notification topic.
    restClient.postEntitySnapshot("default", headerProperties);
    int count = 0;
    int entityCount = 0;
    kafkaCount = 0;
    topicCount = 0;
    // The loop ends on the total record count rather than on per-type counts, so any type,
    // including cf_tenant, counts toward the 5.
    while (count < 5 && System.currentTimeMillis() < timeoutTime) {
      ConsumerRecords<String, String> records = consumer.poll(1000);
      for (ConsumerRecord<String, String> record : records) {
        Assert.assertEquals("default", record.key());
        Assert.assertEquals("default", new String(
            record.headers().lastHeader("tenant").value()));
        EntityNotificationV2 message = (EntityNotificationV2) deserializer.deserialize(record.value());
        String typeName = message.getEntity().getTypeName();
        count++;
        switch (typeName) {
          case "kafka_logical_cluster":
            kafkaCount++;
            break;
          case "kafka_topic":
            topicCount++;
            checkRelationAttribute(message, "logical_cluster");
            break;
          case "cf_tenant":
            entityCount++;
            break;
        }
      }
    }
    // The 5 records are expected to be 1 tenant, 1 logical cluster and the same 3 topics, so the
    // snapshot carries the cluster once where the ingest run produced 4 cluster notifications.
    Assert.assertEquals(5, count);
    Assert.assertEquals(1, entityCount);
    Assert.assertEquals(1, kafkaCount);
    Assert.assertEquals(3, topicCount);

  }

  @Test
  public void testForwardingHostName() {
    // The host is the designated host "schema-registry-0" joined to host.name
    // "schema-registry-0.local".
    String expectedHostName = "https://schema-registry-0.schema-registry-0.local";
    String baseUrl = "https://schema-registry-0.schema-registry-0.local";

    // Create a restClient object with the base URL
    restClient = new CatalogRestService(new UrlList(baseUrl));

    // Get the actual host name from the current base URL
    String actualHostName = restClient.getBaseUrls().current();

    // Assert that the actual host name is equal to the expected host name
    Assert.assertEquals(expectedHostName, actualHostName);
  }

  @Test
  public void testSchemaNotification() throws Exception {

    String subject1 = "testTopic1";
    int schemasInSubject1 = 1;
    // Only one random JSON schema is used, so each entity type below is expected exactly once.
    List<String> allSchemasInSubject1 = DataCatalogBasicTest.getRandomJsonSchemas(schemasInSubject1);

    int schemaIdCounter = 1;
    for (int i = 0; i < schemasInSubject1; i++) {
      String schema = allSchemasInSubject1.get(i);
      // The expected ids start at 1, so this check relies on the registry holding no schemas
      // before this test.
      registerAndVerifySchema(restApp.restClient, schema, "JSON", schemaIdCounter,
          subject1);
      schemaIdCounter++;
    }

    sync();

    int totalRecords = 0;
    long timeoutTime = System.currentTimeMillis() + 30000;

    AtlasNotificationMessageDeserializer deserializer =
        NotificationInterface.NotificationType.ENTITIES.getDeserializer();
    // The set is filled only in the snapshot loop further down, where it counts the distinct
    // entity types replayed.
    HashSet<String> entitySet = new HashSet<>();
    // The switch is keyed on the running record count, which asserts a fixed arrival order:
    // primitive, field, record, schema, subject version, then tenant.
    while (totalRecords < 6 && System.currentTimeMillis() < timeoutTime) {
      ConsumerRecords<String, String> records = consumer.poll(100);
      for (ConsumerRecord<String, String> record : records) {
        Assert.assertEquals("default", record.key());
        Assert.assertEquals("default", new String(
            record.headers().lastHeader("tenant").value()));
        totalRecords++;
        EntityNotificationV2 message = (EntityNotificationV2) deserializer.deserialize(record.value());
        String typeName = message.getEntity().getTypeName();
        switch (totalRecords) {
          case 1:
            Assert.assertEquals("sr_primitive", typeName);
            checkAttribute(message, "type", "string");
            // The primitive's name must be exactly the empty string, while the non-null check
            // inside checkAttribute still applies.
            checkAttribute(message, "name", "");
            checkAttribute(message, "context", ".");
            checkRelationAttribute(message, "field");
            break;
          case 2:
            Assert.assertEquals("sr_field", typeName);
            // Passing null only requires that the field has some name, since the value is left
            // unchecked.
            checkAttribute(message, "name", null);
            checkAttribute(message, "context", ".");
            checkRelationAttribute(message, "type");
            checkRelationAttribute(message, "record");
            break;
          case 3:
            Assert.assertEquals("sr_record", typeName);
            checkRelationAttribute(message, "fields");
            checkRelationAttribute(message, "schema");
            break;
          case 4:
            Assert.assertEquals("sr_schema", typeName);
            checkAttribute(message, "name", "");
            checkAttribute(message, "context", ".");
            checkAttribute(message, "schemaType", "JSON");
            checkRelationAttribute(message, "types");
            break;
          case 5:
            Assert.assertEquals("sr_subject_version", typeName);
            checkAttribute(message, "name", "testTopic1");
            checkAttribute(message, "context", ".");
            checkAttribute(message, "schemaType", "JSON");
            // Compared with the Integer 1, so the attribute must deserialize as an Integer; a Long
            // holding 1 would fail assertEquals.
            checkAttribute(message, "version", 1);
            checkRelationAttribute(message, "schema");
            break;
          case 6:
            Assert.assertEquals("cf_tenant", typeName);
            break;
        }
      }
    }
    Assert.assertEquals(6, totalRecords);

    sync();

    timeoutTime = System.currentTimeMillis() + 30000;

    Map<String, String> headerProperties =  new HashMap<>();;
    headerProperties.put("Content-Type", "application/vnd.schemaregistry.v1+json");
    headerProperties.put("tenant", "default");

    // After the snapshot the same six entities are expected again, but here the order is not
    // asserted; each is matched by its type name instead.
    restClient.postEntitySnapshot("default", headerProperties);
    totalRecords = 0;
    List<String> typeList = new ArrayList<>();

    while (totalRecords < 6 && System.currentTimeMillis() < timeoutTime) {
      ConsumerRecords<String, String> records = consumer.poll(100);
      for (ConsumerRecord<String, String> record : records) {
        Assert.assertEquals("default", record.key());
        Assert.assertEquals("default", new String(
            record.headers().lastHeader("tenant").value()));
        totalRecords++;

        EntityNotificationV2 message = (EntityNotificationV2) deserializer.deserialize(record.value());
        String typeName = message.getEntity().getTypeName();
        switch (typeName) {
          case "sr_primitive":
            checkAttribute(message, "type", "string");
            checkAttribute(message, "name", "");
            checkAttribute(message, "context", ".");
            checkRelationAttribute(message, "field");
            entitySet.add(typeName);
            break;
          case "sr_field":
            checkAttribute(message, "name", null);
            checkAttribute(message, "context", ".");
            checkRelationAttribute(message, "type");
            checkRelationAttribute(message, "record");
            entitySet.add(typeName);
            break;
          case "sr_record":
            checkRelationAttribute(message, "fields");
            checkRelationAttribute(message, "schema");
            entitySet.add(typeName);
            break;
          case "sr_schema":
            checkAttribute(message, "name", "");
            checkAttribute(message, "context", ".");
            checkAttribute(message, "schemaType", "JSON");
            checkRelationAttribute(message, "types");
            entitySet.add(typeName);
            break;
          case "sr_subject_version":
            checkAttribute(message, "name", "testTopic1");
            checkAttribute(message, "context", ".");
            checkAttribute(message, "schemaType", "JSON");
            checkAttribute(message, "version", 1);
            checkRelationAttribute(message, "schema");
            entitySet.add(typeName);
            break;
          case "cf_tenant":
            entitySet.add(typeName);
            break;
        }
      }
    }
    Assert.assertEquals(6, totalRecords);
    // Six records spread over six distinct types means each of the six types arrived exactly once.
    Assert.assertEquals(6, entitySet.size());
  }

  @Test
  public void testLock() throws Exception {
    sync();
    // The hook is read from the registry properties under the key "hook", and its Guice injector
    // supplies the listener and notifier used in the tests below.
    SchemaAtlasHook hook =
        (SchemaAtlasHook) metadataRegistry.getSchemaRegistry().properties().get("hook");
    Injector injector = hook.getInjector();
    EntityNotificationListenerV2 entityNotificationListenerV2 =
        injector.getInstance(EntityNotificationListenerV2.class);

    String DEFAULT_TOPIC = "_catalog-ingest";
    Properties producerConfig =
        ClientUtils.producerConfig(bootstrapServers, StringSerializer.class,
            EventSerializer.class, new Properties());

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

    CloudEvent cloudEvent2 = io.cloudevents.core.builder.CloudEventBuilder.v1()
        .withId(UUID.randomUUID().toString())
        .withSource(new URI("lkc-9999"))
        .withType("kafka_topic")
        .withData(change2.toByteArray())
        .build();

    // Tenant "tenant1" is locked before any event is sent, so the send below happens while the
    // lock is held.
    entityNotificationListenerV2.lock("tenant1");

    Map<String, byte[]> headers = new HashMap<>();
    Map<String, byte[]> headers2 = new HashMap<>();
    // The two header maps differ only in tenant, letting the same event be sent once for a locked
    // tenant and once for an unlocked one.
    headers.put("_lsrc",
        "tenant1".getBytes(StandardCharsets.UTF_8));
    headers2.put("_lsrc",
        "tenant2".getBytes(StandardCharsets.UTF_8));

    KafkaUtils.sendRecordsWithHeaders(
        producerConfig,
        DEFAULT_TOPIC,
        3,
        (short) 1,
        Serdes.String(),
        new CloudEventSerde(),
        ImmutableList.of(
            new Pair(new KeyValue<String, CloudEvent>("hi", cloudEvent2), headers))
    );

    int kafkaCount = 0;
    int topicCount = 0;
    long timeoutTime = System.currentTimeMillis() + 30000;

    AtlasNotificationMessageDeserializer deserializer =
        NotificationInterface.NotificationType.ENTITIES.getDeserializer();
    // While tenant1 is locked this loop is expected to run for the full 30 s and read nothing; any
    // record that does arrive must still be keyed "tenant1".
    while ((kafkaCount < 2 || topicCount < 1) && System.currentTimeMillis() < timeoutTime) {
      ConsumerRecords<String, String> records = consumer.poll(100);
      for (ConsumerRecord<String, String> record : records) {
        Assert.assertEquals("tenant1", record.key());
        Assert.assertEquals("tenant1", new String(
            record.headers().lastHeader("tenant").value()));
        EntityNotificationV2 message = (EntityNotificationV2) deserializer.deserialize(record.value());
        String typeName = message.getEntity().getTypeName();
        switch (typeName) {
          case "kafka_logical_cluster":
            kafkaCount++;
            break;
          case "kafka_topic":
            topicCount++;
            checkRelationAttribute(message, "logical_cluster");
            break;
        }
      }
    }
    // Zero counts show that notifications for a locked tenant are held back rather than published.
    Assert.assertEquals(0, topicCount);
    Assert.assertEquals(0, kafkaCount);

    // Tenant2 was never locked, so the same event sent for tenant2 is expected to produce 2
    // logical-cluster notifications and 1 topic notification.
    KafkaUtils.sendRecordsWithHeaders(
        producerConfig,
        DEFAULT_TOPIC,
        3,
        (short) 1,
        Serdes.String(),
        new CloudEventSerde(),
        ImmutableList.of(
            new Pair(new KeyValue<String, CloudEvent>("hi", cloudEvent2), headers2))
    );

    kafkaCount = 0;
    topicCount = 0;
    timeoutTime = System.currentTimeMillis() + 30000;

    while ((kafkaCount < 2 || topicCount < 1) && System.currentTimeMillis() < timeoutTime) {
      ConsumerRecords<String, String> records = consumer.poll(100);
      for (ConsumerRecord<String, String> record : records) {
        // The key asserts here also confirm that none of tenant1's held notifications leak out
        // while it is still locked.
        Assert.assertEquals("tenant2", record.key());
        Assert.assertEquals("tenant2", new String(
            record.headers().lastHeader("tenant").value()));
        EntityNotificationV2 message = (EntityNotificationV2) deserializer.deserialize(record.value());
        String typeName = message.getEntity().getTypeName();
        switch (typeName) {
          case "kafka_logical_cluster":
            kafkaCount++;
            break;
          case "kafka_topic":
            topicCount++;
            checkRelationAttribute(message, "logical_cluster");
            break;
        }
      }
    }
    Assert.assertEquals(1, topicCount);
    Assert.assertEquals(2, kafkaCount);

    sync();
    // Unlocking releases tenant1's held notifications, which the next loop expects to see with the
    // same counts tenant2 produced.
    entityNotificationListenerV2.unlock("tenant1");

    kafkaCount = 0;
    topicCount = 0;
    timeoutTime = System.currentTimeMillis() + 30000;
    while ((kafkaCount < 2 || topicCount < 1) && System.currentTimeMillis() < timeoutTime) {
      ConsumerRecords<String, String> records = consumer.poll(100);
      for (ConsumerRecord<String, String> record : records) {
        Assert.assertEquals("tenant1", record.key());
        Assert.assertEquals("tenant1", new String(
            record.headers().lastHeader("tenant").value()));
        EntityNotificationV2 message = (EntityNotificationV2) deserializer.deserialize(record.value());
        String typeName = message.getEntity().getTypeName();
        switch (typeName) {
          case "kafka_logical_cluster":
            kafkaCount++;
            break;
          case "kafka_topic":
            topicCount++;
            checkRelationAttribute(message, "logical_cluster");
            break;
        }
      }
    }
    Assert.assertEquals(1, topicCount);
    Assert.assertEquals(2, kafkaCount);
  }

  /**
   * Always requires the attribute to be non-null, and compares its value only when expectedValue
   * is non-null, so null means "present, any value".
   */
  private static void checkAttribute(EntityNotificationV2 message, String attributeName, Object expectedValue) {
    Object attribute = message.getEntity().getAttribute(attributeName);
    Assert.assertNotNull(attribute);
    if (expectedValue != null)
      Assert.assertEquals(expectedValue, attribute);
  }

  /**
   * A relationship attribute is either one map or a list of maps, and each map must hold
   * uniqueAttributes with a non-empty qualifiedName; an empty list passes, and any other non-null
   * type is accepted unchecked.
   */
  private static void checkRelationAttribute(EntityNotificationV2 message, String attributeName) {
    Object attribute = message.getEntity().getAttribute(attributeName);
    Assert.assertNotNull(attribute);

    if (attribute instanceof Map) {
      Map<String, Object> relAttrs = (Map<String, Object>) attribute;
      Object uniqueAttrs = relAttrs.get("uniqueAttributes");
      Assert.assertNotNull(uniqueAttrs);
      // The casts throw ClassCastException, failing the test, if uniqueAttributes is not a map or
      // qualifiedName is not a String.
      String qualifiedName = (String) ((Map<String, Object>) uniqueAttrs).get("qualifiedName");
      Assert.assertTrue(StringUtils.isNotEmpty(qualifiedName));
    } else if (attribute instanceof List) {
      for (Object e : (List<Object>) attribute) {
        Map<String, Object> relAttrs = (Map<String, Object>) e;
        Object uniqueAttrs = relAttrs.get("uniqueAttributes");
        Assert.assertNotNull(uniqueAttrs);
        String qualifiedName = (String) ((Map<String, Object>) uniqueAttrs).get("qualifiedName");
        Assert.assertTrue(StringUtils.isNotEmpty(qualifiedName));
      }
    }
  }

  @Test
  public void testSnapshotWithException() throws AtlasBaseException {
    SchemaAtlasHook hook =
        (SchemaAtlasHook) metadataRegistry.getSchemaRegistry().properties().get("hook");

    Injector injector = hook.getInjector();

    AtlasDiscoveryService discoveryService = mock(AtlasDiscoveryService.class);;
    when(discoveryService.searchWithParameters(any())).thenThrow(new AtlasBaseException());

    EntityNotificationListenerV2 entityNotificationListenerV2 =
        injector.getInstance(EntityNotificationListenerV2.class);
    // The test passes only if republishing for tenant "test" throws AtlasBaseException out of the
    // listener.
    Assert.assertThrows(AtlasBaseException.class, ()->
        entityNotificationListenerV2.republishEntities("test"));

  }

  @Test
  public void testSendToKafkaWithException() throws ExecutionException, InterruptedException {
    SchemaAtlasHook hook =
        (SchemaAtlasHook) metadataRegistry.getSchemaRegistry().properties().get("hook");
    Injector injector = hook.getInjector();

    MultiTenantKafkaNotification multiTenantKafkaNotification =
        injector.getInstance(MultiTenantKafkaNotification.class);

    // The mocked producer returns a Future whose get throws ExecutionException, which simulates a
    // send that fails after being accepted.
    Producer mockProducer = mock(Producer.class);
    Future mockFuture = mock(Future.class);
    when(mockFuture.get()).thenThrow(
        new ExecutionException(new RuntimeException("Failed to send message")));
    when(mockProducer.send(any(ProducerRecord.class))).thenReturn(mockFuture);

    List<ProducerRecord> records = new ArrayList<>();
    records.add(new ProducerRecord("test-topic", "test-message"));

    // sendInternalToProducer is expected to turn that failed send into a NotificationException,
    // not let the ExecutionException escape.
    Assert.assertThrows(NotificationException.class,
        () -> multiTenantKafkaNotification.sendInternalToProducer(mockProducer, records));
  }

}
