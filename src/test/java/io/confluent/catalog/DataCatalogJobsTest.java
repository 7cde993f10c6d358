/*
 * Integration tests run on the catalog set up by DataCatalogTest. getSchemaRegistryProperties
 * reads the running test's name from the TestName rule and adds ingestion, notification or RBAC
 * settings only for the tests that use them. The tag lifecycle and RBAC tests register a schema
 * over REST and call sync before acting. The ingestion and notification tests produce a topic
 * event through sendTopicEvent and poll for up to 30 seconds for its effect. The RBAC test runs a
 * WireMock authorizer on AUTHORIZER_PORT while it lasts.
 */
package io.confluent.catalog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.github.tomakehurst.wiremock.WireMockServer;
import com.github.tomakehurst.wiremock.client.WireMock;
import com.google.common.collect.ImmutableList;

import io.cloudevents.CloudEvent;
import io.cloudevents.core.builder.CloudEventBuilder;
import io.confluent.catalog.client.MockAuthorizerClient;
import io.confluent.catalog.client.autthorizer.CatalogAuthorizerClient.CatalogAuthorizeResult;
import io.confluent.catalog.client.autthorizer.CatalogAuthorizerClient.CatalogAuthorizerAction;
import io.confluent.catalog.client.autthorizer.CatalogAuthorizerClient.CatalogAuthorizerRequest;
import io.confluent.catalog.client.autthorizer.CatalogAuthorizerClient.CatalogAuthorizerResponse;
import io.confluent.catalog.ingestion.ClientUtils;
import io.confluent.catalog.ingestion.KafkaUtils;
import io.confluent.catalog.ingestion.event.CloudEventSerde;
import io.confluent.catalog.ingestion.event.EventSerializer;
import io.confluent.catalog.model.instance.Tag;
import io.confluent.catalog.model.typedef.TagDef;
import io.confluent.catalog.util.Pair;
import io.confluent.catalog.util.RbacConstants.RbacOperations;
import io.confluent.catalog.util.RbacConstants.RbacResourceTypes;
import io.confluent.catalog.web.rest.entities.TagResponse;
import io.confluent.kafka.schemaregistry.avro.AvroSchema;
import io.confluent.kafka.schemaregistry.client.rest.exceptions.RestClientException;
import io.confluent.protobuf.events.catalog.v1.MetadataChange;
import io.confluent.protobuf.events.catalog.v1.MetadataEvent;
import io.confluent.protobuf.events.catalog.v1.OpType;
import io.confluent.protobuf.events.catalog.v1.TopicMetadata;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

import org.apache.atlas.model.instance.AtlasClassification;
import org.apache.atlas.model.instance.AtlasEntity.AtlasEntityWithExtInfo;
import org.apache.atlas.model.notification.EntityNotification.EntityNotificationV2;
import org.apache.atlas.notification.NotificationInterface.NotificationType;
import org.apache.kafka.clients.consumer.ConsumerConfig;
import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.common.serialization.Serdes;
import org.apache.kafka.common.serialization.StringDeserializer;
import org.apache.kafka.common.serialization.StringSerializer;
import org.apache.kafka.streams.KeyValue;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestName;

/**
 * One short test each for tag definitions and tags, topic ingestion, entity notifications and
 * RBAC, whose fuller test classes need a newer catalog version to compile. Each test turns on only
 * the settings it needs, chosen by the test's name.
 */
public class DataCatalogJobsTest extends DataCatalogTest {

  /**
   * The ingestor settings and sendTopicEvent both use this topic, so the two stay in step.
   */
  private static final String INGEST_TOPIC = "_catalog-ingest";
  /**
   * Must match both the authorizer address configured for testGetEntityDenied and the WireMock
   * server that test starts.
   */
  private static final int AUTHORIZER_PORT = 8088;
  /**
   * Avro record myrecord with one string field f1. Once registered, the tests address it as
   * sr_record with qualified name 1:myrecord.
   */
  private static final String SCHEMA =
      "{\"type\":\"record\",\"name\":\"myrecord\",\"fields\":[{\"name\":\"f1\",\"type\":\"string\"}]}";

  @Rule
  public TestName testName = new TestName();

