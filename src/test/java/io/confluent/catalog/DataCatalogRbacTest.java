/*
 * Tests the data catalog's role-based access checks end to end, with the catalog's authorizer
 * sending its decisions to a local WireMock server. Each test first registers WireMock stubs. A
 * stub matches one authorization request body, built from a list of resource actions, for one
 * Authorization header, and answers ALLOWED or DENIED for each action. The test then registers
 * schemas and calls the catalog REST API, asserting which calls succeed, which fail with 403 or
 * 503, and how many entities a search still returns. StubBuilder and setupStubs turn actions into
 * stubs; the static server is shared, so each test removes the stubs it registered.
 */
package io.confluent.catalog;

import static junit.framework.TestCase.assertEquals;
import static junit.framework.TestCase.assertNull;
import static junit.framework.TestCase.assertTrue;
import static junit.framework.TestCase.fail;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.github.tomakehurst.wiremock.WireMockServer;
import com.github.tomakehurst.wiremock.client.WireMock;
import com.github.tomakehurst.wiremock.http.Fault;
import com.github.tomakehurst.wiremock.stubbing.StubMapping;
import com.google.common.collect.ImmutableList;

import io.confluent.catalog.client.MockAuthorizerClient;
import io.confluent.catalog.client.autthorizer.CatalogAuthorizerClient;
import io.confluent.catalog.model.instance.BusinessMetadata;
import io.confluent.catalog.model.instance.Tag;
import io.confluent.catalog.model.typedef.TagDef;
import io.confluent.catalog.util.RbacConstants;
import io.confluent.catalog.web.rest.entities.BusinessMetadataDefResponse;
import io.confluent.catalog.web.rest.entities.BusinessMetadataResponse;
import io.confluent.catalog.web.rest.entities.SearchResult;
import io.confluent.catalog.web.rest.entities.TagDefResponse;
import io.confluent.catalog.web.rest.entities.TagResponse;
import io.confluent.kafka.schemaregistry.avro.AvroSchema;
import io.confluent.kafka.schemaregistry.client.rest.RestService;
import io.confluent.kafka.schemaregistry.client.rest.entities.SchemaReference;
import io.confluent.kafka.schemaregistry.client.rest.entities.requests.RegisterSchemaRequest;
import io.confluent.kafka.schemaregistry.client.rest.exceptions.RestClientException;
import io.confluent.kafka.schemaregistry.utils.TestUtils;
import io.confluent.rest.exceptions.RestException;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.atlas.model.instance.AtlasClassification;
import org.apache.atlas.model.instance.AtlasEntity;
import org.apache.atlas.model.instance.AtlasEntity.AtlasEntityWithExtInfo;
import org.apache.atlas.model.instance.AtlasEntityHeader;
import org.apache.atlas.model.instance.AtlasObjectId;
import org.apache.atlas.model.instance.AtlasStruct;
import org.apache.atlas.model.instance.EntityMutationResponse;
import org.apache.atlas.model.typedef.AtlasBusinessMetadataDef;
import org.apache.atlas.model.typedef.AtlasStructDef;
import org.apache.atlas.type.AtlasTypeUtil;
import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Uses restClient, restApp, sync() and registerAndVerifySchema from DataCatalogTest and keeps its
 * per-test setup; only the schema-registry properties are changed here, to switch authorization on
 * and route it to WireMock.
 */
public class DataCatalogRbacTest extends DataCatalogTest {

  /**
   * WireMock listens on this port, and LOCAL_URL below is built from the same constant, so the
   * catalog's decision address and the stub server always agree.
   */
  private static final int LOCAL_PORT = 8088;
  /**
   * Stubs match the Authorization header with WireMock.containing, which is a substring test. This
   * value is a prefix of AUTH_HEADER_DENIED, so a stub built for the allowed user also matches the
   * denied user's request when the bodies are equal. setupStubs therefore registers each DENIED
   * stub after its ALLOWED twin; WireMock prefers the most recently added match, so the denied
   * user gets DENIED.
   */
  private static final String AUTH_HEADER_ALLOWED = "test_user";
  /**
   * Header value for the denied user. Because it contains AUTH_HEADER_ALLOWED, which stub answers
   * depends on the order in which stubs were added, not only on this value.
   */
  private static final String AUTH_HEADER_DENIED = "test_user_denied";
  /**
   * The path part must equal the urlEqualTo("/security/v2/authorize") used in StubBuilder.build
   * and in the hand-made fault stubs; otherwise no stub would ever match the catalog's requests.
   */
  private static final String LOCAL_URL =
      "http://localhost:" + LOCAL_PORT + "/security/v2/authorize";
  /**
   * Static and started once for the whole class, so stubs outlive a single test. Every test
   * removes what it registered, or a later test could match an earlier test's answers.
   */
  private static WireMockServer wireMockServer;

  /**
   * Picks the WireMock verb in StubBuilder.build. Only PUT, POST and DELETE have cases there, and
   * every call in this class passes PUT.
   */
  private enum HttpOperation {
    POST, PUT, DELETE, GET
  }

  @BeforeClass
  public static void initClass() {
    wireMockServer = new WireMockServer(LOCAL_PORT);
    wireMockServer.start();
  }

  /**
   * Delegates to the base setup for each test. The WireMock server is not reset here, which is why
   * each test removes its own stubs.
   */
  @Override
  @Before
  public void setUp() throws Exception {
    super.setUp();
  }

  /**
   * Stops the shared server after the last test; stubs that were not removed disappear with it.
   */
  @AfterClass
  public static void shutDown() {
    wireMockServer.stop();
  }

  /**
   * Starts from the base properties and adds the settings that enable catalog authorization, name
   * MockAuthorizerClient as the authorizer class and point the decision service at WireMock.
   */
  @Override
  protected Properties getSchemaRegistryProperties() {
    Properties prop = super.getSchemaRegistryProperties();
    prop.setProperty("catalog.rbac.enable", "true");
    // The decision service address is the WireMock URL defined above, so authorization answers
    // come from the stubs registered in each test.
    prop.setProperty("confluent.security.decisions.service.address", LOCAL_URL);
    prop.setProperty("catalog.rbac.authorizer.class",
                     MockAuthorizerClient.class.getName());
    // Enables entity notifications and sets a designated host of schema-registry-0, the first
    // label of the host.name set below; the snapshot tests post to the notification snapshot
    // endpoint.
    prop.setProperty("catalog.notifications.enable",
                     "true");
    prop.setProperty("catalog.notifications.designated.host", "schema-registry-0");
    prop.setProperty("host.name", "schema-registry-0.local");
    return prop;
  }

  /**
   * Registers 10 versions under an allowed subject and 5 under a denied one, then checks that
   * attribute and basic searches return only the allowed subject's 10 versions.
   */
  @Test
  public void testSearchBasic() throws Exception {
    String subject1 = "testTopic1";
    String subject2 = "testTopic2";
    int schemasInSubject1 = 10;
    List<Integer> allVersionsInSubject1 = new ArrayList<>();
    List<String> allSchemasInSubject1 = TestUtils.getRandomCanonicalAvroString(schemasInSubject1);
    int schemasInSubject2 = 5;
    List<Integer> allVersionsInSubject2 = new ArrayList<>();
    List<String> allSchemasInSubject2 = TestUtils.getRandomCanonicalAvroString(schemasInSubject2);
    List<String> allSubjects = new ArrayList<>();

    Map<String, String> headers_allowed = new HashMap<>();
    headers_allowed.put("Authorization", AUTH_HEADER_ALLOWED);

    List<StubMapping> stubList = new LinkedList<>();

    // Runs before anything is registered: the subject must not exist yet, so the client throws
    // with code 40401, and the subject list must be empty.
    try {
      restClient.getAllVersions(subject1);
      fail("Getting all versions from non-existing subject1 should fail with "
           + 40401 + " (subject not found)");
    } catch (RestClientException rce) {
      assertEquals("Should get a 404 status for non-existing subject",
                   40401, rce.getErrorCode()
      );
    }
    // allSubjects is still empty here and is filled later, so the same list first checks the empty
    // registry and then serves as the expected subject list.
    assertEquals("Getting all subjects should return empty",
                 allSubjects,
                 restClient.getAllSubjects()
    );

    // Each subject gets its own ReadCatalog stub, testTopic1 ALLOWED and testTopic2 DENIED, and
    // each request body holds one action. Both stubs are keyed on the allowed user's header, so
    // even that user is refused testTopic2.
    StubBuilder searchBuilder1 = new StubBuilder("default");
    searchBuilder1.add(RbacConstants.RbacResourceTypes.CatalogSubject,
                       getURLEncodedName(subject1),
                       String.format("/schema-registry=default/subject=%s", subject1),
                       RbacConstants.RbacOperations.ReadCatalog,
                       CatalogAuthorizerClient.CatalogAuthorizeResult.ALLOWED);
    stubList.add(searchBuilder1.build(HttpOperation.PUT, AUTH_HEADER_ALLOWED));

    // Same shape as the stub above; only the subject and the DENIED result differ, so a
    // single-action check for testTopic2 matches this stub instead.
    StubBuilder searchBuilder2 = new StubBuilder("default");
    searchBuilder2.add(RbacConstants.RbacResourceTypes.CatalogSubject,
                       getURLEncodedName(subject2),
                       String.format("/schema-registry=default/subject=%s", subject2),
                       RbacConstants.RbacOperations.ReadCatalog,
                       CatalogAuthorizerClient.CatalogAuthorizeResult.DENIED);
    stubList.add(searchBuilder2.build(HttpOperation.PUT, AUTH_HEADER_ALLOWED));

    // Schema ids continue across both subjects, while versions restart at 1 in each: subject1 gets
    // ids 1 to 10, and subject2 continues at ids 11 to 15 with versions 1 to 5.
    int schemaIdCounter = 1;
    for (int i = 0; i < schemasInSubject1; i++) {
      String schema = allSchemasInSubject1.get(i);
      // Worked case: i = 0 registers version 1 with id 1 and i = 9 registers version 10 with id
      // 10; in the second loop i = 0 is version 1 again but id 11.
      int expectedVersion = i + 1;
      registerAndVerifySchema(restClient, schema, "AVRO", schemaIdCounter, subject1);
      schemaIdCounter += 1;
      allVersionsInSubject1.add(expectedVersion);
    }
    // The subject is appended only after all of its versions, so allSubjects ends as [testTopic1,
    // testTopic2], the order getAllSubjects is expected to return.
    allSubjects.add(subject1);

    for (int i = 0; i < schemasInSubject2; i++) {
      String schema = allSchemasInSubject2.get(i);
      int expectedVersion = i + 1;
      registerAndVerifySchema(restClient, schema, "AVRO", schemaIdCounter, subject2);
      schemaIdCounter += 1;
      allVersionsInSubject2.add(expectedVersion);
    }
    allSubjects.add(subject2);

    assertEquals("Getting all versions from subject1 should match all registered versions",
                 allVersionsInSubject1, restClient.getAllVersions(subject1)
    );
    assertEquals("Getting all versions from subject2 should match all registered versions",
                 allVersionsInSubject2, restClient.getAllVersions(subject2)
    );
    assertEquals("Getting all subjects should match all registered subjects",
                 allSubjects, restClient.getAllSubjects()
    );
    // Searches follow sync(), as in the other tests, so the catalog queries run after all
    // registrations above.
    sync();
    // Only the 10 testTopic1 versions come back: the 5 testTopic2 versions drop out because their
    // ReadCatalog stub answers DENIED, and the search itself does not fail.
    SearchResult result = restClient.searchAttribute(headers_allowed,
                                                     "sr_subject_version",
                                                     "tenant",
                                                     "default",
                                                     true, -1, 0
    );
    assertEquals(schemasInSubject1, result.getEntities().size());
    // A basic search for the text testTopic1 also yields exactly the 10 versions of that subject.
    result = restClient.searchBasic(headers_allowed, "testTopic1", "sr_subject_version", true, -1, 0);
    assertEquals(schemasInSubject1, result.getEntities().size());
    removeStubs(stubList);
  }

  /**
   * Registers two JSON array schemas under two allowed subjects, deletes subject2's only version,
   * and checks entity counts for subject versions, schemas and arrays, including searches on the
   * second schema's title and description.
   */
  @Test
  public void testSearchJsonArrayRBAC() throws Exception {
    String subject1 = "testTopic1";
    String subject2 = "testTopic2";

    // arraySchema2 carries a title, testArray, and a description, which the nameLower and doc
    // searches below look for. arraySchema1 has neither, so those searches find one entity.
    String arraySchema1 = "{\"type\":\"array\",\"items\":{\"type\":\"string\"}}";
    String arraySchema2 = "{\"type\":\"array\",\"title\":\"testArray\",\"description\":\"test array schema with title and description\",\"items\":{\"type\":\"number\"}}";

    Map<String, String> headers_allowed = new HashMap<>();
    headers_allowed.put("Authorization", AUTH_HEADER_ALLOWED);

    List<StubMapping> stubList = new LinkedList<>();

    // Both subjects are stubbed ALLOWED for ReadCatalog, so any difference in the counts below
    // comes from the deletion, not from filtering.
    StubBuilder searchBuilder1 = new StubBuilder("default");
    searchBuilder1.add(RbacConstants.RbacResourceTypes.CatalogSubject,
                       getURLEncodedName(subject1),
                       String.format("/schema-registry=default/subject=%s", subject1),
                       RbacConstants.RbacOperations.ReadCatalog,
                       CatalogAuthorizerClient.CatalogAuthorizeResult.ALLOWED);
    stubList.add(searchBuilder1.build(HttpOperation.PUT, AUTH_HEADER_ALLOWED));

    StubBuilder searchBuilder2 = new StubBuilder("default");
    searchBuilder2.add(RbacConstants.RbacResourceTypes.CatalogSubject,
                       getURLEncodedName(subject2),
                       String.format("/schema-registry=default/subject=%s", subject2),
                       RbacConstants.RbacOperations.ReadCatalog,
                       CatalogAuthorizerClient.CatalogAuthorizeResult.ALLOWED);
    stubList.add(searchBuilder2.build(HttpOperation.PUT, AUTH_HEADER_ALLOWED));

    // The two JSON schemas get ids 1 and 2 as registered; subject2 then has only version 1, which
    // the next call deletes as latest.
    registerAndVerifySchema(restClient, arraySchema1, "JSON", 1, subject1);
    registerAndVerifySchema(restClient, arraySchema2, "JSON", 2, subject2);
    // delete latest version
    restClient.deleteSchemaVersion(RestService.DEFAULT_REQUEST_PROPERTIES, subject2, "latest");

    sync();
    // search for all latest versions
    SearchResult result = restClient.searchAttribute(
        headers_allowed, "sr_subject_version", "tenant", "default",
        true, -1, 0
    );
    // Two subject versions are still counted with the flag set to true, one per subject, although
    // subject2's version was deleted.
    assertEquals(2, result.getEntities().size());

    // search for all versions (including "deleted" ones)
    result = restClient.searchAttribute(
        headers_allowed, "sr_schema", "schemaType", "JSON",
        true, -1, 0
    );
    // Both JSON schemas remain as sr_schema entities after the deletion, so this count is also 2.
    assertEquals(2, result.getEntities().size());

    // test for latest array schemas
    result = restClient.searchAttribute(
        headers_allowed, "sr_array", "tenant", "default",
        true, -1, 0
    );
    // With the flag true both array entities are counted, including the one from the deleted
    // subject2 version.
    assertEquals(2, result.getEntities().size());

    // test for all array schemas
    result = restClient.searchAttribute(
        headers_allowed, "sr_array", "tenant", "default",
        false, -1, 0
    );
    // With the flag false the same array query drops to 1 entity after the deletion.
    assertEquals(1, result.getEntities().size());

    // search by a field (name) in array schema
    result = restClient.searchAttribute(
        headers_allowed, "sr_array", "nameLower", "testarray",
        true, -1, 0
    );
    // nameLower testarray is the lower-cased title testArray of arraySchema2, so only that schema
    // matches.
    assertEquals(1, result.getEntities().size());

    // search by a field (description) in array schema
    result = restClient.searchAttribute(
        headers_allowed, "sr_array", "doc", "test",
        true, -1, 0
    );
    // doc test matches the description of arraySchema2, the only array schema with a description.
    assertEquals(1, result.getEntities().size());

    removeStubs(stubList);
  }

