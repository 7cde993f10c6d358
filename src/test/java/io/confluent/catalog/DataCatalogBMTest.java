/*
 * Tests the catalog's business metadata REST API against schemas registered in the schema
 * registry. Each scenario registers an Avro schema under subject testTopic1 and calls sync() so
 * the catalog has sr_record, sr_subject_version and sr_schema entities. It then creates business
 * metadata definitions, attaches instances to those entities, and checks reads, partial updates,
 * deletes, type validation, propagation to a new subject version, attribute search and GraphQL
 * filtering. Five scenarios run twice through a shared private body: once with only a Content-Type
 * header and once with X-Forward set to false as well. restClient, sync() and setUp come from
 * DataCatalogTest.
 */
package io.confluent.catalog;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import io.confluent.catalog.model.instance.BusinessMetadata;
import io.confluent.catalog.web.rest.entities.BusinessMetadataDefResponse;
import io.confluent.catalog.web.rest.entities.BusinessMetadataResponse;
import io.confluent.catalog.web.rest.entities.SearchResult;
import io.confluent.kafka.schemaregistry.avro.AvroSchema;
import io.confluent.kafka.schemaregistry.client.rest.RestService;
import io.confluent.kafka.schemaregistry.client.rest.exceptions.RestClientException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.atlas.model.instance.AtlasEntity.AtlasEntityWithExtInfo;
import org.apache.atlas.model.instance.AtlasStruct;
import org.apache.atlas.model.typedef.AtlasBusinessMetadataDef;
import org.apache.atlas.model.typedef.AtlasStructDef.AtlasAttributeDef;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

import static java.util.Arrays.asList;
import static java.util.Collections.singletonList;
import static java.util.Collections.singletonMap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Every scenario asserts that its first registered schema gets id 1 and version 1, so each test
 * depends on setUp leaving the registry with no schemas registered. Business metadata definitions
 * with the same names (my_bm_1, my_bm_2) are created again in several tests, which relies on the
 * same per-test starting state.
 */
public class DataCatalogBMTest extends DataCatalogTest {

    @Override
    @Before
    public void setUp() throws Exception {
        super.setUp();
    }

    @Test
    public void testBusinessMetadataLifeCycle() throws Exception {
        Map<String, String> headers = new HashMap<>();
        // Every business metadata call in these tests sends this schema registry media type as the
        // request Content-Type.
        headers.put("Content-Type", "application/vnd.schemaregistry.v1+json");

        testBusinessMetadataLifeCycle(headers);
    }

    @Test
    public void testForwardBusinessMetadataLifeCycle() throws Exception {
        Map<String, String> headers = new HashMap<>();
        headers.put("Content-Type", "application/vnd.schemaregistry.v1+json");
        // Differs from the test above only by X-Forward set to false, so the same lifecycle
        // assertions must hold under both header sets.
        headers.put("X-Forward", "false");

        testBusinessMetadataLifeCycle(headers);
    }

