/*
 * Exercises the catalog's tag REST operations end to end, using the restClient, metricsService and
 * sync() supplied by the base test class. Each test registers Avro schemas, creates or edits tag
 * definitions, attaches tags to subject-version and record entities, checks what reads, searches
 * and metrics return, and then removes what it made. Entities are addressed by a type name plus a
 * key such as testTopic1:1 or 1:myrecord. A tag definition has to exist before any tag that uses
 * it. The schema helpers return canonical Avro text so that exact string comparisons against the
 * registry hold.
 */
package io.confluent.catalog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.google.common.collect.ImmutableList;

import io.confluent.catalog.model.instance.Tag;
import io.confluent.catalog.model.typedef.TagDef;
import io.confluent.catalog.model.typedef.TagDef.TagColor;
import io.confluent.catalog.web.rest.entities.SearchResult;
import io.confluent.catalog.web.rest.entities.TagDefResponse;
import io.confluent.catalog.web.rest.entities.TagResponse;
import io.confluent.catalog.web.rest.exceptions.RestInvalidTagOperationException;
import io.confluent.kafka.schemaregistry.avro.AvroSchema;
import io.confluent.kafka.schemaregistry.client.rest.RestService;
import io.confluent.kafka.schemaregistry.client.rest.entities.Schema;
import io.confluent.kafka.schemaregistry.client.rest.entities.SchemaEntity;
import io.confluent.kafka.schemaregistry.client.rest.entities.SchemaEntity.EntityType;
import io.confluent.kafka.schemaregistry.client.rest.entities.SchemaTags;
import io.confluent.kafka.schemaregistry.client.rest.entities.requests.RegisterSchemaResponse;
import io.confluent.kafka.schemaregistry.client.rest.entities.requests.TagSchemaRequest;
import io.confluent.kafka.schemaregistry.client.rest.exceptions.RestClientException;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.atlas.SortOrder;
import org.apache.atlas.model.instance.AtlasClassification;
import org.apache.atlas.model.instance.AtlasEntity.AtlasEntityWithExtInfo;
import org.apache.atlas.model.instance.AtlasEntityHeader;
import org.apache.atlas.model.typedef.AtlasStructDef.AtlasAttributeDef;
import org.apache.atlas.model.typedef.AtlasStructDef.AtlasAttributeDef.Cardinality;
import org.junit.Before;
import org.junit.Test;

/**
 * Tests share state only through the base class fields. Several assert exact counts of definitions
 * and tags, so each relies on starting from a catalog that holds none of the PII names it creates.
 */
public class DataCatalogTagsTest extends DataCatalogTest {

  /**
   * Runs before each test and only delegates, so every test here starts from whatever the base
   * setup builds.
   */
  @Before
  @Override
  public void setUp() throws Exception {
    super.setUp();
  }

  /**
   * Runs the shared lifecycle with only the registry JSON content type header on the write calls.
   */
  @Test
  public void testTagLifecycle() throws Exception {
    Map<String, String> headers = new HashMap<>();
    headers.put("Content-Type", "application/vnd.schemaregistry.v1+json");
    testTagLifecycle(headers, false);
  }

  /**
   * Same lifecycle as testTagLifecycle, but every write also carries X-Forward: false. The
   * assertions are identical, so the results must not depend on that header.
   */
  @Test
  public void testForwarding() throws Exception {
    Map<String, String> headers = new HashMap<>();
    headers.put("Content-Type", "application/vnd.schemaregistry.v1+json");
    headers.put("X-Forward", "false");
    testTagLifecycle(headers, false);
  }