  /**
   * Registers a JSON schema under subject1 and a second schema under subject2 that references it,
   * then checks schema and record searches on the referenced schema's title and description.
   */
  @Test
  public void testSearchJsonReferenceRBAC() throws Exception {
    String subject1 = "testTopic1";
    String subject2 = "testTopic2";

    // The only schema here with a title, referenceSchema, and a description; the name and doc
    // searches below match it and nothing else.
    String referenceSchema = "{\"type\":\"object\",\"additionalProperties\":false,\"title\":\"referenceSchema\",\"description\":\"reference schema with title and description\",\"definitions\":{\"ExternalType\":{\"type\":\"object\",\"properties\":{\"name\":{\"type\":\"string\"}},\"additionalProperties\":false}}}";
    // Points ref.json#/definitions/ExternalType at the ExternalType definition in referenceSchema,
    // so the reference must be registered before this schema.
    String mainSchema = "{\"$id\":\"https://acme.com/referrer.json\",\"$schema\":\"http://json-schema.org/draft-07/schema#\",\"type\":\"object\",\"properties\":{\"Ref\":{\"$ref\":\"ref.json#/definitions/ExternalType\"}},\"additionalProperties\":false}";

    Map<String, String> headers_allowed = new HashMap<>();
    headers_allowed.put("Authorization", AUTH_HEADER_ALLOWED);

    List<StubMapping> stubList = new LinkedList<>();

    StubBuilder searchBuilder1 = new StubBuilder("default");
    searchBuilder1.add(RbacConstants.RbacResourceTypes.CatalogSubject,
                       getURLEncodedName(subject1),
                       String.format("/schema-registry=default/subject=%s", subject1),
                       RbacConstants.RbacOperations.ReadCatalog,
                       CatalogAuthorizerClient.CatalogAuthorizeResult.ALLOWED);
    stubList.add(searchBuilder1.build(HttpOperation.PUT, AUTH_HEADER_ALLOWED));

    StubBuilder searchBuilder2 = new StubBuilder("default");
    searchBuilder2.add(RbacConstants.RbacResourceTypes.CatalogSubject,
                       getURLEncodedName(subject2),
                       String.format("/schema-registry=default/subject=%s", subject2),
                       RbacConstants.RbacOperations.ReadCatalog,
                       CatalogAuthorizerClient.CatalogAuthorizeResult.ALLOWED);
    stubList.add(searchBuilder2.build(HttpOperation.PUT, AUTH_HEADER_ALLOWED));

    // Registered first with id 1 so that the reference below can name subject1 version 1.
    registerAndVerifySchema(restClient, referenceSchema, "JSON", 1, subject1);

    // Built by hand so that the reference list travels with the schema in the registration
    // request.
    RegisterSchemaRequest request = new RegisterSchemaRequest();
    request.setSchema(mainSchema);
    request.setSchemaType("JSON");
    // Binds the name ref.json used inside mainSchema to version 1 of subject1.
    SchemaReference ref = new SchemaReference("ref.json", subject1, 1);
    request.setReferences(Collections.singletonList(ref));
    // The referencing schema becomes id 2, after referenceSchema's id 1.
    int registeredId = restApp.restClient.registerSchema(request, subject2, false).getId();
    assertEquals("Registering a new schema should succeed", 2, registeredId);

    // delete latest version
    restClient.deleteSchemaVersion(RestService.DEFAULT_REQUEST_PROPERTIES, subject2, "latest");

    sync();
    // search for all latest versions
    SearchResult result = restClient.searchAttribute(
        "sr_subject_version", "tenant", "default",
        true, -1, 0
    );
    // This search passes no headers, unlike the ones after it, and still counts both subject
    // versions after the deletion.
    assertEquals(2, result.getEntities().size());

    // search for all versions (including "deleted" ones)
    result = restClient.searchAttribute(headers_allowed,
                                        "sr_schema", "schemaType", "JSON",
                                        true, -1, 0
    );
    assertEquals(2, result.getEntities().size());

    // Test for fields in JSON object
    result = restClient.searchAttribute(headers_allowed,
                                        "sr_schema", "nameLower", "reference",
                                        true, -1, 0
    );
    // referenceSchema is the only schema with a title and description, so the name search for
    // reference and the doc search for reference schema each find one sr_schema entity.
    assertEquals(1, result.getEntities().size());

    result = restClient.searchAttribute(headers_allowed,
                                        "sr_schema", "doc", "reference schema",
                                        true, -1, 0
    );
    assertEquals(1, result.getEntities().size());


    // The same object schema is also found as an sr_record, so the two record queries each return
    // one entity.
    result = restClient.searchAttribute(headers_allowed,
                                        "sr_record", "nameLower", "reference",
                                        true, -1, 0
    );
    assertEquals(1, result.getEntities().size());

    result = restClient.searchAttribute(headers_allowed,
                                        "sr_record", "doc", "reference schema",
                                        true, -1, 0
    );
    assertEquals(1, result.getEntities().size());

    removeStubs(stubList);
  }

  /**
   * Registers two proto3 schemas with a map field under two allowed subjects, deletes subject2's
   * only version and counts subject versions, schemas and map entities.
   */
  @Test
  public void testSearchProtobufMapRBAC() throws Exception {
    String subject1 = "testTopic1";
    String subject2 = "testTopic2";

    // The two Protobuf schemas differ only in the map value type, string here and int32 in
    // mapSchema2, so they register as distinct schemas with ids 1 and 2.
    String mapSchema1 = "syntax = \"proto3\";\n"
                        + "\n"
                        + "import \"google/protobuf/descriptor.proto\";\n"
                        + "\n"
                        + "option java_package = \"io.confluent.catelog.protobuf.test\";\n"
                        + "option java_outer_classname = \"TestMapProtos\";\n"
                        + "\n"
                        + "message TestMap {\n"
                        + "  map<string, string> test_map = 1;\n"
                        + "}\n";

    String mapSchema2 = "syntax = \"proto3\";\n"
                        + "\n"
                        + "import \"google/protobuf/descriptor.proto\";\n"
                        + "\n"
                        + "option java_package = \"io.confluent.catelog.protobuf.test\";\n"
                        + "option java_outer_classname = \"TestMapProtos\";\n"
                        + "\n"
                        + "message TestMap {\n"
                        + "  map<string, int32> test_map = 1;\n"
                        + "}\n";

    Map<String, String> headers_allowed = new HashMap<>();
    headers_allowed.put("Authorization", AUTH_HEADER_ALLOWED);

    List<StubMapping> stubList = new LinkedList<>();

    StubBuilder searchBuilder1 = new StubBuilder("default");
    searchBuilder1.add(RbacConstants.RbacResourceTypes.CatalogSubject,
                       getURLEncodedName(subject1),
                       String.format("/schema-registry=default/subject=%s", subject1),
                       RbacConstants.RbacOperations.ReadCatalog,
                       CatalogAuthorizerClient.CatalogAuthorizeResult.ALLOWED);
    stubList.add(searchBuilder1.build(HttpOperation.PUT, AUTH_HEADER_ALLOWED));

    StubBuilder searchBuilder2 = new StubBuilder("default");
    searchBuilder2.add(RbacConstants.RbacResourceTypes.CatalogSubject,
                       getURLEncodedName(subject2),
                       String.format("/schema-registry=default/subject=%s", subject2),
                       RbacConstants.RbacOperations.ReadCatalog,
                       CatalogAuthorizerClient.CatalogAuthorizeResult.ALLOWED);
    stubList.add(searchBuilder2.build(HttpOperation.PUT, AUTH_HEADER_ALLOWED));

    // Ids 1 and 2 are asserted by registerAndVerifySchema; subject2 then has only version 1, which
    // is deleted as latest below.
    registerAndVerifySchema(restClient, mapSchema1, "PROTOBUF", 1, subject1);
    registerAndVerifySchema(restClient, mapSchema2, "PROTOBUF", 2, subject2);
    // delete latest version
    restClient.deleteSchemaVersion(RestService.DEFAULT_REQUEST_PROPERTIES, subject2, "latest");

    sync();
    // search for all latest versions
    SearchResult result = restClient.searchAttribute(
        "sr_subject_version", "tenant", "default",
        true, -1, 0
    );
    // These searches send no Authorization header and still see both subject versions after the
    // deletion.
    assertEquals(2, result.getEntities().size());

    // search for all versions (including "deleted" ones)
    result = restClient.searchAttribute(
        "sr_schema", "schemaType", "PROTOBUF",
        true, -1, 0
    );
    assertEquals(2, result.getEntities().size());

    // test for latest map schemas
    result = restClient.searchAttribute(
        "sr_map", "tenant", "default",
        true, -1, 0
    );
    // With the flag true both map entities are counted, matching the array and JSON cases above.
    assertEquals(2, result.getEntities().size());

    // test for all map schemas
    result = restClient.searchAttribute(
        "sr_map", "tenant", "default",
        false, -1, 0
    );
    // With the flag false the map count drops to 1 after the deletion, as in the JSON array test.
    assertEquals(1, result.getEntities().size());

    removeStubs(stubList);
  }

  /**
   * Runs the full tag lifecycle for an allowed user: define PII, reject an unnamed definition, add
   * attributes by update, read definitions, tag the record, update and read the tag, search by
   * tag, delete, then recreate the definition.
   */
  @Test
  public void testTagAllowed() throws Exception {
    Map<String, String> headers = new HashMap<>();
    headers.put("Content-Type", "application/vnd.schemaregistry.v1+json");
    headers.put("Authorization", AUTH_HEADER_ALLOWED);

    String subject1 = "testTopic1";
    String firstSchema = getSchema();

    // One stub per operation is needed because each body names a single action and equalToJson
    // compares the whole body; a Read stub cannot answer the Write check for the same tag
    // definition.
    StubBuilder readTagDefBuilder = new StubBuilder("default");
    readTagDefBuilder.add(RbacConstants.RbacResourceTypes.CatalogTagDefinition,
                          "PII",
                          "/schema-registry=default/catalog-tag-definition=PII",
                          RbacConstants.RbacOperations.Read,
                          CatalogAuthorizerClient.CatalogAuthorizeResult.ALLOWED);
    StubMapping readStub = readTagDefBuilder.build(HttpOperation.PUT, AUTH_HEADER_ALLOWED);

    StubBuilder writeTagDefBuilder = new StubBuilder("default");
    writeTagDefBuilder.add(RbacConstants.RbacResourceTypes.CatalogTagDefinition,
                           "PII",
                           "/schema-registry=default/catalog-tag-definition=PII",
                           RbacConstants.RbacOperations.Write,
                           CatalogAuthorizerClient.CatalogAuthorizeResult.ALLOWED);
    StubMapping writeStub = writeTagDefBuilder.build(HttpOperation.PUT, AUTH_HEADER_ALLOWED);

    StubBuilder deleteTagDefBuilder = new StubBuilder("default");
    deleteTagDefBuilder.add(RbacConstants.RbacResourceTypes.CatalogTagDefinition,
                            "PII",
                            "/schema-registry=default/catalog-tag-definition=PII",
                            RbacConstants.RbacOperations.Delete,
                            CatalogAuthorizerClient.CatalogAuthorizeResult.ALLOWED);
    StubMapping deleteTagDefStub = deleteTagDefBuilder.build(HttpOperation.PUT, AUTH_HEADER_ALLOWED);

    // Tagging the record is stubbed as WriteCatalog on its subject and reading its tags or the
    // entity as ReadCatalog; both use the plain subject name testTopic1.
    StubBuilder writeTagBuilder = new StubBuilder("default");
    writeTagBuilder.add(RbacConstants.RbacResourceTypes.CatalogSubject,
                        "testTopic1",
                        "/schema-registry=default/subject=testTopic1",
                        RbacConstants.RbacOperations.WriteCatalog,
                        CatalogAuthorizerClient.CatalogAuthorizeResult.ALLOWED);
    StubMapping writeTagStub = writeTagBuilder.build(HttpOperation.PUT, AUTH_HEADER_ALLOWED);

    StubBuilder readTagBuilder = new StubBuilder("default");
    readTagBuilder.add(RbacConstants.RbacResourceTypes.CatalogSubject,
                       "testTopic1",
                       "/schema-registry=default/subject=testTopic1",
                       RbacConstants.RbacOperations.ReadCatalog,
                       CatalogAuthorizerClient.CatalogAuthorizeResult.ALLOWED);
    StubMapping readTagStub = readTagBuilder.build(HttpOperation.PUT, AUTH_HEADER_ALLOWED);

    // The schema gets id 1, and the record entity used below is named 1:myrecord.
    registerAndVerifySchema(restClient, firstSchema, "AVRO", 1, subject1);
    sync();

    // The entity is looked up by the short name 1:myrecord, while its stored qualifiedName carries
    // the prefix default:.: in front of it.
    AtlasEntity.AtlasEntityWithExtInfo entity =
        restClient.getEntity(headers, "sr_record", "1:myrecord", false, false);
    assertEquals("sr_record", entity.getEntity().getTypeName());
    assertEquals("default:.:1:myrecord",
                 entity.getEntity().getAttribute("qualifiedName")
    );

    // Creation goes through the Write stub for PII; the response list has one entry per definition
    // sent.
    TagDef tagDef = new TagDef("PII");
    List<TagDef> tagDefs = Collections.singletonList(tagDef);
    List<TagDefResponse> createdTagDefs = restClient.createTagDefs(headers, tagDefs);
    assertEquals(1, createdTagDefs.size());
    assertEquals("PII", createdTagDefs.get(0).getName());

    // An unnamed TagDef does not throw: the batch response carries the validation error in its
    // entry, with null rendered as the name.
    tagDef = new TagDef();
    tagDefs = Collections.singletonList(tagDef);
    createdTagDefs = restClient.createTagDefs(headers, tagDefs);
    assertEquals(
        "null: invalid name for CLASSIFICATION.  "
        + "Names must consist of a letter followed by a sequence of letter, number, "
        + "space, or _ characters",
        createdTagDefs.get(0).getError().getMessage()
    );

    // The two-argument AtlasAttributeDef makes a mandatory attribute, which an update cannot add
    // to an existing tag; the error again comes back inside the response entry.
    AtlasStructDef.AtlasAttributeDef attrDef =
        new AtlasStructDef.AtlasAttributeDef("attr1", "string");
    tagDef = new TagDef("PII", null, null, Collections.singletonList(attrDef));
    tagDefs = Collections.singletonList(tagDef);
    List<TagDefResponse> updatedTagDefs = restClient.updateTagDefs(headers, tagDefs);
    assertEquals("PII.attr1 : can not add mandatory attribute",
                 updatedTagDefs.get(0).getError().getMessage()
    );

    // Passing true as isOptional, with SINGLE cardinality, makes attr1 optional, so this update
    // succeeds.
    attrDef = new AtlasStructDef.AtlasAttributeDef("attr1", "string", true,
                                                   AtlasStructDef.AtlasAttributeDef.Cardinality.SINGLE
    );
    tagDef = new TagDef("PII", null, null, Collections.singletonList(attrDef));
    tagDefs = Collections.singletonList(tagDef);
    updatedTagDefs = restClient.updateTagDefs(headers, tagDefs);
    assertEquals(1, updatedTagDefs.size());
    assertEquals("PII", updatedTagDefs.get(0).getName());

    // attr1 is already present and optional, but attr2 uses the two-argument constructor, so the
    // update fails on attr2.
    attrDef = new AtlasStructDef.AtlasAttributeDef("attr1", "string", true,
                                                   AtlasStructDef.AtlasAttributeDef.Cardinality.SINGLE
    );
    AtlasStructDef.AtlasAttributeDef attrDef2 =
        new AtlasStructDef.AtlasAttributeDef("attr2", "string");
    tagDef = new TagDef(
        "PII", null, null,
        ImmutableList.of(attrDef, attrDef2)
    );
    tagDefs = Collections.singletonList(tagDef);
    updatedTagDefs = restClient.updateTagDefs(headers, tagDefs);
    assertEquals("PII.attr2 : can not add mandatory attribute",
                 updatedTagDefs.get(0).getError().getMessage()
    );

    // Empty filter strings list every tag definition; only PII exists, so exactly one comes back.
    List<TagDefResponse> retrievedTagDefs = restClient.getTagDefs(headers, "", "");
    assertEquals(1, retrievedTagDefs.size());
    assertEquals("PII", retrievedTagDefs.get(0).getName());

    TagDef retrievedTagDef = restClient.getTagDef(headers, "PII");
    assertEquals("PII", retrievedTagDef.getName());

    // The classification carries no attributes yet; attr1 is optional in the definition, so the
    // tag can be created without it.
    AtlasClassification classification = new AtlasClassification("PII");

    Tag tag = new Tag(classification, "sr_record", "1:myrecord");
    List<TagResponse> createdTags = restClient.createTags(headers, Collections.singletonList(tag));
    assertEquals(1, createdTags.size());
    assertEquals("PII", createdTags.get(0).getTypeName());

    // Sets attr1 on the existing tag through an update; the response echoes the value.
    classification = new AtlasClassification("PII", Collections.singletonMap("attr1", "value1"));
    tag = new Tag(classification, "sr_record", "1:myrecord");
    List<TagResponse> updatedTags = restClient.updateTags(headers, Collections.singletonList(tag));
    assertEquals(1, updatedTags.size());
    assertEquals("PII", updatedTags.get(0).getTypeName());
    assertEquals("value1", updatedTags.get(0).getAttribute("attr1"));

    // The tag reads back with attr1 set and without an entity GUID in the response.
    List<TagResponse> retrievedTags = restClient.getTags(headers, "sr_record", "1:myrecord");
    assertEquals(1, retrievedTags.size());
    assertEquals("PII", retrievedTags.get(0).getTypeName());
    assertEquals("value1", retrievedTags.get(0).getAttribute("attr1"));
    assertNull(retrievedTags.get(0).getEntityGuid());

    // Searches two entity types with an empty nameLower value, limited to tags PII or PII2; only
    // the tagged record matches.
    SearchResult result = restClient.searchAttribute(
        headers,
        ImmutableList.of("sr_subject_version", "sr_record"),
        null, "nameLower", "", ImmutableList.of("PII", "PII2"),
        false, -1, 0
    );
    assertEquals(1, result.getEntities().size());

    // The tag is removed before its definition is deleted; the following lookup expects the
    // definition to be gone with error code 4040001.
    restClient.deleteTag(headers, "sr_record", "1:myrecord", "PII");
    restClient.deleteTagDef(headers, "PII");
    try {
      restClient.getTagDef(headers, "PII");
    } catch (RestClientException rce) {
      assertEquals("Should get a 404 status for non-existing tag",
                   4040001,
                   rce.getErrorCode()
      );
    }
    // Recreating PII with the mandatory two-argument attribute succeeds, unlike the updates above,
    // which could not add a mandatory attribute.
    attrDef = new AtlasStructDef.AtlasAttributeDef("attr1", "string");
    tagDef = new TagDef("PII", null, null, Collections.singletonList(attrDef));
    tagDefs = Collections.singletonList(tagDef);
    createdTagDefs = restClient.createTagDefs(headers, tagDefs);
    assertEquals(1, createdTagDefs.size());
    assertEquals("PII", createdTagDefs.get(0).getName());

    // These five stubs were kept in separate variables rather than a list, so each is removed by
    // name.
    wireMockServer.removeStub(readStub);
    wireMockServer.removeStub(writeStub);
    wireMockServer.removeStub(writeTagStub);
    wireMockServer.removeStub(readTagStub);
    wireMockServer.removeStub(deleteTagDefStub);
  }

