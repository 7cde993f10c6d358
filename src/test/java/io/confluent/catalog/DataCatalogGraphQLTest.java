/*
 * Integration tests for the catalog's GraphQL query layer, run through the REST client that
 * DataCatalogTest provides. Each test builds its own data first: it registers Avro schemas and
 * calls sync(), or it creates logical-cluster and topic entities directly. It then adds tag
 * definitions before tags, and business-metadata definitions before business metadata. Next it
 * sends GraphQL queries and walks the Jackson JSON tree that comes back. Every check asserts that
 * the "errors" array is empty before reading "data". The qualified names in "data" carry a
 * "default:" prefix that the write calls did not supply. Two static helpers build the canonical
 * Avro schema strings that are registered, and prepNestedWhere builds the six-topic fixture shared
 * by several tests.
 */
package io.confluent.catalog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.IntNode;
import com.fasterxml.jackson.databind.node.NullNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.databind.node.TextNode;
import com.google.common.collect.ImmutableList;

import io.confluent.catalog.client.rest.CatalogRestService;
import io.confluent.catalog.model.instance.BusinessMetadata;
import io.confluent.catalog.model.instance.Tag;
import io.confluent.catalog.model.typedef.TagDef;
import io.confluent.catalog.model.typedef.TagDef.TagColor;
import io.confluent.catalog.web.graphql.schema.JavaScalars;
import io.confluent.catalog.web.rest.entities.BusinessMetadataDefResponse;
import io.confluent.catalog.web.rest.entities.BusinessMetadataResponse;
import io.confluent.catalog.web.rest.entities.TagDefResponse;
import io.confluent.catalog.web.rest.entities.TagResponse;
import io.confluent.kafka.schemaregistry.avro.AvroUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.atlas.model.instance.AtlasClassification;
import org.apache.atlas.model.instance.AtlasEntity;
import org.apache.atlas.model.instance.AtlasEntity.AtlasEntityWithExtInfo;
import org.apache.atlas.model.instance.AtlasEntityHeader;
import org.apache.atlas.model.instance.AtlasStruct;
import org.apache.atlas.model.instance.EntityMutationResponse;
import org.apache.atlas.model.typedef.AtlasBusinessMetadataDef;
import org.apache.atlas.model.typedef.AtlasStructDef.AtlasAttributeDef;
import org.apache.atlas.type.AtlasTypeUtil;
import org.junit.Before;
import org.junit.Test;

/**
 * Gets restClient, sync() and registerAndVerifySchema from DataCatalogTest and adds only test
 * methods and fixture helpers. The exact counts asserted here (one tag def, ten subject versions,
 * six topics) hold only if each test starts without entities left by another test. Each test's own
 * setup therefore has to run completely before its queries, and in the order shown.
 */
public class DataCatalogGraphQLTest extends DataCatalogTest {

  @Override
  @Before
  public void setUp() throws Exception {
    super.setUp();
  }