  /**
   * Walks one definition, PII, through create, rejected and accepted creates and updates,
   * attaching to record 1:myrecord, an attribute update, reading, detaching, deletion and
   * re-creation. The headers go on every write call, while reads take none; recreateTag chooses
   * whether a tag is attached again at the end.
   */
  private void testTagLifecycle(Map<String, String> headers, boolean recreateTag) throws Exception {
    String subject1 = "testTopic1";
    String firstSchema = getFirstSchema();
    // Expects id 1 because this is the first schema registered in the test.
    registerAndVerifySchema(restClient, firstSchema, AvroSchema.TYPE, 1, subject1);
    // The catalog lookup of the new record comes after sync(), the same order every test here
    // keeps between registering a schema and reading its entities.
    sync();

    // The record entity is looked up by type sr_record and key 1:myrecord. Its qualifiedName puts
    // default:.: in front of the key, giving default:.:1:myrecord.
    AtlasEntityWithExtInfo entity =
        restClient.getEntity("sr_record", "1:myrecord", false, false);
    assertEquals("sr_record", entity.getEntity().getTypeName());
    assertEquals("default:.:1:myrecord", entity.getEntity().getAttribute("qualifiedName"));

    // Test creating a tag
    TagDef tagDef = new TagDef("PII");
    List<TagDef> tagDefs = Collections.singletonList(tagDef);
    // Creation answers with one TagDefResponse per submitted definition, in order. With no color
    // set, the response carries TagDef.DEFAULT_TAG_COLOR.
    List<TagDefResponse> createdTagDefs = restClient.createTagDefs(headers, tagDefs);
    assertEquals(1, createdTagDefs.size());
    assertEquals("PII", createdTagDefs.get(0).getName());
    assertEquals(TagDef.DEFAULT_TAG_COLOR, createdTagDefs.get(0).getColor());

    // Can not create a tag without a name
    tagDef = new TagDef();
    // Invalid names do not throw. The failure comes back as the error of the matching response
    // entry, and the message starts with the name as given, which is the text null when no name
    // was set.
    tagDefs = Collections.singletonList(tagDef);
    createdTagDefs = restClient.createTagDefs(headers, tagDefs);
    assertEquals(
        "null: invalid name for CLASSIFICATION.  "
            + "Names must consist of a letter followed by a sequence of letter, number, space, "
            + "or _ characters",
        createdTagDefs.get(0).getError().getMessage());

    // An empty name fails the same rule, so the message begins directly with the colon.
    tagDef = new TagDef("");
    tagDefs = Collections.singletonList(tagDef);
    createdTagDefs = restClient.createTagDefs(headers, tagDefs);
    assertEquals(
        ": invalid name for CLASSIFICATION.  "
            + "Names must consist of a letter followed by a sequence of letter, number, space, "
            + "or _ characters",
        createdTagDefs.get(0).getError().getMessage());

    // Spaces are allowed only after a leading letter, so a name made only of spaces is rejected.
    tagDef = new TagDef("    ");
    tagDefs = Collections.singletonList(tagDef);
    createdTagDefs = restClient.createTagDefs(headers, tagDefs);
    assertEquals(
        "    : invalid name for CLASSIFICATION.  "
            + "Names must consist of a letter followed by a sequence of letter, number, space, "
            + "or _ characters",
        createdTagDefs.get(0).getError().getMessage());

    // Leading spaces fail even when valid letters and underscores follow them.
    tagDef = new TagDef("  leading_whitespace");
    tagDefs = Collections.singletonList(tagDef);
    createdTagDefs = restClient.createTagDefs(headers, tagDefs);
    assertEquals(
        "  leading_whitespace: invalid name for CLASSIFICATION.  "
            + "Names must consist of a letter followed by a sequence of letter, number, space, "
            + "or _ characters",
        createdTagDefs.get(0).getError().getMessage());

    // The error quotes only the part after default__, so that prefix is dropped before the check.
    // The two leading spaces that remain still fail.
    tagDef = new TagDef("default__  leading_whitespace");
    tagDefs = Collections.singletonList(tagDef);
    createdTagDefs = restClient.createTagDefs(headers, tagDefs);
    assertEquals(
        "  leading_whitespace: invalid name for CLASSIFICATION.  "
            + "Names must consist of a letter followed by a sequence of letter, number, space, "
            + "or _ characters",
        createdTagDefs.get(0).getError().getMessage());

    // A first character outside letters is rejected, just as whitespace is.
    tagDef = new TagDef("%invalid_character");
    tagDefs = Collections.singletonList(tagDef);
    createdTagDefs = restClient.createTagDefs(headers, tagDefs);
    assertEquals(
        "%invalid_character: invalid name for CLASSIFICATION.  "
            + "Names must consist of a letter followed by a sequence of letter, number, space, "
            + "or _ characters",
        createdTagDefs.get(0).getError().getMessage());

    // Adding mandatory attributes is not allowed
    AtlasAttributeDef attrDef =
        new AtlasAttributeDef("attr1", "string");
    // The two-argument AtlasAttributeDef is not optional. Adding it to the existing PII definition
    // through an update is therefore refused, and the error names PII.attr1.
    tagDef = new TagDef("PII", null, null, Collections.singletonList(attrDef));
    tagDefs = Collections.singletonList(tagDef);
    List<TagDefResponse> updatedTagDefs = restClient.updateTagDefs(headers, tagDefs);
    assertEquals("PII.attr1 : can not add mandatory attribute", updatedTagDefs.get(0).getError()
        .getMessage());

    // Test updating a tag
    tagDef = new TagDef("PII", null, null, null, null, null, null);
    // The remaining fields are all null and only the color is set. The update changes the color
    // from the default to GREEN_DARK and keeps the name.
    tagDef.setColor(TagColor.GREEN_DARK);
    tagDefs = Collections.singletonList(tagDef);
    updatedTagDefs = restClient.updateTagDefs(headers, tagDefs);
    assertEquals(1, updatedTagDefs.size());
    assertEquals("PII", updatedTagDefs.get(0).getName());
    assertEquals(TagColor.GREEN_DARK, updatedTagDefs.get(0).getColor());

    // Adding optional attributes is allowed
    attrDef = new AtlasAttributeDef("attr1", "string", true, Cardinality.SINGLE);
    // Built with isOptional true, so the update adds attr1 and PII can carry it on tags below.
    tagDef = new TagDef("PII", null, null, Collections.singletonList(attrDef));
    tagDefs = Collections.singletonList(tagDef);
    updatedTagDefs = restClient.updateTagDefs(headers, tagDefs);
    assertEquals(1, updatedTagDefs.size());
    assertEquals("PII", updatedTagDefs.get(0).getName());

    // Adding a mandatory attribute alongside an optional one is not allowed
    attrDef = new AtlasAttributeDef("attr1", "string", true, Cardinality.SINGLE);
    AtlasAttributeDef attrDef2 =
        new AtlasAttributeDef("attr2", "string");
    // attr1 is already present and optional, while attr2 is new and mandatory. The response error
    // names only PII.attr2, so the check applies attribute by attribute.
    tagDef = new TagDef("PII", null, null, ImmutableList.of(attrDef, attrDef2));
    tagDefs = Collections.singletonList(tagDef);
    updatedTagDefs = restClient.updateTagDefs(headers, tagDefs);
    assertEquals("PII.attr2 : can not add mandatory attribute", updatedTagDefs.get(0).getError()
        .getMessage());

    // Test retrieving a tag
    List<TagDefResponse> retrievedTagDefs = restClient.getTagDefs("", "");
    assertEquals(1, retrievedTagDefs.size());
    assertEquals("PII", retrievedTagDefs.get(0).getName());

    // getTagDef returns the definition itself rather than a response wrapper, and throws when the
    // name is unknown, as shown further down.
    TagDef retrievedTagDef = restClient.getTagDef("PII");
    assertEquals("PII", retrievedTagDef.getName());

    // Test tagging an entity
    AtlasClassification classification = new AtlasClassification("PII");
    // A Tag joins a classification with the target entity's type and key. PII must already be
    // defined for this to succeed.
    Tag tag = new Tag(classification, "sr_record", "1:myrecord");
    List<TagResponse> createdTags = restClient.createTags(headers, Collections.singletonList(tag));
    assertEquals(1, createdTags.size());
    assertEquals("PII", createdTags.get(0).getTypeName());

    // Update tag attributes
    classification =
        new AtlasClassification("PII", Collections.singletonMap("attr1", "value1"));
    // Setting attr1 works here only because attr1 was added above as an optional attribute of PII.
    tag = new Tag(classification, "sr_record", "1:myrecord");
    List<TagResponse> updatedTags = restClient.updateTags(headers, Collections.singletonList(tag));
    assertEquals(1, updatedTags.size());
    assertEquals("PII", updatedTags.get(0).getTypeName());
    assertEquals("value1", updatedTags.get(0).getAttribute("attr1"));

    // Test getting tags for an entity
    List<TagResponse> retrievedTags = restClient.getTags("sr_record", "1:myrecord");
    assertEquals(1, retrievedTags.size());
    assertEquals("PII", retrievedTags.get(0).getTypeName());
    assertEquals("value1", retrievedTags.get(0).getAttribute("attr1"));
    // Tags read back by entity key come without an entity GUID.
    assertNull(retrievedTags.get(0).getEntityGuid());

    // Test deleting tag from entity
    restClient.deleteTag(headers, "sr_record", "1:myrecord", "PII");
    retrievedTags = restClient.getTags("sr_record", "1:myrecord");
    assertEquals(0, retrievedTags.size());

    // Test deleting a tag
    restClient.deleteTagDef(headers, "PII");
    // Once the definition is deleted, getTagDef throws RestClientException with error code
    // 4040001. A surviving definition would reach fail() instead.
    try {
      restClient.getTagDef("PII");
      fail("Should get a 404");
    } catch (RestClientException rce) {
      assertEquals("Should get a 404 status for non-existing tag", 4040001, rce.getErrorCode());
    }

    // Create accepts a mandatory attribute that the update above refused, because the definition
    // is new here rather than extended.
    attrDef =
        new AtlasAttributeDef("attr1", "string");
    // Same name as the deleted definition, so this also shows that a deleted name can be created
    // again.
    tagDef = new TagDef("PII", null, null, Collections.singletonList(attrDef));
    tagDefs = Collections.singletonList(tagDef);
    createdTagDefs = restClient.createTagDefs(headers, tagDefs);
    assertEquals(1, createdTagDefs.size());
    assertEquals("PII", createdTagDefs.get(0).getName());

    if (recreateTag) {
      // Test that deleting a tag def fully deletes entity-level tag
      classification =
          new AtlasClassification("PII", Collections.singletonMap("attr1", "value1"));
      tag = new Tag(classification, "sr_record", "1:myrecord");
      createdTags = restClient.createTags(headers, Collections.singletonList(tag));
      assertEquals(1, createdTags.size());
      assertEquals("PII", createdTags.get(0).getTypeName());
      assertEquals("value1", createdTags.get(0).getAttribute("attr1"));
    }
  }

