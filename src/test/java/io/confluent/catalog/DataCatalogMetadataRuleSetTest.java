/*
 * Tests that registering Avro, JSON and Protobuf schemas that carry embedded tags, metadata and a
 * rule set makes the catalog expose each part as a searchable entity with the expected
 * classifications. Those entity types are subject versions, schemas, records, fields, paths,
 * properties, rules, rule tags and rule parameters. The three active tests follow one order: sync,
 * create tag definitions, register, sync, search, query GraphQL, delete the latest version, then
 * verify through checkDeleted that nothing is left. The inherited restClient, restApp, sync and
 * registerAndVerifySchema drive every step. Three tests marked @Ignore cover tag validation and
 * schema-tag editing, and JUnit skips them while the annotation stays.
 */
package io.confluent.catalog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.ImmutableSortedMap;
import com.google.common.collect.ImmutableSortedSet;

import io.confluent.catalog.model.instance.Tag;
import io.confluent.catalog.model.typedef.TagDef;
import io.confluent.catalog.web.rest.entities.SearchResult;
import io.confluent.catalog.web.rest.entities.TagDefResponse;
import io.confluent.catalog.web.rest.entities.TagResponse;
import io.confluent.catalog.web.rest.exceptions.RestInvalidTagException;
import io.confluent.kafka.schemaregistry.avro.AvroSchema;
import io.confluent.kafka.schemaregistry.client.rest.RestService;
import io.confluent.kafka.schemaregistry.client.rest.entities.Metadata;
import io.confluent.kafka.schemaregistry.client.rest.entities.Rule;
import io.confluent.kafka.schemaregistry.client.rest.entities.RuleSet;
import io.confluent.kafka.schemaregistry.client.rest.entities.Schema;
import io.confluent.kafka.schemaregistry.client.rest.entities.SchemaEntity;
import io.confluent.kafka.schemaregistry.client.rest.entities.SchemaTags;
import io.confluent.kafka.schemaregistry.client.rest.entities.requests.ConfigUpdateRequest;
import io.confluent.kafka.schemaregistry.client.rest.entities.requests.RegisterSchemaRequest;
import io.confluent.kafka.schemaregistry.client.rest.entities.requests.RegisterSchemaResponse;
import io.confluent.kafka.schemaregistry.client.rest.entities.requests.TagSchemaRequest;
import io.confluent.kafka.schemaregistry.client.rest.exceptions.RestClientException;
import io.confluent.kafka.schemaregistry.json.JsonSchema;
import io.confluent.kafka.schemaregistry.protobuf.ProtobufSchema;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.atlas.model.instance.AtlasClassification;
import org.apache.atlas.model.instance.AtlasEntity;
import org.junit.Before;
import org.junit.Ignore;
import org.junit.Test;

/**
 * Every test registers under testTopic1, and the searches assert exact counts of one across the
 * whole default tenant, so each test depends on starting from the empty registry and catalog that
 * the inherited setup leaves.
 */
public class DataCatalogMetadataRuleSetTest extends DataCatalogTest {

  @Override
  @Before
  public void setUp() throws Exception {
    super.setUp();
  }