  @Test
  public void testBasicGraphQL() throws Exception {
    // This header map is passed to the tag-definition, tag and business-metadata write calls in
    // this test. The GraphQL calls here use the two-argument client overloads instead and do not
    // receive it.
    Map<String,String> headers = new HashMap<>();
    headers.put("Content-Type", "application/vnd.schemaregistry.v1+json");
    String subject1 = "testTopic1";
    // Ten schemas are registered under one subject, and schemaIdCounter tells
    // registerAndVerifySchema which id to expect for each one. For example, i = 0 registers the
    // record with field f0 as id 1 and version 1, and i = 9 registers field f9 as id 10 and
    // version 10. Schema id 1 is therefore the only schema that contains a field starting with
    // "f0".
    int schemasInSubject1 = 10;
    List<Integer> allVersionsInSubject1 = new ArrayList<Integer>();
    List<String> allSchemasInSubject1 = getCanonicalAvroString(
        schemasInSubject1);
    int schemaIdCounter = 1;
    for (int i = 0; i < schemasInSubject1; i++) {
      String schema = allSchemasInSubject1.get(i);
      int expectedVersion = i + 1;
      registerAndVerifySchema(restClient, schema, "AVRO",
          schemaIdCounter, subject1);
      schemaIdCounter++;
      allVersionsInSubject1.add(Integer.valueOf(expectedVersion));
    }
    // The expected list was filled in loop order, so the subject must report exactly the versions
    // 1 through 10, in that order.
    assertEquals("Getting all versions from subject1 should match all registered versions",
        allVersionsInSubject1, restClient.getAllVersions(subject1));

    // sync() runs after every registration and before the first catalog lookup. Every entity check
    // and GraphQL query in this test comes after it.
    sync();

    // getEntity takes the qualified name without a prefix: schema id 1, record myrecord, field f0.
    // The stored qualifiedName comes back as "default:.:1:myrecord.f0". The GraphQL assertions
    // later in this test compare against that full form, not the short one passed here.
    AtlasEntityWithExtInfo entity = restClient.getEntity("sr_field", "1:myrecord.f0", false, false);
    assertEquals("sr_field", entity.getEntity().getTypeName());
    assertEquals("default:.:1:myrecord.f0", entity.getEntity().getAttribute("qualifiedName"));

    // createTime comes back as epoch milliseconds in a Long. It is formatted with the same
    // formatter the GraphQL layer uses for serialization, so the exact string comparison below
    // can hold.
    Date f0CreateTime = new Date((Long) entity.getEntity().getAttribute("createTime"));
    String f0CreateTimeString =
        JavaScalars.ISO_FORMATTER_FOR_SERIALIZATION.format(f0CreateTime.toInstant());

    // PII has to exist before the update below, the tag creation and the tags: ["PII"] GraphQL
    // filters, because all of them refer to it by name.
    TagDef tagDef = new TagDef("PII");
    List<TagDef> tagDefs = Collections.singletonList(tagDef);
    List<TagDefResponse> createdTagDefs = restClient.createTagDefs(headers, tagDefs);
    assertEquals(1, createdTagDefs.size());
    assertEquals("PII", createdTagDefs.get(0).getName());

    // Now create a tag def that is invalid and make sure it is handled correctly but the
    // transaction still succeeds
    tagDef = new TagDef();
    tagDefs = Collections.singletonList(tagDef);
    createdTagDefs = restClient.createTagDefs(headers, tagDefs);
    // An unnamed TagDef does not make the call throw. The call still returns a list, and the
    // failure is carried in that entry's error. The message starts with "null" because the def has
    // no name.
    assertEquals(
        "null: invalid name for CLASSIFICATION.  Names must consist of a letter followed "
            + "by a sequence of letter, number, space, or _ characters",
        createdTagDefs.get(0).getError().getMessage());

    // Update the tag def
    AtlasAttributeDef attrDef =
        new AtlasAttributeDef("attr1", "string", true, AtlasAttributeDef.Cardinality.SINGLE);
    // This update adds attr1 to PII. It must come before the tag update below, which sets attr1
    // on a PII tag.
    tagDef = new TagDef("PII", null, null, Collections.singletonList(attrDef));
    tagDefs = Collections.singletonList(tagDef);
    // One response per submitted def is expected, named after the def that was updated.
    List<TagDefResponse> updatedTagDefs = restClient.updateTagDefs(headers, tagDefs);
    assertEquals(1, updatedTagDefs.size());
    assertEquals("PII", updatedTagDefs.get(0).getName());

    // Get the list of tag defs
    List<TagDefResponse> retrievedTagDefs = restClient.getTagDefs("", "");
    // One def is expected. This shows that the rejected unnamed def was not stored next to PII.
    assertEquals(1, retrievedTagDefs.size());
    assertEquals("PII", retrievedTagDefs.get(0).getName());

    // Get one tag def
    TagDef retrievedTagDef = restClient.getTagDef("PII");
    assertEquals("PII", retrievedTagDef.getName());

    // Create tag
    AtlasClassification classification = new AtlasClassification("PII");
    // A Tag ties a classification to an entity type and to the unprefixed qualified name used in
    // the getEntity call above. This one carries no attributes yet.
    Tag tag = new Tag(classification, "sr_field", "1:myrecord.f0");
    List<TagResponse> createdTags = restClient.createTags(headers, Collections.singletonList(tag));
    assertEquals(1, createdTags.size());
    assertEquals("PII", createdTags.get(0).getTypeName());

    // Update that tag to add some attributes
    classification = new AtlasClassification("PII", Collections.singletonMap("attr1", "value1"));
    tag = new Tag(classification, "sr_field", "1:myrecord.f0");
    // The update sets attr1 on the same tag, and the response echoes the attribute value back.
    List<TagResponse> updatedTags = restClient.updateTags(headers, Collections.singletonList(tag));
    assertEquals(1, updatedTags.size());
    assertEquals("PII", updatedTags.get(0).getTypeName());
    assertEquals("value1", updatedTags.get(0).getAttribute("attr1"));

    // Get the list of tags
    List<TagResponse> retrievedTags = restClient.getTags("sr_field", "1:myrecord.f0");
    assertEquals(1, retrievedTags.size());
    assertEquals("PII", retrievedTags.get(0).getTypeName());
    assertEquals("value1", retrievedTags.get(0).getAttribute("attr1"));

    // Create business metadata
    AtlasAttributeDef attribute1 = new AtlasAttributeDef("field1", "string");
    attribute1.setOption("maxStrLength", "30");
    // applicableEntityTypes names cf_entity, and the metadata is then attached to an sr_record.
    // The assertion below expects that attachment to succeed.
    attribute1.setOption("applicableEntityTypes", "[\"cf_entity\"]");
    AtlasAttributeDef attribute2 = new AtlasAttributeDef("field2", "boolean");
    attribute2.setOption("applicableEntityTypes", "[\"cf_entity\"]");
    AtlasAttributeDef attribute3 = new AtlasAttributeDef("field3", "int");
    attribute3.setOption("applicableEntityTypes", "[\"cf_entity\"]");
    // The definition's three attributes are typed string, boolean and int. The where clauses later
    // in this test use literals of the matching kind for each: "value1", true and 123.
    // maxStrLength 30 on field1 leaves room for the six-character "value1".
    AtlasBusinessMetadataDef bmDef1 = new AtlasBusinessMetadataDef(
        "my_bm_1", "My first bm definition.");
    bmDef1.setAttributeDefs(Arrays.asList(attribute1, attribute2, attribute3));
    List<BusinessMetadataDefResponse> createdBMDefs = restClient.createBMDefs(
        headers, Collections.singletonList(bmDef1));
    assertEquals(1, createdBMDefs.size());
    assertNull(createdBMDefs.get(0).getError());

    // Set the business metadata fields for an entity
    BusinessMetadata bm1 = new BusinessMetadata(
        new AtlasStruct("my_bm_1", new HashMap<String, Object>(){{
          put("field1", "value1");
          put("field2", true);
          put("field3", 123);
        }}), "sr_record", ":.:1:myrecord");
    List<BusinessMetadataResponse> createdBMs = restClient.createBMs(
        headers, Arrays.asList(bm1));
    assertEquals(1, createdBMs.size());
    assertNull(createdBMs.get(0).getError());

    // GraphQL on business metadata where clauses

    // Query with where clause for business metadata field1 to equal value1.
    JsonNode result = restClient.graphQL(
        "query {\n"
        + "  sr_record(business_metadata: [{name: \"my_bm_1.field1\", value: \"value1\"}]) {\n"
        + "    qualifiedName\n"
        + "    business_metadata {\n"
        + "      name\n"
        + "      value\n"
        + "    }\n"
        + "    schema {\n"
        + "      qualifiedName\n"
        + "    }\n"
        + "  }\n"
        + "}");
    // The business_metadata argument is a list of entries, each naming "definition.attribute"
    // together with a value. "my_bm_1.field1" equal to "value1" matches the one record. The nested
    // schema selection resolves to "default:.:1", the record's qualified name without the
    // ":myrecord" suffix.
    ArrayNode errors = (ArrayNode) result.get("errors");
    assertEquals(0, errors.size());
    ObjectNode data = (ObjectNode) result.get("data");
    ArrayNode records = (ArrayNode) data.get("sr_record");
    assertEquals(1, records.size());
    ObjectNode record = (ObjectNode) records.get(0);
    String qualifiedName = record.get("qualifiedName").textValue();
    assertEquals("default:.:1:myrecord", qualifiedName);
    ObjectNode virtualSchema = (ObjectNode) record.get("schema");
    qualifiedName = virtualSchema.get("qualifiedName").textValue();
    assertEquals("default:.:1", qualifiedName);

    // Now query with a where clause of true on business metadata field2
    result = restClient.graphQL(
        "query {\n"
        + "  sr_record(business_metadata: [{name: \"my_bm_1.field2\", value: true}]) {\n"
        + "    qualifiedName\n"
        + "    business_metadata {\n"
        + "      name\n"
        + "      value\n"
        + "    }\n"
        + "    schema {\n"
        + "      qualifiedName\n"
        + "    }\n"
        + "  }\n"
        + "}");
    // The boolean literal true is compared against field2, which was stored as true, so the same
    // single record is returned.
    errors = (ArrayNode) result.get("errors");
    assertEquals(0, errors.size());
    data = (ObjectNode) result.get("data");
    records = (ArrayNode) data.get("sr_record");
    assertEquals(1, records.size());
    record = (ObjectNode) records.get(0);
    qualifiedName = record.get("qualifiedName").textValue();
    assertEquals("default:.:1:myrecord", qualifiedName);
    virtualSchema = (ObjectNode) record.get("schema");
    qualifiedName = virtualSchema.get("qualifiedName").textValue();
    assertEquals("default:.:1", qualifiedName);

    // Now query with a where clause on business metadata field3
    result = restClient.graphQL(
        "query {\n"
        + "  sr_record(business_metadata: [{name: \"my_bm_1.field3\", value: 123}]) {\n"
        + "    qualifiedName\n"
        + "    business_metadata {\n"
        + "      name\n"
        + "      value\n"
        + "    }\n"
        + "    schema {\n"
        + "      qualifiedName\n"
        + "    }\n"
        + "  }\n"
        + "}");
    // The integer literal 123 matches field3's stored int, and the same record and schema come
    // back.
    errors = (ArrayNode) result.get("errors");
    assertEquals(0, errors.size());
    data = (ObjectNode) result.get("data");
    records = (ArrayNode) data.get("sr_record");
    assertEquals(1, records.size());
    record = (ObjectNode) records.get(0);
    qualifiedName = record.get("qualifiedName").textValue();
    assertEquals("default:.:1:myrecord", qualifiedName);
    virtualSchema = (ObjectNode) record.get("schema");
    qualifiedName = virtualSchema.get("qualifiedName").textValue();
    assertEquals("default:.:1", qualifiedName);

    // Now query with a where clause where field1 has a name but no value
    result = restClient.graphQL(
        "query {\n"
            + "  sr_record(business_metadata: [{name: \"my_bm_1.field1\"}]) {\n"
            + "    qualifiedName\n"
            + "    business_metadata {\n"
            + "      name\n"
            + "      value\n"
            + "    }\n"
            + "    schema {\n"
            + "      qualifiedName\n"
            + "    }\n"
            + "  }\n"
            + "}");
    // An entry with a name and no value still selects the record. Having the attribute set is
    // enough to satisfy that entry.
    errors = (ArrayNode) result.get("errors");
    assertEquals(0, errors.size());
    data = (ObjectNode) result.get("data");
    records = (ArrayNode) data.get("sr_record");
    assertEquals(1, records.size());
    record = (ObjectNode) records.get(0);
    qualifiedName = record.get("qualifiedName").textValue();
    assertEquals("default:.:1:myrecord", qualifiedName);
    virtualSchema = (ObjectNode) record.get("schema");
    qualifiedName = virtualSchema.get("qualifiedName").textValue();
    assertEquals("default:.:1", qualifiedName);

    // Now query with a where clause with multiple whereBusinessMetadata
    result = restClient.graphQL(
        "query {\n"
            + "  sr_record(business_metadata: [{name: \"my_bm_1.field1\", value: \"value1\"},\n"
            + "      {name: \"my_bm_1.field3\", value: 123}]) {\n"
            + "    qualifiedName\n"
            + "    business_metadata {\n"
            + "      name\n"
            + "      value\n"
            + "    }\n"
            + "    schema {\n"
            + "      qualifiedName\n"
            + "    }\n"
            + "  }\n"
            + "}");
    // Both entries match the stored values, field1 = "value1" and field3 = 123, so the record is
    // returned once.
    errors = (ArrayNode) result.get("errors");
    assertEquals(0, errors.size());
    data = (ObjectNode) result.get("data");
    records = (ArrayNode) data.get("sr_record");
    assertEquals(1, records.size());
    record = (ObjectNode) records.get(0);
    qualifiedName = record.get("qualifiedName").textValue();
    assertEquals("default:.:1:myrecord", qualifiedName);
    virtualSchema = (ObjectNode) record.get("schema");
    qualifiedName = virtualSchema.get("qualifiedName").textValue();
    assertEquals("default:.:1", qualifiedName);

    // query with a where clause that uses valuePrefix
    result = restClient.graphQL(
        "query {\n"
            + "  sr_record(business_metadata: [{name: \"my_bm_1.field1\", valuePrefix: \"val\"},\n"
            + "      {name: \"my_bm_1.field3\", value: 123}]) {\n"
            + "    qualifiedName\n"
            + "    business_metadata {\n"
            + "      name\n"
            + "      value\n"
            + "    }\n"
            + "    schema {\n"
            + "      qualifiedName\n"
            + "    }\n"
            + "  }\n"
            + "}");
    // valuePrefix "val" matches because "val" is the start of the stored "value1", and field3
    // still has to equal 123 alongside it.
    errors = (ArrayNode) result.get("errors");
    assertEquals(0, errors.size());
    data = (ObjectNode) result.get("data");
    records = (ArrayNode) data.get("sr_record");
    assertEquals(1, records.size());
    record = (ObjectNode) records.get(0);
    qualifiedName = record.get("qualifiedName").textValue();
    assertEquals("default:.:1:myrecord", qualifiedName);
    virtualSchema = (ObjectNode) record.get("schema");
    qualifiedName = virtualSchema.get("qualifiedName").textValue();
    assertEquals("default:.:1", qualifiedName);
    // Also check that business_metadata in the response is not empty
    ArrayNode arrayNode = (ArrayNode) record.get("business_metadata");
    assertFalse(arrayNode.isEmpty());

    // Now query with a where clause with multiple whereBusinessMetadata, use
    // a wrong value
    result = restClient.graphQL(
        "query {\n"
            + "  sr_record(business_metadata: [{name: \"my_bm_1.field1\", value: \"value1\"},\n"
            + "      {name: \"my_bm_1.field3\", value: 456}]) {\n"
            + "    qualifiedName\n"
            + "    business_metadata {\n"
            + "      name\n"
            + "      value\n"
            + "    }\n"
            + "    schema {\n"
            + "      qualifiedName\n"
            + "    }\n"
            + "  }\n"
            + "}");
    // field1 matches but field3 is 456 against a stored 123, and no record is returned. The
    // entries in the list therefore all have to hold. The response still has no errors, and
    // data.sr_record is a JSON null rather than an empty array.
    errors = (ArrayNode) result.get("errors");
    assertEquals(0, errors.size());
    data = (ObjectNode) result.get("data");
    assertTrue(data.get("sr_record").isNull());

    // Now query with a where clause where field2 has a bad value
    result = restClient.graphQL(
        "query {\n"
            + "  sr_record(business_metadata: [{name: \"my_bm_1.field2\", value: false}]) {\n"
            + "    qualifiedName\n"
            + "    business_metadata {\n"
            + "      name\n"
            + "      value\n"
            + "    }\n"
            + "    schema {\n"
            + "      qualifiedName\n"
            + "    }\n"
            + "  }\n"
            + "}");
    // false against the stored true on field2 also yields a null sr_record with no errors.
    errors = (ArrayNode) result.get("errors");
    assertEquals(0, errors.size());
    data = (ObjectNode) result.get("data");
    assertTrue(data.get("sr_record").isNull());

    // GraphQL on sr_field
    result = restClient.graphQL(
        "query {\n"
            + "  sr_field("
                + "where: {name: {_starts_with: \"f0\"}},"
                + " order_by: {name: desc},"
                + " limit: 10,"
                + " offset: 0,"
                + " deleted: false,"
                + " tags: [\"PII\"]"
            + ") {\n"
            + "    qualifiedName\n"
            + "    createTime\n"
            + "    tags\n"
            + "    entity_status\n"
            + "    record {\n"
            + "      qualifiedName\n"
            + "      schema {\n"
            + "        qualifiedName\n"
            + "        subject_versions {\n"
            + "          qualifiedName\n"
            + "        }\n"
            + "      }\n"
            + "    }\n"
            + "    schema {\n"
            + "      qualifiedName\n"
            + "    }\n"
            + "  }\n"
            + "}");
    // Of fields f0 to f9, only f0 starts with "f0" and only f0 carries PII, so exactly one field
    // comes back. Its createTime must equal the string formatted earlier with the serialization
    // formatter. Its schema selection gives "default:.:1".
    errors = (ArrayNode) result.get("errors");
    assertEquals(0, errors.size());
    data = (ObjectNode) result.get("data");
    ArrayNode fields = (ArrayNode) data.get("sr_field");
    assertEquals(1, fields.size());
    ObjectNode field = (ObjectNode) fields.get(0);
    qualifiedName = field.get("qualifiedName").textValue();
    assertEquals("default:.:1:myrecord.f0", qualifiedName);
    assertEquals(f0CreateTimeString, field.get("createTime").textValue());
    virtualSchema = (ObjectNode) field.get("schema");
    qualifiedName = virtualSchema.get("qualifiedName").textValue();
    assertEquals("default:.:1", qualifiedName);

    // GraphQL on sr_field with and condition with date comparison
    result = restClient.graphQL(
        "query {\n"
            + "  sr_field(where: {" // start where
                + "_and: [" // start and
                    + "{name: {_starts_with: \"f0\"}},"
                    + " {"   // start createTime comparison
                        + "createTime: {_between: {start: \"2020-01-01T00:00:00\" "
                        + "end: \"2030-01-01T00:00:00\"}}"
                    + "}"  // end createTime comparison
                + "]"   // end and
            + "}"  // end where
                + ", order_by: {name: desc},"
                + " limit: 10,"
                + " offset: 0,"
                + " deleted: false,"
                + " tags: [\"PII\"]"
            + ") {\n"
            + "    qualifiedName\n"
            + "    tags\n"
            + "    entity_status\n"
            + "    record {\n"
            + "      qualifiedName\n"
            + "      schema {\n"
            + "        qualifiedName\n"
            + "        subject_versions {\n"
            + "          qualifiedName\n"
            + "        }\n"
            + "      }\n"
            + "    }\n"
            + "  }\n"
            + "}");
    // The _and list requires both the name prefix and the createTime window to hold. f0 was
    // created while this test ran, so its createTime falls inside the window named in the query
    // and the single field is still found.
    errors = (ArrayNode) result.get("errors");
    assertEquals(0, errors.size());
    data = (ObjectNode) result.get("data");
    fields = (ArrayNode) data.get("sr_field");
    assertEquals(1, fields.size());
    field = (ObjectNode) fields.get(0);
    qualifiedName = field.get("qualifiedName").textValue();
    assertEquals("default:.:1:myrecord.f0", qualifiedName);

    // GraphQL on sr_field with and/or condition with special date value last_7_days
    result = restClient.graphQL(
        "query {\n"
            + "  sr_field(where: {" // start where
            + "_and: [" // start and
            + "{name: {_starts_with: \"f0\"}},"
            + " {"  // start or
            + "_or: ["   // start or list
              + "{"   // start createTime comparison
                  + "createTime: {_since: last_7_days}"
              + "}"  // end createTime comparison
              + ", {"   // start createTime comparison
              + "createTime: {_gt: \"2020-01-01T00:00:00\"}"  // Redundant condition
              + "}"  // end createTime comparison
            + "]"   // end or list
            + "}" // end or
            + "]"   // end and
            + "}"  // end where
            + ", order_by: {name: desc},"
            + " limit: 10,"
            + " offset: 0,"
            + " deleted: false,"
            + " tags: [\"PII\"]"
            + ") {\n"
            + "    qualifiedName\n"
            + "    tags\n"
            + "    entity_status\n"
            + "    record {\n"
            + "      qualifiedName\n"
            + "      schema {\n"
            + "        qualifiedName\n"
            + "        subject_versions {\n"
            + "          qualifiedName\n"
            + "        }\n"
            + "      }\n"
            + "    }\n"
            + "  }\n"
            + "}");
    // Inside _and, the _or branch is satisfied if either createTime condition holds. last_7_days
    // is written unquoted, as a GraphQL enum literal, and the second branch is marked redundant in
    // the query itself.
    errors = (ArrayNode) result.get("errors");
    assertEquals(0, errors.size());
    data = (ObjectNode) result.get("data");
    fields = (ArrayNode) data.get("sr_field");
    assertEquals(1, fields.size());
    field = (ObjectNode) fields.get(0);
    qualifiedName = field.get("qualifiedName").textValue();
    assertEquals("default:.:1:myrecord.f0", qualifiedName);

    // GraphQL on sr_field with more conditions
    result = restClient.graphQL(
        "query {\n"
            + "  sr_field(where: {" // start where
            + "_and: [" // start and
            + "{qualifiedName: {_eq: \"default:.:1:myrecord.f0\"}},"
            + " {"  // start id comparison
              + "id: {_eq: 1}"
            + "}" // end id comparison
            + "]"   // end and
            + "}"  // end where
            +
            ", order_by: ["
                + "{name: asc},"
                + " {qualifiedName: desc}"
            + "],"
            + " limit: 10,"
            + " offset: 0,"
            + " deleted: true,"
            + " tags: \"PII\""
            + ") {\n"
            + "    qualifiedName\n"
            + "    tags\n"
            + "    entity_status\n"
            + "    record {\n"
            + "      qualifiedName\n"
            + "      schema {\n"
            + "        qualifiedName\n"
            + "        subject_versions {\n"
            + "          qualifiedName\n"
            + "        }\n"
            + "      }\n"
            + "    }\n"
            + "  }\n"
            + "}");
    // This query changes several arguments together: qualifiedName _eq, id _eq 1, order_by as a
    // list of two objects, and deleted: true. tags is also given as the bare string "PII". GraphQL
    // coerces a single value into a one-element list for a list-typed argument, and the $tags:
    // [String] variant below shows that tags accepts a list.
    errors = (ArrayNode) result.get("errors");
    assertEquals(0, errors.size());
    data = (ObjectNode) result.get("data");
    fields = (ArrayNode) data.get("sr_field");
    assertEquals(1, fields.size());
    field = (ObjectNode) fields.get(0);
    qualifiedName = field.get("qualifiedName").textValue();
    assertEquals("default:.:1:myrecord.f0", qualifiedName);

    // Same thing with variable usage
    result = restClient.graphQL(
        "query tags($tags: [String]) {\n"
            + "  sr_field(where: {" // start where
            + "_and: [" // start and
            + "{qualifiedName: {_eq: \"default:.:1:myrecord.f0\"}},"
            + " {"  // start id comparison
            + "id: {_eq: 1}"
            + "}" // end id comparison
            + "]"   // end and
            + "}"  // end where
            +
            ", order_by: ["
            + "{name: asc},"
            + " {qualifiedName: desc}"
            + "],"
            + " limit: 10,"
            + " offset: 0,"
            + " deleted: true,"
            + " tags: $tags"
            + ") {\n"
            + "    qualifiedName\n"
            + "    tags\n"
            + "    entity_status\n"
            + "    record {\n"
            + "      qualifiedName\n"
            + "      schema {\n"
            + "        qualifiedName\n"
            + "        subject_versions {\n"
            + "          qualifiedName\n"
            + "        }\n"
            + "      }\n"
            + "    }\n"
            + "  }\n"
            + "}",
            Collections.singletonMap("tags", Collections.singletonList("PII")));
    // The variables map supplies $tags. Its key is the variable name without the "$", and its
    // value is a one-element list, so the result has to match the literal form above.
    errors = (ArrayNode) result.get("errors");
    assertEquals(0, errors.size());
    data = (ObjectNode) result.get("data");
    fields = (ArrayNode) data.get("sr_field");
    assertEquals(1, fields.size());
    field = (ObjectNode) fields.get(0);
    qualifiedName = field.get("qualifiedName").textValue();
    assertEquals("default:.:1:myrecord.f0", qualifiedName);

    // GraphQL on sr_subject_version
    result = restClient.graphQL(
        "query {\n"
            + "  sr_subject_version(where: {name: {_starts_with: \"\"}}) {\n"
            + "    name\n"
            + "    schema {\n"
            + "      id\n"
            + "      types {\n"
            + "        name\n"
            + "        ... on sr_record {\n"
            + "          fields {\n"
            + "            name\n"
            + "          }\n"
            + "        }\n"
            + "      }\n"
            + "    }\n"
            + "    createTime\n"
            + "  }\n"
            + "}");
    // _starts_with "" matches every subject-version name, so all ten versions come back. The
    // inline fragment "... on sr_record" selects fields only for the types entries that are
    // records.
    errors = (ArrayNode) result.get("errors");
    assertEquals(0, errors.size());
    data = (ObjectNode) result.get("data");
    fields = (ArrayNode) data.get("sr_subject_version");
    assertEquals(10, fields.size());

    // Do another graphql query with a fragment on the fields in a record
    result = restClient.graphQL(
        "query {\n"
            + "  sr_subject_version(where: {name: {_starts_with: \"\"}}) {\n"
            + "    name\n"
            + "    schema {\n"
            + "      id\n"
            + "    \ttypes {\n"
            + "        name\n"
            + "        ... fieldNames\n"
            + "      }\n"
            + "    }\n"
            + "    createTime\n"
            + "  }\n"
            + "}\n"
            + "fragment fieldNames on sr_record {\n"
            + "  fields {\n"
            + "    name\n"
            + "  }\n"
            + "}");
    // The named fragment fieldNames replaces the inline one and must give the same ten versions.
    // The tab character inside the query string is just GraphQL whitespace.
    errors = (ArrayNode) result.get("errors");
    assertEquals(0, errors.size());
    data = (ObjectNode) result.get("data");
    fields = (ArrayNode) data.get("sr_subject_version");
    assertEquals(10, fields.size());
  }