  /**
   * Creates three definitions whose names differ only by case or suffix and checks filtering and
   * ordering. It then tags two entities, checks attribute search, basic search and per-definition
   * metrics, and finally removes everything and expects the metrics map to be empty.
   */
  @Test
  public void testMultipleTags() throws Exception {
    Map<String, String> headers = new HashMap<>();
    headers.put("Content-Type", "application/vnd.schemaregistry.v1+json");

    String subject1 = "testTopic1";
    String firstSchema = getFirstSchema();
    registerAndVerifySchema(restClient, firstSchema, AvroSchema.TYPE, 1, subject1);
    sync();

    AtlasEntityWithExtInfo entity =
        restClient.getEntity("sr_record", "1:myrecord", false, false);
    assertEquals("sr_record", entity.getEntity().getTypeName());
    assertEquals("default:.:1:myrecord", entity.getEntity().getAttribute("qualifiedName"));

    // Test creating some tags
    TagDef tagDef = new TagDef("PII", null, null, null, null, null, null);
    // PII gets an explicit color, while PII2 and pii keep the default. PII and pii are created as
    // separate definitions, so definition names are case-sensitive.
    tagDef.setColor(TagColor.GREEN_DARK);
    TagDef tagDef2 = new TagDef("PII2");
    TagDef tagDef3 = new TagDef("pii");
    List<TagDef> tagDefs = ImmutableList.of(tagDef, tagDef2, tagDef3);
    // Responses follow the submitted order, so index 0, 1 and 2 map to PII, PII2 and pii.
    List<TagDefResponse> createdTagDefs = restClient.createTagDefs(headers, tagDefs);
    assertEquals(3, createdTagDefs.size());

    assertEquals("PII", createdTagDefs.get(0).getName());
    assertEquals(TagColor.GREEN_DARK, createdTagDefs.get(0).getColor());

    assertEquals("PII2", createdTagDefs.get(1).getName());
    assertEquals(TagDef.DEFAULT_TAG_COLOR, createdTagDefs.get(1).getColor());

    assertEquals("pii", createdTagDefs.get(2).getName());

    // Test retrieving tags with no filters
    List<TagDefResponse> retrievedTagDefs = restClient.getTagDefs("", "");
    assertEquals(3, retrievedTagDefs.size());
    assertEquals("PII", retrievedTagDefs.get(0).getName());
    assertEquals("pii", retrievedTagDefs.get(1).getName());
    assertEquals("PII2", retrievedTagDefs.get(2).getName());

    // Retrieve tags with prefix filter only
    retrievedTagDefs = restClient.getTagDefs("PI", "");
    assertEquals(2, retrievedTagDefs.size());
    assertEquals("PII", retrievedTagDefs.get(0).getName());
    assertEquals("PII2", retrievedTagDefs.get(1).getName());

    // Retrieve tags with prefix and infix filter
    retrievedTagDefs = restClient.getTagDefs("PI", "2");
    assertEquals(1, retrievedTagDefs.size());
    assertEquals("PII2", retrievedTagDefs.get(0).getName());

    // Retrieve tags with prefix and infix filter, no matching results
    retrievedTagDefs = restClient.getTagDefs("x", "II");
    // No name starts with x, so nothing comes back even though II occurs in PII and PII2.
    assertEquals(0, retrievedTagDefs.size());

    // Retrieve tags with infix filter only, no matching results
    retrievedTagDefs = restClient.getTagDefs("", "__PII");
    // Returns nothing, so the infix is not matched against any default__-prefixed form of the
    // names.
    assertEquals(0, retrievedTagDefs.size());

    // Retrieve tags with infix filter only, match all
    retrievedTagDefs = restClient.getTagDefs("", "i");
    // The infix match ignores case: i matches pii and also PII and PII2, which hold only uppercase
    // I.
    assertEquals(3, retrievedTagDefs.size());
    assertEquals("PII", retrievedTagDefs.get(0).getName());
    assertEquals("pii", retrievedTagDefs.get(1).getName());
    assertEquals("PII2", retrievedTagDefs.get(2).getName());

    // Retrieve tags with infix filter only, no matching results
    retrievedTagDefs = restClient.getTagDefs("", "x");
    // x occurs in no name, so the result is empty.
    assertEquals(0, retrievedTagDefs.size());

    // Tag a subject version and a record
    AtlasClassification classification =
        new AtlasClassification("PII", Collections.emptyMap());
    // A subject-version key is the subject and version joined by a colon, testTopic1:1. The same
    // PII classification object is reused for two different entities.
    Tag tag = new Tag(classification, "sr_subject_version", subject1 + ":1");
    Tag tag2 = new Tag(classification, "sr_record", "1:myrecord");

    AtlasClassification classification2 =
        new AtlasClassification("PII2", Collections.emptyMap());
    Tag tag3 = new Tag(classification2, "sr_record", "1:myrecord");

    AtlasClassification classification3 =
        new AtlasClassification("pii", Collections.emptyMap());
    Tag tag4 = new Tag(classification3, "sr_record", "1:myrecord");

    // One call attaches all four tags, and the responses keep the input order.
    List<TagResponse> createdTags =
        restClient.createTags(headers, ImmutableList.of(tag, tag2, tag3, tag4));
    assertEquals(4, createdTags.size());
    assertEquals("PII", createdTags.get(0).getTypeName());
    assertEquals("PII", createdTags.get(1).getTypeName());
    assertEquals("PII2", createdTags.get(2).getTypeName());
    assertEquals("pii", createdTags.get(3).getTypeName());

    // Searches both entity types for PII or PII2. The subject version carries PII and the record
    // carries both, so two distinct entities are expected.
    SearchResult result =
        restClient.searchAttribute(RestService.DEFAULT_REQUEST_PROPERTIES, ImmutableList.of("sr_subject_version", "sr_record"),
            null, "nameLower", "", ImmutableList.of("PII", "PII2"), false,
            -1, 0);
    assertEquals(2L, result.getEntities().size());

    // The metrics are read only after another sync() following the tag writes.
    sync();

    // The metrics map goes from tag name to entity type to entity headers for the default context.
    // Three names are present: PII, PII2 and pii.
    Map<String, Map<String, Set<AtlasEntityHeader>>> entitiesByTagDef =
        metricsService.getEntitiesByTagDef("default");
    assertEquals(3, entitiesByTagDef.size());

    Map<String, Set<AtlasEntityHeader>> piiMap = entitiesByTagDef.get("PII");
    // PII sits on both the subject version and the record, so its inner map has two entity-type
    // keys.
    assertEquals(2, piiMap.size());
    assertTrue(piiMap.containsKey("sr_subject_version"));
    Set<AtlasEntityHeader> srSubjectVersions = piiMap.get("sr_subject_version");
    assertEquals(1L, srSubjectVersions.size());
    AtlasEntityHeader srSubjectVersion = srSubjectVersions.iterator().next();
    // The subject version's qualifiedName is its key behind the same default:.: prefix that
    // records use.
    assertEquals("default:.:" + subject1 + ":1",
        srSubjectVersion.getAttribute("qualifiedName"));

    Map<String, Set<AtlasEntityHeader>> pii2Map = entitiesByTagDef.get("PII2");
    // PII2 was attached only to the record, so sr_record is the only key, with one entity.
    assertEquals(1, pii2Map.size());
    assertTrue(pii2Map.containsKey("sr_record"));
    Set<AtlasEntityHeader> srRecords = pii2Map.get("sr_record");
    assertEquals(1L, srRecords.size());
    AtlasEntityHeader srRecord = srRecords.iterator().next();
    assertEquals("default:.:1:myrecord", srRecord.getAttribute("qualifiedName"));

    Map<String, Set<AtlasEntityHeader>> piiMap2 = entitiesByTagDef.get("pii");
    // pii is counted apart from PII, under its own key with only the record.
    assertEquals(1, piiMap2.size());
    assertTrue(piiMap2.containsKey("sr_record"));
    Set<AtlasEntityHeader> srRecords1 = piiMap2.get("sr_record");
    assertEquals(1L, srRecords1.size());
    AtlasEntityHeader srRecord1 = srRecords.iterator().next();
    assertEquals("default:.:1:myrecord", srRecord1.getAttribute("qualifiedName"));

    result =
        restClient.searchBasic(RestService.DEFAULT_REQUEST_PROPERTIES, "", Collections.emptyList(), null, ImmutableList.of("PII*"), null,
            null, 0, 0, "qualifiedName", SortOrder.ASCENDING, false, -1, 0);
    // A basic search with the wildcard classification PII*, sorted ascending by qualifiedName, is
    // expected to find the same two entities.
    assertEquals(2L, result.getEntities().size());

    // Delete one
    restClient.deleteTag(headers, "sr_subject_version", subject1 + ":1", "PII");
    List<TagResponse> retrievedTags =
        restClient.getTags("sr_subject_version", subject1 + ":1");
    assertEquals(0, retrievedTags.size());

    // Delete the other tags on the record
    restClient.deleteTag(headers, "sr_record", "1:myrecord", "PII2");
    restClient.deleteTag(headers, "sr_record", "1:myrecord", "pii");
    retrievedTags = restClient.getTags("sr_record", "1:myrecord");
    // pii was detached separately from PII, so the record still holds exactly one tag, PII.
    assertEquals(1, retrievedTags.size());
    // Delete the remaining tag
    restClient.deleteTag(headers, "sr_record", "1:myrecord", "PII");
    retrievedTags = restClient.getTags("sr_record", "1:myrecord");
    assertEquals(0, retrievedTags.size());

    sync();

    // Delete tagDef works with classifications that differ on case sensitivity in tag name
    restClient.deleteTagDef(headers, "PII");
    // PII and pii are deleted by their exact names, one after the other.
    restClient.deleteTagDef(headers, "pii");
    restClient.deleteTagDef(headers, "PII2");
    // Each of the three lookups must now fail with 4040001.
    try {
      restClient.getTagDef("PII");
      fail("Should get a 404");
    } catch (RestClientException rce) {
      assertEquals("Should get a 404 status for non-existing tag", 4040001, rce.getErrorCode());
    }
    try {
      restClient.getTagDef("PII2");
      fail("Should get a 404");
    } catch (RestClientException rce) {
      assertEquals("Should get a 404 status for non-existing tag", 4040001, rce.getErrorCode());
    }
    try {
      restClient.getTagDef("pii");
      fail("Should get a 404");
    } catch (RestClientException rce) {
      assertEquals("Should get a 404 status for non-existing tag", 4040001, rce.getErrorCode());
    }

    // After a final sync(), no tag name remains in the metrics map.
    sync();
    entitiesByTagDef =
        metricsService.getEntitiesByTagDef("default");
    assertEquals(0, entitiesByTagDef.size());
  }

