/*
 * Exercises the catalog REST entity endpoints through restClient against the server set up by the
 * DataCatalogTest base. Each test calls sync() first, then creates entities with
 * createOrUpdateEntity, changes them with partiallyUpdateEntity, and reads them back with
 * getEntity or searchAttribute. The server reports qualified names with a tenant prefix, so an
 * entity sent as "lkc-12345" comes back as "default:lkc-12345", while getEntity lookups still take
 * the unprefixed form. Two helpers create a logical cluster and then a topic tied to it. The topic
 * helper needs the cluster entity the first one returns, because it reads that cluster's id and
 * sends the cluster as a referred entity.
 */
package io.confluent.catalog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import io.confluent.catalog.web.rest.entities.SearchResult;
import io.confluent.kafka.schemaregistry.client.rest.RestService;
import io.confluent.kafka.schemaregistry.client.rest.exceptions.RestClientException;

import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.atlas.model.instance.AtlasEntity;
import org.apache.atlas.model.instance.AtlasEntityHeader;
import org.apache.atlas.model.instance.EntityMutationResponse;
import org.apache.atlas.type.AtlasTypeUtil;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

public class DataCatalogExtendedEntityTest extends DataCatalogTest {

  /**
   * Creation timestamp shared by every entity a test makes; it is reset before each test so that
   * the helpers and the test body use one value.
   */
  private Date now;

  @Override
  @Before
  public void setUp() throws Exception {
    super.setUp();
    now = new Date();
  }