  @Test
  public void testSearchAvroMetadataRuleSet() throws Exception {
    // Syncs before any catalog call so that tag definitions and searches start from a catalog that
    // is level with the registry.
    sync();

    // These four definitions are exactly the tags embedded in the schema or path metadata below.
    // PII4 appears only in the rule and has no definition, yet it is still found as an
    // sr_rule_tag, so rule tags do not need a tag definition.
    List<TagDef> tagDefs = ImmutableList.of(
        new TagDef("PII"), new TagDef("PII2"),
        new TagDef("PII3"),
        new TagDef("RECORD_PII")
    );
    Map<String, String> headers = new HashMap<>();
    headers.put("Content-Type", "application/vnd.schemaregistry.v1+json");
    // createTagDefs returns one response per definition sent, so four definitions give a size of
    // 4.
    List<TagDefResponse> createdTagDefs = restClient.createTagDefs(headers, tagDefs);
    assertEquals(4, createdTagDefs.size());

    String subject1 = "testTopic1";

    // The record carries RECORD_PII, field name carries PII and PII3, and field ssn carries PII2.
    // These are the classifications the sr_record and sr_field searches check later.
    String schemaStr = "{\"type\":\"record\",\"name\":\"User\",\"namespace\":\"example.avro\",\"fields\":["
        + "{\"name\":\"name\",\"type\":[\"null\",\"string\"],\"confluent:tags\":[\"PII\",\"PII3\"]},"
        + "{\"name\":\"ssn\",\"type\":[\"null\",\"string\"],\"confluent:tags\":[\"PII2\"]}],"
        + "\"confluent:tags\":[\"RECORD_PII\"]}";

    AvroSchema avroSchema = new AvroSchema(schemaStr);

    // The three-tag set becomes three sr_rule_tag entities, which checkGraphQL counts as 3. The
    // two-entry map becomes sr_rule_parameter entities that can be searched by name (key1) and by
    // value (value2).
    Rule rule = new Rule("rule1", null, null, null, "ENCRYPT",
        ImmutableSortedSet.of("PII", "PII2", "PII4"),
        ImmutableSortedMap.of("key1", "value1", "key2", "value2"),
        null, null, null, false
        );
    // The first list is empty and rule1 goes in the second, so the registered rule set holds
    // exactly one rule, matching the single sr_rule hit.
    RuleSet ruleSet = new RuleSet(Collections.emptyList(), ImmutableList.of(rule));

    // Path tags are stored apart from the embedded tags, so some.path turns into its own sr_path
    // entity classified RECORD_PII.
    Map<String, Set<String>> pathTags = ImmutableMap.of("some.path", ImmutableSet.of("RECORD_PII"));
    Map<String, String> properties = new HashMap<>();
    properties.put("nonsensitive", "foo");
    properties.put("sensitive", "foo");
    // Both properties are registered, with "sensitive" listed in the third argument. Only the
    // "nonsensitive" property is searched later.
    Metadata metadata = new Metadata(pathTags, properties, ImmutableSet.of("sensitive"));

    // copy returns a new schema with the metadata and rule set attached, typed as the general
    // parsed-schema interface, hence the cast. Reassigning avroSchema is what makes the
    // registration below carry them.
    avroSchema = (AvroSchema) avroSchema.copy(metadata, ruleSet);

    // The 1 is the value the helper expects for this first registration, and the same number
    // prefixes the catalog qualified names, as in default:.:1:rule1.
    registerAndVerifySchema(restClient, avroSchema, 1, subject1);

    // Without this sync, the searches below could run before the catalog has picked up the new
    // version.
    sync();

    // search all sr_subject_version
    SearchResult result =
        restClient.searchAttribute("sr_subject_version", "tenant", "default", true, -1, 0);
    // Searching by tenant matches every sr_subject_version in the default tenant, so 1 proves that
    // only this registration exists.
    assertEquals(1, result.getEntities().size());

    // search sr_subject_version testtopic1
    result =
        restClient.searchAttribute("sr_subject_version", "nameLower", "testtopic1", true, -1, 0);
    // The nameLower attribute holds the lower-cased name, so "testtopic1" matches subject
    // testTopic1.
    assertEquals(1, result.getEntities().size());

    // search all sr_schema
    result =
        restClient.searchAttribute("sr_schema", "tenant", "default", true, -1, 0);
    assertEquals(1, result.getEntities().size());

    // search sr_record User
    result =
        restClient.searchAttribute("sr_record", "nameLower", "user", true, -1, 0);
    // The record gets only its own RECORD_PII. Field-level tags do not appear among the record's
    // classifications.
    assertEquals(1, result.getEntities().size());
    // check classifications
    assertEquals(ImmutableList.of("RECORD_PII"),
        result.getEntities().get(0).getClassificationNames());

    // search sr_field User.name
    result =
        restClient.searchAttribute("sr_field", "nameLower", "name", true, -1, 0);
    // The set compare ignores the order in which the two classification names come back. Only the
    // field called name matches, because ssn is a different name.
    assertEquals(1, result.getEntities().size());
    // check classifications
    assertEquals(ImmutableSet.of("PII", "PII3"),
        new HashSet<>(result.getEntities().get(0).getClassificationNames()));

    // search sr_field User.ssn
    result =
        restClient.searchAttribute("sr_field", "nameLower", "ssn", true, -1, 0);
    assertEquals(1, result.getEntities().size());
    // check classifications
    assertEquals(ImmutableList.of("PII2"),
        result.getEntities().get(0).getClassificationNames());

    // search sr_path some.path
    result =
        restClient.searchAttribute("sr_path", "nameLower", "some.path", true, -1, 0);
    // This entity comes from the metadata pathTags, not from the schema text, so it proves
    // metadata is indexed as well.
    assertEquals(1, result.getEntities().size());
    // check classification
    assertEquals(ImmutableList.of("RECORD_PII"),
        result.getEntities().get(0).getClassificationNames());

    // search sr_schema_property nonsensitive
    result =
        restClient.searchAttribute("sr_schema_property", "nameLower", "nonsensitive",
            true, -1, 0);
    assertEquals(1, result.getEntities().size());

    // search rule1
    result =
        restClient.searchAttribute("sr_rule", "nameLower", "rule1", true, -1, 0);
    assertEquals(1, result.getEntities().size());

    // search rule tag PII4
    result =
        restClient.searchAttribute("sr_rule_tag", "name", "PII4", true, -1, 0);
    // PII4 is found as a rule tag even though no tag definition was created for it.
    assertEquals(1, result.getEntities().size());

    // search rule param key1
    result =
        restClient.searchAttribute("sr_rule_parameter", "name", "key1", true, -1, 0);
    assertEquals(1, result.getEntities().size());

    // search rule param value2
    result =
        restClient.searchAttribute("sr_rule_parameter", "value", "value2", true, -1, 0);
    // Parameter entities can be searched on their value as well as on their name.
    assertEquals(1, result.getEntities().size());

    // Runs the GraphQL check while the rule entities still exist, before the deletion below.
    checkGraphQL();

    // delete latest version
    restClient.deleteSchemaVersion(RestService.DEFAULT_REQUEST_PROPERTIES, subject1, "latest");

    // checkDeleted syncs on its own, so no separate sync is needed after the delete.
    checkDeleted();
  }