  /**
   * Relies on testName already holding the running method's name when the base class asks for
   * properties. A test whose name matches none of the checks gets the base settings unchanged.
   */
  @Override
  protected Properties getSchemaRegistryProperties() {
    Properties prop = super.getSchemaRegistryProperties();
    String name = testName.getMethodName();
    // The notification test also turns on the ingestor, because the notification it waits for
    // comes from an ingested topic.
    if (name.equals("testTopicIngestion") || name.equals("testEntityNotifications")) {
      prop.put("catalog.ingestor.enable", true);
      prop.put("catalog.ingestor.topics", Collections.singletonList(INGEST_TOPIC));
      prop.put("catalog.ingestor.batch.size", 1);
    }
    if (name.equals("testEntityNotifications")) {
      // Notifications are turned on only for this test, together with the designated host and this
      // instance's host name.
      prop.setProperty("catalog.notifications.enable", "true");
      prop.setProperty("catalog.notifications.designated.host", "schema-registry-0");
      prop.setProperty("host.name", "schema-registry-0.local");
    }
    // Points the authorizer class at MockAuthorizerClient and the decisions address at the local
    // WireMock port.
    if (name.equals("testGetEntityDenied")) {
      prop.setProperty("catalog.rbac.enable", "true");
      prop.setProperty("confluent.security.decisions.service.address",
          "http://localhost:" + AUTHORIZER_PORT + "/security/v2/authorize");
      prop.setProperty("catalog.rbac.authorizer.class", MockAuthorizerClient.class.getName());
    }
    return prop;
  }

  /**
   * Creates a tag def, tags the registered record, reads the tag back, then deletes the tag and
   * the def. Each step checks that the previous one took effect.
   */
  @Test
  public void testTagLifecycle() throws Exception {
    Map<String, String> headers =
        Collections.singletonMap("Content-Type", "application/vnd.schemaregistry.v1+json");
    String schema = new AvroSchema(SCHEMA).canonicalString();
    registerAndVerifySchema(restClient, schema, AvroSchema.TYPE, 1, "testTopic1");
    // sync runs before any tag call, since tagging needs the record entity to exist.
    sync();

    assertEquals("PII", restClient.createTagDefs(headers,
        Collections.singletonList(new TagDef("PII"))).get(0).getName());
    // The tag targets the sr_record entity whose qualified name is 1:myrecord.
    Tag tag = new Tag(new AtlasClassification("PII"), "sr_record", "1:myrecord");
    assertEquals("PII",
        restClient.createTags(headers, Collections.singletonList(tag)).get(0).getTypeName());
    List<TagResponse> tags = restClient.getTags("sr_record", "1:myrecord");
    assertEquals(1, tags.size());
    assertEquals("PII", tags.get(0).getTypeName());

    restClient.deleteTag(headers, "sr_record", "1:myrecord", "PII");
    // An empty list rather than an error shows the tag is gone while the entity remains.
    assertEquals(0, restClient.getTags("sr_record", "1:myrecord").size());
    restClient.deleteTagDef(headers, "PII");
    try {
      restClient.getTagDef("PII");
      fail("Should get a 404");
    } catch (RestClientException rce) {
      // A missing def must surface as a RestClientException with this error code, and a successful
      // read fails the test.
      assertEquals(4040001, rce.getErrorCode());
    }
  }

  @Test
  public void testTopicIngestion() throws Exception {
    sync();
    sendTopicEvent();
    AtlasEntityWithExtInfo entity = null;
    // Retries every 500 ms for up to 30 s. Each not-found error is tolerated until the deadline,
    // after which the assertion fails.
    long deadline = System.currentTimeMillis() + 30000;
    while (entity == null) {
      try {
        // The qualified name joins the event's source cluster and topic name, both set in
        // sendTopicEvent.
        entity = restClient.getEntity("kafka_topic", "lkc-9999:abc", false, false);
      } catch (RestClientException e) {
        assertTrue("Topic not ingested in time", System.currentTimeMillis() < deadline);
        Thread.sleep(500);
      }
    }
    assertEquals("kafka_topic", entity.getEntity().getTypeName());
    // The topic id carried by the event ends up in the entity's id attribute.
    assertEquals("abc-123", entity.getEntity().getAttribute("id"));
  }

  @Test
  public void testEntityNotifications() throws Exception {
    sync();
    Properties consumerProps = new Properties();
    consumerProps.put(ConsumerConfig.BOOTSTRAP_SERVERS_CONFIG, bootstrapServers);
    consumerProps.put(ConsumerConfig.GROUP_ID_CONFIG, "test-consumer-1");
    // earliest, so notifications written before the consumer gets its partitions are still read.
    consumerProps.put(ConsumerConfig.AUTO_OFFSET_RESET_CONFIG, "earliest");
    try (KafkaConsumer<String, String> consumer = new KafkaConsumer<>(consumerProps,
        new StringDeserializer(), new StringDeserializer())) {
      consumer.subscribe(Collections.singletonList("_confluent-catalog-entities"));
      sendTopicEvent();
      long deadline = System.currentTimeMillis() + 30000;
      while (System.currentTimeMillis() < deadline) {
        for (ConsumerRecord<String, String> record : consumer.poll(Duration.ofMillis(500))) {
          // Every record read, whatever its entity type, must carry the tenant default as key and
          // tenant header, the same value sendTopicEvent puts in _lsrc.
          assertEquals("default", record.key());
          assertEquals("default",
              new String(record.headers().lastHeader("tenant").value(), StandardCharsets.UTF_8));
          EntityNotificationV2 message = (EntityNotificationV2)
              NotificationType.ENTITIES.getDeserializer().deserialize(record.value());
          // Notifications for other entity types are skipped, and the first kafka_topic
          // notification ends the test.
          if (message.getEntity().getTypeName().equals("kafka_topic")) {
            assertEquals("abc", message.getEntity().getAttribute("name"));
            return;
          }
        }
      }
      // Reached only when the 30 s loop ends without a kafka_topic notification.
      fail("No kafka_topic notification within 30 s");
    }
  }