  /**
   * Checks each tag and tag-definition operation three ways: the allowed user on PII or 1:myrecord
   * succeeds, the denied user gets 403, and the allowed user on another name gets 403 or a
   * not-found code.
   */
  @Test
  public void testTagDenied() throws Exception {
    Map<String, String> headers_allowed = new HashMap<>();
    headers_allowed.put("Content-Type", "application/vnd.schemaregistry.v1+json");
    headers_allowed.put("Authorization", AUTH_HEADER_ALLOWED);

    Map<String, String> headers_denied = new HashMap<>();
    headers_denied.put("Content-Type", "application/vnd.schemaregistry.v1+json");
    headers_denied.put("Authorization", AUTH_HEADER_DENIED);

    String subject1 = "testTopic1";
    String firstSchema = getSchema();

    // setupStubs adds ALLOWED, denied-user and denied-name answers for tag definition PII and
    // subject testTopic1; temp_resource and subject1_temp are the names answered DENIED even for
    // the allowed user.
    List<StubMapping> stubs = setupStubs(
        RbacConstants.RbacResourceTypes.CatalogTagDefinition,
        "/schema-registry=default/catalog-tag-definition=%s", "PII",
        RbacConstants.RbacResourceTypes.CatalogSubject,
        "/schema-registry=default/subject=%s", getURLEncodedName(subject1),
        getURLEncodedName("temp_resource"), "subject1_temp");

    registerAndVerifySchema(restClient, firstSchema, "AVRO", 1, subject1);
    sync();

    AtlasEntity.AtlasEntityWithExtInfo entity =
        restClient.getEntity(headers_allowed, "sr_record", "1:myrecord", false, false);
    assertEquals("sr_record", entity.getEntity().getTypeName());
    assertEquals("default:.:1:myrecord",
                 entity.getEntity().getAttribute("qualifiedName")
    );

    // The allowed user creates PII first, so the later reads, updates and tag calls have a
    // definition to act on.
    TagDef tagDef = new TagDef("PII");
    List<TagDef> tagDefs = Collections.singletonList(tagDef);
    List<TagDefResponse> createdTagDefs = restClient.createTagDefs(headers_allowed, tagDefs);
    assertEquals(1, createdTagDefs.size());
    assertEquals("PII", createdTagDefs.get(0).getName());

    // Same PII definition, but with the denied header the Write check matches the later DENIED
    // stub, so the call fails with 403 and a message naming the HTTP method and path.
    tagDef = new TagDef("PII");
    tagDefs = Collections.singletonList(tagDef);
    try {
      restClient.createTagDefs(headers_denied, tagDefs);
      fail("Create tag should throw exception");
    } catch (RestClientException ex) {
      assertEquals("Should get a 403 status for creating tag PII",
                   403, ex.getErrorCode()
      );
      assertEquals("User is denied operation POST on resource catalog/v1/types/tagdefs; error code: 403",
                   ex.getMessage()
      );
    }

    // The allowed user is refused as well, because the Write stub for temp_resource answers DENIED
    // for that header.
    tagDef = new TagDef("temp_resource");
    tagDefs = Collections.singletonList(tagDef);
    try {
      restClient.createTagDefs(headers_allowed, tagDefs);
      fail("Create tag should throw exception");
    } catch (RestClientException ex) {
      assertEquals("Should get a 403 status for creating tag temp_resource",
                   403, ex.getErrorCode()
      );
      assertEquals("User is denied operation POST on resource catalog/v1/types/tagdefs; error code: 403",
                   ex.getMessage()
      );
    }

    // Read on PII with the allowed header matches the ALLOWED Read stub.
    TagDef retrievedTagDef = restClient.getTagDef(headers_allowed, "PII");
    assertEquals("PII", retrievedTagDef.getName());

    // The denied header matches both Read stubs for PII; the DENIED one was added later and wins,
    // giving 403 on the definition path.
    try {
      retrievedTagDef = restClient.getTagDef(headers_denied, "PII");
      fail("Get tag should throw exception");
    } catch (RestClientException ex) {
      assertEquals("Should get a 403 status for getting tag PII",
                   403, ex.getErrorCode()
      );
      assertEquals("User is denied operation GET on resource catalog/v1/types/tagdefs/PII; error code: 403",
                   ex.getMessage()
      );
    }

    // Here the outcome is 4040001, not 403: temp_resource was never created, and the error reports
    // an invalid type name.
    try {
      retrievedTagDef = restClient.getTagDef(headers_allowed, "temp_resource");
      fail("Get tag should throw exception for wrong resource");
    } catch (RestClientException ex) {
      assertEquals("Should get a 403 status for getting absent tag temp_resource",
                   4040001,
                   ex.getErrorCode()
      );
      assertEquals(
          "Given typename temp_resource was invalid; error code: 4040001",
          ex.getMessage()
      );
    }

    // The update body is valid (attr1 optional), so the 403 comes only from the denied user's
    // Write check.
    try {
      AtlasStructDef.AtlasAttributeDef attrDef =
          new AtlasStructDef.AtlasAttributeDef("attr1", "string", true,
                                               AtlasStructDef.AtlasAttributeDef.Cardinality.SINGLE
          );
      tagDef = new TagDef("PII", null, null, Collections.singletonList(attrDef));
      tagDefs = Collections.singletonList(tagDef);
      restClient.updateTagDefs(headers_denied, tagDefs);
      fail("Update tag should fail");
    } catch (RestClientException ex) {
      assertEquals("Should get a 403 status for updating tag PII",
                   403, ex.getErrorCode()
      );
      assertEquals("User is denied operation PUT on resource catalog/v1/types/tagdefs; error code: 403",
                   ex.getMessage()
      );
    }

    // The allowed user updating temp_resource gets 403, the same as the create attempt above.
    try {
      AtlasStructDef.AtlasAttributeDef attrDef =
          new AtlasStructDef.AtlasAttributeDef("attr1", "string", true,
                                               AtlasStructDef.AtlasAttributeDef.Cardinality.SINGLE
          );
      tagDef = new TagDef("temp_resource", null, null,
                          Collections.singletonList(attrDef)
      );
      tagDefs = Collections.singletonList(tagDef);
      restClient.updateTagDefs(headers_allowed, tagDefs);
      fail("Update tag should fail for wrong resource");
    } catch (RestClientException ex) {
      assertEquals("Should get a 403 status for updating tag temp_resource",
                   403, ex.getErrorCode()
      );
      assertEquals("User is denied operation PUT on resource catalog/v1/types/tagdefs; error code: 403",
                   ex.getMessage()
      );
    }

    // Tagging 1:myrecord with the allowed header passes the WriteCatalog stub for testTopic1.
    AtlasClassification classification = new AtlasClassification("PII");
    Tag tag = new Tag(classification, "sr_record", "1:myrecord");
    List<TagResponse> createdTags = restClient.createTags(headers_allowed, Collections.singletonList(tag));
    assertEquals(1, createdTags.size());

    // Same tag with the denied header: the DENIED WriteCatalog stub answers, and the call fails
    // with 403 on the entity tags path.
    try {
      restClient.createTags(headers_denied, Collections.singletonList(tag));
      fail("Create Tag should fail for denied user");
    } catch (RestClientException ex) {
      assertEquals("Should get a 403 status for updating tag temp_resource",
                   403, ex.getErrorCode()
      );
      assertEquals("User is denied operation POST on resource catalog/v1/entity/tags; error code: 403",
                   ex.getMessage()
      );
    }

    classification = new AtlasClassification("PII", Collections.singletonMap("attr1", "value1"));
    tag = new Tag(classification, "sr_record", "1:myrecord");
    List<TagResponse> updatedTags = restClient.updateTags(headers_allowed, Collections.singletonList(tag));
    assertEquals(1, updatedTags.size());

    try {
      restClient.updateTags(headers_denied, Collections.singletonList(tag));
      fail("Update Tag should fail for denied user");
    } catch (RestClientException ex) {
      assertEquals("Should get a 403 status for updating tag temp_resource",
                   403, ex.getErrorCode()
      );
      assertEquals("User is denied operation PUT on resource catalog/v1/entity/tags; error code: 403",
                   ex.getMessage()
      );
    }

    // A record name that was never registered fails on update with 403 for the allowed user.
    try {
      tag = new Tag(classification, "sr_record", "1:myrecord_temp");
      restClient.updateTags(headers_allowed, Collections.singletonList(tag));
      fail("Update Tag should fail for wrong resource");
    } catch (RestClientException ex) {
      assertEquals("Should get a 403 status for updating tag temp_resource",
                   403, ex.getErrorCode()
      );
      assertEquals("User is denied operation PUT on resource catalog/v1/entity/tags; error code: 403",
                   ex.getMessage()
      );
    }

    List<TagResponse> retrievedTags = restClient.getTags(headers_allowed, "sr_record", "1:myrecord");
    assertEquals(1, retrievedTags.size());

    try {
      restClient.getTags(headers_denied, "sr_record", "1:myrecord");
      fail("Get Tag should fail for denied user");
    } catch (RestClientException ex) {
      assertEquals("Should get a 403 status for getting tag 1:myrecord",
                   403, ex.getErrorCode()
      );
      assertEquals("User is denied operation GET on resource catalog/v1/entity/type/sr_record/name/1:myrecord/tags; error code: 403",
                   ex.getMessage()
      );
    }

    // Reading tags of that same missing record reports 4040009, entity not found, instead of 403.
    try {
      restClient.getTags(headers_allowed, "sr_record", "1:myrecord_temp");
      fail("Get Tag should fail for wrong resource");
    } catch (RestClientException ex) {
      assertEquals("Should get a 4040009 status for getting tag 1:myrecord_temp",
                   4040009,
                   ex.getErrorCode()
      );
      assertEquals("Instance sr_record with unique attribute {qualifiedName=default:.:1:myrecord_temp} does not exist; error code: 4040009",
                   ex.getMessage()
      );
    }

    // The allowed header still finds the tagged record through the PII search.
    SearchResult result = restClient.searchAttribute(
        headers_allowed,
        ImmutableList.of("sr_subject_version", "sr_record"),
        null, "nameLower", "", ImmutableList.of("PII", "PII2"),
        false, -1, 0
    );
    assertEquals(1, result.getEntities().size());

    // Search does not throw for the denied user; the record's ReadCatalog check answers DENIED and
    // it is filtered out, leaving 0 entities.
    result = restClient.searchAttribute(
        headers_denied,
        ImmutableList.of("sr_subject_version", "sr_record"),
        null, "nameLower", "", ImmutableList.of("PII", "PII2"),
        false, -1, 0
    );
    assertEquals(0, result.getEntities().size());

    // The denied user's delete is refused with 403; the path in the message includes type, name
    // and tag.
    try {
      restClient.deleteTag(headers_denied, "sr_record", "1:myrecord", "PII");
      fail("Delete Tag should fail for denied user");
    } catch (RestClientException ex) {
      assertEquals("Should get a 403 status for deleting tag 1:myrecord",
                   403, ex.getErrorCode()
      );
      assertEquals("User is denied operation DELETE on resource catalog/v1/entity/type/sr_record/name/1:myrecord/tags/PII; error code: 403",
                   ex.getMessage()
      );
    }

    // Deleting the tag from the missing record with the allowed header is answered 403, matching
    // the failed update above.
    try {
      restClient.deleteTag(headers_allowed, "sr_record", "1:myrecord_temp", "PII");
      fail("Delete Tag should fail for wrong resource");
    } catch (RestClientException ex) {
      assertEquals("Should get a 403 status for deleting tag 1:myrecord_temp",
                   403, ex.getErrorCode()
      );
      assertEquals("User is denied operation DELETE on resource catalog/v1/entity/type/sr_record/name/1:myrecord_temp/tags/PII; error code: 403",
                   ex.getMessage()
      );
    }
    // The allowed delete removes the only tag, so the read that follows returns an empty list.
    restClient.deleteTag(headers_allowed, "sr_record", "1:myrecord", "PII");
    retrievedTags = restClient.getTags(headers_allowed, "sr_record", "1:myrecord");
    assertEquals(0, retrievedTags.size());

    try {
      restClient.deleteTagDef(headers_denied, "PII");
      fail("Delete Tag should fail for denied user");
    } catch (RestClientException ex) {
      assertEquals("Should get a 403 status for deleting tagdef PII",
                   403, ex.getErrorCode()
      );
      assertEquals("User is denied operation DELETE on resource catalog/v1/types/tagdefs/PII; error code: 403",
                   ex.getMessage()
      );
    }

    try {
      restClient.deleteTagDef(headers_allowed, "temp_resource");
      fail("Delete Tag should fail for denied user");
    } catch (RestClientException ex) {
      assertEquals("Should get a 403 status for deleting tagdef temp_resource",
                   403, ex.getErrorCode()
      );
      assertEquals("User is denied operation DELETE on resource catalog/v1/types/tagdefs/temp_resource; error code: 403",
                   ex.getMessage()
      );
    }

    // The definition is deleted last, after its only tag was removed; the lookup that follows
    // expects 4040001.
    restClient.deleteTagDef(headers_allowed, "PII");
    try {
      restClient.getTagDef(headers_allowed, "PII");
    } catch (RestClientException rce) {
      assertEquals("Should get a 404 status for non-existing tag",
                   4040001,
                   rce.getErrorCode()
      );
    }
    // The list from setupStubs holds every stub this test registered, so removing it leaves the
    // server clean for later tests.
    for (StubMapping stub : stubs) {
      wireMockServer.removeStub(stub);
    }
  }

  /**
   * Applies the same three-way pattern to business metadata definitions: create, get, list by
   * name, update and delete, for the allowed user, the denied user and a refused definition name.
   */
  @Test
  public void testBusinessMetadataDef() throws Exception {
    Map<String, String> headers_allowed = new HashMap<>();
    headers_allowed.put("Content-Type", "application/vnd.schemaregistry.v1+json");
    headers_allowed.put("Authorization", AUTH_HEADER_ALLOWED);

    Map<String, String> headers_denied = new HashMap<>();
    headers_denied.put("Content-Type", "application/vnd.schemaregistry.v1+json");
    headers_denied.put("Authorization", AUTH_HEADER_DENIED);

    // Definition stubs target my_bm_1 and subject stubs testTopic1; temp_resource and
    // testTopic1_temp are the names answered DENIED for the allowed user.
    List<StubMapping> stubs = setupStubs(RbacConstants.RbacResourceTypes.CatalogBusinessMetadataDefinition,
                                         "/schema-registry=default/catalog-business-metadata-definition=%s", "my_bm_1",
                                         RbacConstants.RbacResourceTypes.CatalogSubject,
                                         "/schema-registry=default/subject=%s", getURLEncodedName("testTopic1"),
                                         getURLEncodedName("temp_resource"),
                                         getURLEncodedName("testTopic1_temp")
    );
    sync();

    // maxStrLength and applicableEntityTypes are attribute options: field1 holds strings of at
    // most 30 characters and applies to sr_subject_version entities.
    AtlasStructDef.AtlasAttributeDef attribute1 =
        new AtlasStructDef.AtlasAttributeDef("field1", "string");
    attribute1.setOption("maxStrLength", "30");
    attribute1.setOption("applicableEntityTypes", "[\"sr_subject_version\"]");

    AtlasBusinessMetadataDef bmDef1 = new AtlasBusinessMetadataDef("my_bm_1", "My first bm definition.");
    bmDef1.setAttributeDefs(Collections.singletonList(attribute1));
    List<AtlasBusinessMetadataDef> bmDefs = Collections.singletonList(bmDef1);

    // The allowed user's create passes the Write stub for my_bm_1 and returns one entry named
    // my_bm_1.
    List<BusinessMetadataDefResponse> createdBMDefs = restClient.createBMDefs(headers_allowed, bmDefs);
    assertEquals(1, createdBMDefs.size());
    assertEquals("my_bm_1", createdBMDefs.get(0).getName());

    try {
      restClient.createBMDefs(headers_denied, bmDefs);
      fail("Create bm def should throw exception");
    } catch (RestClientException ex) {
      assertEquals("Should get a 403 status for creating bm def my_bm_1",
                   403, ex.getErrorCode()
      );
      assertEquals("User is denied operation POST on resource catalog/v1/types/businessmetadatadefs; error code: 403",
                   ex.getMessage()
      );
    }
    // A definition named temp_resource is refused for the allowed user, because its Write stub
    // answers DENIED.
    bmDef1 = new AtlasBusinessMetadataDef("temp_resource", "temp bm");
    bmDefs = Collections.singletonList(bmDef1);
    try {
      restClient.createBMDefs(headers_allowed, bmDefs);
      fail("Create bm def should throw exception");
    } catch (RestClientException ex) {
      assertEquals("Should get a 403 status for creating bm temp_resource",
                   403, ex.getErrorCode()
      );
      assertEquals("User is denied operation POST on resource catalog/v1/types/businessmetadatadefs; error code: 403",
                   ex.getMessage()
      );
    }

    AtlasBusinessMetadataDef bmDef = restClient.getBMDef(headers_allowed, "my_bm_1");
    assertEquals("my_bm_1", bmDef.getName());

    // The name filter my_bm returns my_bm_1, the one definition created.
    List<BusinessMetadataDefResponse> bmDefResponses = restClient.getBMDefs(headers_allowed, "my_bm");
    assertEquals(1, bmDefResponses.size());

    try {
      restClient.getBMDef(headers_denied, "my_bm_1");
      fail("get bm def should throw exception for denied user");
    } catch (RestClientException ex) {
      assertEquals("Should get a 403 status for getting bm my_bm_1",
                   403, ex.getErrorCode()
      );
      assertEquals("User is denied operation GET on resource catalog/v1/types/businessmetadatadefs/my_bm_1; error code: 403",
                   ex.getMessage()
      );
    }

    // Listing is checked as well: with the denied header the list call fails with 403 on the
    // collection path rather than returning an empty list.
    try {
      restClient.getBMDefs(headers_denied, "my_bm");
      fail("get bm defs should throw exception for denied user");
    } catch (RestClientException ex) {
      assertEquals("Should get a 403 status for getting bm my_bm_1",
                   403, ex.getErrorCode()
      );
      assertEquals("User is denied operation GET on resource catalog/v1/types/businessmetadatadefs; error code: 403",
                   ex.getMessage()
      );
    }

    // The update replaces field1 with an optional, string-indexed attribute named first; because
    // it is optional, an update can add it.
    bmDef1 = new AtlasBusinessMetadataDef("my_bm_1", "My first bm definition.");
    AtlasStructDef.AtlasAttributeDef firstAttribute =
        new AtlasStructDef.AtlasAttributeDef("first", "string");
    firstAttribute.setIsOptional(true);
    firstAttribute.setIndexType(AtlasStructDef.AtlasAttributeDef.IndexType.STRING);
    firstAttribute.setOption("applicableEntityTypes", "[\"sr_subject_version\"]");

    bmDef1.setAttributeDefs(Collections.singletonList(firstAttribute));
    bmDefs = Collections.singletonList(bmDef1);
    List<BusinessMetadataDefResponse> updatedBMDefs = restClient.updateBMDefs(headers_allowed, bmDefs);
    assertEquals(1, updatedBMDefs.size());

    try {
      restClient.updateBMDefs(headers_denied, bmDefs);
      fail("update bm defs should throw exception for denied user");
    } catch (RestClientException ex) {
      assertEquals("Should get a 403 status for getting bm my_bm_1",
                   403, ex.getErrorCode()
      );
      assertEquals("User is denied operation PUT on resource catalog/v1/types/businessmetadatadefs; error code: 403",
                   ex.getMessage()
      );
    }

    // The denied user's delete fails with 403 on the definition path.
    try {
      restClient.deleteBMDef(headers_denied, "my_bm_1");
      fail("delete bm def should throw exception for denied user");
    } catch (RestClientException ex) {
      assertEquals("Should get a 403 status for getting bm my_bm_1",
                   403, ex.getErrorCode()
      );
      assertEquals("User is denied operation DELETE on resource catalog/v1/types/businessmetadatadefs/my_bm_1; error code: 403",
                   ex.getMessage()
      );
    }

    // Unlike the tag-definition read of temp_resource, deleting the never-created temp_resource
    // gives 403 rather than a not-found code.
    try {
      restClient.deleteBMDef(headers_allowed, "temp_resource");
      fail("delete bm def should throw exception for wrong resource");
    } catch (RestClientException ex) {
      assertEquals("Should get a 403 status for getting bm my_bm_1",
                   403, ex.getErrorCode()
      );
      assertEquals("User is denied operation DELETE on resource catalog/v1/types/businessmetadatadefs/temp_resource; error code: 403",
                   ex.getMessage()
      );
    }

    // After the allowed delete, the lookup without headers expects 4040001.
    restClient.deleteBMDef(headers_allowed, "my_bm_1");
    try {
      restClient.getBMDef("my_bm_1");
    } catch (RestClientException rce) {
      assertEquals("Should get a 404 status for non-existing bm definition",
                   4040001,
                   rce.getErrorCode()
      );
    }
    for (StubMapping stub : stubs) {
      wireMockServer.removeStub(stub);
    }
  }