  @Test
  public void testSearchJsonMetadataRuleSet() throws Exception {
    sync();

    List<TagDef> tagDefs = ImmutableList.of(
        new TagDef("PII"), new TagDef("PII2"),
        new TagDef("PII3"),
        new TagDef("RECORD_PII")
    );
    Map<String, String> headers = new HashMap<>();
    headers.put("Content-Type", "application/vnd.schemaregistry.v1+json");
    List<TagDefResponse> createdTagDefs = restClient.createTagDefs(headers, tagDefs);
    assertEquals(4, createdTagDefs.size());

    String subject1 = "testTopic1";

    // The root is tagged RECORD_PII, name carries PII and PII3, and ssn carries PII2. The OldPii
    // definition also tags its own field pii with PII, but a field named pii does not match the
    // nameLower searches for name or ssn.
    String schemaStr = "{\"$schema\":\"http://json-schema.org/draft-07/schema#\",\"title\":\"Old Widget\",\"type\":\"object\","
        + "\"additionalProperties\":false,\"confluent:tags\": [ \"RECORD_PII\" ],\"properties\":{\n"
        + "\"name\":{\"oneOf\":[{\"type\":\"null\",\"title\":\"Not included\"},{\"type\":\"string\"}],\"confluent:tags\": [ \"PII\", \"PII3\" ]},"
        + "\"ssn\":{\"oneOf\":[{\"type\":\"null\",\"title\":\"Not included\"},{\"type\":\"array\",\"items\":{\"type\":\"string\"}}],\"confluent:tags\": [ \"PII2\" ]},"
        + "\"piiArray\":{\"oneOf\":[{\"type\":\"null\",\"title\":\"Not included\"},"
        + "{\"type\":\"array\",\"items\":{\"$ref\":\"#/definitions/OldPii\"}}]},"
        + "\"piiMap\":{\"oneOf\":[{\"type\":\"null\",\"title\":\"Not included\"},"
        + "{\"type\":\"object\",\"additionalProperties\":{\"$ref\":\"#/definitions/OldPii\"}}]},"
        + "\"size\":{\"type\":\"integer\"},\"version\":{\"type\":\"integer\"}},\"required\":[\"size\",\"version\"],"
        + "\"definitions\":{\"OldPii\":{\"type\":\"object\",\"additionalProperties\":false,"
        + "\"properties\":{\"pii\":{\"oneOf\":[{\"type\":\"null\",\"title\":\"Not included\"},"
        + "{\"type\":\"string\"}],\"confluent:tags\": [ \"PII\" ]}}}}}";

    // The JSON path then repeats the Avro checks. The only lookup that changes is the record
    // search, which uses the title.
    JsonSchema jsonSchema = new JsonSchema(schemaStr);

    Rule rule = new Rule("rule1", null, null, null, "ENCRYPT",
        ImmutableSortedSet.of("PII", "PII2", "PII4"),
        ImmutableSortedMap.of("key1", "value1", "key2", "value2"),
        null, null, null, false
    );
    RuleSet ruleSet = new RuleSet(Collections.emptyList(), ImmutableList.of(rule));

    Map<String, Set<String>> pathTags = ImmutableMap.of("some.path", ImmutableSet.of("RECORD_PII"));
    Map<String, String> properties = new HashMap<>();
    properties.put("nonsensitive", "foo");
    properties.put("sensitive", "foo");
    Metadata metadata = new Metadata(pathTags, properties, ImmutableSet.of("sensitive"));

    jsonSchema = (JsonSchema) jsonSchema.copy(metadata, ruleSet);

    registerAndVerifySchema(restClient, jsonSchema, 1, subject1);

    sync();

    // search all sr_subject_version
    SearchResult result =
        restClient.searchAttribute("sr_subject_version", "tenant", "default", true, -1, 0);
    assertEquals(1, result.getEntities().size());

    // search sr_subject_version testtopic1
    result =
        restClient.searchAttribute("sr_subject_version", "nameLower", "testtopic1", true, -1, 0);
    assertEquals(1, result.getEntities().size());

    // search all sr_schema
    result =
        restClient.searchAttribute("sr_schema", "tenant", "default", true, -1, 0);
    assertEquals(1, result.getEntities().size());

    // search sr_record Old Widget
    result =
        restClient.searchAttribute("sr_record", "name", "Old Widget", true, -1, 0);
    // The record's name is the schema title "Old Widget", matched exactly on the name attribute,
    // where the Avro test used nameLower.
    assertEquals(1, result.getEntities().size());
    // check classifications
    assertEquals(ImmutableList.of("RECORD_PII"),
        result.getEntities().get(0).getClassificationNames());

    // search sr_field name
    result =
        restClient.searchAttribute("sr_field", "nameLower", "name", true, -1, 0);
    // Only the top-level name property matches, so the count stays at 1 even though the schema
    // holds other properties and a definition.
    assertEquals(1, result.getEntities().size());
    // check classifications
    assertEquals(ImmutableSet.of("PII", "PII3"),
        new HashSet<>(result.getEntities().get(0).getClassificationNames()));

    // search sr_field ssn
    result =
        restClient.searchAttribute("sr_field", "nameLower", "ssn", true, -1, 0);
    assertEquals(1, result.getEntities().size());
    // check classifications
    assertEquals(ImmutableList.of("PII2"),
        result.getEntities().get(0).getClassificationNames());

    // search sr_path some.path
    result =
        restClient.searchAttribute("sr_path", "nameLower", "some.path", true, -1, 0);
    assertEquals(1, result.getEntities().size());
    // check classification
    assertEquals(ImmutableList.of("RECORD_PII"),
        result.getEntities().get(0).getClassificationNames());

    // search sr_schema_property nonsensitive
    result =
        restClient.searchAttribute("sr_schema_property", "nameLower", "nonsensitive",
            true, -1, 0);
    assertEquals(1, result.getEntities().size());

    // search rule1
    result =
        restClient.searchAttribute("sr_rule", "nameLower", "rule1", true, -1, 0);
    assertEquals(1, result.getEntities().size());

    // search rule tag PII4
    result =
        restClient.searchAttribute("sr_rule_tag", "name", "PII4", true, -1, 0);
    assertEquals(1, result.getEntities().size());

    // search rule param key1
    result =
        restClient.searchAttribute("sr_rule_parameter", "name", "key1", true, -1, 0);
    assertEquals(1, result.getEntities().size());

    // search rule param value2
    result =
        restClient.searchAttribute("sr_rule_parameter", "value", "value2", true, -1, 0);
    assertEquals(1, result.getEntities().size());

    // The qualified name asserted inside checkGraphQL also holds here, because this schema is
    // registered with the expected value 1.
    checkGraphQL();

    // delete latest version
    restClient.deleteSchemaVersion(RestService.DEFAULT_REQUEST_PROPERTIES, subject1, "latest");

    // The JSON test continues after the deletion check, so the next registration reuses a registry
    // that still holds the deleted version.
    checkDeleted();

    // A definition that refers to itself through a nullable array is built once and linked back.
    String recursive = "{\"title\":\"Tree\",\"type\":\"object\",\"properties\":{\"children\":"
        + "{\"$ref\":\"#/definitions/list\"}},\"definitions\":{\"list\":{\"oneOf\":["
        + "{\"type\":\"null\"},{\"type\":\"array\",\"items\":{\"$ref\":\"#/definitions/list\"}}]}}}";
    // Registers under a new subject and expects 2, because the deleted registration's 1 is not
    // handed out again.
    registerAndVerifySchema(restClient, new JsonSchema(recursive), 2, "testTopic2");
    sync();
    // The list definition is a oneOf, indexed as sr_combined with qualified name 2:list. Its
    // second branch, the array at index 1, is indexed as sr_array with 2:list.1.
    AtlasEntity list = restClient.getEntity("sr_combined", "2:list", false, false).getEntity();
    AtlasEntity array = restClient.getEntity("sr_array", "2:list.1", false, false).getEntity();
    // The relationship attribute comes back as a map, and its guid entry must equal the combined
    // entity's guid. This shows that the array's items point back to the definition that contains
    // it.
    assertEquals(list.getGuid(), ((Map<?, ?>) array.getRelationshipAttribute("items")).get("guid"));
  }