  /**
   * Tags version 1's subject version and record with PII, using different attr1 values. It then
   * registers a compatible version 2 and checks that each tag and its value were copied to the
   * matching version 2 entity, and that the copies outlive the originals.
   */
  @Test
  public void testTagPropagation() throws Exception {
    Map<String, String> headers = new HashMap<>();
    headers.put("Content-Type", "application/vnd.schemaregistry.v1+json");

    String subject1 = "testTopic1";
    String firstSchema = getFirstSchema();
    registerAndVerifySchema(restClient, firstSchema, AvroSchema.TYPE, 1, subject1);
    sync();

    // Test creating a tag
    TagDef tagDef = new TagDef("PII");
    List<TagDef> tagDefs = Collections.singletonList(tagDef);
    List<TagDefResponse> createdTagDefs = restClient.createTagDefs(headers, tagDefs);
    assertEquals(1, createdTagDefs.size());
    assertEquals("PII", createdTagDefs.get(0).getName());

    AtlasAttributeDef attrDef =
        new AtlasAttributeDef("attr1", "string", true, Cardinality.SINGLE);
    // attr1 is added as optional because the update is refused for a mandatory attribute on an
    // existing definition.
    tagDef = new TagDef("PII", null, null, Collections.singletonList(attrDef));
    tagDefs = Collections.singletonList(tagDef);
    List<TagDefResponse> updatedTagDefs = restClient.updateTagDefs(headers, tagDefs);
    assertEquals(1, updatedTagDefs.size());
    assertEquals("PII", updatedTagDefs.get(0).getName());

    TagDef retrievedTagDef = restClient.getTagDef("PII");
    assertEquals("PII", retrievedTagDef.getName());

    // Tag both schemaVersion and schema with same tag
    AtlasClassification classification =
        new AtlasClassification("PII", Collections.singletonMap("attr1", "value1"));
    Tag tag = new Tag(classification, "sr_subject_version", subject1 + ":1");

    AtlasClassification classification2 =
        new AtlasClassification("PII", Collections.singletonMap("attr1", "value2"));
    // value1 goes on the subject version and value2 on the record, so each copy below can be
    // traced to its source.
    Tag tag2 = new Tag(classification2, "sr_record", "1:myrecord");
    List<TagResponse> createdTags = restClient.createTags(headers, ImmutableList.of(tag, tag2));
    assertEquals(2, createdTags.size());
    assertEquals("PII", createdTags.get(0).getTypeName());
    assertEquals("PII", createdTags.get(1).getTypeName());

    List<TagResponse> retrievedTags = restClient.getTags("sr_subject_version",
        subject1 + ":1");
    assertEquals(1, retrievedTags.size());
    assertEquals("PII", retrievedTags.get(0).getTypeName());
    assertEquals("value1", retrievedTags.get(0).getAttribute("attr1"));

    retrievedTags = restClient.getTags("sr_record", "1:myrecord");
    assertEquals(1, retrievedTags.size());
    assertEquals("PII", retrievedTags.get(0).getTypeName());
    assertEquals("value2", retrievedTags.get(0).getAttribute("attr1"));

    // Register compatible schema and ensure tags get copied over
    String secondSchema = getSecondSchema();
    // The second schema only adds f2 with a default. It registers under the same subject and is
    // expected to get id 2.
    registerAndVerifySchema(restClient, secondSchema, AvroSchema.TYPE, 2, subject1);
    sync();

    // testTopic1:2 carries PII with value1, copied from testTopic1:1.
    retrievedTags = restClient.getTags("sr_subject_version", subject1 + ":2");
    assertEquals(1, retrievedTags.size());
    assertEquals("PII", retrievedTags.get(0).getTypeName());
    assertEquals("value1", retrievedTags.get(0).getAttribute("attr1"));

    // The record key takes the new number, 2:myrecord, and keeps value2 from 1:myrecord.
    retrievedTags = restClient.getTags("sr_record", "2:myrecord");
    assertEquals(1, retrievedTags.size());
    assertEquals("PII", retrievedTags.get(0).getTypeName());
    assertEquals("value2", retrievedTags.get(0).getAttribute("attr1"));

    // Deleting the tags of the first version keeps those of the second version
    restClient.deleteTag(headers, "sr_subject_version", subject1 + ":1", "PII");
    retrievedTags = restClient.getTags("sr_subject_version", subject1 + ":1");
    assertEquals(0, retrievedTags.size());

    restClient.deleteTag(headers, "sr_record", "1:myrecord", "PII");
    retrievedTags = restClient.getTags("sr_record", "1:myrecord");
    assertEquals(0, retrievedTags.size());

    // Version 2's tags remain after version 1's were deleted, so the copies are separate tags
    // rather than shared ones.
    retrievedTags = restClient.getTags("sr_subject_version", subject1 + ":2");
    assertEquals(1, retrievedTags.size());
    assertEquals("PII", retrievedTags.get(0).getTypeName());
    assertEquals("value1", retrievedTags.get(0).getAttribute("attr1"));

    retrievedTags = restClient.getTags("sr_record", "2:myrecord");
    assertEquals(1, retrievedTags.size());
    assertEquals("PII", retrievedTags.get(0).getTypeName());
    assertEquals("value2", retrievedTags.get(0).getAttribute("attr1"));

    restClient.deleteTag(headers, "sr_subject_version", subject1 + ":2", "PII");
    retrievedTags = restClient.getTags("sr_subject_version", subject1 + ":2");
    assertEquals(0, retrievedTags.size());

    restClient.deleteTag(headers, "sr_record", "2:myrecord", "PII");
    retrievedTags = restClient.getTags("sr_record", "2:myrecord");
    assertEquals(0, retrievedTags.size());

    // The definition is deleted once no entity still carries PII.
    restClient.deleteTagDef(headers, "PII");
    try {
      restClient.getTagDef("PII");
      fail("Should get a 404");
    } catch (RestClientException rce) {
      assertEquals("Should get a 404 status for non-existing tag", 4040001, rce.getErrorCode());
    }
  }