    /**
     * Walks one entity through the full business metadata lifecycle. It creates two definitions,
     * attaches my_bm_1, and updates it twice to show partial updates merge. It then checks that an
     * attribute from another definition is dropped, adds my_bm_2, and deletes and re-creates
     * my_bm_1. Deleting both must leave the entity with no business metadata. Each step reads back
     * through getBMs, so the counts asserted depend on every earlier step having succeeded.
     */
    private void testBusinessMetadataLifeCycle(Map<String, String> headers) throws Exception {
        String subject1 = "testTopic1";

        String firstSchema = getFirstSchema();
        // The first registration must get id 1. That id appears in the record entity's name
        // "1:myrecord", formed from the schema id and the Avro record name.
        registerAndVerifySchema(restClient, firstSchema, "AVRO", 1, subject1);

        // Runs between registration and the first getEntity, so the lookups below see entities for
        // the schema just registered.
        sync();

        AtlasEntityWithExtInfo entity
                = restClient.getEntity("sr_record", "1:myrecord", false, false);
        assertEquals("sr_record", entity.getEntity().getTypeName());
        assertEquals("default:.:1:myrecord", entity.getEntity().getAttribute("qualifiedName"));

        // All four attributes are strings capped at 30 characters and limited to sr_record. field1
        // and field3 are required, while field2 and field4 are marked optional.
        AtlasAttributeDef attribute1 = new AtlasAttributeDef("field1", "string");
        attribute1.setOption("maxStrLength", "30");
        attribute1.setOption("applicableEntityTypes", "[\"sr_record\"]");

        AtlasAttributeDef attribute2 = new AtlasAttributeDef("field2", "string");
        attribute2.setOption("maxStrLength", "30");
        attribute2.setOption("applicableEntityTypes", "[\"sr_record\"]");
        attribute2.setIsOptional(true);

        AtlasAttributeDef attribute3 = new AtlasAttributeDef("field3", "string");
        attribute3.setOption("maxStrLength", "30");
        attribute3.setOption("applicableEntityTypes", "[\"sr_record\"]");

        AtlasAttributeDef attribute4 = new AtlasAttributeDef("field4", "string");
        attribute4.setOption("maxStrLength", "30");
        attribute4.setOption("applicableEntityTypes", "[\"sr_record\"]");
        attribute4.setIsOptional(true);

        AtlasBusinessMetadataDef bmDef1 = new AtlasBusinessMetadataDef("my_bm_1", "My first bm definition.");
        bmDef1.setAttributeDefs(Arrays.asList(attribute1, attribute2));

        AtlasBusinessMetadataDef bmDef2 = new AtlasBusinessMetadataDef("my_bm_2", "My second bm definition.");
        bmDef2.setAttributeDefs(Arrays.asList(attribute3, attribute4));

        List<AtlasBusinessMetadataDef> bmDefs = new ArrayList<AtlasBusinessMetadataDef>() {};
        bmDefs.add(bmDef1);
        bmDefs.add(bmDef2);

        // The response has one entry per submitted definition. A null error marks success, so both
        // definitions must be accepted for later steps to reference my_bm_1 and my_bm_2.
        List<BusinessMetadataDefResponse> createdBMDefs = restClient.createBMDefs(headers, bmDefs);
        assertEquals(2, createdBMDefs.size());
        assertNull(createdBMDefs.get(0).getError());
        assertNull(createdBMDefs.get(1).getError());

        // The target is given as ":.:1:myrecord" without the "default" prefix seen in the entity's
        // qualifiedName; it resolves to "default:.:1:myrecord".
        BusinessMetadata bm1 = new BusinessMetadata(
            new AtlasStruct("my_bm_1", singletonMap("field1", "value1")),
                "sr_record", ":.:1:myrecord");

        // Only field1 is set. field2 is optional, so the stored instance has one attribute, as
        // the getBMs below checks.
        List<BusinessMetadataResponse> createdBMs = restClient.createBMs(headers, singletonList(bm1));
        assertEquals(1, createdBMs.size());
        assertNull(createdBMs.get(0).getError());

        // getBMs returns one response per business metadata attached to the entity; at this point
        // only my_bm_1 exists.
        List<BusinessMetadataResponse> bmResponses = restClient.getBMs(headers, "sr_record", ":.:1:myrecord");
        assertEquals(1, bmResponses.size());
        assertNull(bmResponses.get(0).getError());
        assertEquals(1, bmResponses.get(0).getAttributes().size());

        // Supplies both fields of my_bm_1, so after this update the instance holds field1 "value1"
        // and field2 "value2".
        bm1 = new BusinessMetadata(
                new AtlasStruct("my_bm_1", new HashMap<String, Object>() {
                    {
                        put("field1", "value1");
                        put("field2", "value2");
                    }}),
                "sr_record", ":.:1:myrecord");

        // updateBMs reports errors per item like createBMs, so a failed update shows up as a
        // non-null error rather than an exception.
        List<BusinessMetadataResponse> updatedBMs = restClient.updateBMs(headers, singletonList(bm1));
        assertEquals(1, updatedBMs.size());
        assertNull(updatedBMs.get(0).getError());

        bm1 = new BusinessMetadata(
                new AtlasStruct("my_bm_1", singletonMap("field2", "value2-new")),
                "sr_record", ":.:1:myrecord");

        // The update carries only field2, yet the getBMs below still finds field1 as "value1", so
        // an update merges attributes into the stored ones instead of replacing the whole set.
        updatedBMs = restClient.updateBMs(headers, singletonList(bm1));
        assertEquals(1, updatedBMs.size());
        assertNull(updatedBMs.get(0).getError());

        bmResponses = restClient.getBMs(headers, "sr_record", ":.:1:myrecord");
        assertEquals(1, bmResponses.size());
        assertNull(bmResponses.get(0).getError());
        assertEquals("value1", bmResponses.get(0).getAttribute("field1"));
        assertEquals("value2-new", bmResponses.get(0).getAttribute("field2"));

        // field3 belongs to my_bm_2, not my_bm_1. The update still returns no error, but the read
        // below shows the value was not stored on my_bm_1.
        bm1 = new BusinessMetadata(
                new AtlasStruct("my_bm_1", singletonMap("field3", "value3")),
                "sr_record", ":.:1:myrecord");

        updatedBMs = restClient.updateBMs(headers, singletonList(bm1));
        assertEquals(1, updatedBMs.size());
        assertNull(updatedBMs.get(0).getError());

        bmResponses = restClient.getBMs(headers, "sr_record", ":.:1:myrecord");
        assertEquals(1, bmResponses.size());
        assertNull(bmResponses.get(0).getError());
        assertNull(bmResponses.get(0).getAttribute("field3"));

        // Attaches the second definition to the same entity, after which getBMs returns two
        // entries, one per definition.
        BusinessMetadata bm2 = new BusinessMetadata(
                new AtlasStruct("my_bm_2", new HashMap<String, Object>() {{
                    put("field3", "value3");
                    put("field4", "value4");}}),
                "sr_record", ":.:1:myrecord");

        createdBMs = restClient.createBMs(headers, singletonList(bm2));
        assertEquals(1, createdBMs.size());
        assertNull(createdBMs.get(0).getError());

        bmResponses = restClient.getBMs(headers, "sr_record", ":.:1:myrecord");
        assertEquals(2, bmResponses.size());
        assertNull(bmResponses.get(0).getError());
        assertNull(bmResponses.get(1).getError());

        // deleteBM removes one business metadata by name from the entity and leaves my_bm_2 in
        // place, so the count drops from 2 to 1.
        restClient.deleteBM(headers, "sr_record", ":.:1:myrecord", "my_bm_1");

        bmResponses = restClient.getBMs(headers, "sr_record", ":.:1:myrecord");
        assertEquals(1, bmResponses.size());
        assertNull(bmResponses.get(0).getError());

        // Re-creating my_bm_1 after its deletion succeeds, so a delete leaves the entity free to
        // receive the same business metadata again.
        bm1 = new BusinessMetadata(
                new AtlasStruct("my_bm_1", singletonMap("field1", "value1")),
                "sr_record", ":.:1:myrecord");

        createdBMs = restClient.createBMs(headers, singletonList(bm1));
        assertEquals(1, createdBMs.size());
        assertNull(createdBMs.get(0).getError());

        bmResponses = restClient.getBMs(headers, "sr_record", ":.:1:myrecord");
        assertEquals(2, bmResponses.size());
        assertNull(bmResponses.get(0).getError());
        assertNull(bmResponses.get(1).getError());

        // Removes both definitions' instances, so the final read must return an empty list rather
        // than an error entry.
        restClient.deleteBM(headers, "sr_record", ":.:1:myrecord", "my_bm_1");
        restClient.deleteBM(headers, "sr_record", ":.:1:myrecord", "my_bm_2");

        bmResponses = restClient.getBMs(headers, "sr_record", ":.:1:myrecord");
        assertEquals(0, bmResponses.size());
    }