  @Test
  public void testSearchProtobufMetadataRuleSet() throws Exception {
    sync();

    List<TagDef> tagDefs = ImmutableList.of(
        new TagDef("PII"), new TagDef("PII2"),
        new TagDef("PII3"),
        new TagDef("RECORD_PII")
    );
    Map<String, String> headers = new HashMap<>();
    headers.put("Content-Type", "application/vnd.schemaregistry.v1+json");
    List<TagDefResponse> createdTagDefs = restClient.createTagDefs(headers, tagDefs);
    assertEquals(4, createdTagDefs.size());

    String subject1 = "testTopic1";

    // The message option tags Widget with RECORD_PII. The name field lists PII twice-prefixed
    // forms: once with a leading dot and once without for PII3, and both forms must be read for
    // the PII and PII3 set check. The Pii message tags its own field pii, which the name and ssn
    // searches do not match.
    String schemaStr = "syntax = \"proto3\";\n"
        + "\n"
        + "import \"confluent/meta.proto\";\n"
        + "\n"
        + "package io.confluent.kafka.schemaregistry.rules;\n"
        + "\n"
        + "option java_package = \"io.confluent.kafka.schemaregistry.rules\";\n"
        + "option java_outer_classname = \"WidgetProto\";\n"
        + "option java_multiple_files = false;\n"
        + "\n"
        + "message Widget {\n"
        + "    option (.confluent.message_meta).tags = \"RECORD_PII\";\n"
        + "\n"
        + "    string name = 1 [(.confluent.field_meta).tags = \"PII\", (confluent.field_meta).tags = \"PII3\"];\n"
        + "    repeated string ssn = 2 [(.confluent.field_meta).tags = \"PII2\"];\n"
        + "    repeated Pii pii_array = 3;\n"
        + "    map<string, Pii> pii_map = 4;\n"
        + "    int32 size = 5;\n"
        + "    int32 version = 6;\n"
        + "}\n"
        + "\n"
        + "message Pii {\n"
        + "    string pii = 1 [(.confluent.field_meta).tags = \"PII\"];\n"
        + "}";

    // The steps from here on mirror the Avro test. Only the schema format and the record name,
    // widget, differ.
    ProtobufSchema protobufSchema = new ProtobufSchema(schemaStr);

    Rule rule = new Rule("rule1", null, null, null, "ENCRYPT",
        ImmutableSortedSet.of("PII", "PII2", "PII4"),
        ImmutableSortedMap.of("key1", "value1", "key2", "value2"),
        null, null, null, false
    );
    RuleSet ruleSet = new RuleSet(Collections.emptyList(), ImmutableList.of(rule));

    Map<String, Set<String>> pathTags = ImmutableMap.of("some.path", ImmutableSet.of("RECORD_PII"));
    Map<String, String> properties = new HashMap<>();
    properties.put("nonsensitive", "foo");
    properties.put("sensitive", "foo");
    Metadata metadata = new Metadata(pathTags, properties, ImmutableSet.of("sensitive"));

    protobufSchema = (ProtobufSchema) protobufSchema.copy(metadata, ruleSet);

    registerAndVerifySchema(restClient, protobufSchema, 1, subject1);

    sync();

    // search all sr_subject_version
    SearchResult result =
        restClient.searchAttribute("sr_subject_version", "tenant", "default", true, -1, 0);
    assertEquals(1, result.getEntities().size());

    // search sr_subject_version testtopic1
    result =
        restClient.searchAttribute("sr_subject_version", "nameLower", "testtopic1", true, -1, 0);
    assertEquals(1, result.getEntities().size());

    // search all sr_schema
    result =
        restClient.searchAttribute("sr_schema", "tenant", "default", true, -1, 0);
    assertEquals(1, result.getEntities().size());

    // search sr_record Widget
    result =
        restClient.searchAttribute("sr_record", "nameLower", "widget", true, -1, 0);
    // The record entity is the Widget message, found through its lower-cased name.
    assertEquals(1, result.getEntities().size());
    // check classifications
    assertEquals(ImmutableList.of("RECORD_PII"),
        result.getEntities().get(0).getClassificationNames());

    // search sr_field Widget.name
    result =
        restClient.searchAttribute("sr_field", "nameLower", "name", true, -1, 0);
    // Both tag options on name turn into classifications, compared as a set so their order does
    // not matter.
    assertEquals(1, result.getEntities().size());
    // check classifications
    assertEquals(ImmutableSet.of("PII", "PII3"),
        new HashSet<>(result.getEntities().get(0).getClassificationNames()));

    // search sr_field Widget.ssn
    result =
        restClient.searchAttribute("sr_field", "nameLower", "ssn", true, -1, 0);
    assertEquals(1, result.getEntities().size());
    // check classifications
    assertEquals(ImmutableList.of("PII2"),
        result.getEntities().get(0).getClassificationNames());

    // search sr_path some.path
    result =
        restClient.searchAttribute("sr_path", "nameLower", "some.path", true, -1, 0);
    assertEquals(1, result.getEntities().size());
    // check classification
    assertEquals(ImmutableList.of("RECORD_PII"),
        result.getEntities().get(0).getClassificationNames());

    // search sr_schema_property nonsensitive
    result =
        restClient.searchAttribute("sr_schema_property", "nameLower", "nonsensitive",
            true, -1, 0);
    assertEquals(1, result.getEntities().size());

    // search rule1
    result =
        restClient.searchAttribute("sr_rule", "nameLower", "rule1", true, -1, 0);
    assertEquals(1, result.getEntities().size());

    // search rule tag PII4
    result =
        restClient.searchAttribute("sr_rule_tag", "name", "PII4", true, -1, 0);
    assertEquals(1, result.getEntities().size());

    // search rule param key1
    result =
        restClient.searchAttribute("sr_rule_parameter", "name", "key1", true, -1, 0);
    assertEquals(1, result.getEntities().size());

    // search rule param value2
    result =
        restClient.searchAttribute("sr_rule_parameter", "value", "value2", true, -1, 0);
    assertEquals(1, result.getEntities().size());

    // Rule entities come from the rule set, not the schema format, so the same GraphQL
    // expectations hold for Protobuf.
    checkGraphQL();

    // delete latest version
    restClient.deleteSchemaVersion(RestService.DEFAULT_REQUEST_PROPERTIES, subject1, "latest");

    checkDeleted();
  }