  @Test
  public void testGetEntityDenied() throws Exception {
    // Serves the authorizer on the port configured for this test. The finally block stops it so
    // that a failure does not leave the port bound.
    WireMockServer authorizer = new WireMockServer(AUTHORIZER_PORT);
    authorizer.start();
    try {
      ObjectMapper mapper = new ObjectMapper();
      // The exact JSON body the catalog must send: one ReadCatalog action on subject testTopic1.
      String action = mapper.writeValueAsString(new CatalogAuthorizerRequest("",
          Collections.singletonList(new CatalogAuthorizerAction("testTopic1",
              RbacOperations.ReadCatalog.name(), RbacResourceTypes.CatalogSubject.getLabel()))));
      String answer = mapper.writeValueAsString(Collections.singletonList(
          new CatalogAuthorizerResponse(CatalogAuthorizeResult.DENIED,
              "crn://confluent.cloud/schema-registry=default/subject=testTopic1",
              RbacOperations.ReadCatalog.name())));
      // The stub answers only a PUT with this Authorization header and body. Any other request
      // gets WireMock's default not-found response.
      authorizer.stubFor(WireMock.put(WireMock.urlEqualTo("/security/v2/authorize"))
          .withHeader("Authorization", WireMock.equalTo("test_user"))
          .withRequestBody(WireMock.equalToJson(action))
          .willReturn(WireMock.aResponse().withBody(answer)));

      // Registers the schema so the entity exists, which means a 403 can only come from the
      // authorization check.
      registerAndVerifySchema(restClient, SCHEMA, AvroSchema.TYPE, 1, "testTopic1");
      sync();
      try {
        restClient.getEntity(Collections.singletonMap("Authorization", "test_user"),
            "sr_record", "1:myrecord", false, false);
        fail("Get Entity should be denied");
      } catch (RestClientException e) {
        // Both the status and the full message, which names the method and path, are checked.
        assertEquals(403, e.getStatus());
        assertEquals("User is denied operation GET on resource "
            + "catalog/v1/entity/type/sr_record/name/1:myrecord; error code: 403", e.getMessage());
      }
      // the denial came from the authorizer's answer, not from a failed call
      authorizer.verify(WireMock.putRequestedFor(WireMock.urlEqualTo("/security/v2/authorize"))
          .withRequestBody(WireMock.equalToJson(action)));
    } finally {
      authorizer.stop();
    }
  }

  /**
   * Sends one CREATE of topic "abc" (id "abc-123") in cluster lkc-9999 for tenant "default".
   */
  private void sendTopicEvent() throws Exception {
    MetadataChange change = MetadataChange.newBuilder()
        .setSource("lkc-9999")
        .setOp(OpType.CREATE)
        .addEvents(MetadataEvent.newBuilder().setTopicMetadata(
            TopicMetadata.newBuilder().setTopicId("abc-123").setTopicName("abc")))
        .build();
    // The CloudEvent carries the change's protobuf bytes as its data. Its id is random, so each
    // call produces a distinct event.
    CloudEvent event = CloudEventBuilder.v1()
        .withId(UUID.randomUUID().toString())
        .withSource(new URI("lkc-9999"))
        .withType("kafka_topic")
        .withData(change.toByteArray())
        .build();
    // The _lsrc header carries the tenant, and the notification test expects this same value.
    Map<String, byte[]> headers =
        Collections.singletonMap("_lsrc", "default".getBytes(StandardCharsets.UTF_8));
    // Produces one record keyed hi to INGEST_TOPIC with the event and header, serialized by
    // CloudEventSerde and EventSerializer.
    KafkaUtils.sendRecordsWithHeaders(
        ClientUtils.producerConfig(bootstrapServers, StringSerializer.class,
            EventSerializer.class, new Properties()),
        INGEST_TOPIC, 3, (short) 1, Serdes.String(), new CloudEventSerde(),
        ImmutableList.of(new Pair<>(new KeyValue<>("hi", event), headers)));
  }
}