    @Test
    public void testBusinessMetadataApplicableEntityType() throws Exception {
        Map<String, String> headers = new HashMap<>();
        headers.put("Content-Type", "application/vnd.schemaregistry.v1+json");

        testBusinessMetadataApplicableEntityType(headers);
    }

    @Test
    public void testForwardBusinessMetadataApplicableEntityType() throws Exception {
        Map<String, String> headers = new HashMap<>();
        headers.put("Content-Type", "application/vnd.schemaregistry.v1+json");
        headers.put("X-Forward", "false");

        testBusinessMetadataApplicableEntityType(headers);
    }

    /**
     * Checks which entity types a definition's applicableEntityTypes option lets an sr_record
     * accept. It covers an empty list, a list naming only cf_entity, and a definition mixing an
     * empty list with one naming sr_record. Each attachment to the record must succeed.
     */
    private void testBusinessMetadataApplicableEntityType(Map<String, String> headers) throws Exception {
        String subject1 = "testTopic1";

        String firstSchema = getFirstSchema();
        registerAndVerifySchema(restClient, firstSchema, "AVRO", 1, subject1);

        sync();

        AtlasEntityWithExtInfo entity1
            = restClient.getEntity("sr_record", "1:myrecord", false, false);
        assertEquals("sr_record", entity1.getEntity().getTypeName());
        assertEquals("default:.:1:myrecord", entity1.getEntity().getAttribute("qualifiedName"));

        // The subject version entity is found by "testTopic1:1", subject name then version, and
        // stored with the same "default:.:" prefix.
        AtlasEntityWithExtInfo entity2
            = restClient.getEntity("sr_subject_version", "testTopic1:1", false, false);
        assertEquals("sr_subject_version", entity2.getEntity().getTypeName());
        assertEquals("default:.:testTopic1:1", entity2.getEntity().getAttribute("qualifiedName"));

        AtlasAttributeDef attribute1 = new AtlasAttributeDef("field1", "string");
        attribute1.setOption("maxStrLength", "30");
        // An empty list of applicable types still lets the instance below attach to an sr_record
        // without error.
        attribute1.setOption("applicableEntityTypes", "[]");

        AtlasBusinessMetadataDef bmDef1 = new AtlasBusinessMetadataDef("my_bm_1", "My first bm definition.");
        bmDef1.setAttributeDefs(singletonList(attribute1));

        List<BusinessMetadataDefResponse> createdBMDefs = restClient.createBMDefs(headers, singletonList(bmDef1));
        assertEquals(1, createdBMDefs.size());
        assertNull(createdBMDefs.get(0).getError());

        BusinessMetadata bm1 = new BusinessMetadata(
                new AtlasStruct("my_bm_1", singletonMap("field1", "value1")),
                "sr_record", ":.:1:myrecord");

        List<BusinessMetadataResponse> createdBMs = restClient.createBMs(headers, singletonList(bm1));
        assertEquals(1, createdBMs.size());
        assertNull(createdBMs.get(0).getError());

        AtlasAttributeDef attribute2 = new AtlasAttributeDef("field2", "string");
        attribute2.setOption("maxStrLength", "30");
        // The definition only names cf_entity, yet attaching it to an sr_record succeeds. The
        // search in testBusinessMetadataSearch likewise treats sr_record and sr_subject_version
        // entities as cf_entity.
        attribute2.setOption("applicableEntityTypes", "[\"cf_entity\"]");

        AtlasBusinessMetadataDef bmDef2 = new AtlasBusinessMetadataDef("my_bm_2", "My second bm definition.");
        bmDef2.setAttributeDefs(singletonList(attribute2));

        createdBMDefs = restClient.createBMDefs(headers, singletonList(bmDef2));
        assertEquals(1, createdBMDefs.size());
        assertNull(createdBMDefs.get(0).getError());

        BusinessMetadata bm2 = new BusinessMetadata(
            new AtlasStruct("my_bm_2", singletonMap("field2", "value2")),
                "sr_record", ":.:1:myrecord");

        createdBMs = restClient.createBMs(headers, singletonList(bm2));
        assertEquals(1, createdBMs.size());
        assertNull(createdBMs.get(0).getError());

        // Should apply to all entities.
        AtlasAttributeDef attribute3 = new AtlasAttributeDef("field3", "string");
        attribute3.setOption("maxStrLength", "30");
        attribute3.setOption("applicableEntityTypes", "[]");

        AtlasAttributeDef attribute4 = new AtlasAttributeDef("field4", "string");
        attribute4.setOption("maxStrLength", "30");
        // field4 is optional and limited to sr_record, while field3 has an empty list. bm3 sets
        // only field3, so the mixed definition must accept an instance that omits the optional
        // attribute.
        attribute4.setOption("applicableEntityTypes", "[\"sr_record\"]");
        attribute4.setIsOptional(true);

        AtlasBusinessMetadataDef bmDef3 = new AtlasBusinessMetadataDef("my_bm_3", "My third bm definition.");
        bmDef3.setAttributeDefs(asList(attribute3, attribute4));

        createdBMDefs = restClient.createBMDefs(headers, singletonList(bmDef3));
        assertEquals(1, createdBMDefs.size());
        assertNull(createdBMDefs.get(0).getError());

        BusinessMetadata bm3 = new BusinessMetadata(
                new AtlasStruct("my_bm_3", singletonMap("field3", "value3")),
                "sr_record", ":.:1:myrecord");

        createdBMs = restClient.createBMs(headers, singletonList(bm3));
        assertEquals(1, createdBMs.size());
        assertNull(createdBMs.get(0).getError());
    }