  /**
   * Attaches business metadata to the record entity and checks create, read, update, search and
   * delete for the allowed user, the denied user and a record name that does not exist.
   */
  @Test
  public void testBusinessMetadata() throws Exception {
    Map<String, String> headers_allowed = new HashMap<>();
    headers_allowed.put("Content-Type", "application/vnd.schemaregistry.v1+json");
    headers_allowed.put("Authorization", AUTH_HEADER_ALLOWED);

    Map<String, String> headers_denied = new HashMap<>();
    headers_denied.put("Content-Type", "application/vnd.schemaregistry.v1+json");
    headers_denied.put("Authorization", AUTH_HEADER_DENIED);

    String subject1 = "testTopic1";
    String firstSchema = getSchema();

    // Same stub set as the definition test, so checks on my_bm_1 and on subject testTopic1 are
    // answered for both users.
    List<StubMapping> stubs = setupStubs(RbacConstants.RbacResourceTypes.CatalogBusinessMetadataDefinition,
                                         "/schema-registry=default/catalog-business-metadata-definition=%s", "my_bm_1",
                                         RbacConstants.RbacResourceTypes.CatalogSubject,
                                         "/schema-registry=default/subject=%s", getURLEncodedName("testTopic1"),
                                         getURLEncodedName("temp_resource"),
                                         getURLEncodedName("testTopic1_temp")
    );

    registerAndVerifySchema(restClient, firstSchema, "AVRO", 1, subject1);
    sync();
    AtlasEntity.AtlasEntityWithExtInfo entity1 =
        restClient.getEntity(headers_allowed, "sr_record", "1:myrecord", false, false);
    assertEquals("sr_record", entity1.getEntity().getTypeName());
    assertEquals("default:.:1:myrecord",
                 entity1.getEntity().getAttribute("qualifiedName")
    );

    AtlasStructDef.AtlasAttributeDef attribute1 =
        new AtlasStructDef.AtlasAttributeDef("field1", "string");
    attribute1.setOption("maxStrLength", "30");
    // applicableEntityTypes lists sr_record here, since the metadata below is attached to a record
    // entity.
    attribute1.setOption("applicableEntityTypes", "[\"sr_record\"]");

    AtlasBusinessMetadataDef bmDef1 = new AtlasBusinessMetadataDef("my_bm_1", "My first bm definition.");
    bmDef1.setAttributeDefs(Arrays.asList(attribute1));
    List<AtlasBusinessMetadataDef> bmDefs = Collections.singletonList(bmDef1);

    List<BusinessMetadataDefResponse> createdBMDefs = restClient.createBMDefs(headers_allowed, bmDefs);
    assertEquals(1, createdBMDefs.size());

    // BusinessMetadata addresses the record by type and full qualified name, default:.:1:myrecord,
    // whereas the tag calls in this class use the short name 1:myrecord.
    BusinessMetadata bm1 = new BusinessMetadata(
        new AtlasStruct("my_bm_1", Collections.singletonMap("field1", "value1")),
        "sr_record", "default:.:1:myrecord");
    List<BusinessMetadataResponse> createdBMs = restClient.createBMs(headers_allowed, Collections.singletonList(bm1));
    assertEquals(1, createdBMs.size());

    try {
      restClient.createBMs(headers_denied, Collections.singletonList(bm1));
      fail("create bm  should throw exception for denied user");
    } catch (RestClientException ex) {
      assertEquals("Should get a 403 status for creating bm my_bm_1",
                   403, ex.getErrorCode()
      );
      assertEquals("User is denied operation POST on resource catalog/v1/entity/businessmetadata; error code: 403",
                   ex.getMessage()
      );
    }

    // The _temp record name is refused with 403 for the allowed user; the message names only the
    // collection path.
    try {
      BusinessMetadata bm2 = new BusinessMetadata(
          new AtlasStruct("my_bm_1", Collections.singletonMap("field1", "value1")),
          "sr_record", "default:.:1:myrecord_temp");
      restClient.createBMs(headers_allowed, Collections.singletonList(bm2));
      fail("create bm  should throw exception for wrong resource");
    } catch (RestClientException ex) {
      assertEquals("Should get a 403 status for creating bm my_bm_1",
                   403, ex.getErrorCode()
      );
      assertEquals("User is denied operation POST on resource catalog/v1/entity/businessmetadata; error code: 403",
                   ex.getMessage()
      );
    }

    // One entry comes back for the record, and its error field is null.
    List<BusinessMetadataResponse> bmResponses = restClient.getBMs(headers_allowed, "sr_record", "default:.:1:myrecord");
    assertEquals(1, bmResponses.size());
    assertNull(bmResponses.get(0).getError());

    try {
      restClient.getBMs(headers_denied, "sr_record", "default:.:1:myrecord");
      fail("get bm  should throw exception for denied user");
    } catch (RestClientException ex) {
      assertEquals("Should get a 403 status for creating bm my_bm_1",
                   403, ex.getErrorCode()
      );
      assertEquals("User is denied operation GET on resource catalog/v1/entity/type/sr_record/name/default:.:1:myrecord/"
                   + "businessmetadata; error code: 403", ex.getMessage()
      );
    }

    // Double-brace initialization builds a HashMap subclass holding field1; the value equals the
    // one already stored.
    bm1 = new BusinessMetadata(
        new AtlasStruct("my_bm_1", new HashMap<String, Object>() {{
          put("field1", "value1");
        }}),
        "sr_record", "default:.:1:myrecord");
    List<BusinessMetadataResponse> updatedBMs = restClient.updateBMs(headers_allowed, Collections.singletonList(bm1));
    assertEquals(1, updatedBMs.size());

    try {
      restClient.updateBMs(headers_denied, Collections.singletonList(bm1));
      fail("update bm should throw exception for denied user");
    } catch (RestClientException ex) {
      assertEquals("Should get a 403 status for update bm my_bm_1",
                   403, ex.getErrorCode()
      );
      assertEquals("User is denied operation PUT on resource catalog/v1/entity/businessmetadata; error code: 403",
                   ex.getMessage()
      );
    }

    // Updating metadata on the missing _temp record is refused with 403 for the allowed user.
    try {
      bm1 = new BusinessMetadata(
          new AtlasStruct("my_bm_1", new HashMap<String, Object>() {{
            put("field1", "value1");
          }}),
          "sr_record", "default:.:1:myrecord_temp");
      restClient.updateBMs(headers_allowed, Collections.singletonList(bm1));
      fail("update bm should throw exception for wrong resource");
    } catch (RestClientException ex) {
      assertEquals("Should get a 403 status for update bm temp_resource",
                   403, ex.getErrorCode()
      );
      assertEquals("User is denied operation PUT on resource catalog/v1/entity/businessmetadata; error code: 403",
                   ex.getMessage()
      );
    }

    // The search attribute is written default__my_bm_1.field1, that is default__, the definition
    // name, a dot and the attribute; the value value finds the stored value1 for the allowed user.
    SearchResult result = restClient.searchAttribute(
        headers_allowed,
        "sr_record", "default__my_bm_1.field1", "value", true, 10, 0);
    assertEquals(1, result.getEntities().size());

    // The denied header gets an empty result instead of an exception, the same filtering seen in
    // tag searches.
    result = restClient.searchAttribute(
        headers_denied,
        "sr_record", "default__my_bm_1.field1", "value", true, 10, 0);
    assertEquals(0, result.getEntities().size());

    try {
      restClient.deleteBM(headers_denied, "sr_record", "default:.:1:myrecord", "my_bm_1");
      fail("update bm should throw exception for denied user");
    } catch (RestClientException ex) {
      assertEquals("Should get a 403 status for delete bm my_bm_1",
                   403, ex.getErrorCode()
      );
      assertEquals("User is denied operation DELETE on resource catalog/v1/entity/type/sr_record/name/"
                   + "default:.:1:myrecord/businessmetadata/my_bm_1; error code: 403", ex.getMessage()
      );
    }

    // This case also uses the denied header; only the path in the message differs, ending in the
    // _temp record name.
    try {
      restClient.deleteBM(headers_denied, "sr_record", "default:.:1:myrecord_temp", "my_bm_1");
      fail("update bm should throw exception for wrong resource");
    } catch (RestClientException ex) {
      assertEquals("Should get a 403 status for delete bm default:.:1:myrecord_temp",
                   403, ex.getErrorCode()
      );
      assertEquals("User is denied operation DELETE on resource catalog/v1/entity/type/sr_record/name/"
                   + "default:.:1:myrecord_temp/businessmetadata/my_bm_1; error code: 403", ex.getMessage()
      );
    }

    // The allowed delete leaves no metadata on the record, and the definition can then be deleted.
    restClient.deleteBM(headers_allowed, "sr_record", "default:.:1:myrecord", "my_bm_1");
    bmResponses = restClient.getBMs(headers_allowed, "sr_record", "default:.:1:myrecord");
    assertEquals(0, bmResponses.size());

    restClient.deleteBMDef(headers_allowed, "my_bm_1");

    for (StubMapping stub : stubs) {
      wireMockServer.removeStub(stub);
    }
  }


  /**
   * Makes the Read check on my_bm_1 end in a connection reset and checks that the direct lookup
   * turns this into error code 503 with a failed-check message.
   */
  @Test
  public void testAuthorizerClientConnectionResetOnResponse() throws Exception {
    Map<String, String> headers_allowed = new HashMap<>();
    headers_allowed.put("Content-Type", "application/vnd.schemaregistry.v1+json");
    headers_allowed.put("Authorization", AUTH_HEADER_ALLOWED);

    StubBuilder writeResourceDefBuilder = new StubBuilder("default");
    writeResourceDefBuilder
        .add(RbacConstants.RbacResourceTypes.CatalogBusinessMetadataDefinition, "my_bm_1",
             "/schema-registry=default/catalog-business-metadata-definition=my_bm_1",
             RbacConstants.RbacOperations.Write,
             CatalogAuthorizerClient.CatalogAuthorizeResult.ALLOWED);
    StubMapping writeStub = writeResourceDefBuilder.build(HttpOperation.PUT, AUTH_HEADER_ALLOWED);

    // Built by hand rather than with StubBuilder because the stub must return a fault instead of a
    // JSON body; the request body still has to equal the serialized action list.
    List<CatalogAuthorizerClient.CatalogAuthorizerAction> actions = new LinkedList<>();
    actions.add(getAuthorizerAction("default",
                                    RbacConstants.RbacResourceTypes.CatalogBusinessMetadataDefinition,
                                    "my_bm_1",
                                    RbacConstants.RbacOperations.Read,
                                    "/schema-registry=default/catalog-business-metadata-definition=my_bm_1"));

    // Fault.CONNECTION_RESET_BY_PEER makes WireMock drop the connection, so the catalog gets no
    // authorization answer at all.
    StubMapping readStub = wireMockServer.stubFor(WireMock
                                                      .put(WireMock.urlEqualTo("/security/v2/authorize"))
                                                      .withHeader("Authorization",
                                                                  WireMock.containing(AUTH_HEADER_ALLOWED))
                                                      .withRequestBody(WireMock.equalToJson(getAuthorizerInput(actions)))
                                                      .willReturn(WireMock.aResponse().withFault(Fault.CONNECTION_RESET_BY_PEER)));

    sync();

    AtlasStructDef.AtlasAttributeDef attribute1 =
        new AtlasStructDef.AtlasAttributeDef("field1", "string");
    attribute1.setOption("maxStrLength", "30");
    attribute1.setOption("applicableEntityTypes", "[\"sr_subject_version\"]");

    AtlasBusinessMetadataDef bmDef1 = new AtlasBusinessMetadataDef("my_bm_1", "My first bm definition.");
    bmDef1.setAttributeDefs(Arrays.asList(attribute1));
    List<AtlasBusinessMetadataDef> bmDefs = Collections.singletonList(bmDef1);

    // Creation goes through the normal Write stub; its result is not asserted.
    restClient.createBMDefs(headers_allowed, bmDefs);
    try {
      restClient.getBMDef(headers_allowed, "my_bm_1");
      fail("Get bm def should throw exception");
    } catch (RestClientException ex) {
      assertEquals("Should get a 403 status for getting bm def my_bm_1",
                   503, ex.getErrorCode()
      );
      assertEquals("Failed to check authorization for operation GET on resource catalog/v1/types/businessmetadatadefs/my_bm_1; error code: 503",
                   ex.getMessage()
      );
    }

    wireMockServer.removeStub(readStub);
    wireMockServer.removeStub(writeStub);
  }

  /**
   * Lets the ReadCatalog check on testTopic1 end in a connection reset. Unlike the direct lookup
   * in the previous test, the search does not fail, but the record drops out.
   */
  @Test
  public void testAuthorizerClientConnectionResetOnSearch() throws Exception {
    Map<String, String> headers_allowed = new HashMap<>();
    headers_allowed.put("Content-Type", "application/vnd.schemaregistry.v1+json");
    headers_allowed.put("Authorization", AUTH_HEADER_ALLOWED);

    String subject1 = "testTopic1";
    String firstSchema = getSchema();

    StubBuilder writeTagDefBuilder = new StubBuilder("default");
    writeTagDefBuilder.add(RbacConstants.RbacResourceTypes.CatalogTagDefinition,
                           "PII",
                           "/schema-registry=default/catalog-tag-definition=PII",
                           RbacConstants.RbacOperations.Write,
                           CatalogAuthorizerClient.CatalogAuthorizeResult.ALLOWED);
    StubMapping writeStub = writeTagDefBuilder.build(HttpOperation.PUT, AUTH_HEADER_ALLOWED);


    // Writes are stubbed normally, so defining and attaching the tag succeed before the faulty
    // search.
    StubBuilder writeTagBuilder = new StubBuilder("default");
    writeTagBuilder.add(RbacConstants.RbacResourceTypes.CatalogSubject,
                        getURLEncodedName(subject1),
                        String.format("/schema-registry=default/subject=%s", subject1),
                        RbacConstants.RbacOperations.WriteCatalog,
                        CatalogAuthorizerClient.CatalogAuthorizeResult.ALLOWED);
    StubMapping writeTagStub = writeTagBuilder.build(HttpOperation.PUT, AUTH_HEADER_ALLOWED);

    // A single ReadCatalog action for testTopic1, the body the catalog sends when it checks the
    // tagged record during search.
    List<CatalogAuthorizerClient.CatalogAuthorizerAction> actions = new LinkedList<>();
    actions.add(getAuthorizerAction("default",
                                    RbacConstants.RbacResourceTypes.CatalogSubject,
                                    getURLEncodedName(subject1),
                                    RbacConstants.RbacOperations.ReadCatalog,
                                    String.format("/schema-registry=default/subject=%s", subject1)));

    // Same fault technique as the previous test, keyed on the ReadCatalog action.
    StubMapping searchTagStub = wireMockServer.stubFor(WireMock
                                                           .put(WireMock.urlEqualTo("/security/v2/authorize"))
                                                           .withHeader("Authorization", WireMock.containing(
                                                               AUTH_HEADER_ALLOWED))
                                                           .withRequestBody(WireMock.equalToJson(getAuthorizerInput(actions)))
                                                           .willReturn(WireMock.aResponse().withFault(Fault.CONNECTION_RESET_BY_PEER)));

    registerAndVerifySchema(restClient, firstSchema, "AVRO", 1, subject1);
    sync();

    TagDef tagDef = new TagDef("PII");
    List<TagDef> tagDefs = Collections.singletonList(tagDef);
    List<TagDefResponse> createdTagDefs = restClient.createTagDefs(headers_allowed, tagDefs);
    assertEquals(1, createdTagDefs.size());
    assertEquals("PII", createdTagDefs.get(0).getName());

    AtlasClassification classification = new AtlasClassification("PII");
    Tag tag = new Tag(classification, "sr_record", "1:myrecord");
    List<TagResponse> createdTags = restClient.createTags(headers_allowed, Collections.singletonList(tag));
    assertEquals(1, createdTags.size());
    assertEquals("PII", createdTags.get(0).getTypeName());

    // Creation succeeded above, so the empty result below comes only from the failed check.
    SearchResult result = restClient.searchAttribute(
        headers_allowed,
        ImmutableList.of("sr_subject_version", "sr_record"),
        null, "nameLower", "", ImmutableList.of("PII", "PII2"),
        false, -1, 0
    );
    // Resource is filtered out since not authorized to access resource
    assertEquals(0, result.getEntities().size());
    wireMockServer.removeStub(writeTagStub);
    wireMockServer.removeStub(writeStub);
    wireMockServer.removeStub(searchTagStub);
  }