  @Ignore("needs the registry's own check of embedded and metadata tags against the catalog's"
      + " tag defs on register and config update, which the host stand-in does not rebuild")
  @Test
  public void testRegisterInvalidEmbeddedTags() throws Exception {
    sync();

    // Only PII and PII2 are defined, so RECORD_PII in the path tags and PII3 and RECORD_PII in the
    // schema have no definition.
    List<TagDef> tagDefs = ImmutableList.of(
        new TagDef("PII"), new TagDef("PII2")
    );
    Map<String, String> headers = new HashMap<>();
    headers.put("Content-Type", "application/vnd.schemaregistry.v1+json");
    List<TagDefResponse> createdTagDefs = restClient.createTagDefs(headers, tagDefs);
    assertEquals(2, createdTagDefs.size());

    Map<String, Set<String>> pathTags = ImmutableMap.of("some.path", ImmutableSet.of("RECORD_PII"));
    Map<String, String> properties = new HashMap<>();
    properties.put("nonsensitive", "foo");
    properties.put("sensitive", "foo");
    Metadata metadata = new Metadata(pathTags, properties, ImmutableSet.of("sensitive"));

    // The config sets override metadata whose path tag RECORD_PII is undefined, and the update is
    // expected to fail with error code 42250.
    ConfigUpdateRequest config = new ConfigUpdateRequest();
    config.setOverrideMetadata(metadata);
    try {
      restClient.updateConfig(config, null);
      // Reached only if updateConfig returns normally, which turns a missing rejection into a test
      // failure.
      fail("Should fail with invalid tags");
    } catch (RestClientException rce) {
      assertEquals("Should get a 422 status for invalid tags",
          42250, rce.getErrorCode());
    }

    String subject1 = "testTopic1";

    String schemaStr = "{\"type\":\"record\",\"name\":\"User\",\"namespace\":\"example.avro\",\"fields\":["
        + "{\"name\":\"name\",\"type\":[\"null\",\"string\"],\"confluent:tags\":[\"PII\",\"PII3\"]},"
        + "{\"name\":\"ssn\",\"type\":[\"null\",\"string\"],\"confluent:tags\":[\"PII2\"]}],"
        + "\"confluent:tags\":[\"RECORD_PII\"]}";

    AvroSchema avroSchema = new AvroSchema(schemaStr);

    Rule rule = new Rule("rule1", null, null, null, "ENCRYPT",
        ImmutableSortedSet.of("PII", "PII2", "PII4"),
        ImmutableSortedMap.of("key1", "value1", "key2", "value2"),
        null, null, null, false
    );
    RuleSet ruleSet = new RuleSet(Collections.emptyList(), ImmutableList.of(rule));

    // The same metadata, with its undefined RECORD_PII, is attached to a schema whose embedded
    // tags also include the undefined PII3 and RECORD_PII.
    avroSchema = (AvroSchema) avroSchema.copy(metadata, ruleSet);

    try {
      // Normal registration is expected to fail with the same 42250 code as the config update.
      registerAndVerifySchema(restClient, avroSchema, 1, subject1);
      fail("Should fail with invalid tags");
    } catch (RestClientException rce) {
      assertEquals("Should get a 422 status for invalid tags",
          42250, rce.getErrorCode());
    }

    // IMPORT mode allows the schema to be registered with invalid tags
    restClient.setMode("IMPORT", subject1);

    // Pins both id and version to 1 for registration under the subject set to IMPORT mode above,
    // where the schema is expected to be accepted despite its undefined tags.
    RegisterSchemaRequest request1 = new RegisterSchemaRequest(avroSchema);
    request1.setId(1);
    request1.setVersion(1);
    registerAndVerifySchema(restClient, request1, 1, subject1);
  }

