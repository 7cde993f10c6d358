/*
 * Starts an in-process Kafka cluster and a schema registry host for each test, with the catalog
 * extension and its Atlas hook loaded, and stops them afterwards, so every subclass test runs
 * against an empty store. setUp fills the protected fields in order: bootstrapServers and url
 * first, because getSchemaRegistryProperties reads both, then restApp, whose start takes the
 * MetadataRegistry and TenantMetricsService from the hook's Guice injector. Subclasses may
 * override getSchemaRegistryProperties to change the host's settings before it is built. They call
 * sync after a write and before reading the catalog. The static registerAndVerifySchema helpers
 * work against any RestService.
 */
package io.confluent.catalog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.inject.Injector;

import io.confluent.catalog.atlas.repository.graphdb.janus.CfltAtlasJanusGraphDatabase;
import io.confluent.catalog.client.rest.CatalogRestService;
import io.confluent.catalog.hook.SchemaAtlasHook;
import io.confluent.catalog.metrics.TenantMetricsService;
import io.confluent.catalog.storage.MetadataRegistry;
import io.confluent.kafka.schemaregistry.ParsedSchema;
import io.confluent.kafka.schemaregistry.client.rest.RestService;
import io.confluent.kafka.schemaregistry.client.rest.entities.requests.RegisterSchemaRequest;
import io.confluent.kafka.schemaregistry.client.rest.exceptions.RestClientException;
import io.confluent.kafka.schemaregistry.rest.SchemaRegistryConfig;
import io.confluent.kafka.schemaregistry.rest.SchemaRegistryRestApplication;
import io.confluent.kafka.schemaregistry.rest.extensions.SchemaRegistryResourceExtension;
import io.confluent.kafka.schemaregistry.storage.KafkaSchemaRegistry;
import io.kcache.KafkaCacheConfig;

import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Properties;

import kafka.testkit.KafkaClusterTestKit;
import kafka.testkit.TestKitNodes;

import org.apache.atlas.ApplicationProperties;
import org.apache.kafka.common.utils.Utils;
import org.junit.After;
import org.junit.Before;

/**
 * Base of the integration tests: per test, a one-node Kafka cluster (KRaft) in-process and the
 * schema registry host with the catalog extension on a free local port, with a fresh Atlas data
 * directory.
 */
public abstract class DataCatalogTest {

  /**
   * Upper bound for sync; at its 100 ms step that allows about 600 checks of the hook.
   */
  private static final long SYNC_TIMEOUT_MS = 60_000;

  /**
   * Owned by this class and closed in tearDown, after the host that uses it has stopped.
   */
  private KafkaClusterTestKit kafka;
  private Path atlasData;
  /**
   * Base URL of the host, on a port found free in setUp; the listener setting and both REST
   * clients use it.
   */
  private String url;

  protected String bootstrapServers;
  /**
   * Made once per test; a restart goes through stop and start on this same object and its
   * Properties.
   */
  protected RestApp restApp;
  protected CatalogRestService restClient;
  /**
   * Set again by every RestApp.start, so after a restart these refer to the objects of the current
   * host.
   */
  protected MetadataRegistry metadataRegistry;
  protected TenantMetricsService metricsService;
  protected List<SchemaRegistryResourceExtension> resourceExtensions;

  @Before
  public void setUp() throws Exception {
    // The system property named by this constant is cleared, so a value set during an earlier test
    // in the same JVM does not carry over.
    System.clearProperty(DataCatalogResourceExtension.JANUS_GRAPH_BAD_STATE);
    // One combined broker and controller; the internal topics get replication factor 1 because a
    // single broker cannot hold more replicas, and the zero delay lets consumer groups start at
    // once.
    kafka = new KafkaClusterTestKit.Builder(new TestKitNodes.Builder()
        .setCombined(true).setNumBrokerNodes(1).setNumControllerNodes(1).build())
        .setConfigProp("offsets.topic.replication.factor", "1")
        .setConfigProp("transaction.state.log.replication.factor", "1")
        .setConfigProp("group.initial.rebalance.delay.ms", "0")
        .build();
    // format writes the KRaft metadata directories and must come before startup;
    // waitForReadyBrokers blocks until the broker serves, so the host built below can reach it.
    kafka.format();
    kafka.startup();
    kafka.waitForReadyBrokers();
    bootstrapServers = kafka.bootstrapServers();
    // A new directory for each test, holding both the Atlas data and the cache checkpoints;
    // tearDown deletes it.
    atlasData = Files.createTempDirectory("atlas-data");
    // Binding port 0 lets the OS pick a free port; the socket is closed again so the host can
    // listen on that port.
    try (ServerSocket socket = new ServerSocket(0)) {
      url = "http://localhost:" + socket.getLocalPort();
    }
    // Must follow the two lines that set bootstrapServers and url, since the settings read both.
    restApp = new RestApp(getSchemaRegistryProperties());
    restApp.start();
    restClient = new CatalogRestService(url);
  }

  @After
  public void tearDown() throws Exception {
    // Stopping the host may throw; the finally block still releases the graph, the Atlas settings,
    // Kafka and the directory. The null checks cover a setUp that failed before that resource was
    // made.
    try {
      if (restApp != null) {
        restApp.stop();
      }
    } finally {
      // Runs after the host has stopped and before the directory under the graph is deleted.
      CfltAtlasJanusGraphDatabase.unload();
      // Atlas resolves its settings once per JVM; the next test's atlas.data must be read anew
      ApplicationProperties.forceReload();
      if (kafka != null) {
        kafka.close();
      }
      if (atlasData != null) {
        Utils.delete(atlasData.toFile());
      }
    }
  }