  @Test
  public void testBasic() throws Exception {
    sync();
    // The qualifiedName "my_subject_version:1" is reported back as
    // "default:.:my_subject_version:1", so the server puts "default:.:" ahead of the name sent.
    AtlasEntity entity = new AtlasEntity("sr_subject_version");
    entity.setAttribute("qualifiedName", "my_subject_version:1");
    entity.setAttribute("name", "my_subject_version");
    entity.setAttribute("createTime", now);
    entity.setAttribute("context", ".");
    entity.setAttribute("id", 1);
    entity.setAttribute("version", 1);
    entity.setAttribute("schemaType", "AVRO");

    EntityMutationResponse resp = restClient
        .createOrUpdateEntity(new AtlasEntity.AtlasEntityWithExtInfo(entity));
    // A first write of this qualifiedName lands in the created list; the same call on a
    // qualifiedName that already exists puts the entity in the updated list instead, as checked
    // further down.
    AtlasEntityHeader newEntity = resp.getCreatedEntities().get(0);
    Assert.assertEquals("sr_subject_version", newEntity.getTypeName());
    Assert.assertEquals("default:.:my_subject_version:1",
        newEntity.getAttribute("qualifiedName"));
    Assert.assertEquals(1, newEntity.getAttribute("id"));

    // normal registered entity
    AtlasEntity.AtlasEntityWithExtInfo entity1 = restClient
        .getEntity("sr_subject_version", "my_subject_version:1", false, false);
    Assert.assertEquals("sr_subject_version", entity1.getEntity().getTypeName());
    Assert.assertEquals("default:.:my_subject_version:1",
        entity1.getEntity().getAttribute("qualifiedName"));
    Assert.assertEquals(1, entity1.getEntity().getAttribute("id"));

    // Reuses the same entity object with only id changed, so createOrUpdateEntity matches the
    // stored entity by qualifiedName and reports it among the updated entities with id 2.
    entity.setAttribute("id", 2);
    resp = restClient.createOrUpdateEntity(
        new AtlasEntity.AtlasEntityWithExtInfo(entity));
    newEntity = resp.getUpdatedEntities().get(0);
    Assert.assertEquals("sr_subject_version", newEntity.getTypeName());
    Assert.assertEquals("default:.:my_subject_version:1",
        newEntity.getAttribute("qualifiedName"));
    Assert.assertEquals(2, newEntity.getAttribute("id"));

    // updated entity again
    entity1 = restClient
        .getEntity("sr_subject_version", "my_subject_version:1", false, false);
    Assert.assertEquals("sr_subject_version", entity1.getEntity().getTypeName());
    Assert.assertEquals("default:.:my_subject_version:1",
        entity1.getEntity().getAttribute("qualifiedName"));
    Assert.assertEquals(2, entity1.getEntity().getAttribute("id"));

    // A partial update that sets id is refused with the asserted error code, whereas the
    // description-only partial update that follows succeeds.
    try {
      entity = new AtlasEntity("sr_subject_version");
      entity.setAttribute("qualifiedName", "my_subject_version:1");
      entity.setAttribute("id", 3);

      // should get 400
      restClient.partiallyUpdateEntity(new AtlasEntity.AtlasEntityWithExtInfo(entity));
      Assert.fail("Should get a 400");
    } catch (RestClientException rce) {
      Assert.assertEquals("Should get a 400 status for non-existing entity",
          4000039L,
          rce.getErrorCode());
    }

    // This partial update carries only the qualifiedName and the one changed attribute, and the
    // response echoes description "foobar".
    entity = new AtlasEntity("sr_subject_version");
    entity.setAttribute("qualifiedName", "my_subject_version:1");
    entity.setAttribute("description", "foobar");

    resp = restClient.partiallyUpdateEntity(new AtlasEntity.AtlasEntityWithExtInfo(entity));
    newEntity = resp.getUpdatedEntities().get(0);
    Assert.assertEquals("sr_subject_version", newEntity.getTypeName());
    Assert.assertEquals("default:.:my_subject_version:1",
        newEntity.getAttribute("qualifiedName"));
    Assert.assertEquals("foobar", newEntity.getAttribute("description"));

    // short hand entity
    entity1 = restClient
        .getEntity("sr_subject_version", "my_subject_version:1", false, false);
    Assert.assertEquals("sr_subject_version", entity1.getEntity().getTypeName());
    Assert.assertEquals("default:.:my_subject_version:1",
        entity1.getEntity().getAttribute("qualifiedName"));
    Assert.assertEquals("foobar", entity1.getEntity().getAttribute("description"));

    // The schema is sent with qualifiedName ":.:1" and stored as "default:.:1"; the relationship
    // below refers to it by the unprefixed ":.:1".
    AtlasEntity schema = new AtlasEntity("sr_schema");
    schema.setAttribute("qualifiedName", ":.:1");
    schema.setAttribute("name", "my_schema");
    schema.setAttribute("createTime", now);
    schema.setAttribute("context", ".");
    schema.setAttribute("id", 1);
    schema.setAttribute("schemaType", "AVRO");

    resp = restClient.createOrUpdateEntity(
        new AtlasEntity.AtlasEntityWithExtInfo(schema));
    AtlasEntityHeader newSchema = resp.getCreatedEntities().get(0);
    Assert.assertEquals("sr_schema", newSchema.getTypeName());
    Assert.assertEquals("default:.:1",
        newSchema.getAttribute("qualifiedName"));
    Assert.assertEquals(1, newSchema.getAttribute("id"));

    // update sr_subject_version with sr_schema
    Map<String, Object> relationship = new HashMap<>();
    Map<String, Object> uniqueAttrs = new HashMap<>();
    uniqueAttrs.put("qualifiedName", ":.:1");
    relationship.put("uniqueAttributes", uniqueAttrs);
    relationship.put("typeName", "sr_schema");
    relationship.put("relationshipType", "sr_subject_version_schema");

    // add the relationship
    entity.setRelationshipAttribute("schema", relationship);
    resp = restClient.partiallyUpdateEntity(
        new AtlasEntity.AtlasEntityWithExtInfo(entity));

    // short hand entity
    newEntity = resp.getUpdatedEntities().get(0);
    Assert.assertEquals("sr_subject_version", newEntity.getTypeName());
    Assert.assertEquals("default:.:my_subject_version:1",
        newEntity.getAttribute("qualifiedName"));
    Assert.assertEquals("foobar", newEntity.getAttribute("description"));

    entity1 = restClient
        .getEntity("sr_subject_version", "my_subject_version:1", false, false);
    // The relationship attribute is read back as an untyped value and cast to a map; only its
    // typeName is checked.
    Map<String, Object> relationshipAttr = (Map<String, Object>) entity1.getEntity()
        .getRelationshipAttribute("schema");
    Assert.assertEquals("sr_schema", relationshipAttr.get("typeName"));

    // now delete
    restClient.deleteEntity("sr_subject_version", "my_subject_version:1");
    try {
      restClient.getEntity("sr_subject_version", "my_subject_version:1", false, false);
      Assert.fail("Should get a 404");
    } catch (RestClientException rce) {
      Assert.assertEquals("Should get a 404 status for non-existing entity",
          4040009L,
          rce.getErrorCode());
    }

    SearchResult result = restClient
        .searchAttribute("sr_subject_version", "qualifiedName", ":.:my_subject_version:1", true, -1, 0);
    Assert.assertEquals(1, result.getEntities().size());

    // now hard delete (purge)
    restClient.deleteEntity(RestService.DEFAULT_REQUEST_PROPERTIES,
        "sr_subject_version", "my_subject_version:1", true);

    // After the delete called with the trailing true flag (purge), the same search returns no
    // entity, so the soft-deleted record is gone as well.
    result = restClient
        .searchAttribute("sr_subject_version", "qualifiedName", ":.:my_subject_version:1", true, -1, 0);
    Assert.assertEquals(0, result.getEntities().size());
  }