    @Test
    public void testBusinessMetadataAttributeTypes() throws Exception {
        Map<String, String> headers = new HashMap<>();
        headers.put("Content-Type", "application/vnd.schemaregistry.v1+json");

        testBusinessMetadataAttributeTypes(headers);
    }

    @Test
    public void testForwardBusinessMetadataAttributeTypes() throws Exception {
        Map<String, String> headers = new HashMap<>();
        headers.put("Content-Type", "application/vnd.schemaregistry.v1+json");
        headers.put("X-Forward", "false");

        testBusinessMetadataAttributeTypes(headers);
    }

    /**
     * Checks that attribute values are validated against their declared types on create. A wrongly
     * typed value is reported as an error in the response entry rather than thrown, and a
     * corrected instance is accepted. The test removes the instance and the definition at the end.
     */
    private void testBusinessMetadataAttributeTypes(Map<String, String> headers) throws Exception {
        String subject1 = "testTopic1";

        String firstSchema = getFirstSchema();
        registerAndVerifySchema(restClient, firstSchema, "AVRO", 1, subject1);

        sync();

        AtlasEntityWithExtInfo entity1
                = restClient.getEntity("sr_record", "1:myrecord", false, false);
        assertEquals("sr_record", entity1.getEntity().getTypeName());
        assertEquals("default:.:1:myrecord", entity1.getEntity().getAttribute("qualifiedName"));

        // Create a business metadata with different attribute types
        AtlasAttributeDef attribute1 = new AtlasAttributeDef("field1", "string");
        attribute1.setOption("maxStrLength", "30");
        attribute1.setOption("applicableEntityTypes", "[\"cf_entity\"]");

        AtlasAttributeDef attribute2 = new AtlasAttributeDef("field2", "boolean");
        attribute2.setOption("applicableEntityTypes", "[\"cf_entity\"]");

        AtlasAttributeDef attribute3 = new AtlasAttributeDef("field3", "int");
        attribute3.setOption("applicableEntityTypes", "[\"cf_entity\"]");

        AtlasAttributeDef attribute4 = new AtlasAttributeDef("field4", "float");
        attribute4.setOption("applicableEntityTypes", "[\"cf_entity\"]");

        AtlasBusinessMetadataDef bmDef1 = new AtlasBusinessMetadataDef("my_bm_1", "My first bm definition.");
        bmDef1.setAttributeDefs(asList(attribute1, attribute2, attribute3, attribute4));

        List<BusinessMetadataDefResponse> createdBMDefs = restClient.createBMDefs(headers, singletonList(bmDef1));
        assertEquals(1, createdBMDefs.size());
        assertNull(createdBMDefs.get(0).getError());

        BusinessMetadata bm1 = new BusinessMetadata(
                new AtlasStruct("my_bm_1", new HashMap<String, Object>() {
                    {
                        put("field1", "value1");
                        // field2 is declared boolean, so the integer 10 makes the whole instance
                        // fail. field3 (int) and field4 (float) hold values of fitting types.
                        put("field2", 10);
                        put("field3", 20);
                        put("field4", 0.24);
                    }}),
                "sr_record", ":.:1:myrecord");

        List<BusinessMetadataResponse> createdBMs = restClient.createBMs(headers, singletonList(bm1));
        assertEquals(1, createdBMs.size());
        // The message names the entity type, definition and attribute as
        // "sr_record.my_bm_1.field2" followed by the rejected value and the expected type. The
        // assertion compares it exactly, so any change to the server's wording breaks this test.
        assertEquals("Invalid instance creation/updation parameters passed : sr_record.my_bm_1.field2=10:" +
                " invalid value for type boolean", createdBMs.get(0).getError().getMessage());

        bm1 = new BusinessMetadata(
                new AtlasStruct("my_bm_1", new HashMap<String, Object>() {
                    {
                        put("field1", "value1");
                        // Only field2 changes from the rejected request, so this success shows the
                        // earlier failure came from that attribute alone; 20 for int and 0.24 for
                        // float pass as before.
                        put("field2", true);
                        put("field3", 20);
                        put("field4", 0.24);
                    }}),
                "sr_record", ":.:1:myrecord");

        createdBMs = restClient.createBMs(headers, singletonList(bm1));
        assertEquals(1, createdBMs.size());
        assertNull(createdBMs.get(0).getError());

        // Removes the attached instance first and then the definition itself.
        restClient.deleteBM(headers, "sr_record", ":.:1:myrecord", "my_bm_1");
        restClient.deleteBMDef(headers, "my_bm_1");
    }

