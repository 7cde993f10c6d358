/*
 * Checks that a GraphQL search filtered by tag returns only the tagged topic when the
 * catalog.graphql.search.without.tag.tenants setting lists the "default" tenant that this test's
 * qualified names carry. The single test creates two tag definitions, a logical cluster, two
 * topics linked to it, and tags one topic with PII. It then posts a GraphQL query for kafka_topic
 * entities with that tag.
 */
package io.confluent.catalog;

import static org.junit.Assert.assertEquals;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import io.confluent.catalog.model.instance.Tag;
import io.confluent.catalog.model.typedef.TagDef;
import io.confluent.catalog.web.rest.entities.TagDefResponse;
import io.confluent.catalog.web.rest.entities.TagResponse;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.atlas.model.instance.AtlasClassification;
import org.apache.atlas.model.instance.AtlasEntity;
import org.apache.atlas.model.instance.AtlasEntityHeader;
import org.apache.atlas.model.instance.EntityMutationResponse;
import org.apache.atlas.type.AtlasTypeUtil;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

public class DataCatalogGraphQLWithoutTagsTest extends DataCatalogTest {

  @Override
  @Before
  public void setUp() throws Exception {
    super.setUp();
  }

  @Override
  protected Properties getSchemaRegistryProperties() {
    // Adds the tenant list on top of the base registry properties; "default" matches the prefix
    // the server puts on the qualified names here, such as "default:lkc-12345".
    Properties properties = super.getSchemaRegistryProperties();
    properties.put("catalog.graphql.search.without.tag.tenants", "lc-dummy,default");
    return properties;
  }

  @Test
  public void testSearchWithoutTags() throws Exception {
    // JSON content type used for the tag-definition and tag REST calls; the GraphQL call further
    // down sends its own header.
    Map<String, String> headers = new HashMap<>();
    headers.put("Content-Type",
        "application/vnd.schemaregistry.v1+json");

    // create tag defs
    TagDef piiTag = new TagDef("PII");
    TagDef privateTag = new TagDef("PRIVATE");
    List<TagDef> tagDefs = new ArrayList<>();
    tagDefs.add(piiTag);
    tagDefs.add(privateTag);
    List<TagDefResponse> updatedTagDefs = restClient.createTagDefs(headers, tagDefs);
    // The response keeps the order of the request, with PII first and PRIVATE second.
    assertEquals(2, updatedTagDefs.size());
    Assert.assertEquals("PII", updatedTagDefs.get(0).getName());
    Assert.assertEquals("PRIVATE", updatedTagDefs.get(1).getName());

    // create cluster
    Date now = new Date();
    AtlasEntity cluster1 = new AtlasEntity("kafka_logical_cluster");
    cluster1.setAttribute("qualifiedName", "lkc-12345");
    cluster1.setAttribute("name", "lkc-12345");
    cluster1.setAttribute("createTime", now);
    cluster1.setAttribute("id", "lkc-12345");

    EntityMutationResponse resp = restClient
        .createOrUpdateEntity(new AtlasEntity.AtlasEntityWithExtInfo(cluster1));
    AtlasEntityHeader newEntity = resp.getCreatedEntities().get(0);
    Assert.assertEquals("kafka_logical_cluster", newEntity.getTypeName());
    Assert.assertEquals("default:lkc-12345",
        newEntity.getAttribute("qualifiedName"));

    // create topic 1
    now = new Date();
    AtlasEntity topic = new AtlasEntity("kafka_topic");
    topic.setAttribute("qualifiedName", "lkc-12345:mytopic_1");
    topic.setAttribute("name", "mytopic_1");
    topic.setAttribute("createTime", now);
    topic.setAttribute("cleanupPolicy", "COMPACT");

    // The topic links to cluster1 through a related object id, and cluster1 is sent as a referred
    // entity in the same request; topic 2 is built the same way.
    topic.setRelationshipAttribute("logical_cluster",
        AtlasTypeUtil.toAtlasRelatedObjectId(cluster1));

    AtlasEntity.AtlasEntityWithExtInfo entityWithExtInfo = new AtlasEntity.AtlasEntityWithExtInfo(
        topic);
    entityWithExtInfo.addReferredEntity(cluster1);

    resp = restClient.createOrUpdateEntity(entityWithExtInfo);

    newEntity = resp.getCreatedEntities().get(0);
    Assert.assertEquals("kafka_topic", newEntity.getTypeName());
    Assert.assertEquals("default:lkc-12345:mytopic_1",
        newEntity.getAttribute("qualifiedName"));

    // create topic 2
    now = new Date();
    topic = new AtlasEntity("kafka_topic");
    topic.setAttribute("qualifiedName", "lkc-12345:mytopic_2");
    topic.setAttribute("name", "mytopic_1");
    topic.setAttribute("createTime", now);
    topic.setAttribute("cleanupPolicy", "COMPACT");

    topic.setRelationshipAttribute("logical_cluster",
        AtlasTypeUtil.toAtlasRelatedObjectId(cluster1));

    entityWithExtInfo = new AtlasEntity.AtlasEntityWithExtInfo(topic);
    entityWithExtInfo.addReferredEntity(cluster1);

    resp = restClient.createOrUpdateEntity(entityWithExtInfo);

    newEntity = resp.getCreatedEntities().get(0);
    Assert.assertEquals("kafka_topic", newEntity.getTypeName());
    Assert.assertEquals("default:lkc-12345:mytopic_2",
        newEntity.getAttribute("qualifiedName"));

    // tag topic 1
    AtlasClassification classification = new AtlasClassification("PII");
    // The tag targets the topic by its stored, tenant-prefixed qualifiedName
    // "default:lkc-12345:mytopic_1", not by the unprefixed form used when creating it. Only topic
    // 1 is tagged, and PRIVATE is defined but never attached.
    Tag tag = new Tag(classification, "kafka_topic", "default:lkc-12345:mytopic_1");
    List<TagResponse> createdTags = restClient
        .createTags(headers, Collections.singletonList(tag));
    assertEquals(1, createdTags.size());
    Assert.assertEquals("PII", createdTags.get(0).getTypeName());

    // search for entities with tag
    Map<String, String> requestProperties = Collections
        .singletonMap("Content-Type", "application/graphql");
    String query = "query {\n" +
    "  kafka_topic (tags: [\"PII\"]) {\n" +
    "    qualifiedName\n" +
    "    name\n" +
    "  }\n" +
    "}";

    JsonNode result = restClient.graphQL(requestProperties, query, Collections.emptyMap(), true);
    // should see no errors
    ArrayNode errors = (ArrayNode) result.get("errors");
    assertEquals(0, errors.size());

    // the data should contain only result from topic 1
    ObjectNode data = (ObjectNode) result.get("data");
    // Exactly one record must come back, because topic 2 carries no tag.
    ArrayNode records = (ArrayNode) data.get("kafka_topic");
    assertEquals(1, records.size());
    ObjectNode record = (ObjectNode) records.get(0);
    String name = record.get("name").textValue();
    assertEquals("mytopic_1", name);
  }

}