  /**
   * Three subjects each get a distinct schema and one tagged record; ReadCatalog answers ALLOWED,
   * DENIED, ALLOWED in subject order, so the PII search must return exactly the records with ids 1
   * and 3.
   */
  @Test
  public void testSearchAllowedDenied() throws Exception {
    Map<String, String> headers_allowed = new HashMap<>();
    headers_allowed.put("Content-Type", "application/vnd.schemaregistry.v1+json");
    headers_allowed.put("Authorization", AUTH_HEADER_ALLOWED);

    // subjects and expectedResults line up by index; changing one array requires changing the
    // other.
    String[] subjects = {"testTopic1", "testTopic2", "testTopic3"};
    CatalogAuthorizerClient.CatalogAuthorizeResult[] expectedResults = {
        CatalogAuthorizerClient.CatalogAuthorizeResult.ALLOWED,
        CatalogAuthorizerClient.CatalogAuthorizeResult.DENIED,
        CatalogAuthorizerClient.CatalogAuthorizeResult.ALLOWED};

    List<StubMapping> stubs = new LinkedList<>();

    StubBuilder writeTagDefBuilder = new StubBuilder("default");
    writeTagDefBuilder.add(RbacConstants.RbacResourceTypes.CatalogTagDefinition,
                           "PII",
                           "/schema-registry=default/catalog-tag-definition=PII",
                           RbacConstants.RbacOperations.Write,
                           CatalogAuthorizerClient.CatalogAuthorizeResult.ALLOWED);
    stubs.add(writeTagDefBuilder.build(HttpOperation.PUT, AUTH_HEADER_ALLOWED));

    // index sets both the schema id used for registration and the expectedResults entry. For
    // example, testTopic2 has index 1: field f2, id 2 and a DENIED read.
    int index = 0;
    for (String subject : subjects) {
      String schema = getSchemaWithId(index + 1); // to be able to differentiate between attr
      registerAndVerifySchema(restClient, schema, "AVRO", index + 1, subject);

      StubBuilder writeTagBuilder = new StubBuilder("default");
      writeTagBuilder.add(RbacConstants.RbacResourceTypes.CatalogSubject,
                          getURLEncodedName(subject),
                          String.format("/schema-registry=default/subject=%s", subject),
                          RbacConstants.RbacOperations.WriteCatalog,
                          CatalogAuthorizerClient.CatalogAuthorizeResult.ALLOWED);
      stubs.add(writeTagBuilder.build(HttpOperation.PUT, AUTH_HEADER_ALLOWED));

      // The post-increment inside the argument moves index on only after this subject's schema was
      // registered with index + 1.
      StubBuilder searchTagBuilder = new StubBuilder("default");
      searchTagBuilder.add(RbacConstants.RbacResourceTypes.CatalogSubject,
                           getURLEncodedName(subject),
                           String.format("/schema-registry=default/subject=%s", subject),
                           RbacConstants.RbacOperations.ReadCatalog,
                           expectedResults[index++]);
      stubs.add(searchTagBuilder.build(HttpOperation.PUT, AUTH_HEADER_ALLOWED));
    }

    sync();

    TagDef tagDef = new TagDef("PII");
    List<TagDef> tagDefs = Collections.singletonList(tagDef);
    List<TagDefResponse> createdTagDefs = restClient.createTagDefs(headers_allowed, tagDefs);
    assertEquals(1, createdTagDefs.size());
    assertEquals("PII", createdTagDefs.get(0).getName());

    AtlasClassification classification = new AtlasClassification("PII");
    // i runs from 1 to 3, matching the schema ids registered above, so tags go on 1:myrecord,
    // 2:myrecord and 3:myrecord.
    for (int i = 1; i <= subjects.length; i++) {
      Tag tag = new Tag(classification, "sr_record", i + ":myrecord");
      List<TagResponse> createdTags = restClient.createTags(headers_allowed, Collections.singletonList(tag));
      assertEquals(1, createdTags.size());
      assertEquals("PII", createdTags.get(0).getTypeName());
    }

    SearchResult result = restClient.searchAttribute(
        headers_allowed,
        ImmutableList.of("sr_subject_version", "sr_record"),
        null, "nameLower", "", ImmutableList.of("PII", "PII2"),
        false, -1, 0
    );
    assertEquals(2, result.getEntities().size());

    // Result order is not fixed, so the ids are checked as a set: two distinct values, each 1 or
    // 3.
    int id1 = (Integer) result.getEntities().get(0).getAttribute("id");
    int id2 = (Integer) result.getEntities().get(1).getAttribute("id");
    assertTrue(id1 != id2);
    assertTrue(id1 == 1 || id1 == 3);
    assertTrue(id2 == 1 || id2 == 3);

    removeStubs(stubs);
  }

  /**
   * Registers one schema under three subjects, so all three share schema id 1 and one record
   * entity, 1:myrecord; the search checks that record against all three subjects in one request.
   */
  @Test
  public void testSearchMultipleSubjects() throws Exception {
    Map<String, String> headers_allowed = new HashMap<>();
    headers_allowed.put("Content-Type", "application/vnd.schemaregistry.v1+json");
    headers_allowed.put("Authorization", AUTH_HEADER_ALLOWED);

    String[] subjects = {"testTopic1", "testTopic2", "testTopic3"};

    CatalogAuthorizerClient.CatalogAuthorizeResult[] results = {
        CatalogAuthorizerClient.CatalogAuthorizeResult.ALLOWED,
        CatalogAuthorizerClient.CatalogAuthorizeResult.DENIED,
        CatalogAuthorizerClient.CatalogAuthorizeResult.ALLOWED};

    List<StubMapping> stubs = new LinkedList<>();

    StubBuilder writeTagDefBuilder = new StubBuilder("default");
    writeTagDefBuilder.add(RbacConstants.RbacResourceTypes.CatalogTagDefinition,
                           "PII",
                           "/schema-registry=default/catalog-tag-definition=PII",
                           RbacConstants.RbacOperations.Write,
                           CatalogAuthorizerClient.CatalogAuthorizeResult.ALLOWED);
    stubs.add(writeTagDefBuilder.build(HttpOperation.PUT, AUTH_HEADER_ALLOWED));

    // One builder collects all three subjects, so each stub matches only a single request whose
    // body lists the three actions together, in the same order, because equalToJson compares
    // arrays element by element by default.
    StubBuilder writeTagBuilder = new StubBuilder("default");
    StubBuilder searchTagBuilder = new StubBuilder("default");

    int index = 0;
    for (String subject : subjects) {
      writeTagBuilder.add(RbacConstants.RbacResourceTypes.CatalogSubject,
                          getURLEncodedName(subject),
                          String.format("/schema-registry=default/subject=%s", subject),
                          RbacConstants.RbacOperations.WriteCatalog,
                          CatalogAuthorizerClient.CatalogAuthorizeResult.ALLOWED);

      // results[index++] gives ALLOWED, DENIED, ALLOWED, combined into one response array in the
      // same order as the actions.
      searchTagBuilder.add(RbacConstants.RbacResourceTypes.CatalogSubject,
                           getURLEncodedName(subject),
                           String.format("/schema-registry=default/subject=%s", subject),
                           RbacConstants.RbacOperations.ReadCatalog,
                           results[index++]);
    }
    stubs.add(writeTagBuilder.build(HttpOperation.PUT, AUTH_HEADER_ALLOWED));
    stubs.add(searchTagBuilder.build(HttpOperation.PUT, AUTH_HEADER_ALLOWED));

    // Each registration expects id 1, which holds because the schema text is identical for every
    // subject.
    for (String subject : subjects) {
      registerAndVerifySchema(restClient, getSchema(), "AVRO", 1, subject);
    }

    sync();
    TagDef tagDef = new TagDef("PII");
    List<TagDef> tagDefs = Collections.singletonList(tagDef);
    List<TagDefResponse> createdTagDefs = restClient.createTagDefs(headers_allowed, tagDefs);
    assertEquals(1, createdTagDefs.size());
    assertEquals("PII", createdTagDefs.get(0).getName());

    AtlasClassification classification = new AtlasClassification("PII");
    Tag tag = new Tag(classification, "sr_record", "1:myrecord");
    List<TagResponse> createdTags = restClient.createTags(headers_allowed, Collections.singletonList(tag));
    assertEquals(1, createdTags.size());
    assertEquals("PII", createdTags.get(0).getTypeName());

    SearchResult result = restClient.searchAttribute(
        headers_allowed,
        ImmutableList.of("sr_subject_version", "sr_record"),
        null, "nameLower", "", ImmutableList.of("PII", "PII2"),
        false, -1, 0
    );
    // The one tagged record is returned with id 1 even though one of its three subjects answers
    // DENIED.
    assertEquals(1, result.getEntities().size());
    assertEquals(Integer.valueOf(1), result.getEntities().get(0).getAttribute("id"));

    removeStubs(stubs);
  }

  /**
   * Stubs PublishNotifications on the EnvStreamCatalog resource as ALLOWED and posts an entity
   * snapshot for tenant default; the test passes if no exception is thrown.
   */
  @Test
  public void testSnapshotRBACAllowed() throws Exception {
    String subject1 = "test_subject_1";
    String firstSchema = getSchema();
    Map<String, String> headers_allowed = new HashMap<>();
    headers_allowed.put("Content-Type", "application/vnd.schemaregistry.v1+json");
    headers_allowed.put("Authorization", AUTH_HEADER_ALLOWED);
    // This test also sends a tenant header with the value default.
    headers_allowed.put("tenant", "default");

    List<StubMapping> stubList = new LinkedList<>();

    StubBuilder searchBuilder1 = new StubBuilder("default");
    searchBuilder1.add(RbacConstants.RbacResourceTypes.EnvStreamCatalog,
                       getURLEncodedName("EnvironmentStreamCatalog"),
                       "/schema-registry=default/environment-stream-catalog=EnvironmentStreamCatalog",
                       RbacConstants.RbacOperations.PublishNotifications,
                       CatalogAuthorizerClient.CatalogAuthorizeResult.ALLOWED);
    stubList.add(searchBuilder1.build(HttpOperation.PUT, AUTH_HEADER_ALLOWED));

    registerAndVerifySchema(restClient, firstSchema, "AVRO", 1, subject1);
    sync();

    // The snapshot passes the ALLOWED PublishNotifications stub registered above.
    restClient.postEntitySnapshot("default", headers_allowed);

    removeStubs(stubList);
  }

  /**
   * Both headers get 403 here: the only stub, keyed on the allowed header, answers DENIED, and the
   * denied header value contains the allowed one, so it matches that same stub.
   */
  @Test
  public void testSnapshotRBACDenied() throws Exception {
    String subject1 = "test_subject_1";
    String firstSchema = getSchema();
    Map<String, String> headers_allowed = new HashMap<>();
    headers_allowed.put("Content-Type", "application/vnd.schemaregistry.v1+json");
    headers_allowed.put("Authorization", AUTH_HEADER_ALLOWED);

    Map<String, String> headers_denied = new HashMap<>();
    headers_denied.put("Content-Type", "application/vnd.schemaregistry.v1+json");
    headers_denied.put("Authorization", AUTH_HEADER_DENIED);

    List<StubMapping> stubList = new LinkedList<>();

    StubBuilder searchBuilder1 = new StubBuilder("default");
    searchBuilder1.add(RbacConstants.RbacResourceTypes.EnvStreamCatalog,
                       getURLEncodedName("EnvironmentStreamCatalog"),
                       "/schema-registry=default/environment-stream-catalog=EnvironmentStreamCatalog",
                       RbacConstants.RbacOperations.PublishNotifications,
                       CatalogAuthorizerClient.CatalogAuthorizeResult.DENIED);
    stubList.add(searchBuilder1.build(HttpOperation.PUT, AUTH_HEADER_ALLOWED));

    registerAndVerifySchema(restClient, firstSchema, "AVRO", 1, subject1);
    sync();
    try {
      // postEntitySnapshot reports the refusal as RestException, so that type is caught rather
      // than RestClientException.
      restClient.postEntitySnapshot("defult", headers_allowed);
      fail("Get Entity should throw exception");
    } catch (RestException ex) {
      assertEquals("Should get a 403 status for snapshot",
                   403, ex.getErrorCode()
      );
      assertEquals("User is denied operation POST on resource catalog/v1/entity-notifications-snapshot; error code: 403",
                   ex.getMessage()
      );
    }
    // Same stub for the denied header, and the same 403 message.
    try {
      restClient.postEntitySnapshot("defult", headers_denied);
      fail("update bm should throw exception for wrong resource");
    } catch (RestException ex) {
      assertEquals("Should get a 403 status for snapshot",
                   403, ex.getErrorCode()
      );
      assertEquals("User is denied operation POST on resource catalog/v1/entity-notifications-snapshot; error code: 403",
                   ex.getMessage()
      );
    }
    removeStubs(stubList);
  }

  /**
   * An ALLOWED ReadCatalog stub on testTopic1 lets the record entity be read by its short name.
   */
  @Test
  public void testGetEntityRBACAllowed() throws Exception {
    String subject1 = "testTopic1";
    String firstSchema = getSchema();
    Map<String, String> headers_allowed = new HashMap<>();
    headers_allowed.put("Content-Type", "application/vnd.schemaregistry.v1+json");
    headers_allowed.put("Authorization", AUTH_HEADER_ALLOWED);

    List<StubMapping> stubList = new LinkedList<>();

    StubBuilder searchBuilder1 = new StubBuilder("default");
    searchBuilder1.add(RbacConstants.RbacResourceTypes.CatalogSubject,
                       getURLEncodedName(subject1),
                       String.format("/schema-registry=default/subject=%s", subject1),
                       RbacConstants.RbacOperations.ReadCatalog,
                       CatalogAuthorizerClient.CatalogAuthorizeResult.ALLOWED);
    stubList.add(searchBuilder1.build(HttpOperation.PUT, AUTH_HEADER_ALLOWED));

    registerAndVerifySchema(restClient, firstSchema, "AVRO", 1, subject1);
    sync();

    // The lookup returns the sr_record with its stored name default:.:1:myrecord.
    AtlasEntity.AtlasEntityWithExtInfo entity =
        restClient.getEntity(headers_allowed, "sr_record", "1:myrecord", false, false);
    assertEquals("sr_record", entity.getEntity().getTypeName());
    assertEquals("default:.:1:myrecord",
                 entity.getEntity().getAttribute("qualifiedName")
    );

    removeStubs(stubList);
  }

  /**
   * Same lookup as the allowed test, but with ReadCatalog DENIED, so it fails with 403 and the
   * entity path in the message.
   */
  @Test
  public void testGetEntityRBACDenied() throws Exception {
    String subject1 = "testTopic1";
    String firstSchema = getSchema();
    Map<String, String> headers_allowed = new HashMap<>();
    headers_allowed.put("Content-Type", "application/vnd.schemaregistry.v1+json");
    headers_allowed.put("Authorization", AUTH_HEADER_ALLOWED);

    List<StubMapping> stubList = new LinkedList<>();

    StubBuilder searchBuilder1 = new StubBuilder("default");
    searchBuilder1.add(RbacConstants.RbacResourceTypes.CatalogSubject,
                       getURLEncodedName(subject1),
                       String.format("/schema-registry=default/subject=%s", subject1),
                       RbacConstants.RbacOperations.ReadCatalog,
                       CatalogAuthorizerClient.CatalogAuthorizeResult.DENIED);
    stubList.add(searchBuilder1.build(HttpOperation.PUT, AUTH_HEADER_ALLOWED));

    registerAndVerifySchema(restClient, firstSchema, "AVRO", 1, subject1);
    sync();

    // The entity exists, so the 403 comes only from the DENIED ReadCatalog stub.
    try {
      restClient.getEntity(headers_allowed, "sr_record", "1:myrecord", false, false);
      fail("Get Entity should throw exception");
    } catch (RestClientException ex) {
      assertEquals("Should get a 403 status for getting entity",
                   403, ex.getErrorCode()
      );
      assertEquals("User is denied operation GET on resource catalog/v1/entity/type/sr_record/name/1:myrecord; error code: 403",
                   ex.getMessage()
      );
    }

    removeStubs(stubList);
  }

  /**
   * No schema is registered, so the lookup fails with 4040009 although ReadCatalog on testTopic1
   * is stubbed ALLOWED.
   */
  @Test
  public void testGetEntityRBACNonExistentEntity() throws Exception {
    String subject1 = "testTopic1";
    Map<String, String> headers_allowed = new HashMap<>();
    headers_allowed.put("Content-Type", "application/vnd.schemaregistry.v1+json");
    headers_allowed.put("Authorization", AUTH_HEADER_ALLOWED);

    List<StubMapping> stubList = new LinkedList<>();

    StubBuilder searchBuilder1 = new StubBuilder("default");
    searchBuilder1.add(RbacConstants.RbacResourceTypes.CatalogSubject,
                       getURLEncodedName(subject1),
                       String.format("/schema-registry=default/subject=%s", subject1),
                       RbacConstants.RbacOperations.ReadCatalog,
                       CatalogAuthorizerClient.CatalogAuthorizeResult.ALLOWED);
    stubList.add(searchBuilder1.build(HttpOperation.PUT, AUTH_HEADER_ALLOWED));

    sync();

    // The not-found message reports the qualified name default:.:1:myrecord, which includes the
    // tenant prefix.
    try {
      restClient.getEntity(headers_allowed, "sr_record", "1:myrecord", false, false);
      fail("Get Entity should throw exception");
    } catch (RestClientException ex) {
      assertEquals("Should get a 4040009 status for getting entity",
                   4040009,
                   ex.getErrorCode()
      );
      assertEquals("Instance sr_record with unique attribute {qualifiedName=default:.:1:myrecord}"
                   + " does not exist; error code: 4040009", ex.getMessage()
      );
    }

    removeStubs(stubList);
  }