    @Test
    public void testBusinessMetadataPropagate() throws Exception {
        Map<String, String> headers = new HashMap<>();
        headers.put("Content-Type", "application/vnd.schemaregistry.v1+json");

        testBusinessMetadataPropagate(headers);
    }

    @Test
    public void testForwardBusinessMetadataPropagate() throws Exception {
        Map<String, String> headers = new HashMap<>();
        headers.put("Content-Type", "application/vnd.schemaregistry.v1+json");
        headers.put("X-Forward", "false");

        testBusinessMetadataPropagate(headers);
    }

    /**
     * Attaches business metadata to version 1 of testTopic1, then registers a second schema under
     * the same subject and syncs. Both version 1 and the new version 2 must then report one
     * business metadata each. This shows the metadata carries over to the later subject version.
     */
    private void testBusinessMetadataPropagate(Map<String, String> headers) throws Exception {
        String subject1 = "testTopic1";

        String firstSchema = getFirstSchema();
        String secondSchema = getSecondSchema();

        registerAndVerifySchema(restClient, firstSchema, "AVRO", 1, subject1);

        sync();

        AtlasEntityWithExtInfo entity1
                = restClient.getEntity("sr_subject_version", "testTopic1:1", false, false);
        assertEquals("sr_subject_version", entity1.getEntity().getTypeName());
        assertEquals("default:.:testTopic1:1", entity1.getEntity().getAttribute("qualifiedName"));

        AtlasAttributeDef attribute1 = new AtlasAttributeDef("field1", "string");
        attribute1.setOption("maxStrLength", "30");
        // Limited to sr_subject_version, matching the entity the instance below is attached to.
        attribute1.setOption("applicableEntityTypes", "[\"sr_subject_version\"]");

        AtlasBusinessMetadataDef bmDef1 = new AtlasBusinessMetadataDef("my_bm_1", "My first bm definition.");
        bmDef1.setAttributeDefs(singletonList(attribute1));

        List<BusinessMetadataDefResponse> createdBMDefs = restClient.createBMDefs(headers, singletonList(bmDef1));
        assertEquals(1, createdBMDefs.size());
        assertNull(createdBMDefs.get(0).getError());

        BusinessMetadata bm1 = new BusinessMetadata(
                new AtlasStruct("my_bm_1", singletonMap("field1", "value1")),
                "sr_subject_version", ":.:testTopic1:1");

        List<BusinessMetadataResponse> createdBMs = restClient.createBMs(headers, singletonList(bm1));
        assertEquals(1, createdBMs.size());
        assertNull(createdBMs.get(0).getError());

        // The second schema differs from the first, so it gets id 2 and becomes version 2 of
        // testTopic1.
        registerAndVerifySchema(restClient, secondSchema, "AVRO", 2, subject1);

        // Needed before reading version 2, so the catalog has an entity for the newly registered
        // version.
        sync();

        List<BusinessMetadataResponse> bmResponses = restClient.getBMs(headers, "sr_subject_version", ":.:testTopic1:1");
        assertEquals(1, bmResponses.size());

        // Nothing was attached to version 2 directly, so this single entry can only come from the
        // metadata set on version 1.
        bmResponses = restClient.getBMs(headers, "sr_subject_version", ":.:testTopic1:2");
        assertEquals(1, bmResponses.size());
    }