  /**
   * Same setup as testTagPropagation, except version 2 declares RECORD_PII in its own
   * confluent:tags. The record tag is then not copied, and record-level tag changes on that schema
   * are refused.
   */
  @Test
  public void testNoTagPropagationForSchemaWithEmbeddedTags() throws Exception {
    Map<String, String> headers = new HashMap<>();
    headers.put("Content-Type", "application/vnd.schemaregistry.v1+json");

    String subject1 = "testTopic1";
    String firstSchema = getFirstSchema();
    registerAndVerifySchema(restClient, firstSchema, AvroSchema.TYPE, 1, subject1);
    sync();

    // Test creating tags
    List<TagDef> tagDefs = ImmutableList.of(
        new TagDef("PII"),
        new TagDef("RECORD_PII")
    );
    // RECORD_PII is defined up front because version 2's schema text names it.
    List<TagDefResponse> createdTagDefs = restClient.createTagDefs(headers, tagDefs);
    assertEquals(2, createdTagDefs.size());

    AtlasAttributeDef attrDef =
        new AtlasAttributeDef("attr1", "string", true, Cardinality.SINGLE);
    TagDef tagDef = new TagDef("PII", null, null, Collections.singletonList(attrDef));
    tagDefs = Collections.singletonList(tagDef);
    List<TagDefResponse> updatedTagDefs = restClient.updateTagDefs(headers, tagDefs);
    assertEquals(1, updatedTagDefs.size());
    assertEquals("PII", updatedTagDefs.get(0).getName());

    TagDef retrievedTagDef = restClient.getTagDef("PII");
    assertEquals("PII", retrievedTagDef.getName());

    // Tag both schemaVersion and schema with same tag
    AtlasClassification classification =
        new AtlasClassification("PII", Collections.singletonMap("attr1", "value1"));
    Tag tag = new Tag(classification, "sr_subject_version", subject1 + ":1");

    AtlasClassification classification2 =
        new AtlasClassification("PII", Collections.singletonMap("attr1", "value2"));
    Tag tag2 = new Tag(classification2, "sr_record", "1:myrecord");
    List<TagResponse> createdTags = restClient.createTags(headers, ImmutableList.of(tag, tag2));
    assertEquals(2, createdTags.size());
    assertEquals("PII", createdTags.get(0).getTypeName());
    assertEquals("PII", createdTags.get(1).getTypeName());

    List<TagResponse> retrievedTags = restClient.getTags("sr_subject_version",
        subject1 + ":1");
    assertEquals(1, retrievedTags.size());
    assertEquals("PII", retrievedTags.get(0).getTypeName());
    assertEquals("value1", retrievedTags.get(0).getAttribute("attr1"));

    retrievedTags = restClient.getTags("sr_record", "1:myrecord");
    assertEquals(1, retrievedTags.size());
    assertEquals("PII", retrievedTags.get(0).getTypeName());
    assertEquals("value2", retrievedTags.get(0).getAttribute("attr1"));

    // Register compatible schema with embedded tags
    String secondSchema = getSecondSchemaWithEmbeddedTags();
    // Registration succeeds with id 2 even though the schema text carries confluent:tags.
    registerAndVerifySchema(restClient, secondSchema, AvroSchema.TYPE, 2, subject1);
    sync();

    // The subject-version tag still propagates, unlike the record tag.
    retrievedTags = restClient.getTags("sr_subject_version", subject1 + ":2");
    assertEquals(1, retrievedTags.size());
    assertEquals("PII", retrievedTags.get(0).getTypeName());

    // The version 2 record carries only RECORD_PII, taken from the schema text. The PII tag with
    // value2 on 1:myrecord is not copied.
    retrievedTags = restClient.getTags("sr_record", "2:myrecord");
    assertEquals(1, retrievedTags.size());
    assertEquals("RECORD_PII", retrievedTags.get(0).getTypeName());

    // Deleting the tags of the first version keeps those of the second version
    restClient.deleteTag(headers, "sr_subject_version", subject1 + ":1", "PII");
    retrievedTags = restClient.getTags("sr_subject_version", subject1 + ":1");
    assertEquals(0, retrievedTags.size());

    // Deleting from the record works fine
    restClient.deleteTag(headers, "sr_record", "1:myrecord", "PII");
    retrievedTags = restClient.getTags("sr_record", "1:myrecord");
    assertEquals(0, retrievedTags.size());

    retrievedTags = restClient.getTags("sr_subject_version", subject1 + ":2");
    assertEquals(1, retrievedTags.size());
    assertEquals("PII", retrievedTags.get(0).getTypeName());

    retrievedTags = restClient.getTags("sr_record", "2:myrecord");
    assertEquals(1, retrievedTags.size());
    assertEquals("RECORD_PII", retrievedTags.get(0).getTypeName());

    // Cannot create tag on record
    classification = new AtlasClassification("NEW");
    // The create call does not throw. The response entry carries
    // RestInvalidTagOperationException.ERROR_CODE and a message naming NEW, even though no NEW
    // definition was created.
    tag = new Tag(classification, "sr_record", "2:myrecord");
    retrievedTags = restClient.createTags(headers, Collections.singletonList(tag));
    assertEquals(RestInvalidTagOperationException.ERROR_CODE,
        retrievedTags.get(0).getError().getErrorCode());
    assertEquals("The operation for tag: NEW is invalid because the schema has embedded tags.",
        retrievedTags.get(0).getError().getMessage());

    // Cannot update tag on record
    classification =
        new AtlasClassification("RECORD_PII", Collections.singletonMap("attr1", "newValue"));
    tag = new Tag(classification, "sr_record", "2:myrecord");
    // Updating the embedded RECORD_PII tag is refused in the same way, through the response entry.
    retrievedTags = restClient.updateTags(headers, Collections.singletonList(tag));
    assertEquals(RestInvalidTagOperationException.ERROR_CODE,
        retrievedTags.get(0).getError().getErrorCode());
    assertEquals("The operation for tag: RECORD_PII is invalid because the schema has embedded "
            + "tags.",
        retrievedTags.get(0).getError().getMessage());

    // Cannot delete tag on record
    try {
      // Deleting is refused by throwing RestClientException with that error code, instead of
      // through a response entry.
      restClient.deleteTag(headers, "sr_record", "2:myrecord", "RECORD_PII");
      fail("Should get a 422");
    } catch (RestClientException rce) {
      assertEquals("Should get a 42251 status for deleting tag on schema that has embedded tags",
          RestInvalidTagOperationException.ERROR_CODE, rce.getErrorCode());
    }

    // Deleting schema should be ok
    for (int i = 1; i <= 2; i++) {
      // Each version gets the soft delete (false) before the permanent delete (true). Schema
      // Registry refuses to permanently delete a version that has not been soft-deleted first.
      restClient.deleteSchemaVersion(RestService.DEFAULT_REQUEST_PROPERTIES, subject1,
          String.valueOf(i), false);
      restClient.deleteSchemaVersion(RestService.DEFAULT_REQUEST_PROPERTIES, subject1,
          String.valueOf(i), true);
    }
    sync();

    // Delete PII tag
    restClient.deleteTagDef(headers, "PII");
    try {
      restClient.getTagDef("PII");
      fail("Should get a 404");
    } catch (RestClientException rce) {
      assertEquals("Should get a 404 status for non-existing tag", 4040001, rce.getErrorCode());
    }

    // Delete RECORD_PII tag
    restClient.deleteTagDef(headers, "RECORD_PII");
    try {
      restClient.getTagDef("RECORD_PII");
      fail("Should get a 404");
    } catch (RestClientException rce) {
      assertEquals("Should get a 404 status for non-existing tag", 4040001, rce.getErrorCode());
    }
  }