  @Ignore("needs the registry's schema-tag editing route, which the host stand-in does not"
      + " rebuild")
  @Test
  public void testPopulateOldCatalogTag() throws Exception {
    List<TagDef> tagDefs = ImmutableList.of(
        new TagDef("PII"), new TagDef("PII2"),
        new TagDef("PII3"),
        new TagDef("RECORD_PII")
    );
    Map<String, String> headers = new HashMap<>();
    headers.put("Content-Type", "application/vnd.schemaregistry.v1+json");
    List<TagDefResponse> createdTagDefs = restClient.createTagDefs(headers, tagDefs);
    assertEquals(4, createdTagDefs.size());

    String subject1 = "testTopic1";

    // This schema carries no embedded tags, so any tag that ends up in the stored text must come
    // from the catalog or from the edit request.
    String schemaStr = "{\"type\":\"record\",\"name\":\"User\",\"namespace\":\"example.avro\",\"fields\":["
        + "{\"name\":\"name\",\"type\":[\"null\",\"string\"]},"
        + "{\"name\":\"ssn\",\"type\":[\"null\",\"string\"]}]}";

    AvroSchema avroSchema = new AvroSchema(schemaStr);

    registerAndVerifySchema(restClient, avroSchema, 1, subject1);

    sync();

    // Tags the catalog field 1:example.avro.User.name with PII directly, outside the schema text.
    // The 1 prefix is the value registered above.
    AtlasClassification classification = new AtlasClassification("PII");
    Tag tag = new Tag(classification, "sr_field", "1:example.avro.User.name");
    List<TagResponse> createdTags = restClient.createTags(headers, Collections.singletonList(tag));
    assertEquals(1, createdTags.size());
    assertEquals("PII", createdTags.get(0).getTypeName());

    // add an undefined tag
    TagSchemaRequest tagSchemaRequest = new TagSchemaRequest();
    // setNewVersion(2) names the version the edit creates. It is checked later through getVersion
    // and the confluent:version property.
    tagSchemaRequest.setNewVersion(2);
    tagSchemaRequest.setTagsToAdd(
        Collections.singletonList(
            new SchemaTags(new SchemaEntity("User.name", SchemaEntity.EntityType.SR_FIELD),
                Arrays.asList("BAD"))
        )
    );
    // BAD has no tag definition, so the edit is expected to fail with RestInvalidTagException's
    // error code.
    try {
      restApp.restClient.modifySchemaTags(RestService.DEFAULT_REQUEST_PROPERTIES,
          tagSchemaRequest, subject1, "latest");
    } catch (RestClientException e) {
      assertEquals(RestInvalidTagException.ERROR_CODE, e.getErrorCode());
    }

    // now add a valid tag
    tagSchemaRequest.setTagsToAdd(
        Collections.singletonList(
            new SchemaTags(new SchemaEntity("User.name", SchemaEntity.EntityType.SR_FIELD),
                Arrays.asList("PII2"))
        )
    );
    // Reuses the same request object with only tagsToAdd replaced, so setNewVersion(2) still
    // applies.
    RegisterSchemaResponse responses = restApp.restClient.modifySchemaTags(
        RestService.DEFAULT_REQUEST_PROPERTIES, tagSchemaRequest, subject1, "latest");
    assertEquals(2, responses.getId());

    // The field ends up with PII2 from the request followed by PII from the catalog tag, so the
    // catalog tag is merged into the new version's embedded tags.
    String expectedSchema = "{\"type\":\"record\",\"name\":\"User\",\"namespace\":\"example.avro\",\"fields\":["
        + "{\"name\":\"name\",\"type\":[\"null\",\"string\"],\"confluent:tags\":[\"PII2\",\"PII\"]},"
        + "{\"name\":\"ssn\",\"type\":[\"null\",\"string\"]}]}";

    Schema result = restApp.restClient.getLatestVersion(subject1);
    assertEquals(expectedSchema, result.getSchema());
    assertEquals(Integer.valueOf(2), result.getVersion());
    // The confluent:version property holds the new version number as the string "2".
    assertEquals("2", result.getMetadata().getProperties().get("confluent:version"));
  }