  /**
   * Creates a logical cluster and a topic related to it, each stubbed for ReadCatalog and
   * WriteCatalog on its own CRN path, then reads, searches and queries the topic through GraphQL.
   */
  @Test
  public void testCreateKafkaTopicRbac() throws Exception {
    Map<String, String> headers_allowed = new HashMap<>();
    headers_allowed.put("Content-Type", "application/vnd.schemaregistry.v1+json");
    headers_allowed.put("Authorization", AUTH_HEADER_ALLOWED);

    StubBuilder topicAuthzBuilder = new StubBuilder("default");
    List<StubMapping> stubList = new LinkedList<>();

    // The topic's CRN suffix nests it under its cluster path, so the cluster and the topic need
    // separate stubs.
    topicAuthzBuilder.add(RbacConstants.RbacResourceTypes.CatalogTopic,
                          getURLEncodedName("mytopic"),
                          "/cloud-cluster=lkc-12345/kafka=lkc-12345/topic=mytopic",
                          RbacConstants.RbacOperations.ReadCatalog,
                          CatalogAuthorizerClient.CatalogAuthorizeResult.ALLOWED);
    stubList.add(topicAuthzBuilder.build(HttpOperation.PUT, AUTH_HEADER_ALLOWED));

    // Cluster checks use a shorter suffix that ends at kafka=lkc-12345.
    StubBuilder kafkaAuthzBuilder = new StubBuilder("default");
    kafkaAuthzBuilder.add(RbacConstants.RbacResourceTypes.CatalogKafkaCluster,
                          getURLEncodedName("lkc-12345"),
                          "/cloud-cluster=lkc-12345/kafka=lkc-12345",
                          RbacConstants.RbacOperations.ReadCatalog,
                          CatalogAuthorizerClient.CatalogAuthorizeResult.ALLOWED);
    stubList.add(kafkaAuthzBuilder.build(HttpOperation.PUT, AUTH_HEADER_ALLOWED));


    StubBuilder kafkaAuthzBuilderWrite = new StubBuilder("default");
    kafkaAuthzBuilderWrite.add(RbacConstants.RbacResourceTypes.CatalogKafkaCluster,
                               getURLEncodedName("lkc-12345"),
                               "/cloud-cluster=lkc-12345/kafka=lkc-12345",
                               RbacConstants.RbacOperations.WriteCatalog,
                               CatalogAuthorizerClient.CatalogAuthorizeResult.ALLOWED);
    stubList.add(kafkaAuthzBuilderWrite.build(HttpOperation.PUT, AUTH_HEADER_ALLOWED));

    StubBuilder topicAuthzBuilderWrite = new StubBuilder("default");
    topicAuthzBuilderWrite.add(RbacConstants.RbacResourceTypes.CatalogTopic,
                               getURLEncodedName("mytopic"),
                               "/cloud-cluster=lkc-12345/kafka=lkc-12345/topic=mytopic",
                               RbacConstants.RbacOperations.WriteCatalog,
                               CatalogAuthorizerClient.CatalogAuthorizeResult.ALLOWED);
    stubList.add(topicAuthzBuilderWrite.build(HttpOperation.PUT, AUTH_HEADER_ALLOWED));

    sync();

    Date now = new Date();
    // qualifiedName is given without a tenant; the response shows it stored as default:lkc-12345.
    AtlasEntity cluster = new AtlasEntity("kafka_logical_cluster");
    cluster.setAttribute("qualifiedName", "lkc-12345");
    cluster.setAttribute("name", "lkc-12345");
    cluster.setAttribute("createTime", now);
    cluster.setAttribute("id", "lkc-12345");

    // The cluster is created with the allowed header and is the first created entity in the
    // response.
    EntityMutationResponse resp =
        restClient.createOrUpdateEntity(headers_allowed, new AtlasEntityWithExtInfo(cluster));
    AtlasEntityHeader newEntity = resp.getCreatedEntities().get(0);
    Assert.assertEquals("kafka_logical_cluster", newEntity.getTypeName());
    Assert.assertEquals("default:lkc-12345", newEntity.getAttribute("qualifiedName"));

    AtlasEntityWithExtInfo cluster1 = restClient
        .getEntity(headers_allowed, "kafka_logical_cluster", "lkc-12345",
                   false, false
        );
    Assert.assertEquals("kafka_logical_cluster", cluster1.getEntity().getTypeName());
    Assert.assertEquals("default:lkc-12345", cluster1.getEntity().getAttribute("qualifiedName"));

    // The topic's qualifiedName combines the cluster id and the topic name and also gains the
    // default: prefix.
    AtlasEntity topic = new AtlasEntity("kafka_topic");
    topic.setAttribute("qualifiedName", "lkc-12345:mytopic");
    topic.setAttribute("name", "mytopic");
    topic.setAttribute("createTime", now);
    // The topic links to its cluster through the logical_cluster relationship, and the cluster is
    // also added as a referred entity, so the request carries both.
    topic.setRelationshipAttribute("logical_cluster",
                                   AtlasTypeUtil.toAtlasRelatedObjectId(cluster)
    );

    AtlasEntityWithExtInfo entityWithExtInfo = new AtlasEntityWithExtInfo(topic);
    entityWithExtInfo.addReferredEntity(cluster);
    resp = restClient.createOrUpdateEntity(headers_allowed, entityWithExtInfo);
    newEntity = resp.getCreatedEntities().get(0);
    Assert.assertEquals("kafka_topic", newEntity.getTypeName());
    Assert.assertEquals("default:lkc-12345:mytopic", newEntity.getAttribute("qualifiedName"));

    AtlasEntityWithExtInfo topic1 =
        restClient.getEntity(headers_allowed, "kafka_topic", "lkc-12345:mytopic", false, false);
    Assert.assertEquals("kafka_topic", topic1.getEntity().getTypeName());
    Assert.assertEquals("default:lkc-12345:mytopic", topic1.getEntity().getAttribute("qualifiedName"));

    SearchResult result = restClient
        .searchAttribute(headers_allowed, "kafka_topic", "name", "mytopic", true, -1, 0);
    Assert.assertEquals(result.getEntities().size(), 1);
    result = restClient
        .searchAttribute(headers_allowed, "kafka_logical_cluster", "id", "lkc-12345", true, -1, 0);
    Assert.assertEquals(result.getEntities().size(), 1);

    // GraphQL queries are sent with Content-Type application/graphql instead of the
    // schema-registry JSON type.
    Map<String, String> graphql_headers_allowed = new HashMap<>();
    graphql_headers_allowed.put("Content-Type", "application/graphql");
    graphql_headers_allowed.put("Authorization", AUTH_HEADER_ALLOWED);

    // Filters topics whose nameLower starts with mytopic and follows logical_cluster to read the
    // cluster's id and name.
    String graphQuery = "query {\n"
        + "\n"
        + "kafka_topic (where: { _and: [{ nameLower: { _starts_with: \"mytopic\" } }] }) {\n"
        + "  typeName: __typename\n"
        + "  name\n"
        + "  description\n"
        + "  logical_cluster {\n"
        + "     id\n"
        + "     name\n"
        + "  }\n"
        + "}\n"
        + "      }";
    // Passes when the reply has no error field and exactly one kafka_topic element.
    JsonNode jsonNode = restClient.graphQL(graphql_headers_allowed, graphQuery, null, false);
    Assert.assertNull(jsonNode.get("error"));
    Assert.assertEquals(jsonNode.get("data").get("kafka_topic").size(), 1);
    removeStubs(stubList);
  }

  /**
   * Only the destination cluster lkc-dest is stubbed. A link naming both clusters is created, read
   * and searched; after the destination is deleted the link can no longer be read (403) or found
   * by search.
   */
  @Test
  public void testCatalogClusterLinkRbac() throws Exception {
    Map<String, String> headers_allowed = new HashMap<>();
    headers_allowed.put("Content-Type", "application/vnd.schemaregistry.v1+json");
    headers_allowed.put("Authorization", AUTH_HEADER_ALLOWED);

    // ReadCatalog and WriteCatalog on lkc-dest are the only checks stubbed in this test.
    StubBuilder catalogAuthzBuilder = new StubBuilder("default");
    List<StubMapping> stubList = new LinkedList<>();

    catalogAuthzBuilder.add(RbacConstants.RbacResourceTypes.CatalogKafkaCluster,
                            getURLEncodedName("lkc-dest"),
                            "/cloud-cluster=lkc-dest/kafka=lkc-dest",
                            RbacConstants.RbacOperations.ReadCatalog,
                            CatalogAuthorizerClient.CatalogAuthorizeResult.ALLOWED);
    stubList.add(catalogAuthzBuilder.build(HttpOperation.PUT, AUTH_HEADER_ALLOWED));

    StubBuilder kafkaAuthzBuilderWrite = new StubBuilder("default");
    kafkaAuthzBuilderWrite.add(RbacConstants.RbacResourceTypes.CatalogKafkaCluster,
                               getURLEncodedName("lkc-dest"),
                               "/cloud-cluster=lkc-dest/kafka=lkc-dest",
                               RbacConstants.RbacOperations.WriteCatalog,
                               CatalogAuthorizerClient.CatalogAuthorizeResult.ALLOWED);
    stubList.add(kafkaAuthzBuilderWrite.build(HttpOperation.PUT, AUTH_HEADER_ALLOWED));

    sync();

    Date now = new Date();
    // The source cluster lkc-source has no stub of its own; its creation is still asserted to
    // succeed.
    AtlasEntity srcCluster = new AtlasEntity("kafka_logical_cluster");
    srcCluster.setAttribute("qualifiedName", "lkc-source");
    srcCluster.setAttribute("name", "lkc-source");
    srcCluster.setAttribute("createTime", now);
    srcCluster.setAttribute("id", "lkc-source");

    EntityMutationResponse resp =
        restClient.createOrUpdateEntity(headers_allowed, new AtlasEntityWithExtInfo(srcCluster));
    AtlasEntityHeader srcClusterEntity = resp.getCreatedEntities().get(0);
    Assert.assertEquals("kafka_logical_cluster",
                        srcClusterEntity.getTypeName()
    );
    Assert.assertEquals("default:lkc-source",
                        srcClusterEntity.getAttribute("qualifiedName")
    );

    AtlasEntity destCluster = new AtlasEntity("kafka_logical_cluster");
    destCluster.setAttribute("qualifiedName", "lkc-dest");
    destCluster.setAttribute("name", "lkc-dest");
    destCluster.setAttribute("createTime", now);
    destCluster.setAttribute("id", "lkc-dest");

    resp = restClient.createOrUpdateEntity(headers_allowed,
                                           new AtlasEntityWithExtInfo(destCluster)
    );
    AtlasEntityHeader destClusterEntity = resp.getCreatedEntities().get(0);
    Assert.assertEquals("kafka_logical_cluster",
                        destClusterEntity.getTypeName()
    );
    Assert.assertEquals("default:lkc-dest",
                        destClusterEntity.getAttribute("qualifiedName")
    );

    // The link's qualifiedName already carries the default: prefix and is stored unchanged.
    AtlasEntity clusterLink = new AtlasEntity("kafka_cluster_link");
    clusterLink.setAttribute("qualifiedName", "default:cluster-link-id-1111");
    clusterLink.setAttribute("clusterLinkId", "cluster-link-id-1111");
    clusterLink.setAttribute("clusterLinkName", "cluster-link-name-1111");
    clusterLink.setAttribute("id", "cluster-link-id-1111");
    clusterLink.setAttribute("name", "cluster-link-name-1111");
    clusterLink.setAttribute("createTime", now);

    // Relationships name the clusters by qualifiedName, including the default: prefix the server
    // added on creation.
    clusterLink.setRelationshipAttribute("destination_cluster", new AtlasObjectId(
        "kafka_logical_cluster",
        "qualifiedName",
        "default:lkc-dest"
    ));
    clusterLink.setRelationshipAttribute("source_cluster", new AtlasObjectId(
        "kafka_logical_cluster",
        "qualifiedName",
        "default:lkc-source"
    ));

    AtlasEntityWithExtInfo clusterLinkWithExtInfo =
        new AtlasEntityWithExtInfo(clusterLink);

    resp = restClient.createOrUpdateEntity(headers_allowed, clusterLinkWithExtInfo);
    AtlasEntityHeader newEntity = resp.getCreatedEntities().get(0);
    Assert.assertEquals("kafka_cluster_link", newEntity.getTypeName());
    Assert.assertEquals("default:cluster-link-id-1111",
                        newEntity.getAttribute("qualifiedName")
    );
    Assert.assertEquals("cluster-link-name-1111",
                        newEntity.getAttribute("name")
    );

    AtlasEntityWithExtInfo clusterLink1 =
        restClient.getEntity(headers_allowed, "kafka_cluster_link",
                             "default:cluster-link-id-1111", false, false
        );
    Assert.assertEquals("kafka_cluster_link",
                        clusterLink1.getEntity().getTypeName()
    );
    Assert.assertEquals("default:cluster-link-id-1111",
                        clusterLink1.getEntity().getAttribute("qualifiedName")
    );

    SearchResult result = restClient
        .searchAttribute(headers_allowed, "kafka_cluster_link", "name",
                         "cluster-link-name-1111", true, -1, 0
        );
    Assert.assertEquals(result.getEntities().size(), 1);

    // Deleted without an Authorization header, through the destination's type and stored qualified
    // name.
    restClient.deleteEntity(destClusterEntity.getTypeName(),
                            (String) destClusterEntity.getAttribute("qualifiedName")
    );

    // Once the destination cluster is gone, reading the link is refused with 403, although the
    // assertion message calls it non-existing.
    try {
      restClient.getEntity(headers_allowed, "kafka_cluster_link",
                           "default:cluster-link-id-1111", false, false
      );
      fail("Should get a 403");
    } catch (RestClientException rce) {
      assertEquals("Should get a 403 status for non-existing entity", 403,
                   rce.getErrorCode()
      );
    }

    // The same search that found the link before the deletion now returns no entities.
    result = restClient
        .searchAttribute(headers_allowed, "kafka_cluster_link", "name",
                         "cluster-link-name-1111", true, -1, 0
        );
    Assert.assertEquals(result.getEntities().size(), 0);

    removeStubs(stubList);
  }

  /**
   * Creates a logical cluster, a topic in it and a connector linked to the topic, then reads and
   * searches the connector; only connector checks are stubbed.
   */
  @Test
  public void testCatalogConnectorRbac() throws Exception {
    Map<String, String> headers_allowed = new HashMap<>();
    headers_allowed.put("Content-Type", "application/vnd.schemaregistry.v1+json");
    headers_allowed.put("Authorization", AUTH_HEADER_ALLOWED);

    StubBuilder catalogAuthzBuilder = new StubBuilder("default");
    List<StubMapping> stubList = new LinkedList<>();

    String kafkaClusterId = "lkc-12345";

    // The connector's CRN uses its name, myConnector1, under the cloud-cluster path, while its
    // qualifiedName below is lcc-abc123.
    catalogAuthzBuilder.add(RbacConstants.RbacResourceTypes.CatalogConnector,
                            getURLEncodedName("myConnector1"),
                            String.format("/cloud-cluster=%s/connector=myConnector1", kafkaClusterId),
                            RbacConstants.RbacOperations.ReadCatalog,
                            CatalogAuthorizerClient.CatalogAuthorizeResult.ALLOWED);
    stubList.add(catalogAuthzBuilder.build(HttpOperation.PUT, AUTH_HEADER_ALLOWED));

    StubBuilder kafkaAuthzBuilderWrite = new StubBuilder("default");
    kafkaAuthzBuilderWrite.add(RbacConstants.RbacResourceTypes.CatalogConnector,
                               getURLEncodedName("myConnector1"),
                               String.format("/cloud-cluster=%s/connector=myConnector1", kafkaClusterId),
                               RbacConstants.RbacOperations.WriteCatalog,
                               CatalogAuthorizerClient.CatalogAuthorizeResult.ALLOWED);
    stubList.add(kafkaAuthzBuilderWrite.build(HttpOperation.PUT, AUTH_HEADER_ALLOWED));

    sync();

    Date now = new Date();
    AtlasEntity kafkaCluster = new AtlasEntity("kafka_logical_cluster");
    kafkaCluster.setAttribute("qualifiedName", kafkaClusterId);
    kafkaCluster.setAttribute("name", kafkaClusterId);
    kafkaCluster.setAttribute("createTime", now);
    kafkaCluster.setAttribute("id", kafkaClusterId);

    // The cluster is created without headers; only the topic and connector calls send the allowed
    // header.
    EntityMutationResponse resp =
        restClient.createOrUpdateEntity(new AtlasEntityWithExtInfo(kafkaCluster));
    AtlasEntityHeader newEntity = resp.getCreatedEntities().get(0);
    Assert.assertEquals("kafka_logical_cluster",
                        newEntity.getTypeName()
    );
    Assert.assertEquals(String.format("default:%s", kafkaClusterId),
                        newEntity.getAttribute("qualifiedName")
    );

    AtlasEntity topic = new AtlasEntity("kafka_topic");
    topic.setAttribute("qualifiedName",
                       String.format("%s:mytopic", kafkaClusterId)
    );
    topic.setAttribute("name", "mytopic");
    topic.setAttribute("createTime", now);
    topic.setRelationshipAttribute("logical_cluster",
                                   AtlasTypeUtil.toAtlasRelatedObjectId(kafkaCluster)
    );

    AtlasEntityWithExtInfo topicWithExtInfo = new AtlasEntityWithExtInfo(topic);
    topicWithExtInfo.addReferredEntity(kafkaCluster);
    resp = restClient.createOrUpdateEntity(headers_allowed, topicWithExtInfo);
    newEntity = resp.getCreatedEntities().get(0);
    Assert.assertEquals("kafka_topic", newEntity.getTypeName());
    Assert.assertEquals(String.format("default:%s:mytopic", kafkaClusterId),
                        newEntity.getAttribute("qualifiedName")
    );

    // qualifiedName lcc-abc123 becomes default:lcc-abc123 on creation, and lookups below use the
    // short form.
    AtlasEntity connector = new AtlasEntity("cn_connector");
    connector.setAttribute("clusterId", "lcc-abc123");
    connector.setAttribute("qualifiedName", "lcc-abc123");
    connector.setAttribute("name", "myConnector1");
    connector.setAttribute("createTime", now);
    // The topics relationship names the topic by its full stored qualifiedName, with the default:
    // prefix.
    connector.setRelationshipAttribute("topics", Collections.singletonList(
            new AtlasObjectId("kafka_topic", "qualifiedName", String.format("default:%s:mytopic", kafkaClusterId))));

    AtlasEntityWithExtInfo connectorWithExtInfo = new AtlasEntityWithExtInfo(connector);
    resp = restClient.createOrUpdateEntity(headers_allowed, connectorWithExtInfo);
    newEntity = resp.getCreatedEntities().get(0);
    Assert.assertEquals("cn_connector", newEntity.getTypeName());
    Assert.assertEquals("default:lcc-abc123",
                        newEntity.getAttribute("qualifiedName")
    );
    Assert.assertEquals("myConnector1",
                        newEntity.getAttribute("name")
    );

    AtlasEntityWithExtInfo connector1 =
        restClient.getEntity(headers_allowed, "cn_connector",
                             "lcc-abc123", false, false
        );
    Assert.assertEquals("cn_connector",
                        connector1.getEntity().getTypeName()
    );
    Assert.assertEquals("default:lcc-abc123",
                        connector1.getEntity().getAttribute("qualifiedName")
    );

    SearchResult result = restClient
        .searchAttribute(headers_allowed, "cn_connector", "name",
                         "myConnector1", true, -1, 0
        );
    Assert.assertEquals(result.getEntities().size(), 1);

    removeStubs(stubList);
  }