  /**
   * Builds the shared fixture for the nested-where and tag-colour tests. Cluster lkc-12345 owns
   * mytopic_1 to mytopic_3 and cluster lkc-54321 owns mytopic_4 to mytopic_6. mytopic_1 carries
   * PII, mytopic_2 carries PRIVATE and mytopic_3 carries both. Each test calls it once, first, and
   * the closing queries check that six topics exist and that three of them carry tags.
   */
  private void prepNestedWhere() throws Exception {
    sync();
    Map<String,String> headers = new HashMap<>();
    headers.put("Content-Type", "application/vnd.schemaregistry.v1+json");

    // Each cluster gets a qualifiedName, name and id, all set to the same string. The create
    // response reports the stored qualifiedName with the "default:" prefix added.
    Date now = new Date();
    AtlasEntity cluster1 = new AtlasEntity("kafka_logical_cluster");
    cluster1.setAttribute("qualifiedName", "lkc-12345");
    cluster1.setAttribute("name", "lkc-12345");
    cluster1.setAttribute("createTime", now);
    cluster1.setAttribute("id", "lkc-12345");
    EntityMutationResponse resp = restClient.createOrUpdateEntity(
        new AtlasEntityWithExtInfo(cluster1));
    AtlasEntityHeader newEntity = resp.getCreatedEntities().get(0);
    assertEquals("kafka_logical_cluster", newEntity.getTypeName());
    assertEquals("default:lkc-12345", newEntity.getAttribute("qualifiedName"));

    // Create some tag definitions
    TagDef piiTag = new TagDef("PII");
    TagDef privateTag = new TagDef("PRIVATE");
    privateTag.setColor(TagColor.BLUE_DARK);
    List<TagDef> tagDefs = new ArrayList<>();
    tagDefs.add(piiTag);
    tagDefs.add(privateTag);
    List<TagDefResponse> updatedTagDefs = restClient.createTagDefs(headers, tagDefs);
    assertEquals(2, updatedTagDefs.size());
    assertEquals("PII", updatedTagDefs.get(0).getName());
    assertEquals("PRIVATE", updatedTagDefs.get(1).getName());

    // Create another logical cluster
    now = new Date();
    AtlasEntity cluster2 = new AtlasEntity("kafka_logical_cluster");
    cluster2.setAttribute("qualifiedName", "lkc-54321");
    cluster2.setAttribute("name", "lkc-54321");
    cluster2.setAttribute("createTime", now);
    cluster2.setAttribute("id", "lkc-54321");
    resp = restClient.createOrUpdateEntity(new AtlasEntityWithExtInfo(cluster2));
    newEntity = resp.getCreatedEntities().get(0);
    assertEquals("kafka_logical_cluster", newEntity.getTypeName());
    assertEquals("default:lkc-54321", newEntity.getAttribute("qualifiedName"));

    now = new Date();
    // A topic is linked to its cluster through the logical_cluster relationship attribute, which
    // holds the cluster's object id. The cluster object is also added as a referred entity in the
    // same request. The nested logical_cluster selections in the later queries follow this link.
    AtlasEntity topic = new AtlasEntity("kafka_topic");
    topic.setAttribute("qualifiedName", "lkc-12345:mytopic_1");
    topic.setAttribute("name", "mytopic_1");
    topic.setAttribute("createTime", now);
    topic.setAttribute("cleanupPolicy", "COMPACT");
    topic.setRelationshipAttribute("logical_cluster", AtlasTypeUtil.toAtlasRelatedObjectId(
        cluster1));

    AtlasEntityWithExtInfo entityWithExtInfo = new AtlasEntityWithExtInfo(topic);
    entityWithExtInfo.addReferredEntity(cluster1);
    resp = restClient.createOrUpdateEntity(entityWithExtInfo);
    newEntity = resp.getCreatedEntities().get(0);
    assertEquals("kafka_topic", newEntity.getTypeName());
    assertEquals("default:lkc-12345:mytopic_1", newEntity.getAttribute("qualifiedName"));

    // Add PII to topic 1
    AtlasClassification classification = new AtlasClassification("PII");
    // The tag targets the topic by its prefixed qualified name "default:lkc-12345:mytopic_1", the
    // form returned by the create call. The sr_field tags in the other tests use the unprefixed
    // form instead.
    Tag tag = new Tag(classification, "kafka_topic", "default:lkc-12345:mytopic_1");
    List<TagResponse> createdTags = restClient.createTags(headers, Collections.singletonList(tag));
    assertEquals(1, createdTags.size());
    assertEquals("PII", createdTags.get(0).getTypeName());

    now = new Date();
    topic = new AtlasEntity("kafka_topic");
    topic.setAttribute("qualifiedName", "lkc-12345:mytopic_2");
    topic.setAttribute("name", "mytopic_2");
    topic.setAttribute("createTime", now);
    topic.setAttribute("cleanupPolicy", "COMPACT");
    topic.setRelationshipAttribute("logical_cluster", AtlasTypeUtil.toAtlasRelatedObjectId(
        cluster1));
    entityWithExtInfo = new AtlasEntityWithExtInfo(topic);
    entityWithExtInfo.addReferredEntity(cluster1);
    resp = restClient.createOrUpdateEntity(entityWithExtInfo);
    newEntity = resp.getCreatedEntities().get(0);
    assertEquals("kafka_topic", newEntity.getTypeName());
    assertEquals("default:lkc-12345:mytopic_2", newEntity.getAttribute("qualifiedName"));

    // Add PRIVATE to topic 2
    classification = new AtlasClassification("PRIVATE");
    tag = new Tag(classification, "kafka_topic", "default:lkc-12345:mytopic_2");
    createdTags = restClient.createTags(headers, Collections.singletonList(tag));
    assertEquals(1, createdTags.size());
    assertEquals("PRIVATE", createdTags.get(0).getTypeName());

    now = new Date();
    topic = new AtlasEntity("kafka_topic");
    topic.setAttribute("qualifiedName", "lkc-12345:mytopic_3");
    topic.setAttribute("name", "mytopic_3");
    topic.setAttribute("createTime", now);
    topic.setAttribute("cleanupPolicy", "COMPACT");
    topic.setRelationshipAttribute("logical_cluster", AtlasTypeUtil.toAtlasRelatedObjectId(
        cluster1));
    entityWithExtInfo = new AtlasEntityWithExtInfo(topic);
    entityWithExtInfo.addReferredEntity(cluster1);
    resp = restClient.createOrUpdateEntity(entityWithExtInfo);
    newEntity = resp.getCreatedEntities().get(0);
    assertEquals("kafka_topic", newEntity.getTypeName());
    assertEquals("default:lkc-12345:mytopic_3", newEntity.getAttribute("qualifiedName"));

    // Add PII, PRIVATE to topic 3
    AtlasClassification classification1 = new AtlasClassification("PII");
    AtlasClassification classification2 = new AtlasClassification("PRIVATE");
    Tag tag1 = new Tag(classification1, "kafka_topic", "default:lkc-12345:mytopic_3");
    Tag tag2 = new Tag(classification2, "kafka_topic", "default:lkc-12345:mytopic_3");
    // Two tags on the same topic are sent in one call, and one response is expected per tag.
    createdTags = restClient.createTags(headers, Arrays.asList(tag1, tag2));
    assertEquals(2, createdTags.size());

    // Topics 4, 5 and 6 link to cluster2 and carry no tags. They are the only topics that the
    // nested where on "default:lkc-54321" keeps in the tests below.
    now = new Date();
    topic = new AtlasEntity("kafka_topic");
    topic.setAttribute("qualifiedName", "lkc-54321:mytopic_4");
    topic.setAttribute("name", "mytopic_4");
    topic.setAttribute("createTime", now);
    topic.setAttribute("cleanupPolicy", "COMPACT");
    topic.setRelationshipAttribute("logical_cluster", AtlasTypeUtil.toAtlasRelatedObjectId(
        cluster2));
    entityWithExtInfo = new AtlasEntityWithExtInfo(topic);
    entityWithExtInfo.addReferredEntity(cluster2);
    resp = restClient.createOrUpdateEntity(entityWithExtInfo);
    newEntity = resp.getCreatedEntities().get(0);
    assertEquals("kafka_topic", newEntity.getTypeName());
    assertEquals("default:lkc-54321:mytopic_4", newEntity.getAttribute("qualifiedName"));

    now = new Date();
    topic = new AtlasEntity("kafka_topic");
    topic.setAttribute("qualifiedName", "lkc-54321:mytopic_5");
    topic.setAttribute("name", "mytopic_5");
    topic.setAttribute("createTime", now);
    topic.setAttribute("cleanupPolicy", "COMPACT");
    topic.setRelationshipAttribute("logical_cluster", AtlasTypeUtil.toAtlasRelatedObjectId(
        cluster2));
    entityWithExtInfo = new AtlasEntityWithExtInfo(topic);
    entityWithExtInfo.addReferredEntity(cluster2);
    resp = restClient.createOrUpdateEntity(entityWithExtInfo);
    newEntity = resp.getCreatedEntities().get(0);
    assertEquals("kafka_topic", newEntity.getTypeName());
    assertEquals("default:lkc-54321:mytopic_5", newEntity.getAttribute("qualifiedName"));

    now = new Date();
    topic = new AtlasEntity("kafka_topic");
    topic.setAttribute("qualifiedName", "lkc-54321:mytopic_6");
    topic.setAttribute("name", "mytopic_6");
    topic.setAttribute("createTime", now);
    topic.setAttribute("cleanupPolicy", "COMPACT");
    topic.setRelationshipAttribute("logical_cluster", AtlasTypeUtil.toAtlasRelatedObjectId(
        cluster2));
    entityWithExtInfo = new AtlasEntityWithExtInfo(topic);
    entityWithExtInfo.addReferredEntity(cluster2);
    resp = restClient.createOrUpdateEntity(entityWithExtInfo);
    newEntity = resp.getCreatedEntities().get(0);
    assertEquals("kafka_topic", newEntity.getTypeName());
    assertEquals("default:lkc-54321:mytopic_6", newEntity.getAttribute("qualifiedName"));

    // All six topics are found
    Map<String,String> requestProperties = Collections.singletonMap(
        "Content-Type", "application/graphql");
    // This four-argument overload sends the query with an application/graphql Content-Type and an
    // empty variables map. The final flag is passed as true here and in every test that uses this
    // fixture.
    JsonNode result = restClient.graphQL(
        requestProperties,
        "query {\n"
            + "  kafka_topic (where: {name: {_starts_with: \"mytopic_\"}}) {\n"
            + "    qualifiedName\n"
            + "    name\n"
            + "    logical_cluster {"
            + "       qualifiedName"
            + "    }"
            + "  }\n"
            + "}", Collections.emptyMap(), true);
    ArrayNode errors = (ArrayNode) result.get("errors");
    assertEquals(0, errors.size());
    ObjectNode data = (ObjectNode) result.get("data");
    ArrayNode records = (ArrayNode) data.get("kafka_topic");
    // All six topic names start with "mytopic_", so the unfiltered query must see every topic
    // created above.
    assertEquals(6, records.size());

    // Only the three tagged topics match the tags filter
    result = restClient.graphQL(
        requestProperties,
        "query {\n"
            + "  kafka_topic (where: {name: {_starts_with: \"mytopic_\"}}, tags: [\"PII\", \"PRIVATE\"]) {\n"
            + "    qualifiedName\n"
            + "    name\n"
            + "    tags\n"
            + "    logical_cluster {"
            + "       qualifiedName"
            + "    }"
            + "  }\n"
            + "}", Collections.emptyMap(), true);
    errors = (ArrayNode) result.get("errors");
    assertEquals(0, errors.size());
    data = (ObjectNode) result.get("data");
    records = (ArrayNode) data.get("kafka_topic");
    // A tags list matches a topic carrying any one of the listed tags. mytopic_1 has only PII and
    // mytopic_2 has only PRIVATE, and both match, while the untagged topics 4 to 6 are left out.
    // The result order is not asserted, so the names are collected into a set.
    assertEquals(3, records.size());
    Set<String> qualifiedNames = new HashSet<>();
    ObjectNode topic1 = (ObjectNode) records.get(0);
    ObjectNode topic2 = (ObjectNode) records.get(1);
    ObjectNode topic3 = (ObjectNode) records.get(2);
    qualifiedNames.add(topic1.get("qualifiedName").textValue());
    qualifiedNames.add(topic2.get("qualifiedName").textValue());
    qualifiedNames.add(topic3.get("qualifiedName").textValue());
    assertTrue(qualifiedNames.contains("default:lkc-12345:mytopic_1"));
    assertTrue(qualifiedNames.contains("default:lkc-12345:mytopic_2"));
    assertTrue(qualifiedNames.contains("default:lkc-12345:mytopic_3"));
  }