  @Ignore("needs the registry's schema-tag editing route, which the host stand-in does not"
      + " rebuild")
  @Test
  public void testModifyCatalogTag() throws Exception {
    List<TagDef> tagDefs = ImmutableList.of(
        new TagDef("PII"), new TagDef("PII2"),
        new TagDef("PII3"),
        new TagDef("RECORD_PII")
    );
    Map<String, String> headers = new HashMap<>();
    headers.put("Content-Type", "application/vnd.schemaregistry.v1+json");
    List<TagDefResponse> createdTagDefs = restClient.createTagDefs(headers, tagDefs);
    assertEquals(4, createdTagDefs.size());

    String subject1 = "testTopic1";

    String schemaStr = "{\"type\":\"record\",\"name\":\"User\",\"namespace\":\"example.avro\",\"fields\":["
        + "{\"name\":\"name\",\"type\":[\"null\",\"string\"]},"
        + "{\"name\":\"ssn\",\"type\":[\"null\",\"string\"]}]}";

    AvroSchema avroSchema = new AvroSchema(schemaStr);

    registerAndVerifySchema(restClient, avroSchema, 1, subject1);

    sync();

    AtlasClassification classification = new AtlasClassification("PII");
    Tag tag = new Tag(classification, "sr_field", "1:example.avro.User.name");
    List<TagResponse> createdTags = restClient.createTags(headers, Collections.singletonList(tag));
    assertEquals(1, createdTags.size());
    assertEquals("PII", createdTags.get(0).getTypeName());

    // The rule lists PII3, a tag that this test defines but that the schema never uses.
    Rule rule = new Rule("rule1", null, null, null, "ENCRYPT",
        ImmutableSortedSet.of("PII", "PII2", "PII3"),
        ImmutableSortedMap.of("key1", "value1", "key2", "value2"),
        null, null, null, false
    );

    RuleSet ruleSet = new RuleSet(Collections.emptyList(), ImmutableList.of(rule));
    // The request sets only a rule set and no tags to add, so any tag in the new version must come
    // from the catalog.
    TagSchemaRequest tagSchemaRequest = new TagSchemaRequest();
    tagSchemaRequest.setNewVersion(2);
    tagSchemaRequest.setRuleSet(ruleSet);

    RegisterSchemaResponse responses = restApp.restClient.modifySchemaTags(
        RestService.DEFAULT_REQUEST_PROPERTIES, tagSchemaRequest, subject1, "latest");
    assertEquals(2, responses.getId());

    // PII comes from the catalog tag created above, since the request added no tags itself.
    String expectedSchema = "{\"type\":\"record\",\"name\":\"User\",\"namespace\":\"example.avro\",\"fields\":["
        + "{\"name\":\"name\",\"type\":[\"null\",\"string\"],\"confluent:tags\":[\"PII\"]},"
        + "{\"name\":\"ssn\",\"type\":[\"null\",\"string\"]}]}";

    Schema result = restApp.restClient.getLatestVersion(subject1);
    assertEquals(expectedSchema, result.getSchema());
    assertEquals(Integer.valueOf(2), result.getVersion());
    assertEquals("2", result.getMetadata().getProperties().get("confluent:version"));
    // The stored rule set must equal the one sent, so the edit keeps the rule set unchanged.
    assertEquals(ruleSet, result.getRuleSet());
  }