  @Test
  public void testCreateKafkaTopic() throws Exception {
    sync();

    // The cluster id and the topic name join as "clusterId:topicName", which is the topic's
    // unprefixed qualifiedName used in the search.
    String clusterId = "lkc-12345";
    String topicName = "mytopic";
    AtlasEntity cluster = createAndEnsureKafkaClusterEntity(clusterId);
    createAndEnsureKafkaTopicEntity(cluster, topicName);
    SearchResult result = restClient.searchAttribute("kafka_topic", "qualifiedName",
        String.format("%s:%s", clusterId, topicName), true, -1, 0);
    assertEquals(1, result.getEntities().size());
  }

  @Test
  public void testUpdateAndGetStreamShareAttributes() throws Exception {
    sync();

    // The helpers read the created list of the response, so the cluster and topic for this id and
    // name must not exist yet.
    String clusterId = "lkc-23456";
    String topicName = "shareTopic";
    AtlasEntity cluster = createAndEnsureKafkaClusterEntity(clusterId);
    createAndEnsureKafkaTopicEntity(cluster, topicName);

    // Attributes prefixed "__ss_" are written by a partial update like any other, and the response
    // header returns them; the logo is sent as a Base64 string of the raw bytes.
    AtlasEntity updateTopic = new AtlasEntity("kafka_topic");
    updateTopic.setAttribute("qualifiedName", String.format("%s:%s", clusterId, topicName));
    updateTopic.setAttribute("__ss_topicDisplayName","foobar");
    updateTopic.setAttribute("__ss_orgDescription", "my foobar description");
    updateTopic.setAttribute("__ss_orgEmail", "foo@bar.com");
    updateTopic.setAttribute("__ss_orgLogo", Base64.getEncoder().encodeToString("xxx".getBytes()));

    EntityMutationResponse response = restClient.partiallyUpdateEntity(
        new AtlasEntity.AtlasEntityWithExtInfo(updateTopic));
    AtlasEntityHeader newEntity = response.getUpdatedEntities().get(0);
    assertEquals("kafka_topic", newEntity.getTypeName());
    assertEquals(String.format("default:%s:%s", clusterId, topicName), newEntity.getAttribute("qualifiedName"));
    assertEquals("foobar", newEntity.getAttribute("__ss_topicDisplayName"));
    assertEquals("my foobar description", newEntity.getAttribute("__ss_orgDescription"));
    assertEquals("foo@bar.com", newEntity.getAttribute("__ss_orgEmail"));
    assertEquals(Base64.getEncoder().encodeToString("xxx".getBytes()), newEntity.getAttribute("__ss_orgLogo"));

    // keySchemaValidation is refused by partial update with the same error code that testBasic
    // gets when it tries to change id.
    updateTopic = new AtlasEntity("kafka_topic");
    updateTopic.setAttribute("qualifiedName", String.format("%s:%s", clusterId, topicName));
    updateTopic.setAttribute("keySchemaValidation", true);

    try {
      restClient.partiallyUpdateEntity(new AtlasEntity.AtlasEntityWithExtInfo(updateTopic));
      fail("Should not be able to update the non-modifiable attribute.");
    } catch (RestClientException e) {
      assertEquals(4000039, e.getErrorCode());

    }

    // The same holds for a referred entity: its non-modifiable name must not be stored.
    updateTopic = new AtlasEntity("kafka_topic");
    updateTopic.setAttribute("qualifiedName", String.format("%s:%s", clusterId, topicName));
    AtlasEntity.AtlasEntityWithExtInfo withReferred =
        new AtlasEntity.AtlasEntityWithExtInfo(updateTopic);
    // cluster is the local object returned by the helper; its name is changed only in this
    // request, and the read after the failed update confirms that the stored name is still the
    // cluster id.
    cluster.setAttribute("name", "renamed");
    withReferred.addReferredEntity(cluster);
    try {
      restClient.partiallyUpdateEntity(withReferred);
      fail("Should not be able to update the non-modifiable attribute of a referred entity.");
    } catch (RestClientException e) {
      assertEquals(4000039, e.getErrorCode());
    }
    assertEquals(clusterId, restClient.getEntity("kafka_logical_cluster", clusterId, false, false)
        .getEntity().getAttribute("name"));

    // get the full topic entity
    AtlasEntity.AtlasEntityWithExtInfo getEntityResult = restClient.getEntity("kafka_topic",
        String.format("%s:%s", clusterId, topicName), false, false);
    assertEquals("kafka_topic", getEntityResult.getEntity().getTypeName());
    assertEquals(String.format("default:%s:%s", clusterId, topicName),
        getEntityResult.getEntity().getAttribute("qualifiedName"));
    // A plain getEntity leaves out "__ss_" attributes; the overload that takes "ss_" as its last
    // argument returns them, as the next checks show.
    assertNull("Default search should not return internal attribute",
        getEntityResult.getEntity().getAttribute("__ss_topicDisplayName"));
    getEntityResult = restClient.getEntity(RestService.DEFAULT_REQUEST_PROPERTIES, "kafka_topic",
        String.format("%s:%s", clusterId, topicName), false, false, "ss_");
    assertEquals("kafka_topic", getEntityResult.getEntity().getTypeName());
    assertEquals(String.format("default:%s:%s", clusterId, topicName),
        getEntityResult.getEntity().getAttribute("qualifiedName"));
    assertEquals("foobar", getEntityResult.getEntity().getAttribute("__ss_topicDisplayName"));

    // search attributes
    SearchResult result = restClient.searchAttribute("kafka_topic", "qualifiedName",
        String.format("%s:%s", clusterId, topicName), true, -1, 0);
    assertEquals(1, result.getEntities().size());
    // Attribute search behaves like the plain getEntity and does not include "__ss_" attributes in
    // its results.
    assertNull("Attribute search should not return internal attribute",
        result.getEntities().get(0).getAttribute("__ss_topicDisplayName"));
  }