  /**
   * Tests the limit parameter
   * @throws Exception
   */
  @Test
  public void testNestedWhereExactCount() throws Exception {
    // Runs the shared fixture first. Every query in this test depends on its six topics and two
    // clusters.
    prepNestedWhere();

    // Now perform a graphql query
    Map<String,String> requestProperties = Collections.singletonMap(
        "Content-Type", "application/graphql");

    JsonNode result = restClient.graphQL(
        requestProperties,
        "query {\n"
            + "  kafka_topic (where: {name: {_starts_with: \"mytopic_\"}}, limit : 3) {\n"
            + "    qualifiedName\n"
            + "    name\n"
            // only topics of cluster 54321 match the nested where
            + "    logical_cluster (where: "
                + "{qualifiedName: {_eq: \"default:lkc-54321\"}}) {"
                + "      qualifiedName"
                + "    }"
            + "  }\n"
            + "}", Collections.emptyMap(), true);
    ArrayNode errors = (ArrayNode) result.get("errors");
    assertEquals(0, errors.size());
    ObjectNode data = (ObjectNode) result.get("data");
    ArrayNode records = (ArrayNode) data.get("kafka_topic");
    // Exactly topics 4, 5 and 6 are expected. Topics 1 to 3 link to lkc-12345, so the nested where
    // on logical_cluster drops them, and limit 3 is filled from the three topics that remain. The
    // limit is therefore counted after the nested filter is applied.
    assertEquals(3, records.size());
    ObjectNode record = (ObjectNode) records.get(0);
    String qualifiedName = record.get("qualifiedName").textValue();
    // The results are checked by index, so they must come back in the order mytopic_4, mytopic_5,
    // mytopic_6.
    assertEquals("default:lkc-54321:mytopic_4", qualifiedName);
    record = (ObjectNode) records.get(1);
    qualifiedName = record.get("qualifiedName").textValue();
    assertEquals("default:lkc-54321:mytopic_5", qualifiedName);
    record = (ObjectNode) records.get(2);
    qualifiedName = record.get("qualifiedName").textValue();
    assertEquals("default:lkc-54321:mytopic_6", qualifiedName);
  }

  /**
   * Same thing as testNestedWhereExactCount but also use the offset parameter.
   * @throws Exception
   */
  @Test
  public void testNestedWhereExactCountWithOffset() throws Exception {
    prepNestedWhere();

    // Now perform a graphql query
    Map<String,String> requestProperties = Collections.singletonMap(
        "Content-Type", "application/graphql");

    JsonNode result = restClient.graphQL(
        requestProperties,
        "query {\n"
            + "  kafka_topic (where: {name: {_starts_with: \"mytopic_\"}}, limit : 3, offset: 1) {\n"
            + "    qualifiedName\n"
            + "    name\n"
            // only topics of cluster 54321 match the nested where
            + "    logical_cluster (where: "
            + "{qualifiedName: {_eq: \"default:lkc-54321\"}}) {"
            + "      name"
            + "    }"
            + "  }\n"
            + "}", Collections.emptyMap(), true);
    ArrayNode errors = (ArrayNode) result.get("errors");
    assertEquals(0, errors.size());
    ObjectNode data = (ObjectNode) result.get("data");
    ArrayNode records = (ArrayNode) data.get("kafka_topic");
    // After the nested filter, three topics qualify. offset 1 skips mytopic_4, so only two are
    // left even though limit is 3.
    assertEquals(2, records.size());
    ObjectNode record = (ObjectNode) records.get(0);
    String qualifiedName = record.get("qualifiedName").textValue();
    assertEquals("default:lkc-54321:mytopic_5", qualifiedName);
    record = (ObjectNode) records.get(1);
    qualifiedName = record.get("qualifiedName").textValue();
    assertEquals("default:lkc-54321:mytopic_6", qualifiedName);
  }

  /**
   * Same thing as testNestedWhereExactCountWithOffset but using an alias in graphql
   * @throws Exception
   */
  @Test
  public void testNestedWhereExactCountWithAlias() throws Exception {
    prepNestedWhere();

    // Now perform a graphql query
    Map<String,String> requestProperties = Collections.singletonMap(
        "Content-Type", "application/graphql");

    JsonNode result = restClient.graphQL(
        requestProperties,
        "query {\n"
            + "  topics:kafka_topic (where: {name: {_starts_with: \"mytopic_\"}}, limit : 3, offset: 1) {\n"
            + "    qualifiedName\n"
            + "    name\n"
            // only topics of cluster 54321 match the nested where
            + "    logical_cluster (where: "
            + "{qualifiedName: {_eq: \"default:lkc-54321\"}}) {"
            + "      name"
            + "    }"
            + "  }\n"
            + "}", Collections.emptyMap(), true);
    ArrayNode errors = (ArrayNode) result.get("errors");
    assertEquals(0, errors.size());
    ObjectNode data = (ObjectNode) result.get("data");
    // The alias "topics:" renames the result key, so the list is read from data.topics instead of
    // data.kafka_topic. Paging and filtering give the same two topics as the offset test.
    ArrayNode records = (ArrayNode) data.get("topics");
    assertEquals(2, records.size());
    ObjectNode record = (ObjectNode) records.get(0);
    String qualifiedName = record.get("qualifiedName").textValue();
    assertEquals("default:lkc-54321:mytopic_5", qualifiedName);
    record = (ObjectNode) records.get(1);
    qualifiedName = record.get("qualifiedName").textValue();
    assertEquals("default:lkc-54321:mytopic_6", qualifiedName);
  }