    @Test
    public void testBusinessMetadataSearch() throws Exception {
        Map<String, String> headers = new HashMap<>();
        headers.put("Content-Type", "application/vnd.schemaregistry.v1+json");

        testBusinessMetadataSearch(headers);
    }

    @Test
    public void testForwardBusinessMetadataSearch() throws Exception {
        Map<String, String> headers = new HashMap<>();
        headers.put("Content-Type", "application/vnd.schemaregistry.v1+json");
        headers.put("X-Forward", "false");

        testBusinessMetadataSearch(headers);
    }

    /**
     * Attaches my_bm_1 with different values to a record and a subject version in one request,
     * then searches on the attribute. A search over cf_entity finds both entities, and a search
     * over sr_record finds only the record.
     */
    private void testBusinessMetadataSearch(Map<String, String> headers) throws Exception {
        String subject1 = "testTopic1";

        String firstSchema = getFirstSchema();
        registerAndVerifySchema(restClient, firstSchema, "AVRO", 1, subject1);

        sync();

        AtlasEntityWithExtInfo entity1
                = restClient.getEntity("sr_record", "1:myrecord", false, false);
        assertEquals("sr_record", entity1.getEntity().getTypeName());
        assertEquals("default:.:1:myrecord", entity1.getEntity().getAttribute("qualifiedName"));

        AtlasEntityWithExtInfo entity2
                = restClient.getEntity("sr_subject_version", "testTopic1:1", false, false);
        assertEquals("sr_subject_version", entity2.getEntity().getTypeName());
        assertEquals("default:.:testTopic1:1", entity2.getEntity().getAttribute("qualifiedName"));

        AtlasAttributeDef attribute1 = new AtlasAttributeDef("field1", "string");
        attribute1.setOption("maxStrLength", "30");
        attribute1.setOption("applicableEntityTypes", "[\"cf_entity\"]");

        AtlasAttributeDef attribute2 = new AtlasAttributeDef("field2", "boolean");
        attribute2.setOption("applicableEntityTypes", "[\"cf_entity\"]");

        AtlasBusinessMetadataDef bmDef1 = new AtlasBusinessMetadataDef("my_bm_1", "My first bm definition.");
        bmDef1.setAttributeDefs(asList(attribute1, attribute2));

        List<BusinessMetadataDefResponse> createdBMDefs = restClient.createBMDefs(headers, singletonList(bmDef1));
        assertEquals(1, createdBMDefs.size());
        assertNull(createdBMDefs.get(0).getError());

        BusinessMetadata bm1 = new BusinessMetadata(
                new AtlasStruct("my_bm_1", new HashMap<String, Object>() {{
                    put("field1", "value1");
                    put("field2", true);}}),
                "sr_record", ":.:1:myrecord");

        BusinessMetadata bm2 = new BusinessMetadata(
                new AtlasStruct("my_bm_1", new HashMap<String, Object>() {{
                    put("field1", "value2");
                    put("field2", false);}}),
                "sr_subject_version", ":.:testTopic1:1");

        // Both instances go in one request; the response has one entry per instance, and each must
        // have a null error.
        List<BusinessMetadataResponse> createdBMs = restClient.createBMs(headers, asList(bm1, bm2));
        assertEquals(2, createdBMs.size());
        assertNull(createdBMs.get(0).getError());
        assertNull(createdBMs.get(1).getError());

        // The searched value "value" equals neither stored value ("value1", "value2"), yet both
        // entities match, so this search matches on part of the value. The type cf_entity covers
        // both the sr_record and the sr_subject_version entity.
        SearchResult result = restClient.searchAttribute("cf_entity", "my_bm_1.field1", "value", true, 10, 0);
        assertEquals(2, result.getEntities().size());

        // Same attribute and value, but the type narrows the result to the one sr_record,
        // identified by its qualifiedName.
        result = restClient.searchAttribute("sr_record", "my_bm_1.field1", "value", true, 10, 0);
        assertEquals(1, result.getEntities().size());
        assertEquals("default:.:1:myrecord", result.getEntities().get(0).getAttribute("qualifiedName"));
    }