  /**
   * Creates a pl_pipeline linked to a logical cluster, then reads and searches it by id; only
   * pipeline checks are stubbed.
   */
  @Test
  public void testCatalogPipelineRbac() throws Exception {
    Map<String, String> headers_allowed = new HashMap<>();
    headers_allowed.put("Content-Type", "application/vnd.schemaregistry.v1+json");
    headers_allowed.put("Authorization", AUTH_HEADER_ALLOWED);

    StubBuilder catalogAuthzBuilder = new StubBuilder("default");
    List<StubMapping> stubList = new LinkedList<>();

    String kafkaClusterId = "lkc-12345";

    // Pipeline checks use the pipeline id pl-1234 as resource name under the cloud-cluster path.
    catalogAuthzBuilder.add(RbacConstants.RbacResourceTypes.CatalogPipeline,
                            getURLEncodedName("pl-1234"),
                            String.format("/cloud-cluster=%s/pipeline=pl-1234", kafkaClusterId),
                            RbacConstants.RbacOperations.ReadCatalog,
                            CatalogAuthorizerClient.CatalogAuthorizeResult.ALLOWED);
    stubList.add(catalogAuthzBuilder.build(HttpOperation.PUT, AUTH_HEADER_ALLOWED));

    StubBuilder kafkaAuthzBuilderWrite = new StubBuilder("default");
    kafkaAuthzBuilderWrite.add(RbacConstants.RbacResourceTypes.CatalogPipeline,
                               getURLEncodedName("pl-1234"),
                               String.format("/cloud-cluster=%s/pipeline=pl-1234", kafkaClusterId),
                               RbacConstants.RbacOperations.WriteCatalog,
                               CatalogAuthorizerClient.CatalogAuthorizeResult.ALLOWED);
    stubList.add(kafkaAuthzBuilderWrite.build(HttpOperation.PUT, AUTH_HEADER_ALLOWED));

    sync();

    Date now = new Date();
    AtlasEntity kafkaCluster = new AtlasEntity("kafka_logical_cluster");
    kafkaCluster.setAttribute("qualifiedName", kafkaClusterId);
    kafkaCluster.setAttribute("name", kafkaClusterId);
    kafkaCluster.setAttribute("createTime", now);
    kafkaCluster.setAttribute("id", kafkaClusterId);

    EntityMutationResponse resp =
        restClient.createOrUpdateEntity(new AtlasEntityWithExtInfo(kafkaCluster));
    AtlasEntityHeader newEntity = resp.getCreatedEntities().get(0);
    Assert.assertEquals("kafka_logical_cluster",
                        newEntity.getTypeName()
    );
    Assert.assertEquals(String.format("default:%s", kafkaClusterId),
                        newEntity.getAttribute("qualifiedName")
    );

    // id and qualifiedName are both pl-1234; the stored qualifiedName gains the default: prefix
    // and id stays as given.
    AtlasEntity pipeline = new AtlasEntity("pl_pipeline");
    pipeline.setAttribute("id", "pl-1234");
    pipeline.setAttribute("name", "myPipeline");
    pipeline.setAttribute("qualifiedName", "pl-1234");
    pipeline.setAttribute("createTime", now);
    // The pipeline links to the cluster through the kafka_logical_cluster relationship, and the
    // cluster is added below as a referred entity.
    pipeline.setRelationshipAttribute("kafka_logical_cluster", AtlasTypeUtil.toAtlasRelatedObjectId(kafkaCluster));

    AtlasEntityWithExtInfo entityWithExtInfo = new AtlasEntityWithExtInfo(pipeline);
    entityWithExtInfo.addReferredEntity(kafkaCluster);
    resp = restClient.createOrUpdateEntity(headers_allowed, entityWithExtInfo);
    newEntity = resp.getCreatedEntities().get(0);
    Assert.assertEquals("pl_pipeline", newEntity.getTypeName());
    Assert.assertEquals("default:pl-1234",
                        newEntity.getAttribute("qualifiedName")
    );
    Assert.assertEquals("pl-1234", newEntity.getAttribute("id"));
    Assert.assertEquals("myPipeline",newEntity.getAttribute("name"));

    AtlasEntityWithExtInfo pipelineResp =
        restClient.getEntity(headers_allowed, "pl_pipeline",
                             "pl-1234", false, false
        );
    Assert.assertEquals("pl_pipeline",
                        pipelineResp.getEntity().getTypeName()
    );
    Assert.assertEquals("default:pl-1234",
                          pipelineResp.getEntity().getAttribute("qualifiedName"));

    // Search by id finds the one pipeline.
    SearchResult result = restClient
        .searchAttribute(headers_allowed, "pl_pipeline", "id",
            "pl-1234", true, -1, 0
        );
    Assert.assertEquals(result.getEntities().size(), 1);

    removeStubs(stubList);
  }

  /**
   * Creates a cf_environment entity, then reads it and searches it by id, with ReadCatalog and
   * WriteCatalog stubbed ALLOWED.
   */
  @Test
  public void testCatalogEnvironmentRbac() throws Exception {
    Map<String, String> headers_allowed = new HashMap<>();
    headers_allowed.put("Content-Type", "application/vnd.schemaregistry.v1+json");
    headers_allowed.put("Authorization", AUTH_HEADER_ALLOWED);

    StubBuilder catalogAuthzBuilder = new StubBuilder("default");
    List<StubMapping> stubList = new LinkedList<>();

    // We don't add any cluster related information as this is a resource name scoped
    // resource.
    catalogAuthzBuilder.add(RbacConstants.RbacResourceTypes.CatalogEnvironment,
                            getURLEncodedName("env-1234"),
                            "",
                            RbacConstants.RbacOperations.ReadCatalog,
                            CatalogAuthorizerClient.CatalogAuthorizeResult.ALLOWED);
    stubList.add(catalogAuthzBuilder.build(HttpOperation.PUT, AUTH_HEADER_ALLOWED));

    StubBuilder kafkaAuthzBuilderWrite = new StubBuilder("default");
    kafkaAuthzBuilderWrite.add(RbacConstants.RbacResourceTypes.CatalogEnvironment,
                               getURLEncodedName("env-1234"),
                               "",
                               RbacConstants.RbacOperations.WriteCatalog,
                               CatalogAuthorizerClient.CatalogAuthorizeResult.ALLOWED);
    stubList.add(kafkaAuthzBuilderWrite.build(HttpOperation.PUT, AUTH_HEADER_ALLOWED));

    sync();

    Date now = new Date();
    // id and qualifiedName are both env-1234; only qualifiedName gains the default: prefix.
    AtlasEntity envEntity = new AtlasEntity("cf_environment");

    envEntity.setAttribute("id", "env-1234");
    envEntity.setAttribute("name", "myEnvironment");
    envEntity.setAttribute("qualifiedName", "env-1234");
    envEntity.setAttribute("createTime", now);

    AtlasEntityWithExtInfo envWithExtInfo = new AtlasEntityWithExtInfo(envEntity);
    EntityMutationResponse resp = restClient.createOrUpdateEntity(headers_allowed, envWithExtInfo);
    AtlasEntityHeader newEntity = resp.getCreatedEntities().get(0);
    Assert.assertEquals("cf_environment", newEntity.getTypeName());
    Assert.assertEquals("default:env-1234",
        newEntity.getAttribute("qualifiedName")
    );
    Assert.assertEquals("env-1234", newEntity.getAttribute("id"));
    Assert.assertEquals("myEnvironment",newEntity.getAttribute("name"));

    AtlasEntityWithExtInfo envResponse =
        restClient.getEntity(headers_allowed, "cf_environment",
            "env-1234", false, false
        );
    Assert.assertEquals("cf_environment",
        envResponse.getEntity().getTypeName()
    );
    Assert.assertEquals("default:env-1234",
        envResponse.getEntity().getAttribute("qualifiedName"));

    SearchResult result = restClient
        .searchAttribute(headers_allowed, "cf_environment", "id",
            "env-1234", true, -1, 0
        );
    Assert.assertEquals(result.getEntities().size(), 1);

    removeStubs(stubList);
  }
  /**
   * Creates a flink_compute_pool, then attaches a PII tag and business metadata to it, addressing
   * the pool by its full qualified name default:lfcp-c0m63q9.
   */
  @Test
  public void testCatalogFlinkComputePoolRbac() throws Exception {
    Map<String, String> headers_allowed = new HashMap<>();
    headers_allowed.put("Content-Type", "application/vnd.schemaregistry.v1+json");
    headers_allowed.put("Authorization", AUTH_HEADER_ALLOWED);

    List<StubMapping> stubList = new LinkedList<>();

    StubBuilder readCatalogAuthzBuilder = new StubBuilder("default");
    // The region in the CRN suffix is the same eu-west-1 that is given to the entity's region
    // attribute below.
    readCatalogAuthzBuilder.add(RbacConstants.RbacResourceTypes.CatalogFlinkComputePool,
                            getURLEncodedName("lfcp-c0m63q9"),
                            "/flink-region=eu-west-1/compute-pool=lfcp-c0m63q9",
                            RbacConstants.RbacOperations.ReadCatalog,
                            CatalogAuthorizerClient.CatalogAuthorizeResult.ALLOWED);
    stubList.add(readCatalogAuthzBuilder.build(HttpOperation.PUT, AUTH_HEADER_ALLOWED));

    StubBuilder writeCatalogAuthzBuilder = new StubBuilder("default");
    writeCatalogAuthzBuilder.add(RbacConstants.RbacResourceTypes.CatalogFlinkComputePool,
                                getURLEncodedName("lfcp-c0m63q9"),
                                "/flink-region=eu-west-1/compute-pool=lfcp-c0m63q9",
                                RbacConstants.RbacOperations.WriteCatalog,
                                CatalogAuthorizerClient.CatalogAuthorizeResult.ALLOWED);
    stubList.add(writeCatalogAuthzBuilder.build(HttpOperation.PUT, AUTH_HEADER_ALLOWED));

    // Tag and business-metadata definitions are checked on their own CRNs under
    // schema-registry=default, separately from the pool's checks.
    StubBuilder writeTagDefBuilder = new StubBuilder("default");
    writeTagDefBuilder.add(RbacConstants.RbacResourceTypes.CatalogTagDefinition,
        "PII",
        "/schema-registry=default/catalog-tag-definition=PII",
        RbacConstants.RbacOperations.Write,
        CatalogAuthorizerClient.CatalogAuthorizeResult.ALLOWED);
    stubList.add(writeTagDefBuilder.build(HttpOperation.PUT, AUTH_HEADER_ALLOWED));

    StubBuilder writeBMDefBuilder = new StubBuilder("default");
    writeBMDefBuilder
        .add(RbacConstants.RbacResourceTypes.CatalogBusinessMetadataDefinition, "my_bm_1",
             "/schema-registry=default/catalog-business-metadata-definition=my_bm_1",
             RbacConstants.RbacOperations.Write,
             CatalogAuthorizerClient.CatalogAuthorizeResult.ALLOWED);
    stubList.add(writeBMDefBuilder.build(HttpOperation.PUT, AUTH_HEADER_ALLOWED));

    sync();

    Date now = new Date();
    // qualifiedName and id are both lfcp-c0m63q9; the stored qualifiedName gains the default:
    // prefix.
    AtlasEntity flinkComputePoolEntity = new AtlasEntity("flink_compute_pool");
    flinkComputePoolEntity.setAttribute("qualifiedName", "lfcp-c0m63q9");
    flinkComputePoolEntity.setAttribute("id", "lfcp-c0m63q9");
    flinkComputePoolEntity.setAttribute("name", "myFlinkComputePool");
    flinkComputePoolEntity.setAttribute("region", "eu-west-1");
    flinkComputePoolEntity.setAttribute("createTime", now);

    AtlasEntityWithExtInfo flinkComputePoolEntityWithExtInfo = new AtlasEntityWithExtInfo(flinkComputePoolEntity);
    EntityMutationResponse resp = restClient.createOrUpdateEntity(headers_allowed, flinkComputePoolEntityWithExtInfo);

    AtlasEntityHeader newEntity = resp.getCreatedEntities().get(0);
    Assert.assertEquals("flink_compute_pool", newEntity.getTypeName());
    Assert.assertEquals("default:lfcp-c0m63q9",
        newEntity.getAttribute("qualifiedName")
    );
    Assert.assertEquals("lfcp-c0m63q9", newEntity.getAttribute("id"));
    Assert.assertEquals("myFlinkComputePool",newEntity.getAttribute("name"));

    AtlasEntityWithExtInfo flinkComputePoolResponse =
        restClient.getEntity(headers_allowed, "flink_compute_pool",
            "lfcp-c0m63q9", false, false
        );
    Assert.assertEquals("flink_compute_pool", flinkComputePoolResponse.getEntity().getTypeName());
    Assert.assertEquals("default:lfcp-c0m63q9",
        flinkComputePoolResponse.getEntity().getAttribute("qualifiedName"));
    Assert.assertEquals("lfcp-c0m63q9", flinkComputePoolResponse.getEntity().getAttribute("id"));
    Assert.assertEquals("myFlinkComputePool",flinkComputePoolResponse.getEntity().getAttribute("name"));

    SearchResult result = restClient
        .searchAttribute(headers_allowed, "flink_compute_pool", "id",
            "lfcp-c0m63q9", true, -1, 0);
    Assert.assertEquals(result.getEntities().size(), 1);


    //test tag
    TagDef tagDef = new TagDef("PII");
    List<TagDef> tagDefs = Collections.singletonList(tagDef);
    List<TagDefResponse> createdTagDefs = restClient.createTagDefs(headers_allowed, tagDefs);
    assertEquals(1, createdTagDefs.size());
    assertEquals("PII", createdTagDefs.get(0).getName());

    AtlasClassification classification = new AtlasClassification("PII");
    // Unlike the record tags in this class, the tag addresses the pool by its full stored
    // qualifiedName.
    Tag tag = new Tag(classification, "flink_compute_pool", "default:lfcp-c0m63q9");
    List<TagResponse> createdTags = restClient.createTags(headers_allowed, Collections.singletonList(tag));
    assertEquals(1, createdTags.size());
    assertEquals("PII", createdTags.get(0).getTypeName());

    List<TagResponse> retrievedTags =
        restClient.getTags(headers_allowed, "flink_compute_pool", "default:lfcp-c0m63q9");
    assertEquals(1, retrievedTags.size());
    assertEquals("PII", retrievedTags.get(0).getTypeName());
    assertNull(retrievedTags.get(0).getEntityGuid());

    // test business metadata
    AtlasStructDef.AtlasAttributeDef attribute1 =
        new AtlasStructDef.AtlasAttributeDef("field1", "string");
    // applicableEntityTypes names flink_compute_pool so the metadata can be attached to the pool
    // below.
    attribute1.setOption("maxStrLength", "30");
    attribute1.setOption("applicableEntityTypes", "[\"flink_compute_pool\"]");

    AtlasBusinessMetadataDef bmDef1 = new AtlasBusinessMetadataDef("my_bm_1", "My first bm definition.");
    bmDef1.setAttributeDefs(Arrays.asList(attribute1));
    List<AtlasBusinessMetadataDef> bmDefs = Collections.singletonList(bmDef1);

    List<BusinessMetadataDefResponse> createdBMDefs = restClient.createBMDefs(headers_allowed, bmDefs);
    assertEquals(1, createdBMDefs.size());

    // Business metadata also uses the full qualified name; the read below expects one entry with
    // no error.
    BusinessMetadata bm1 = new BusinessMetadata(
        new AtlasStruct("my_bm_1", Collections.singletonMap("field1", "value1")),
        "flink_compute_pool", "default:lfcp-c0m63q9");
    List<BusinessMetadataResponse> createdBMs = restClient.createBMs(headers_allowed, Collections.singletonList(bm1));
    assertEquals(1, createdBMs.size());

    List<BusinessMetadataResponse> bmResponses = restClient.getBMs(headers_allowed, "flink_compute_pool", "default:lfcp-c0m63q9");
    assertEquals(1, bmResponses.size());
    assertNull(bmResponses.get(0).getError());

    removeStubs(stubList);
  }


  /**
   * Builds a one-field Avro record named myrecord whose field is f plus the id, so each id gives a
   * different schema: id 3 gives field f3. getSchemaWithId(1) yields the same canonical text as
   * getSchema().
   */
  private static String getSchemaWithId(int id) {
    String schemaString =
        "{\"type\":\"record\","
        + "\"name\":\"myrecord\","
        + "\"fields\":"
        + "[{\"name\":\"f" + id + "\",\"type\":\"string\"}]}";
    return new AvroSchema(schemaString).canonicalString();
  }