  @Test
  public void testTagColors() throws Exception {
    prepNestedWhere();

    // Now perform a graphql query
    Map<String,String> requestProperties = Collections.singletonMap(
        "Content-Type", "application/graphql");

    JsonNode result = restClient.graphQL(requestProperties,
        "query {\n"
            + "  kafka_topic (where: {name: {_starts_with: \"mytopic_\"}}) {\n"
            + "    qualifiedName\n"
            + "    name\n"
            + "    tags"
            + "    tag_defs {"
            + "      name"
            + "      color"
            + "      description"
            + "      createTime"
            + "      updateTime"
            + "    }"
            + "  }\n"
            + "}", Collections.emptyMap(), true);
    ArrayNode errors = (ArrayNode) result.get("errors");
    assertEquals(0, errors.size());
    ObjectNode data = (ObjectNode) result.get("data");
    ArrayNode records = (ArrayNode) data.get("kafka_topic");
    // Only the first tag_defs entry of each topic is inspected. Topics with no tag_defs, or an
    // empty list, are skipped by the null and size check. mytopic_3's second tag def is therefore
    // never compared.
    for (int i = 0; i < records.size(); i++) {
      ObjectNode topic = (ObjectNode) records.get(i);
      ArrayNode tagDefs = (ArrayNode) topic.get("tag_defs");
      // Check that tags have the correct colors
      if (tagDefs != null && tagDefs.size() > 0) {
        ObjectNode tag = (ObjectNode) tagDefs.get(0);
        TextNode name = (TextNode) tag.get("name");
        // TagDef.DEFAULT_TAG_COLOR is expected for PII because it was created without a colour.
        // PRIVATE must report BLUE_DARK, the colour set in prepNestedWhere. The colours are
        // compared by enum name.
        if (name.textValue().equals("PII")) {
          assertEquals(tag.get("color").textValue(), TagDef.DEFAULT_TAG_COLOR.name());
        } else if (name.asText().equals("PRIVATE")) {
          assertEquals(tag.get("color").textValue(), TagColor.BLUE_DARK.name());
        }
      }
    }

  }