    /**
     * Runs only with the Content-Type header. It first checks that a GraphQL query over subject
     * versions returns an empty business_metadata list, and that operationName selects which named
     * operation runs. It then attaches my_bm_1 to a record and a schema. A query filtering
     * sr_schema by that metadata must return the schema with its metadata filled in.
     */
    @Test
    public void testBusinessMetadataNestedSearch() throws Exception {
        Map<String, String> headers = new HashMap<>();
        headers.put("Content-Type", "application/vnd.schemaregistry.v1+json");

        String subject1 = "testTopic1";

        String firstSchema = getFirstSchema();
        registerAndVerifySchema(restClient, firstSchema, "AVRO", 1, subject1);

        sync();

        AtlasEntityWithExtInfo entity1
                = restClient.getEntity("sr_schema", "1", false, false);
        assertEquals("sr_schema", entity1.getEntity().getTypeName());
        assertEquals("default:.:1", entity1.getEntity().getAttribute("qualifiedName"));

        AtlasEntityWithExtInfo entity2
                = restClient.getEntity("sr_subject_version", "testTopic1:1", false, false);
        assertEquals("sr_subject_version", entity2.getEntity().getTypeName());
        assertEquals("default:.:testTopic1:1", entity2.getEntity().getAttribute("qualifiedName"));

        // Asks for each subject version's name, qualifiedName and nested business_metadata
        // name/value pairs.
        String query = "query {\n" +
                "    sr_subject_version {\n" +
                "        name \n" +
                "        qualifiedName\n" +
                "        business_metadata {\n" +
                "            name\n" +
                "            value\n" +
                "        }\n" +
                "    }\n" +
                "}";

        JsonNode graphQLResults = restClient.graphQL(query);
        // The response carries an "errors" array even on success, so the test casts it and expects
        // it to be empty rather than absent.
        ArrayNode errors = (ArrayNode) graphQLResults.get("errors");
        Assert.assertEquals(0, errors.size());

        ObjectNode data = (ObjectNode) graphQLResults.get("data");
        ArrayNode subjectVersions = (ArrayNode) data.get("sr_subject_version");
        Assert.assertEquals(1, subjectVersions.size());

        ObjectNode subjectVersion = (ObjectNode) subjectVersions.get(0);
        String qualifiedName = subjectVersion.get("qualifiedName").textValue();
        Assert.assertEquals("default:.:testTopic1:1", qualifiedName);

        ArrayNode arrayNode = (ArrayNode) subjectVersion.get("business_metadata");
        // No definitions exist yet in this test, so the nested business_metadata list is present
        // but empty.
        assertTrue(arrayNode.isEmpty());

        // Of two named operations, the one that operationName picks is the one that runs.
        graphQLResults = restClient.graphQL(singletonMap("Content-Type", "application/json"),
                "{\"query\": \"query A { sr_record { name } } query B { sr_schema { qualifiedName } }\","
                + " \"operationName\": \"B\"}", null);
        data = (ObjectNode) graphQLResults.get("data");
        // Only operation B ran, so the response data has an sr_schema field and no sr_record
        // field.
        assertNull(data.get("sr_record"));
        Assert.assertEquals("default:.:1", data.get("sr_schema").get(0).get("qualifiedName").textValue());

        AtlasAttributeDef attribute1 = new AtlasAttributeDef("field1", "string");
        attribute1.setOption("maxStrLength", "30");
        attribute1.setOption("applicableEntityTypes", "[\"cf_entity\"]");

        AtlasAttributeDef attribute2 = new AtlasAttributeDef("field2", "boolean");
        attribute2.setOption("applicableEntityTypes", "[\"cf_entity\"]");

        AtlasBusinessMetadataDef bmDef1 = new AtlasBusinessMetadataDef("my_bm_1", "My first bm definition.");
        bmDef1.setAttributeDefs(asList(attribute1, attribute2));

        List<BusinessMetadataDefResponse> createdBMDefs = restClient.createBMDefs(headers, singletonList(bmDef1));
        assertEquals(1, createdBMDefs.size());
        assertNull(createdBMDefs.get(0).getError());

        BusinessMetadata bm1 = new BusinessMetadata(
                new AtlasStruct("my_bm_1", new HashMap<String, Object>() {{
                    put("field1", "value1");
                    put("field2", true);}}),
                "sr_record", ":.:1:myrecord");

        BusinessMetadata bm2 = new BusinessMetadata(
                new AtlasStruct("my_bm_1", new HashMap<String, Object>() {{
                    put("field1", "value2");
                    put("field2", false);}}),
                "sr_schema", "default:.:1");

        List<BusinessMetadataResponse> createdBMs = restClient.createBMs(headers, asList(bm1, bm2));
        assertEquals(2, createdBMs.size());
        assertNull(createdBMs.get(0).getError());
        assertNull(createdBMs.get(1).getError());

        // The business_metadata argument filters sr_schema entities to those whose my_bm_1.field1
        // is "value2". That is the schema only; the record holds "value1" and is not an sr_schema
        // in any case.
        query = "query {\n" +
                "    sr_schema (business_metadata: [{name: \"my_bm_1.field1\", value: \"value2\"}]) {\n" +
                "        name \n" +
                "        qualifiedName\n" +
                "        business_metadata {\n" +
                "            name\n" +
                "            value\n" +
                "        }\n" +
                "    }\n" +
                "}";

        graphQLResults = restClient.graphQL(query);
        errors = (ArrayNode) graphQLResults.get("errors");
        Assert.assertEquals(0, errors.size());

        data = (ObjectNode) graphQLResults.get("data");
        ArrayNode schemas = (ArrayNode) data.get("sr_schema");
        // Exactly one schema passes the filter, and the check below confirms it is "default:.:1".
        Assert.assertEquals(1, schemas.size());

        ObjectNode schema = (ObjectNode) schemas.get(0);
        qualifiedName = schema.get("qualifiedName").textValue();
        Assert.assertEquals("default:.:1", qualifiedName);

        arrayNode = (ArrayNode) schema.get("business_metadata");
        // The matching schema now reports its attached metadata in the nested list, unlike the
        // empty list seen before any definitions existed.
        assertFalse(arrayNode.isEmpty());
    }