  /**
   * Creates a logical cluster whose qualifiedName, name and id are all clusterId, checks it in the
   * create response and through getEntity, and returns the local entity object rather than the
   * stored copy. The id should be new: an existing one is reported as updated, as testBasic shows,
   * and then the created list would not hold it.
   */
  private AtlasEntity createAndEnsureKafkaClusterEntity(String clusterId) throws Exception {

    AtlasEntity cluster = new AtlasEntity("kafka_logical_cluster");
    cluster.setAttribute("qualifiedName", clusterId);
    cluster.setAttribute("name", clusterId);
    cluster.setAttribute("createTime", now);
    cluster.setAttribute("id", clusterId);

    EntityMutationResponse resp = restClient
        .createOrUpdateEntity(new AtlasEntity.AtlasEntityWithExtInfo(cluster));
    AtlasEntityHeader newEntity = resp.getCreatedEntities().get(0);
    Assert.assertEquals("kafka_logical_cluster", newEntity.getTypeName());
    Assert.assertEquals(String.format("default:%s", clusterId),
        newEntity.getAttribute("qualifiedName"));

    // normal registered entity
    AtlasEntity.AtlasEntityWithExtInfo cluster1 = restClient
        .getEntity("kafka_logical_cluster", clusterId, false, false);
    Assert.assertEquals("kafka_logical_cluster", cluster1.getEntity().getTypeName());
    Assert.assertEquals(String.format("default:%s", clusterId),
        cluster1.getEntity().getAttribute("qualifiedName"));

    return cluster;
  }

  private AtlasEntity createAndEnsureKafkaTopicEntity(AtlasEntity kafkaCluster, String topicName) throws Exception {
    AtlasEntity topic = new AtlasEntity("kafka_topic");
    // Reads the cluster's id attribute, so the cluster must carry one, as the cluster helper sets;
    // with no id the toString call throws.
    String clusterId = kafkaCluster.getAttribute("id").toString();
    topic.setAttribute("qualifiedName", String.format("%s:%s", clusterId, topicName));
    topic.setAttribute("name", topicName);
    topic.setAttribute("createTime", now);
    // The topic names its cluster through a related object id, and the full cluster is added as a
    // referred entity so that the same request carries the object that id points to.
    topic.setRelationshipAttribute("logical_cluster",
        AtlasTypeUtil.toAtlasRelatedObjectId(kafkaCluster));

    AtlasEntity.AtlasEntityWithExtInfo entityWithExtInfo = new AtlasEntity.AtlasEntityWithExtInfo(
        topic);
    entityWithExtInfo.addReferredEntity(kafkaCluster);
    EntityMutationResponse resp = restClient
        .createOrUpdateEntity(entityWithExtInfo);
    AtlasEntityHeader newEntity = resp.getCreatedEntities().get(0);
    Assert.assertEquals("kafka_topic", newEntity.getTypeName());
    Assert.assertEquals(String.format("default:%s:%s", clusterId, topicName),
        newEntity.getAttribute("qualifiedName"));

    // normal registered entity
    AtlasEntity.AtlasEntityWithExtInfo topic1 = restClient
        .getEntity("kafka_topic", String.format("%s:%s", clusterId, topicName), false, false);
    Assert.assertEquals("kafka_topic", topic1.getEntity().getTypeName());
    Assert.assertEquals(String.format("default:%s:%s", clusterId, topicName),
        topic1.getEntity().getAttribute("qualifiedName"));
    // Both callers ignore the returned object and address the topic by the clusterId:topicName
    // pattern instead.
    return topic;
  }

}