  /**
   * Queries GraphQL for rules whose name starts with rule1 and checks that exactly one is
   * returned, with no errors. The qualified name is built from default, ".", the value 1 and the
   * rule name. The three rule_tags entries match the three tags in the rule, PII, PII2 and PII4.
   */
  private void checkGraphQL() throws IOException, RestClientException {
    String query = "query {\n"
        + "  sr_rule(where: {name: {_starts_with: \"rule1\"}}) {\n"
        + "    qualifiedName\n"
        + "    rule_tags {"
        + "      qualifiedName\n"
        + "      tags\n"
        + "    }\n"
        + "    entity_status\n"
        + "  }\n"
        + "}";

    JsonNode graphQL = restClient.graphQL(query);
    ArrayNode errors = (ArrayNode) graphQL.get("errors");
    // An empty errors array is required before reading data, so a malformed query fails here and
    // not later on a missing field.
    assertEquals(0, errors.size());
    ObjectNode data = (ObjectNode) graphQL.get("data");
    ArrayNode rules = (ArrayNode) data.get("sr_rule");
    assertEquals(1, rules.size());
    ObjectNode r = (ObjectNode) rules.get(0);
    String qualifiedName = r.get("qualifiedName").textValue();
    assertEquals("default:.:1:rule1", qualifiedName);
    ArrayNode ruleTags = (ArrayNode) r.get("rule_tags");
    assertEquals(3, ruleTags.size());
  }

  /**
   * Syncs first so the deletion has reached the catalog, then checks every entity type the tests
   * create. Each search passes false for the flag the earlier searches set to true and must find
   * nothing in the default tenant.
   */
  private void checkDeleted() throws Exception {
    sync();
    // search all sr_subject_version
    SearchResult result =
        restClient.searchAttribute("sr_subject_version", "tenant", "default", false, -1, 0);
    // A count of zero shows that deleting the latest version removed its subject-version entity
    // from these results.
    assertEquals(0, result.getEntities().size());

    // search all sr_schema
    result =
        restClient.searchAttribute("sr_schema", "tenant", "default", false, -1, 0);
    assertEquals(0, result.getEntities().size());

    // search all sr_record
    result =
        restClient.searchAttribute("sr_record", "tenant", "default", false, -1, 0);
    assertEquals(0, result.getEntities().size());

    // search all sr_field
    result =
        restClient.searchAttribute("sr_field", "tenant", "default", false, -1, 0);
    // Fields go along with the version, including tagged fields such as name and ssn.
    assertEquals(0, result.getEntities().size());

    // search all sr_path
    result =
        restClient.searchAttribute("sr_path", "tenant", "default", false, -1, 0);
    // Path entities built from metadata are removed too, not only the ones taken from the schema
    // text.
    assertEquals(0, result.getEntities().size());

    // search all sr_schema_property
    result =
        restClient.searchAttribute("sr_schema_property", "tenant", "default", false, -1, 0);
    assertEquals(0, result.getEntities().size());

    // search all sr_rule
    result =
        restClient.searchAttribute("sr_rule", "tenant", "default", false, -1, 0);
    // Rules, rule tags and rule parameters are checked separately, because each is indexed as its
    // own entity type.
    assertEquals(0, result.getEntities().size());

    // search all sr_rule_tag
    result =
        restClient.searchAttribute("sr_rule_tag", "tenant", "default", false, -1, 0);
    assertEquals(0, result.getEntities().size());

    // search all sr_rule_parameter
    result =
        restClient.searchAttribute("sr_rule_parameter", "tenant", "default", false, -1, 0);
    assertEquals(0, result.getEntities().size());
  }
}