  /**
   * Registers 18 stubs, three per group: ALLOWED for the allowed user, DENIED for the denied user
   * on the same body, and DENIED for the allowed user on the temp name. Groups cover Write, Read
   * and Delete on the definition and WriteCatalog, ReadCatalog and WriteCatalog again on the
   * resource. Callers pass the returned list back for removal.
   */
  private List<StubMapping> setupStubs(RbacConstants.RbacResourceTypes resourceDefType,
                                       String defCrnFormat,
                                       String resourceDefName,
                                       RbacConstants.RbacResourceTypes resourceType,
                                       String crnFormat,
                                       String resourceName,
                                       String tempResourceDefName,
                                       String tempResourceName) {

    // Collects every stub in registration order so the caller can remove them all at the end of
    // the test.
    List<StubMapping> stubList = new LinkedList<>();

    StubBuilder writeResourceDefBuilder = new StubBuilder("default");
    writeResourceDefBuilder.add(resourceDefType,
                                resourceDefName,
                                String.format(defCrnFormat, resourceDefName),
                                RbacConstants.RbacOperations.Write,
                                CatalogAuthorizerClient.CatalogAuthorizeResult.ALLOWED);
    stubList.add(writeResourceDefBuilder.build(HttpOperation.PUT, AUTH_HEADER_ALLOWED));

    // Added after the matching ALLOWED stub: the denied header also contains the allowed header's
    // text, and WireMock picks the latest matching stub, so this one answers the denied user.
    StubBuilder writeResourceDefBuilder_Denied = new StubBuilder("default");
    writeResourceDefBuilder_Denied.add(resourceDefType,
                                       resourceDefName,
                                       String.format(defCrnFormat, resourceDefName),
                                       RbacConstants.RbacOperations.Write,
                                       CatalogAuthorizerClient.CatalogAuthorizeResult.DENIED);
    stubList.add(writeResourceDefBuilder_Denied.build(HttpOperation.PUT, AUTH_HEADER_DENIED));

    // Names the temp definition, so its body differs from the real definition's and never competes
    // with those stubs; the allowed user gets DENIED for this name.
    StubBuilder writeResourceDefBuilder_resourceDenied = new StubBuilder("default");
    writeResourceDefBuilder_resourceDenied.add(resourceDefType,
                                               tempResourceDefName,
                                               String.format(defCrnFormat, tempResourceDefName),
                                               RbacConstants.RbacOperations.Write,
                                               CatalogAuthorizerClient.CatalogAuthorizeResult.DENIED);
    stubList.add(writeResourceDefBuilder_resourceDenied.build(HttpOperation.PUT, AUTH_HEADER_ALLOWED));

    // The Read group follows the same order: ALLOWED first, then DENIED for the denied user on the
    // same body.
    StubBuilder readResourceDefBuilder = new StubBuilder("default");
    readResourceDefBuilder.add(resourceDefType,
                               resourceDefName,
                               String.format(defCrnFormat, resourceDefName),
                               RbacConstants.RbacOperations.Read,
                               CatalogAuthorizerClient.CatalogAuthorizeResult.ALLOWED);
    stubList.add(readResourceDefBuilder.build(HttpOperation.PUT, AUTH_HEADER_ALLOWED));

    StubBuilder readResourceDefBuilder_Denied = new StubBuilder("default");
    readResourceDefBuilder_Denied.add(resourceDefType,
                                      resourceDefName,
                                      String.format(defCrnFormat, resourceDefName),
                                      RbacConstants.RbacOperations.Read,
                                      CatalogAuthorizerClient.CatalogAuthorizeResult.DENIED);
    stubList.add(readResourceDefBuilder_Denied.build(HttpOperation.PUT, AUTH_HEADER_DENIED));

    StubBuilder readResourceDefBuilder_resourceDenied = new StubBuilder("default");
    readResourceDefBuilder_resourceDenied.add(resourceDefType,
                                              tempResourceDefName,
                                              String.format(defCrnFormat, resourceDefName),
                                              RbacConstants.RbacOperations.Read,
                                              CatalogAuthorizerClient.CatalogAuthorizeResult.DENIED);
    stubList.add(readResourceDefBuilder_resourceDenied.build(HttpOperation.PUT,
                                                             AUTH_HEADER_ALLOWED
    ));

    // WriteCatalog on the resource, which the tests use when tags or business metadata are written
    // to the subject's entities.
    StubBuilder writeResourceBuilder = new StubBuilder("default");
    writeResourceBuilder.add(resourceType,
                             resourceName,
                             String.format(crnFormat, resourceName),
                             RbacConstants.RbacOperations.WriteCatalog,
                             CatalogAuthorizerClient.CatalogAuthorizeResult.ALLOWED);
    stubList.add(writeResourceBuilder.build(HttpOperation.PUT, AUTH_HEADER_ALLOWED));

    StubBuilder writeResourceBuilder_denied = new StubBuilder("default");
    writeResourceBuilder_denied.add(resourceType,
                                    resourceName,
                                    String.format(crnFormat, resourceName),
                                    RbacConstants.RbacOperations.WriteCatalog,
                                    CatalogAuthorizerClient.CatalogAuthorizeResult.DENIED);
    stubList.add(writeResourceBuilder_denied.build(HttpOperation.PUT, AUTH_HEADER_DENIED));

    StubBuilder writeResourceBuilder_resourceDenied = new StubBuilder("default");
    writeResourceBuilder_resourceDenied.add(resourceType,
                                            tempResourceName,
                                            String.format(crnFormat, tempResourceName),
                                            RbacConstants.RbacOperations.WriteCatalog,
                                            CatalogAuthorizerClient.CatalogAuthorizeResult.DENIED);
    stubList.add(writeResourceBuilder_resourceDenied.build(HttpOperation.PUT, AUTH_HEADER_ALLOWED));

    // ReadCatalog on the resource; searches filter entities by this check, and direct reads fail
    // on it.
    StubBuilder readResourceBuilder = new StubBuilder("default");
    readResourceBuilder.add(resourceType,
                            resourceName,
                            String.format(crnFormat, resourceName),
                            RbacConstants.RbacOperations.ReadCatalog,
                            CatalogAuthorizerClient.CatalogAuthorizeResult.ALLOWED);
    stubList.add(readResourceBuilder.build(HttpOperation.PUT, AUTH_HEADER_ALLOWED));

    StubBuilder readResourceBuilder_Denied = new StubBuilder("default");
    readResourceBuilder_Denied.add(resourceType,
                                   resourceName,
                                   String.format(crnFormat, resourceName),
                                   RbacConstants.RbacOperations.ReadCatalog,
                                   CatalogAuthorizerClient.CatalogAuthorizeResult.DENIED);
    stubList.add(readResourceBuilder_Denied.build(HttpOperation.PUT, AUTH_HEADER_DENIED));

    StubBuilder readResourceBuilder_deniedResource = new StubBuilder("default");
    readResourceBuilder_deniedResource.add(resourceType,
                                           tempResourceName,
                                           String.format(crnFormat, tempResourceName),
                                           RbacConstants.RbacOperations.ReadCatalog,
                                           CatalogAuthorizerClient.CatalogAuthorizeResult.DENIED);
    stubList.add(readResourceBuilder_deniedResource.build(HttpOperation.PUT, AUTH_HEADER_ALLOWED));

    // Definition deletes use the Delete operation, distinct from Write, so they need their own
    // bodies.
    StubBuilder deleteResourceDefBuilder = new StubBuilder("default");
    deleteResourceDefBuilder.add(resourceDefType,
                                 resourceDefName,
                                 String.format(defCrnFormat, resourceDefName),
                                 RbacConstants.RbacOperations.Delete,
                                 CatalogAuthorizerClient.CatalogAuthorizeResult.ALLOWED);
    stubList.add(deleteResourceDefBuilder.build(HttpOperation.PUT, AUTH_HEADER_ALLOWED));

    StubBuilder deleteResourceDefBuilder_denied = new StubBuilder("default");
    deleteResourceDefBuilder_denied.add(resourceDefType,
                                        resourceDefName,
                                        String.format(defCrnFormat, resourceDefName),
                                        RbacConstants.RbacOperations.Delete,
                                        CatalogAuthorizerClient.CatalogAuthorizeResult.DENIED);
    stubList.add(deleteResourceDefBuilder_denied.build(HttpOperation.PUT, AUTH_HEADER_DENIED));

    StubBuilder deleteResourceDefBuilder_resourceDenied = new StubBuilder("default");
    deleteResourceDefBuilder_resourceDenied.add(resourceDefType,
                                                tempResourceDefName,
                                                String.format(defCrnFormat, tempResourceDefName),
                                                RbacConstants.RbacOperations.Delete,
                                                CatalogAuthorizerClient.CatalogAuthorizeResult.DENIED);
    stubList.add(deleteResourceDefBuilder_resourceDenied.build(HttpOperation.PUT, AUTH_HEADER_ALLOWED));

    // Resource deletions are stubbed with WriteCatalog, so these three stubs have the same bodies
    // and users as the WriteCatalog group above; being added later, they are the ones WireMock
    // answers with.
    StubBuilder deleteResourceBuilder = new StubBuilder("default");
    deleteResourceBuilder.add(resourceType,
                              resourceName,
                              String.format(crnFormat, resourceName),
                              RbacConstants.RbacOperations.WriteCatalog,
                              CatalogAuthorizerClient.CatalogAuthorizeResult.ALLOWED);
    stubList.add(deleteResourceBuilder.build(HttpOperation.PUT, AUTH_HEADER_ALLOWED));

    StubBuilder deleteResourceBuilder_denied = new StubBuilder("default");
    deleteResourceBuilder_denied.add(resourceType,
                                     resourceName,
                                     String.format(crnFormat, resourceName),
                                     RbacConstants.RbacOperations.WriteCatalog,
                                     CatalogAuthorizerClient.CatalogAuthorizeResult.DENIED);
    stubList.add(deleteResourceBuilder_denied.build(HttpOperation.PUT, AUTH_HEADER_DENIED));

    StubBuilder deleteResourceBuilder_deniedResource = new StubBuilder("default");
    deleteResourceBuilder_deniedResource.add(resourceType,
                                             tempResourceName,
                                             String.format(crnFormat, tempResourceName),
                                             RbacConstants.RbacOperations.WriteCatalog,
                                             CatalogAuthorizerClient.CatalogAuthorizeResult.DENIED);
    stubList.add(deleteResourceBuilder_deniedResource.build(HttpOperation.PUT, AUTH_HEADER_ALLOWED));
    // The caller owns this list and must remove it at the end of the test.
    return stubList;
  }

  /**
   * The fixed schema used by most tests: record myrecord with one string field f1, canonicalized
   * by AvroSchema; registered first it gets id 1, and its record entity is named 1:myrecord.
   */
  private static String getSchema() {
    String schemaString =
        "{\"type\":\"record\","
        + "\"name\":\"myrecord\","
        + "\"fields\":"
        + "[{\"name\":\"f1\",\"type\":\"string\"}]}";
    return new AvroSchema(schemaString).canonicalString();
  }

  /**
   * Called at the end of a test; a stub left behind would keep answering in later tests, since the
   * server is static.
   */
  private void removeStubs(List<StubMapping> stubs) {
    for (StubMapping stub : stubs) {
      wireMockServer.removeStub(stub);
    }
  }

  /**
   * Accumulates pairs of actions and expected responses and turns them into one WireMock stub. It
   * is an inner class so it can reach the outer helpers and the shared server. Each add appends to
   * both lists together, so the Nth action in the request lines up with the Nth response.
   */
  public class StubBuilder {

    /**
     * Serialized by getAuthorizerInput into the request body that a stub must match exactly.
     */
    private List<CatalogAuthorizerClient.CatalogAuthorizerAction> actions = new LinkedList<>();
    /**
     * Serialized by getAuthorizerOutput into the response body returned for a match.
     */
    private List<CatalogAuthorizerClient.CatalogAuthorizerResponse> responses = new LinkedList<>();
    /**
     * Every test passes default; it goes into both the response CRN and the action.
     */
    private String cluster;

    public StubBuilder(String cluster) {
      this.cluster = cluster;
    }

    /**
     * Short form that passes a null CRN suffix, so the action is built without one.
     */
    public void add(RbacConstants.RbacResourceTypes resourceType, String resourceName,
                    RbacConstants.RbacOperations operation,
                    CatalogAuthorizerClient.CatalogAuthorizeResult result) {
      add(resourceType, resourceName, null, operation, result);
    }

    /**
     * Appends one check; call it once per action, in the order the catalog sends them, before
     * build.
     */
    public void add(RbacConstants.RbacResourceTypes resourceType, String resourceName,
                    String crnSuffix, RbacConstants.RbacOperations operation,
                    CatalogAuthorizerClient.CatalogAuthorizeResult result) {
      // The response CRN is rebuilt from cluster, the type's label and the name and does not use
      // crnSuffix; for cluster default and name PII it ends in schema-registry=default/ followed
      // by the label, = and PII.
      responses.add(new CatalogAuthorizerClient.CatalogAuthorizerResponse(
          result,
          DataCatalogRbacTest.this.getCRN(cluster, resourceType.getLabel(), resourceName),
          operation.name()));
      // The action carries crnSuffix, so the suffix is part of the body that equalToJson must
      // match.
      actions.add(DataCatalogRbacTest.this.getAuthorizerAction(cluster,
                                                               resourceType,
                                                               resourceName,
                                                               operation,
                                                               crnSuffix
      ));
    }

    /**
     * Serializes the current lists, so later add calls do not change a stub already built. The
     * stub matches the exact path, an Authorization header that contains user, and a body equal to
     * the action JSON, and replies with the response JSON.
     */
    public StubMapping build(HttpOperation httpOp, String user) {
      // Both JSON strings are built before the switch, so each verb's stub uses the same input and
      // output.
      String output = DataCatalogRbacTest.this.getAuthorizerOutput(responses);
      String input = DataCatalogRbacTest.this.getAuthorizerInput(actions);
      // Each branch registers the stub with the shared server and returns it for later removal.
      switch (httpOp) {
        case PUT:
          return wireMockServer.stubFor(
              WireMock.put(WireMock.urlEqualTo("/security/v2/authorize"))
                  .withHeader("Authorization", WireMock.containing(user))
                  .withRequestBody(WireMock.equalToJson(input))
                  .willReturn(WireMock.aResponse().withBody(output)));
        case POST:
          return wireMockServer.stubFor(
              WireMock.post(WireMock.urlEqualTo("/security/v2/authorize"))
                  .withHeader("Authorization", WireMock.containing(user))
                  .withRequestBody(WireMock.equalToJson(input))
                  .willReturn(WireMock.aResponse().withBody(output)));
        case DELETE:
          return wireMockServer.stubFor(
              WireMock
                  .delete(WireMock.urlEqualTo("/security/v2/authorize"))
                  .withHeader("Authorization", WireMock.containing(user))
                  .withRequestBody(WireMock.equalToJson(input))
                  .willReturn(WireMock.aResponse().withBody(output)));
      }
      // Reached for GET, which has no branch; no stub is registered in that case.
      return null;
    }
  }

  /**
   * Joins a fixed prefix, the schema-registry=<cluster> segment and <resourceType>=<resourceName>;
   * for cluster default, type label T and name testTopic1 the tail reads
   * schema-registry=default/T=testTopic1.
   */
  private String getCRN(String cluster, String resourceType, String resourceName) {
    String url =
        "crn://confluent.cloud/" + "schema-registry" + "=" + cluster + "/";
    return url + resourceType + "=" + resourceName;
  }

  /**
   * Uses form encoding: letters, digits, underscore, hyphen, dot and asterisk stay as they are, so
   * testTopic1, temp_resource and lkc-12345 are unchanged, while a colon would become %3A and a
   * space +.
   */
  private String getURLEncodedName(String name) throws UnsupportedEncodingException {
    return URLEncoder.encode(name, StandardCharsets.UTF_8.toString());
  }

  /**
   * Serializes a one-element response list for a single CRN, operation and result, in the same
   * JSON shape as the list overload.
   */
  private String getAuthorizerOutput(String crn, String operation,
                                     CatalogAuthorizerClient.CatalogAuthorizeResult result) {
    String output = null;
    ObjectMapper mapper = new ObjectMapper();
    try {
      output = mapper.writeValueAsString(Collections.singletonList(
          new CatalogAuthorizerClient.CatalogAuthorizerResponse(result, crn, operation)
      ));
    } catch (JsonProcessingException e) {
      // fail() throws, so a serialization error ends the test instead of registering a stub with a
      // null body.
      fail();
    }
    return output;
  }

  /**
   * Used by StubBuilder.build; the list is written as one JSON array, in the order the responses
   * were added.
   */
  private String getAuthorizerOutput(List<CatalogAuthorizerClient.CatalogAuthorizerResponse> responses) {
    String output = null;
    ObjectMapper mapper = new ObjectMapper();
    try {
      output = mapper.writeValueAsString(responses);
    } catch (JsonProcessingException e) {
      fail();
    }
    return output;
  }

  /**
   * Wraps the actions in a CatalogAuthorizerRequest and serializes it; stubs compare this JSON
   * with the catalog's request, so field names, values and action order must match what the
   * catalog sends.
   */
  private String getAuthorizerInput(List<CatalogAuthorizerClient.CatalogAuthorizerAction> actions) {
    ObjectMapper mapper = new ObjectMapper();
    String json = "";
    try {
      // A serialization failure reaches fail() below, so an empty body is never used for matching.
      json = mapper.writeValueAsString(new CatalogAuthorizerClient.CatalogAuthorizerRequest("", actions));
    } catch (JsonProcessingException e) {
      fail();
    }
    return json;
  }

  /**
   * The constructor takes resource name, CRN suffix, operation name and resource type label, in
   * that order; operation.name() gives the enum constant's name, so ReadCatalog becomes the string
   * ReadCatalog.
   */
  private CatalogAuthorizerClient.CatalogAuthorizerAction getAuthorizerAction(
      String cluster,
      RbacConstants.RbacResourceTypes resourceType,
      String resourceName,
      RbacConstants.RbacOperations operation,
      String crnSuffix) {
    return new CatalogAuthorizerClient.CatalogAuthorizerAction(resourceName,
                                                               crnSuffix,
                                                               operation.name(),
                                                               resourceType.getLabel()
    );
  }
}