  /**
   * Similar to testNestedWhereExactCount but this one is more complicated with several nested
   * entities.
   *
   * sr_subject_version (whereTags) -> sr_schema (whereTags) -> sr_record -> sr_field(whereTags); sr_field(where)
   */
  @Test
  public void testNestedWhere() throws Exception {
    // Uses the same subject and ten registrations as testBasicGraphQL, but with the two-field
    // record schemas from getCanonicalAvroString2. The later filters depend on the names that
    // helper generates.
    Map<String,String> headers = new HashMap<>();
    headers.put("Content-Type", "application/vnd.schemaregistry.v1+json");
    String subject1 = "testTopic1";
    int schemasInSubject1 = 10;
    List<Integer> allVersionsInSubject1 = new ArrayList<Integer>();
    // With getCanonicalAvroString2, i = 1 gives schema id 2: a record named myrecord1 with fields
    // f01 and f11. Every tag and filter in this test targets that schema.
    List<String> allSchemasInSubject1 = getCanonicalAvroString2(
        schemasInSubject1);
    int schemaIdCounter = 1;
    for (int i = 0; i < schemasInSubject1; i++) {
      String schema = allSchemasInSubject1.get(i);
      int expectedVersion = i + 1;
      registerAndVerifySchema(restClient, schema, "AVRO",
          schemaIdCounter, subject1);
      schemaIdCounter++;
      allVersionsInSubject1.add(Integer.valueOf(expectedVersion));
    }
    assertEquals("Getting all versions from subject1 should match all registered versions",
        allVersionsInSubject1, restClient.getAllVersions(subject1));

    sync();

    // The field f01 of record myrecord1 in schema 2 is fetched by its unprefixed name and returned
    // with the "default:.:" prefix.
    AtlasEntityWithExtInfo entity = restClient.getEntity("sr_field",
        "2:myrecord1.f01", false, false);
    assertEquals("sr_field", entity.getEntity().getTypeName());
    assertEquals("default:.:2:myrecord1.f01", entity.getEntity().getAttribute("qualifiedName"));

    TagDef tagDef = new TagDef("PII");
    TagDef tagDef2 = new TagDef("PII2");
    // PII and PII2 are both defined so that the schema can carry two tags. The nested tags filter
    // can then be checked with either of them.
    List<TagDef> tagDefs = ImmutableList.of(tagDef, tagDef2);
    List<TagDefResponse> createdTagDefs = restClient.createTagDefs(headers, tagDefs);
    assertEquals(2, createdTagDefs.size());
    assertEquals("PII", createdTagDefs.get(0).getName());
    assertEquals("PII2", createdTagDefs.get(1).getName());

    // Now create a tag def that is invalid and make sure it is handled correctly but the
    // transaction still succeeds
    tagDef = new TagDef();
    tagDefs = Collections.singletonList(tagDef);
    createdTagDefs = restClient.createTagDefs(headers, tagDefs);
    assertEquals(
        "null: invalid name for CLASSIFICATION.  Names must consist of a letter followed "
            + "by a sequence of letter, number, space, or _ characters",
        createdTagDefs.get(0).getError().getMessage());

    // Update the tag def
    AtlasAttributeDef attrDef =
        new AtlasAttributeDef("attr1", "string", true, AtlasAttributeDef.Cardinality.SINGLE);
    tagDef = new TagDef("PII", null, null, Collections.singletonList(attrDef));
    tagDefs = Collections.singletonList(tagDef);
    List<TagDefResponse> updatedTagDefs = restClient.updateTagDefs(headers, tagDefs);
    assertEquals(1, updatedTagDefs.size());
    assertEquals("PII", updatedTagDefs.get(0).getName());

    // Get the list of tag defs
    List<TagDefResponse> retrievedTagDefs = restClient.getTagDefs("", "");
    // Two defs are expected, PII and PII2. The rejected unnamed def adds nothing.
    assertEquals(2, retrievedTagDefs.size());

    // Get one tag def
    TagDef retrievedTagDef = restClient.getTagDef("PII");
    assertEquals("PII", retrievedTagDef.getName());

    // Create tags for the schema
    AtlasClassification classification = new AtlasClassification("PII");
    // The sr_schema qualified name "2" is the schema id, and both PII and PII2 are placed on that
    // one schema. This makes subject version 2 the only one whose schema passes a tags filter.
    Tag tag = new Tag(classification, "sr_schema", "2");
    AtlasClassification classification2 = new AtlasClassification("PII2");
    Tag tag2 = new Tag(classification2, "sr_schema", "2");
    List<TagResponse> createdTags = restClient.createTags(headers, ImmutableList.of(tag, tag2));
    assertEquals(2, createdTags.size());
    assertEquals("PII", createdTags.get(0).getTypeName());
    assertEquals("PII2", createdTags.get(1).getTypeName());

    // Create tag for the sr_field
    classification = new AtlasClassification("PII");
    // f01 of schema 2 gets PII directly. The sr_field and nested fields(tags:) queries below
    // depend on this.
    tag = new Tag(classification, "sr_field", "2:myrecord1.f01");
    createdTags = restClient.createTags(headers, Collections.singletonList(tag));
    assertEquals(1, createdTags.size());
    assertEquals("PII", createdTags.get(0).getTypeName());

    // Update that tag to add some attributes
    classification = new AtlasClassification("PII", Collections.singletonMap("attr1", "value1"));
    tag = new Tag(classification, "sr_field", "2:myrecord1.f01");
    List<TagResponse> updatedTags = restClient.updateTags(headers, Collections.singletonList(tag));
    assertEquals(1, updatedTags.size());
    assertEquals("PII", updatedTags.get(0).getTypeName());
    assertEquals("value1", updatedTags.get(0).getAttribute("attr1"));

    // Get the list of tags
    List<TagResponse> retrievedTags = restClient.getTags("sr_field",
        "2:myrecord1.f01");
    assertEquals(1, retrievedTags.size());
    assertEquals("PII", retrievedTags.get(0).getTypeName());
    assertEquals("value1", retrievedTags.get(0).getAttribute("attr1"));

    // Create business metadata
    AtlasAttributeDef attribute1 = new AtlasAttributeDef("field1", "string");
    attribute1.setOption("maxStrLength", "30");
    attribute1.setOption("applicableEntityTypes", "[\"cf_entity\"]");
    AtlasAttributeDef attribute2 = new AtlasAttributeDef("field2", "boolean");
    attribute2.setOption("applicableEntityTypes", "[\"cf_entity\"]");
    AtlasAttributeDef attribute3 = new AtlasAttributeDef("field3", "int");
    attribute3.setOption("applicableEntityTypes", "[\"cf_entity\"]");
    AtlasBusinessMetadataDef bmDef1 = new AtlasBusinessMetadataDef(
        "my_bm_1", "My first bm definition.");
    bmDef1.setAttributeDefs(Arrays.asList(attribute1, attribute2, attribute3));
    List<BusinessMetadataDefResponse> createdBMDefs = restClient.createBMDefs(
        headers, Collections.singletonList(bmDef1));
    assertEquals(1, createdBMDefs.size());
    assertNull(createdBMDefs.get(0).getError());

    // Set the business metadata fields for an entity
    BusinessMetadata bm1 = new BusinessMetadata(
        new AtlasStruct("my_bm_1", new HashMap<String, Object>(){{
          put("field1", "value1");
          put("field2", true);
          put("field3", 123);
        }}), "sr_record", ":.:2:myrecord1");
    List<BusinessMetadataResponse> createdBMs = restClient.createBMs(
        headers, Arrays.asList(bm1));
    assertEquals(1, createdBMs.size());
    assertNull(createdBMs.get(0).getError());

    // Now perform some GraphQL queries on the subject version, and schema

    // Query just the subject_version level.
    JsonNode result = restClient.graphQL(
        "query {\n"
            + "  sr_subject_version(where: {name: {_starts_with: \"testTopic1\"}}) {\n"
            + "    qualifiedName\n"
            + "    tags\n"
            + "    entity_status\n"
            + "    schema(tags: [\"PII\"]) {\n"
            + "      qualifiedName\n"
            + "      tags\n"
            + "    }\n"
            + "  }\n"
            + "}");
    // The schema(tags: ["PII"]) selection filters the outer list. Versions whose schema lacks PII
    // are dropped, and only version 2, whose schema has id 2, remains. Its qualifiedName is
    // subject then version, "default:.:testTopic1:2".
    ArrayNode errors = (ArrayNode) result.get("errors");
    assertEquals(0, errors.size());
    ObjectNode data = (ObjectNode) result.get("data");
    ArrayNode versions = (ArrayNode) data.get("sr_subject_version");

    assertEquals(1, versions.size());
    ObjectNode version = (ObjectNode) versions.get(0);
    String qualifiedName = version.get("qualifiedName").textValue();
    assertEquals("default:.:testTopic1:2", qualifiedName);
    ObjectNode schema = (ObjectNode) version.get("schema");
    qualifiedName = schema.get("qualifiedName").textValue();
    assertEquals("default:.:2", qualifiedName);

    // count query
    result = restClient.graphQL(
        "query {\n"
            + "  sr_subject_version_count(where: {name: {_starts_with: \"testTopic1\"}}) {\n"
            + "    entity_count"
            + "    qualifiedName\n"
            + "    tags\n"
            + "    entity_status\n"
            + "    schema(tags: [\"PII\"]) {\n"
            + "      qualifiedName\n"
            + "      tags\n"
            + "    }\n"
            + "  }\n"
            + "}");
    // The _count form returns one row whose entity_count is 1, matching the filtered query above.
    // The per-entity selections qualifiedName and schema come back null in that row.
    errors = (ArrayNode) result.get("errors");
    assertEquals(0, errors.size());
    data = (ObjectNode) result.get("data");
    versions = (ArrayNode) data.get("sr_subject_version_count");

    assertEquals(1, versions.size());
    version = (ObjectNode) versions.get(0);
    assertEquals(1, version.get("entity_count").intValue());
    qualifiedName = version.get("qualifiedName").textValue();
    assertNull(qualifiedName);
    assertEquals(JsonToken.VALUE_NULL, version.get("schema").asToken());


    // Query the subject version to see that schema works without a where clause
    result = restClient.graphQL(
        "query {\n"
            + "  sr_subject_version {\n"
            + "    qualifiedName\n"
            + "    tags\n"
            + "    entity_status\n"
            + "    schema(tags: [\"PII\"]) {\n"
            + "      qualifiedName\n"
            + "      tags\n"
            + "    }\n"
            + "  }\n"
            + "}");
    // Even with no outer where, the nested tag filter alone narrows the ten versions to the single
    // version 2.
    errors = (ArrayNode) result.get("errors");
    assertEquals(0, errors.size());
    data = (ObjectNode) result.get("data");
    versions = (ArrayNode) data.get("sr_subject_version");

    assertEquals(1, versions.size());
    version = (ObjectNode) versions.get(0);
    qualifiedName = version.get("qualifiedName").textValue();
    assertEquals("default:.:testTopic1:2", qualifiedName);
    schema = (ObjectNode) version.get("schema");
    qualifiedName = schema.get("qualifiedName").textValue();
    assertEquals("default:.:2", qualifiedName);

    // count without a where clause
    result = restClient.graphQL(
        "query {\n"
            + "  sr_subject_version_count {\n"
            + "    entity_count"
            + "    qualifiedName\n"
            + "    tags\n"
            + "    entity_status\n"
            + "    schema(tags: [\"PII\"]) {\n"
            + "      qualifiedName\n"
            + "      tags\n"
            + "    }\n"
            + "  }\n"
            + "}");
    errors = (ArrayNode) result.get("errors");
    assertEquals(0, errors.size());
    data = (ObjectNode) result.get("data");
    versions = (ArrayNode) data.get("sr_subject_version_count");

    assertEquals(1, versions.size());
    version = (ObjectNode) versions.get(0);
    assertEquals(1, version.get("entity_count").intValue());
    qualifiedName = version.get("qualifiedName").textValue();
    assertNull(qualifiedName);
    assertEquals(JsonToken.VALUE_NULL, version.get("schema").asToken());


    // Query the subject version to see that schema whereTags works, use a second PII tag, should find
    // it.

    result = restClient.graphQL(
        "query {\n"
            + "  sr_subject_version(where: {name: {_starts_with: \"testTopic1\"}}) {\n"
            + "    qualifiedName\n"
            + "    tags\n"
            + "    entity_status\n"
            + "    schema(tags: [\"PII2\"]) {\n"
            + "      qualifiedName\n"
            + "      tags\n"
            + "    }\n"
            + "  }\n"
            + "}");
    // PII2 sits on the same schema as PII, so the result is the same single version.
    errors = (ArrayNode) result.get("errors");
    assertEquals(0, errors.size());
    data = (ObjectNode) result.get("data");
    versions = (ArrayNode) data.get("sr_subject_version");

    assertEquals(1, versions.size());
    version = (ObjectNode) versions.get(0);
    qualifiedName = version.get("qualifiedName").textValue();
    assertEquals("default:.:testTopic1:2", qualifiedName);
    schema = (ObjectNode) version.get("schema");
    qualifiedName = schema.get("qualifiedName").textValue();
    assertEquals("default:.:2", qualifiedName);


    // count query with whereTags on schema
    result = restClient.graphQL(
        "query {\n"
            + "  sr_subject_version_count(where: {name: {_starts_with: \"testTopic1\"}}) {\n"
            + "    entity_count"
            + "    qualifiedName\n"
            + "    tags\n"
            + "    entity_status\n"
            + "    schema(tags: [\"PII\"]) {\n"
            + "      qualifiedName\n"
            + "      tags\n"
            + "    }\n"
            + "  }\n"
            + "}");
    errors = (ArrayNode) result.get("errors");
    assertEquals(0, errors.size());
    data = (ObjectNode) result.get("data");
    versions = (ArrayNode) data.get("sr_subject_version_count");

    assertEquals(1, versions.size());
    version = (ObjectNode) versions.get(0);
    assertEquals(1, version.get("entity_count").intValue());
    qualifiedName = version.get("qualifiedName").textValue();
    assertNull(qualifiedName);
    assertEquals(JsonToken.VALUE_NULL, version.get("schema").asToken());

    // whereTags on schema with a third tag that does not exist
    result = restClient.graphQL(
        "query {\n"
            + "  sr_subject_version(where: {name: {_starts_with: \"testTopic1\"}}) {\n"
            + "    qualifiedName\n"
            + "    tags\n"
            + "    entity_status\n"
            + "    schema(tags: [\"PIIX\"]) {\n"
            + "      qualifiedName\n"
            + "      tags\n"
            + "    }\n"
            + "  }\n"
            + "}");
    // PIIX was never defined. No version survives, and the list is empty rather than null, still
    // with no errors.
    errors = (ArrayNode) result.get("errors");
    assertEquals(0, errors.size());
    data = (ObjectNode) result.get("data");
    versions = (ArrayNode) data.get("sr_subject_version");

    assertEquals(0, versions.size());

    // count query with whereTags on schema using a third tag that does not exist
    result = restClient.graphQL(
        "query {\n"
            + "  sr_subject_version_count(where: {name: {_starts_with: \"testTopic1\"}}) {\n"
            + "    entity_count"
            + "    qualifiedName\n"
            + "    tags\n"
            + "    entity_status\n"
            + "    schema(tags: [\"PIIX\"]) {\n"
            + "      qualifiedName\n"
            + "      tags\n"
            + "    }\n"
            + "  }\n"
            + "}");
    errors = (ArrayNode) result.get("errors");
    assertEquals(0, errors.size());
    data = (ObjectNode) result.get("data");
    // The count with an unmatched nested tag returns an empty array. testNoMatchingResultCount
    // expects JSON null when the count query itself matches nothing.
    versions = (ArrayNode) data.get("sr_subject_version_count");

    assertEquals(0, versions.size());

    // sr_field with whereTags and a nested where on the record
    result = restClient.graphQL(
        "query {\n"
            + "  sr_field(where: {name: {_starts_with: \"f01\"}}, order_by: {name: desc}, limit: "
            + "10, offset: 0, deleted: false, tags: [\"PII\"]) {\n"
            + "    qualifiedName\n"
            + "    tags\n"
            + "    entity_status\n"
            + "    record(where: {name: {_starts_with: \"myrecord1\"}}) {\n"
            + "      qualifiedName\n"
            + "      schema {\n"
            + "        qualifiedName\n"
            + "        subject_versions {\n"
            + "          qualifiedName\n"
            + "        }\n"
            + "      }\n"
            + "    }\n"
            + "    schema {\n"
            + "      qualifiedName\n"
            + "    }\n"
            + "  }\n"
            + "}");
    // Only f01 starts with "f01" and carries PII. Its record must also pass the nested where
    // "myrecord1", and record and schema resolve to the entities of schema id 2.
    errors = (ArrayNode) result.get("errors");
    assertEquals(0, errors.size());
    data = (ObjectNode) result.get("data");
    ArrayNode fields = (ArrayNode) data.get("sr_field");
    assertEquals(1, fields.size());
    ObjectNode field = (ObjectNode) fields.get(0);
    qualifiedName = field.get("qualifiedName").textValue();
    assertEquals("default:.:2:myrecord1.f01", qualifiedName);
    ObjectNode virtualSchema = (ObjectNode) field.get("schema");
    qualifiedName = virtualSchema.get("qualifiedName").textValue();
    assertEquals("default:.:2", qualifiedName);

    // sr_record with a nested where on fields
    result = restClient.graphQL(
        "query {\n"
            + "  sr_record(where: {name: {_starts_with: \"myrecord1\"}}, order_by: {name: desc}, limit"
            + ": 10, offset: 0, deleted: false) {\n"
            + "    qualifiedName\n"
            + "    fields(where: {name: {_starts_with: \"f01\"}}) {\n"
            + "      qualifiedName\n"
            + "    }\n"
            + "    schema {\n"
            + "      qualifiedName\n"
            + "    }\n"
            + "  }\n"
            + "}");
    // The nested fields where keeps f01 and drops f11 from the record's field list. The record
    // itself still matches its own name prefix.
    errors = (ArrayNode) result.get("errors");
    assertEquals(0, errors.size());
    data = (ObjectNode) result.get("data");
    ArrayNode records = (ArrayNode) data.get("sr_record");
    assertEquals(1, records.size());
    ObjectNode record = (ObjectNode) records.get(0);
    qualifiedName = record.get("qualifiedName").textValue();
    assertEquals("default:.:2:myrecord1", qualifiedName);
    fields = (ArrayNode) record.get("fields");
    assertEquals(1, fields.size());
    field = (ObjectNode) fields.get(0);
    qualifiedName = field.get("qualifiedName").textValue();
    assertEquals("default:.:2:myrecord1.f01", qualifiedName);

    // sr_record with whereTags
    result = restClient.graphQL(
        "query {\n"
            + "  sr_record(where: {name: {_starts_with: \"myrecord1\"}}, order_by: {name: desc}, limit"
            + ": 10, offset: 0, deleted: false) {\n"
            + "    qualifiedName\n"
            + "    fields(tags: [\"PII\"]) {\n"
            + "      qualifiedName\n"
            + "    }\n"
            + "    schema {\n"
            + "      qualifiedName\n"
            + "    }\n"
            + "  }\n"
            + "}");
    // A tags filter on the nested fields keeps only f01, because f11 carries no tags.
    errors = (ArrayNode) result.get("errors");
    assertEquals(0, errors.size());
    data = (ObjectNode) result.get("data");
    records = (ArrayNode) data.get("sr_record");
    assertEquals(1, records.size());
    record = (ObjectNode) records.get(0);
    qualifiedName = record.get("qualifiedName").textValue();
    assertEquals("default:.:2:myrecord1", qualifiedName);
    fields = (ArrayNode) record.get("fields");
    assertEquals(1, fields.size());
    field = (ObjectNode) fields.get(0);
    qualifiedName = field.get("qualifiedName").textValue();
    assertEquals("default:.:2:myrecord1.f01", qualifiedName);

    // sr_record with where and whereTags
    result = restClient.graphQL(
        "query {\n"
            + "  sr_record(where: {name: {_starts_with: \"myrecord1\"}}, order_by: {name: desc}, limit"
            + ": 10, offset: 0, deleted: false) {\n"
            + "    qualifiedName\n"
            + "    fields(where: {name: {_starts_with: \"f01\"}}, tags: [\"PII\"]) {\n"
            + "      qualifiedName\n"
            + "    }\n"
            + "    schema {\n"
            + "      qualifiedName\n"
            + "    }\n"
            + "  }\n"
            + "}");
    errors = (ArrayNode) result.get("errors");
    assertEquals(0, errors.size());
    data = (ObjectNode) result.get("data");
    records = (ArrayNode) data.get("sr_record");
    assertEquals(1, records.size());
    record = (ObjectNode) records.get(0);
    qualifiedName = record.get("qualifiedName").textValue();
    assertEquals("default:.:2:myrecord1", qualifiedName);
    fields = (ArrayNode) record.get("fields");
    assertEquals(1, fields.size());
    field = (ObjectNode) fields.get(0);
    qualifiedName = field.get("qualifiedName").textValue();
    assertEquals("default:.:2:myrecord1.f01", qualifiedName);

    // sr_record with where and wrong tag value
    result = restClient.graphQL(
        "query {\n"
            + "  sr_record(where: {name: {_starts_with: \"myrecord1\"}}, order_by: {name: desc}, limit"
            + ": 10, offset: 0, deleted: false) {\n"
            + "    qualifiedName\n"
            + "    fields(where: {name: {_starts_with: \"f01\"}}, tags: [\"PIIX\"]) {\n"
            + "      qualifiedName\n"
            + "    }\n"
            + "    schema {\n"
            + "      qualifiedName\n"
            + "    }\n"
            + "  }\n"
            + "}");
    errors = (ArrayNode) result.get("errors");
    assertEquals(0, errors.size());
    data = (ObjectNode) result.get("data");
    records = (ArrayNode) data.get("sr_record");
    // The nested fields filter matches nothing, so the outer sr_record list is empty. A parent
    // whose filtered child list ends up empty is dropped from the result.
    assertEquals(0, records.size());

    // sr_record with where and wrong field value
    result = restClient.graphQL(
        "query {\n"
            + "  sr_record(where: {name: {_starts_with: \"myrecord1\"}}, order_by: {name: desc}, limit"
            + ": 10, offset: 0, deleted: false) {\n"
            + "    qualifiedName\n"
            + "    fields(where: {name: {_starts_with: \"f11\"}}, tags: [\"PII\"]) {\n"
            + "      qualifiedName\n"
            + "    }\n"
            + "    schema {\n"
            + "      qualifiedName\n"
            + "    }\n"
            + "  }\n"
            + "}");
    errors = (ArrayNode) result.get("errors");
    assertEquals(0, errors.size());
    data = (ObjectNode) result.get("data");
    records = (ArrayNode) data.get("sr_record");
    // f11 exists but lacks PII. The combined nested filter is empty, so the record is dropped here
    // too.
    assertEquals(0, records.size());


    // sr_schema
    result = restClient.graphQL(
        "query {\n"
            + "  sr_schema(where: {id: {_eq: 2}}) {\n"
            + "    types {\n"
            + "      ... on sr_record {\n"
            + "        qualifiedName\n"
            + "        fields(where: {name: {_starts_with: \"f01\"}}) {\n"
            + "          qualifiedName\n"
            + "        }\n"
            + "        schema {\n"
            + "          qualifiedName\n"
            + "        }\n"
            + "      }\n"
            + "    }\n"
            + "  }\n"
            + "}");
    // id _eq 2 selects the single schema 2. The inline fragment exposes the record's fields, where
    // the "f01" prefix leaves one field.
    errors = (ArrayNode) result.get("errors");
    assertEquals(0, errors.size());
    data = (ObjectNode) result.get("data");
    ArrayNode schemas = (ArrayNode) data.get("sr_schema");
    assertEquals(1, schemas.size());
    schema = (ObjectNode) schemas.get(0);
    ArrayNode types = (ArrayNode) schema.get("types");
    assertEquals(1, types.size());
    record = (ObjectNode) types.get(0);
    qualifiedName = record.get("qualifiedName").textValue();
    assertEquals("default:.:2:myrecord1", qualifiedName);
    fields = (ArrayNode) record.get("fields");
    assertEquals(1, fields.size());
    field = (ObjectNode) fields.get(0);
    qualifiedName = field.get("qualifiedName").textValue();
    assertEquals("default:.:2:myrecord1.f01", qualifiedName);


    // sr_schema query with no fields in fields list
    result = restClient.graphQL(
        "query {\n"
            + "  sr_schema(where: {id: {_eq: 2}}) {\n"
            + "    types {\n"
            + "      ... on sr_record {\n"
            + "        qualifiedName\n"
            + "        fields(where: {name: {_starts_with: \"f03\"}}) {\n"
            + "          qualifiedName\n"
            + "        }\n"
            + "        schema {\n"
            + "          qualifiedName\n"
            + "        }\n"
            + "      }\n"
            + "    }\n"
            + "  }\n"
            + "}");
    errors = (ArrayNode) result.get("errors");
    assertEquals(0, errors.size());
    data = (ObjectNode) result.get("data");
    schemas = (ArrayNode) data.get("sr_schema");
    assertEquals(1, schemas.size());
    schema = (ObjectNode) schemas.get(0);
    types = (ArrayNode) schema.get("types");
    // f03 belongs to schema 4 (i = 3), so schema 2's record has no matching field. The schema is
    // still returned, but its types list is empty, unlike the sr_record queries that drop the
    // parent entirely.
    assertEquals(0, types.size());
  }