  @Test
  public void testTooManyTagDefs() throws Exception {
    Map<String, String> headers = new HashMap<>();
    headers.put("Content-Type", "application/vnd.schemaregistry.v1+json");

    sync();

    // Creates PII_0 to PII_9, one create call each, and checks every response name.
    for (int i = 0; i < 10; i++) {
      // Test creating a tag
      TagDef tagDef = new TagDef("PII_" + i);
      List<TagDef> tagDefs = Collections.singletonList(tagDef);
      List<TagDefResponse> createdTagDefs = restClient.createTagDefs(headers, tagDefs);
      assertEquals(1, createdTagDefs.size());
      assertEquals("PII_" + i, createdTagDefs.get(0).getName());
    }

    // Pauses one second between the ten creates and the attempt over the limit. The same pause
    // follows the delete below.
    Thread.sleep(1000);

    final TagDef badTagDef = new TagDef("TooMany");
    // Over the limit, createTagDefs throws RestClientException instead of returning an error
    // entry, unlike the invalid-name cases in testTagLifecycle.
    assertThrows(
        "Creating too many tag defs should throw error",
        RestClientException.class,
        () -> restClient.createTagDefs(headers, Collections.singletonList(badTagDef))
    );

    // Delete one
    restClient.deleteTagDef(headers, "PII_1");

    Thread.sleep(1000);

    // Now it should be ok to create one TagDef
    TagDef tagDef = new TagDef("NotTooMany");
    List<TagDef> tagDefs = Collections.singletonList(tagDef);
    List<TagDefResponse> createdTagDefs = restClient.createTagDefs(headers, tagDefs);
    assertEquals(1, createdTagDefs.size());
    assertEquals("NotTooMany", createdTagDefs.get(0).getName());
  }