  /**
   * The host's settings, a new object on each call: the catalog with its hook, Atlas data and
   * cache checkpoints in this test's directory, at most 10 tag defs per tenant and the entity
   * write APIs on.
   */
  protected Properties getSchemaRegistryProperties() {
    Properties props = new Properties();
    props.put(SchemaRegistryConfig.LISTENERS_CONFIG, url);
    props.put(SchemaRegistryConfig.KAFKASTORE_BOOTSTRAP_SERVERS_CONFIG, bootstrapServers);
    props.put(SchemaRegistryConfig.RESOURCE_EXTENSION_CONFIG,
        DataCatalogResourceExtension.class.getName());
    props.put(SchemaRegistryConfig.KAFKASTORE_UPDATE_HANDLERS_CONFIG,
        SchemaAtlasHook.class.getName());
    props.put(DataCatalogConfig.CATALOG_ENABLE_CONFIG, "true");
    props.put(DataCatalogConfig.ATLAS_DATA_CONFIG, atlasData.toString());
    // the catalog's record-log cache keeps its offsets here, not in a /tmp shared across runs
    props.put(KafkaCacheConfig.KAFKACACHE_CHECKPOINT_DIR_CONFIG, atlasData.toString());
    props.put(DataCatalogConfig.CATALOG_TENANT_MAX_TAGDEFS_CONFIG, "10");
    props.put(DataCatalogConfig.CATALOG_ENTITY_WRITE_APIS_ENABLE_CONFIG, "true");
    return props;
  }

  /**
   * Waits until the catalog has mirrored everything the registry has written. The hook is looked
   * up on each poll, since the host may have been restarted.
   */
  protected void sync() throws InterruptedException {
    long deadline = System.currentTimeMillis() + SYNC_TIMEOUT_MS;
    // Polls every 100 ms; once the deadline passes the assert fails the test, so a catalog that
    // never catches up ends the test after about 60 s instead of hanging it.
    while (!hook().synced()) {
      assertTrue("The catalog did not sync within " + SYNC_TIMEOUT_MS + " ms",
          System.currentTimeMillis() < deadline);
      Thread.sleep(100);
    }
  }

  private SchemaAtlasHook hook() {
    // The hook is found in the registry's properties under SchemaAtlasHook.KEY; with no entry
    // there, Properties.get gives null.
    return (SchemaAtlasHook) restApp.schemaRegistry().properties().get(SchemaAtlasHook.KEY);
  }

  /**
   * Wraps plain text and a type in a RegisterSchemaRequest and runs the check below.
   */
  public static void registerAndVerifySchema(RestService restService, String schemaString,
                                             String schemaType, int expectedId, String subject)
      throws IOException, RestClientException {
    RegisterSchemaRequest request = new RegisterSchemaRequest();
    request.setSchema(schemaString);
    request.setSchemaType(schemaType);
    registerAndVerifySchema(restService, request, expectedId, subject);
  }

  /**
   * The same check for a ParsedSchema, which RegisterSchemaRequest's constructor turns into a
   * request.
   */
  public static void registerAndVerifySchema(RestService restService, ParsedSchema schema,
                                             int expectedId, String subject)
      throws IOException, RestClientException {
    registerAndVerifySchema(restService, new RegisterSchemaRequest(schema), expectedId, subject);
  }

  /**
   * Registers the schema, which must get the expected id and read back as sent.
   */
  public static void registerAndVerifySchema(RestService restService,
                                             RegisterSchemaRequest request, int expectedId,
                                             String subject)
      throws IOException, RestClientException {
    // Registers with normalize false; the second assert compares the text sent with the text
    // returned for the id, so it fails if the registry hands the schema back in another form.
    assertEquals("Registering a new schema should succeed", expectedId,
        restService.registerSchema(request, subject, false).getId());
    assertEquals("Registered schema should be found", request.getSchema(),
        restService.getId(expectedId).getSchemaString());
  }

  /**
   * The host, built anew from prop on each start and always on the same URL.
   */
  public class RestApp {
    /**
     * Reused by every start, so a change made to it takes effect at the next restart.
     */
    public final Properties prop;
    public final RestService restClient;
    /**
     * Replaced by each start; stop acts on the most recent one.
     */
    public SchemaRegistryRestApplication restApp;

    RestApp(Properties prop) {
      this.prop = prop;
      // Plain schema registry client on the same URL as the catalog client.
      this.restClient = new RestService(url);
    }

    public void start() throws Exception {
      restApp = new SchemaRegistryRestApplication(prop);
      restApp.start();
      // Writes the outer test's fields, so they always reflect the latest start.
      resourceExtensions = restApp.resourceExtensions();
      // hook() reads the running registry's properties, so this must come after restApp.start().
      Injector injector = hook().getInjector();
      metadataRegistry = injector.getInstance(MetadataRegistry.class);
      metricsService = injector.getInstance(TenantMetricsService.class);
    }

    public void stop() throws Exception {
      restApp.stop();
    }

    public KafkaSchemaRegistry schemaRegistry() {
      return restApp.schemaRegistry();
    }
  }
}