  @Test
  public void testTopicGraphQL() throws Exception {
    sync();
    Date now = new Date();
    AtlasEntity cluster = new AtlasEntity("kafka_logical_cluster");
    cluster.setAttribute("qualifiedName", "lkc-12345");
    cluster.setAttribute("name", "lkc-12345");
    cluster.setAttribute("createTime", now);
    cluster.setAttribute("id", "lkc-12345");
    EntityMutationResponse resp = restClient.createOrUpdateEntity(
        new AtlasEntityWithExtInfo(cluster));
    AtlasEntityHeader newEntity = resp.getCreatedEntities().get(0);
    assertEquals("kafka_logical_cluster", newEntity.getTypeName());
    assertEquals("default:lkc-12345", newEntity.getAttribute("qualifiedName"));

    // The cluster is fetched by its unprefixed qualified name, and the stored value carries the
    // "default:" prefix.
    AtlasEntityWithExtInfo cluster1 = restClient.getEntity("kafka_logical_cluster", "lkc-12345", false, false);
    assertEquals("kafka_logical_cluster", cluster1.getEntity().getTypeName());
    assertEquals("default:lkc-12345", cluster1.getEntity().getAttribute("qualifiedName"));

    AtlasEntity topic = new AtlasEntity("kafka_topic");
    topic.setAttribute("qualifiedName", "lkc-12345:mytopic");
    topic.setAttribute("name", "mytopic");
    topic.setAttribute("createTime", now);
    topic.setAttribute("cleanupPolicy", "COMPACT");
    topic.setRelationshipAttribute("logical_cluster", AtlasTypeUtil.toAtlasRelatedObjectId(cluster));

    AtlasEntityWithExtInfo entityWithExtInfo = new AtlasEntityWithExtInfo(topic);
    entityWithExtInfo.addReferredEntity(cluster);
    resp = restClient.createOrUpdateEntity(entityWithExtInfo);
    newEntity = resp.getCreatedEntities().get(0);
    assertEquals("kafka_topic", newEntity.getTypeName());
    assertEquals("default:lkc-12345:mytopic", newEntity.getAttribute("qualifiedName"));

    AtlasEntityWithExtInfo topic1 = restClient.getEntity("kafka_topic", "lkc-12345:mytopic", false, false);
    assertEquals("kafka_topic", topic1.getEntity().getTypeName());
    assertEquals("default:lkc-12345:mytopic", topic1.getEntity().getAttribute("qualifiedName"));

    AtlasAttributeDef attribute1 = new AtlasAttributeDef("field1", "string");
    attribute1.setOption("maxStrLength","30");
    // applicableEntityTypes names kafka_topic, the entity type this business metadata is attached
    // to below. These calls send CatalogRestService.DEFAULT_REQUEST_PROPERTIES instead of a
    // locally built header map.
    attribute1.setOption("applicableEntityTypes", "[\"kafka_topic\"]");
    AtlasBusinessMetadataDef bmDef1 = new AtlasBusinessMetadataDef(
        "my_bm_1", "My first bm definition.");
    bmDef1.setAttributeDefs(Arrays.asList(attribute1));
    List<BusinessMetadataDefResponse> createdBMDefs = restClient.createBMDefs(
        CatalogRestService.DEFAULT_REQUEST_PROPERTIES,
        Collections.singletonList(bmDef1));
    assertEquals(1, createdBMDefs.size());
    assertNull(createdBMDefs.get(0).getError());

    // The business metadata targets the topic by its unprefixed qualified name, the form used when
    // it was created.
    BusinessMetadata bm1 = new BusinessMetadata(
        new AtlasStruct("my_bm_1", Collections.singletonMap("field1", "value1")),
        "kafka_topic",
        "lkc-12345:mytopic");
    List<BusinessMetadataResponse> createdBMs = restClient.createBMs(
        CatalogRestService.DEFAULT_REQUEST_PROPERTIES, Collections.singletonList(bm1));
    assertEquals(1, createdBMs.size());
    assertNull(createdBMs.get(0).getError());

    List<BusinessMetadataResponse> bmResponses = restClient.getBMs(
        CatalogRestService.DEFAULT_REQUEST_PROPERTIES, "kafka_topic", "lkc-12345:mytopic");
    assertEquals(1, bmResponses.size());
    assertNull(bmResponses.get(0).getError());
    // Prints the first business-metadata response to standard output. No assertion depends on it.
    System.out.println(bmResponses.get(0));

    // GraphQL on business metadata fields
    JsonNode result = restClient.graphQL(
        "query {\n"
        + "  kafka_topic (business_metadata:[{name:\"my_bm_1.field1\", value:\"value1\"}]){\n"
        + "    qualifiedName\n"
        + "    name\n"
        + "    createTime\n"
        + "    cleanupPolicy\n"
        + "    business_metadata {\n"
        + "      name\n"
        + "      value\n"
        + "    }\n"
        + "  }\n"
        + "}");

    ArrayNode errors = (ArrayNode) result.get("errors");
    assertEquals(0, errors.size());
    ObjectNode data = (ObjectNode) result.get("data");
    ArrayNode records = (ArrayNode) data.get("kafka_topic");
    assertEquals(1, records.size());
    ObjectNode record = (ObjectNode) records.get(0);
    String qualifiedName = record.get("qualifiedName").textValue();
    assertEquals("default:lkc-12345:mytopic", qualifiedName);

    // Each business_metadata entry in the GraphQL response names the definition and the attribute
    // joined by a dot, here "my_bm_1.field1", and carries the stored value.
    ArrayNode bmArray = (ArrayNode) record.get("business_metadata");
    assertFalse(bmArray.isEmpty());
    ObjectNode bm = (ObjectNode) bmArray.get(0);
    assertEquals("my_bm_1.field1", bm.get("name").textValue());
    assertEquals("value1", bm.get("value").textValue());

    // _starts_with "default" matches because the where clause runs against the stored, prefixed
    // qualifiedName, not the short name used when writing.
    result = restClient.graphQL(
        "query {\n"
            + "  kafka_topic (where: {qualifiedName: {_starts_with: \"default\"}}) {\n"
            + "    qualifiedName\n"
            + "    name\n"
            + "    createTime\n"
            + "    cleanupPolicy\n"
            + "  }\n"
            + "}");

    errors = (ArrayNode) result.get("errors");
    assertEquals(0, errors.size());
    data = (ObjectNode) result.get("data");
    records = (ArrayNode) data.get("kafka_topic");
    assertEquals(1, records.size());
    record = (ObjectNode) records.get(0);
    qualifiedName  = record.get("qualifiedName").textValue();
    assertEquals("default:lkc-12345:mytopic", qualifiedName);
  }

  @Test
  public void testNoMatchingResultCount() throws Exception {

    // Each name is queried as "<name>_count". Only a logical cluster exists in this test, so none
    // of these types has any matching entity.
    String[] entities = {
        "kafka_topic",
        "sr_schema",
        "sr_subject_version",
        "sr_field",
        "sr_record",
        "sr_rule"
    };

    sync();
    Date now = new Date();
    AtlasEntity cluster = new AtlasEntity("kafka_logical_cluster");
    cluster.setAttribute("qualifiedName", "lkc-12345");
    cluster.setAttribute("name", "lkc-12345");
    cluster.setAttribute("createTime", now);
    cluster.setAttribute("id", "lkc-12345");
    EntityMutationResponse resp = restClient.createOrUpdateEntity(
        new AtlasEntityWithExtInfo(cluster));
    AtlasEntityHeader newEntity = resp.getCreatedEntities().get(0);
    assertEquals("kafka_logical_cluster", newEntity.getTypeName());
    assertEquals("default:lkc-12345", newEntity.getAttribute("qualifiedName"));

    AtlasEntityWithExtInfo cluster1 = restClient.getEntity("kafka_logical_cluster", "lkc-12345", false, false);
    assertEquals("kafka_logical_cluster", cluster1.getEntity().getTypeName());
    assertEquals("default:lkc-12345", cluster1.getEntity().getAttribute("qualifiedName"));

    // For example, "kafka_topic" becomes "kafka_topic_count(where: {})". With no matches the data
    // value must be JSON null. The cast to NullNode throws ClassCastException if an array comes
    // back instead.
    for (String entity : entities) {
      JsonNode result = restClient.graphQL(
          String.format("query {\n"
              + "  %s_count(where: {}) {name \nentity_count}"
              + "}", entity));

      ArrayNode errors = (ArrayNode) result.get("errors");
      assertEquals(0, errors.size());
      ObjectNode data = (ObjectNode) result.get("data");
      NullNode records = (NullNode) data.get(String.format("%s_count", entity));
      assertEquals(JsonToken.VALUE_NULL, records.asToken());
    }
  }