    /**
     * Registers a schema with no references and asserts the id it receives. It then fetches the
     * schema back by that id and compares the text with the input. That comparison needs the exact
     * same string, which is why both schema helpers return canonical forms.
     */
    public static void registerAndVerifySchema(RestService restService, String schemaString, String type, int expectedId,
                                         String subject)
        throws IOException, RestClientException {
        int registeredId = restService.registerSchema(schemaString, type, Collections.emptyList(), subject).getId();
        assertEquals("Registering a new schema should succeed", expectedId, registeredId);
        assertEquals("Registered schema should be found", schemaString,
            restService.getId(expectedId).getSchemaString());
    }

    private static String getFirstSchema() {
        String schemaString =
            "{\"type\":\"record\",\"name\":\"myrecord\","
                + "\"fields\":[{\"name\":\"f1\",\"type\":\"string\"}]}";

        // Returns the canonical text, so the string that registerAndVerifySchema sends matches the
        // string the registry returns for the id.
        return new AvroSchema(schemaString).canonicalString();
    }

    /**
     * Keeps the record name myrecord and field f1, and adds a string field f2 with default "x".
     * The result is a different schema that can be registered as the next version of the same
     * subject.
     */
    private static String getSecondSchema() {
        String schemaString =
            "{\"type\":\"record\","
                + "\"name\":\"myrecord\","
                + "\"fields\":"
                + "[{\"name\":\"f1\",\"type\":\"string\"}"
                + ",{\"name\":\"f2\",\"type\":\"string\",\"default\":\"x\"}"
                + "]}";

        return new AvroSchema(schemaString).canonicalString();
    }
}