  @Test
  public void testDeleteLastTag() throws Exception {
    Map<String, String> headers = new HashMap<>();
    headers.put("Content-Type", "application/vnd.schemaregistry.v1+json");

    String subject1 = "testTopic1";
    String firstSchema = getFirstSchema();
    registerAndVerifySchema(restClient, firstSchema, AvroSchema.TYPE, 1, subject1);
    sync();

    // Test creating tags
    List<TagDef> tagDefs = ImmutableList.of(new TagDef("PII"), new TagDef("TAG1"));
    List<TagDefResponse> createdTagDefs = restClient.createTagDefs(headers, tagDefs);
    assertEquals(2, createdTagDefs.size());

    // The request targets the myrecord record, and setNewVersion(2) states the version number the
    // rewrite is expected to get.
    TagSchemaRequest request = new TagSchemaRequest();
    request.setNewVersion(2);
    request.setTagsToAdd(Collections.singletonList(new SchemaTags(
        new SchemaEntity("myrecord", EntityType.SR_RECORD), Collections.singletonList("TAG1")
    )));
    RegisterSchemaResponse responses =
        restClient.modifySchemaTags(headers, request, subject1, "latest");
    assertEquals(Integer.valueOf(2), responses.getVersion());

    // The rewritten text is the first schema with confluent:tags [TAG1] appended at the record
    // level.
    String expectedSchema =
        "{"
            + "\"type\":\"record\","
            + "\"name\":\"myrecord\","
            + "\"fields\":[{\"name\":\"f1\",\"type\":\"string\"}],"
            + "\"confluent:tags\":[\"TAG1\"]"
            + "}";

    // The newest schema is expected to have version 2, id 2 and a confluent:version metadata
    // property of "2".
    Schema latest = restClient.getSchemas(subject1, false, true).get(0);
    assertEquals(expectedSchema, latest.getSchema());
    assertEquals(Integer.valueOf(2), latest.getVersion());
    assertEquals(Integer.valueOf(2), latest.getId());
    assertEquals("2", latest.getMetadata().getProperties().get("confluent:version"));

    sync();

    // Delete the last tag to get back to the original schema
    request = new TagSchemaRequest();
    request.setNewVersion(3);
    request.setTagsToRemove(Collections.singletonList(new SchemaTags(
        new SchemaEntity("myrecord", EntityType.SR_RECORD), Collections.singletonList("TAG1")
    )));
    // Removes TAG1 from the latest version, asking for new version 3.
    responses = restClient.modifySchemaTags(headers, request, subject1, "latest");
    assertEquals(Integer.valueOf(3), responses.getVersion());

    latest = restClient.getSchemas(subject1, false, true).get(0);
    // The text is back to exactly firstSchema, yet version 3 and id 3 are expected rather than
    // reusing version 1 and id 1.
    assertEquals(firstSchema, latest.getSchema());
    assertEquals("Should create a new schema despite it match a previous version",
        Integer.valueOf(3), latest.getVersion());
    assertEquals("Should create a new schema despite it match a previous version",
        Integer.valueOf(3), latest.getId());
    // The confluent:version property follows the new version, "3".
    assertEquals("3", latest.getMetadata().getProperties().get("confluent:version"));

    sync();

    // The record entity keyed 3:myrecord has no tags, since its schema text no longer names TAG1.
    List<TagResponse> responseList = restClient.getTags("sr_record", "3:myrecord");
    assertEquals(0, responseList.size());
  }