  @Test
  public void testSchemaCount() throws Exception {
    Map<String,String> headers = new HashMap<>();
    headers.put("Content-Type", "application/vnd.schemaregistry.v1+json");
    String subject1 = "testTopic1";
    int schemasInSubject1 = 10;
    List<Integer> allVersionsInSubject1 = new ArrayList<Integer>();
    List<String> allSchemasInSubject1 = getCanonicalAvroString(
        schemasInSubject1);
    int schemaIdCounter = 1;
    for (int i = 0; i < schemasInSubject1; i++) {
      String schema = allSchemasInSubject1.get(i);
      int expectedVersion = i + 1;
      registerAndVerifySchema(restClient, schema, "AVRO",
          schemaIdCounter, subject1);
      schemaIdCounter++;
      allVersionsInSubject1.add(Integer.valueOf(expectedVersion));
    }
    assertEquals("Getting all versions from subject1 should match all registered versions",
        allVersionsInSubject1, restClient.getAllVersions(subject1));

    // sync() runs after the ten registrations, before the two count queries.
    sync();
    JsonNode result = restClient.graphQL(
        "query {\n"
            + "  sr_subject_version_count (where: {name: {_starts_with: \"\"}}) {\n"
            + "    name\n"
            + "    entity_count\n"
            + "}"
            + "}");

    ArrayNode errors = (ArrayNode) result.get("errors");
    assertEquals(0, errors.size());
    ObjectNode data = (ObjectNode) result.get("data");
    ArrayNode response = (ArrayNode) data.get("sr_subject_version_count");
    assertEquals(1, response.size());
    IntNode count = (IntNode) response.get(0).get(("entity_count"));
    NullNode name = (NullNode) response.get(0).get("name");
    // Ten registered schemas give ten subject versions, so the count row reports 10. name is not
    // filled in a count row and comes back as JSON null. The casts to IntNode and NullNode fail if
    // the node types differ.
    assertEquals(10, count.intValue());
    assertEquals(JsonToken.VALUE_NULL, name.asToken());

    result = restClient.graphQL(
        "query {\n"
            + "  sr_schema_count (where: {name: {_starts_with: \"\"}}) {\n"
            + "    name\n"
            + "    entity_count\n"
            + "}"
            + "}");
    errors = (ArrayNode) result.get("errors");
    assertEquals(0, errors.size());
    data = (ObjectNode) result.get("data");
    response = (ArrayNode) data.get("sr_schema_count");
    assertEquals(1, response.size());
    count = (IntNode) response.get(0).get(("entity_count"));
    name = (NullNode) response.get(0).get("name");
    // Each schema differs in its field name, f0 to f9, so each registration got its own id (1 to
    // 10, as checked during registration). sr_schema_count is therefore also 10.
    assertEquals(10, count.intValue());
    assertEquals(JsonToken.VALUE_NULL, name.asToken());

  }

  @Test
  public void testTopicCount() throws Exception {
    sync();
    Date now = new Date();
    AtlasEntity cluster = new AtlasEntity("kafka_logical_cluster");
    cluster.setAttribute("qualifiedName", "lkc-12345");
    cluster.setAttribute("name", "lkc-12345");
    cluster.setAttribute("createTime", now);
    cluster.setAttribute("id", "lkc-12345");
    EntityMutationResponse resp = restClient.createOrUpdateEntity(
        new AtlasEntityWithExtInfo(cluster));
    AtlasEntityHeader newEntity = resp.getCreatedEntities().get(0);
    assertEquals("kafka_logical_cluster", newEntity.getTypeName());
    assertEquals("default:lkc-12345", newEntity.getAttribute("qualifiedName"));

    AtlasEntityWithExtInfo cluster1 =
        restClient.getEntity("kafka_logical_cluster", "lkc-12345", false, false);
    assertEquals("kafka_logical_cluster", cluster1.getEntity().getTypeName());
    assertEquals("default:lkc-12345", cluster1.getEntity().getAttribute("qualifiedName"));

    // Creates mytopic_0 to mytopic_2 under the one cluster. String.format with %s renders the int
    // index as plain digits, so i = 1 gives "lkc-12345:mytopic_1".
    int numTopics = 3;
    for (int i = 0; i < numTopics; i++) {
      AtlasEntity topic = new AtlasEntity("kafka_topic");
      topic.setAttribute("qualifiedName", String.format("lkc-12345:mytopic_%s", i));
      topic.setAttribute("name", String.format("mytopic_%s", i));
      topic.setAttribute("createTime", now);
      topic.setAttribute("cleanupPolicy", "COMPACT");
      topic.setRelationshipAttribute("logical_cluster", AtlasTypeUtil.toAtlasRelatedObjectId(
          cluster));

      AtlasEntityWithExtInfo entityWithExtInfo = new AtlasEntityWithExtInfo(topic);
      entityWithExtInfo.addReferredEntity(cluster);
      resp = restClient.createOrUpdateEntity(entityWithExtInfo);
      newEntity = resp.getCreatedEntities().get(0);
      assertEquals("kafka_topic", newEntity.getTypeName());
      assertEquals(
          String.format("default:lkc-12345:mytopic_%s", i),
          newEntity.getAttribute("qualifiedName"));
    }

    // Test count query
    JsonNode result = restClient.graphQL(
        "query {\n"
            + "  kafka_topic_count (where: {qualifiedName: {_starts_with: \"default:lkc-12345:mytopic_\"}}) {\n"
            + "    name\n"
            + "    entity_count\n"
            + "  }\n"
            + "}");

    ArrayNode errors = (ArrayNode) result.get("errors");
    assertEquals(0, errors.size());
    ObjectNode data = (ObjectNode) result.get("data");
    ArrayNode response = (ArrayNode) data.get("kafka_topic_count");

    assertEquals(1, response.size());

    IntNode count = (IntNode) response.get(0).get(("entity_count"));
    NullNode name = (NullNode) response.get(0).get("name");

    // The prefix is written in the stored form, with "default:", and matches all three topics, so
    // the single count row reports 3.
    assertEquals(3, count.intValue());
    assertEquals(JsonToken.VALUE_NULL, name.asToken());

    // Count where
    result = restClient.graphQL(
        "query {\n"
            + "  kafka_topic_count (where: {qualifiedName: {_eq: \"default:lkc-12345:mytopic_1\"}}) {\n"
            + "    name\n"
            + "    entity_count\n"
            + "  }\n"
            + "}");

    errors = (ArrayNode) result.get("errors");
    assertEquals(0, errors.size());
    data = (ObjectNode) result.get("data");
    response = (ArrayNode) data.get("kafka_topic_count");

    assertEquals(1, response.size());

    count = (IntNode) response.get(0).get(("entity_count"));
    name = (NullNode) response.get(0).get("name");

    // _eq on the full qualified name of mytopic_1 matches exactly one topic.
    assertEquals(1, count.intValue());
    assertEquals(JsonToken.VALUE_NULL, name.asToken());
  }

  @Test
  public void testTopicOrder() throws Exception {
    sync();
    Date now = new Date();
    AtlasEntity cluster = new AtlasEntity("kafka_logical_cluster");
    cluster.setAttribute("qualifiedName", "lkc-12345");
    cluster.setAttribute("name", "lkc-12345");
    cluster.setAttribute("createTime", now);
    cluster.setAttribute("id", "lkc-12345");
    EntityMutationResponse resp = restClient.createOrUpdateEntity(
        new AtlasEntityWithExtInfo(cluster));
    AtlasEntityHeader newEntity = resp.getCreatedEntities().get(0);
    assertEquals("kafka_logical_cluster", newEntity.getTypeName());
    assertEquals("default:lkc-12345", newEntity.getAttribute("qualifiedName"));

    AtlasEntityWithExtInfo cluster1 =
        restClient.getEntity("kafka_logical_cluster", "lkc-12345", false, false);
    assertEquals("kafka_logical_cluster", cluster1.getEntity().getTypeName());
    assertEquals("default:lkc-12345", cluster1.getEntity().getAttribute("qualifiedName"));

    int numTopics = 3;
    for (int i = 0; i < numTopics; i++) {
      AtlasEntity topic = new AtlasEntity("kafka_topic");
      topic.setAttribute("qualifiedName", String.format("lkc-12345:mytopic_%s", i));
      topic.setAttribute("name", String.format("mytopic_%s", i));
      topic.setAttribute("createTime", now);
      topic.setAttribute("cleanupPolicy", "COMPACT");
      topic.setRelationshipAttribute("logical_cluster", AtlasTypeUtil.toAtlasRelatedObjectId(
          cluster));

      AtlasEntityWithExtInfo entityWithExtInfo = new AtlasEntityWithExtInfo(topic);
      entityWithExtInfo.addReferredEntity(cluster);
      resp = restClient.createOrUpdateEntity(entityWithExtInfo);
      newEntity = resp.getCreatedEntities().get(0);
      assertEquals("kafka_topic", newEntity.getTypeName());
      assertEquals(
          String.format("default:lkc-12345:mytopic_%s", i),
          newEntity.getAttribute("qualifiedName"));
    }

    // Test order query
    JsonNode result = restClient.graphQL(
        "query {\n"
            + "  kafka_topic (order_by: {createTime : asc}) {\n"
            + "    name\n"
            + "  }\n"
            + "}");

    ArrayNode errors = (ArrayNode) result.get("errors");
    assertEquals(0, errors.size());
    ObjectNode data = (ObjectNode) result.get("data");
    ArrayNode response = (ArrayNode) data.get("kafka_topic");

    // order_by createTime asc returns all three topics. The loop below then requires that their
    // names appear in index order, mytopic_0 to mytopic_2.
    assertEquals(3, response.size());

    // topics come back in creation order
    for (int i=0; i<numTopics; i++) {
      TextNode name = (TextNode) response.get(i).get(("name"));
      assertEquals(String.format("mytopic_%s", i), name.asText());
    }
  }

  /**
   * Returns num canonical Avro record schemas, all named myrecord, each with one string field
   * f<i>. For example, num = 2 yields records with fields f0 and f1. The field names differ, so
   * each string registered in turn becomes a new version with a new id.
   */
  public static List<String> getCanonicalAvroString(int num) {
    List<String> avroStrings = new ArrayList<>();
    for (int i = 0; i < num; i++) {
      String schemaString = "{\"type\":\"record\","
          + "\"name\":\"myrecord\","
          + "\"fields\":"
          + "[{\"type\":\"string\",\"name\":\"f" + i + "\"}]}";
      // The schema is parsed and its canonical string is stored, so the text sent for registration
      // is the normalized form of the hand-built JSON.
      avroStrings.add(AvroUtils.parseSchema(schemaString).canonicalString());
    }
    return avroStrings;
  }

  /**
   * Returns num canonical Avro records where record i is named myrecord<i> and has fields f0<i>
   * and f1<i>. For example, i = 1 gives myrecord1 with f01 and f11. With num above 10, prefixes
   * such as "myrecord1" and "f01" would also match myrecord10 and f010, changing the counts in
   * testNestedWhere.
   */
  public static List<String> getCanonicalAvroString2(int num) {
    List<String> avroStrings = new ArrayList<>();
    for (int i = 0; i < num; i++) {
      String schemaString = "{\"type\":\"record\","
          + "\"name\":\"myrecord" + i + "\","
          + "\"fields\":"
          + "[{\"type\":\"string\",\"name\":\"f0" + i + "\"}"
            + ",{\"type\":\"string\",\"name\":\"f1" + i + "\"}"
            + "]}";
      avroStrings.add(AvroUtils.parseSchema(schemaString).canonicalString());
    }
    return avroStrings;
  }

}