  /**
   * Registers a schema without references and checks the returned id. It then fetches the schema
   * by that id and requires the exact same text back, so callers must pass canonical text and the
   * id they expect next.
   */
  public static void registerAndVerifySchema(RestService restService, String schemaString,
                                             String type, int expectedId, String subject)
      throws IOException, RestClientException {
    int registeredId =
        restService.registerSchema(schemaString, type, Collections.emptyList(), subject).getId();
    assertEquals("Registering a new schema should succeed", expectedId, registeredId);

    assertEquals("Registered schema should be found", schemaString,
        restService.getId(expectedId).getSchemaString());
  }

  private static String getFirstSchema() {
    String schemaString =
        "{\"type\":\"record\","
            + "\"name\":\"myrecord\","
            + "\"fields\":"
            + "[{\"name\":\"f1\",\"type\":\"string\"}]}";
    // Returns the canonical form so it compares as a plain string with what the registry returns,
    // both in registerAndVerifySchema and in testDeleteLastTag.
    return new AvroSchema(schemaString).canonicalString();
  }

  private static String getSecondSchema() {
    // Add a field with a default
    String schemaString =
        "{\"type\":\"record\","
            + "\"name\":\"myrecord\","
            + "\"fields\":[{\"name\":\"f1\",\"type\":\"string\"},"
            + "{\"name\":\"f2\",\"type\":\"string\",\"default\":\"x\"}]"
            + "}";
    // Keeps f1 as in the first schema and adds f2 with default x, which testTagPropagation
    // registers as version 2 of the same subject.
    return new AvroSchema(schemaString).canonicalString();
  }

  private static String getSecondSchemaWithEmbeddedTags() {
    // Add a field with a default
    String schemaString =
        "{\"type\":\"record\","
            + "\"name\":\"myrecord\","
            + "\"fields\":[{\"name\":\"f1\",\"type\":\"string\"},"
            + "{\"name\":\"f2\",\"type\":\"string\",\"default\":\"x\"}],"
            + "\"confluent:tags\":[\"RECORD_PII\"]"
            + "}";
    // Same fields as getSecondSchema, plus a record-level confluent:tags list naming RECORD_PII.
    // testNoTagPropagationForSchemaWithEmbeddedTags expects that tag on the version 2 record.
    return new AvroSchema(schemaString).canonicalString();
  }

}
