/*
 * Defines the data catalog's settings by adding Atlas and catalog keys to the Schema Registry's
 * base ConfigDef, each with a type, a default, an importance and a doc string. A caller builds an
 * instance from a properties file path or from a Properties object, and both paths end by handing
 * the props and the extended ConfigDef to the SchemaRegistryConfig constructor. After
 * construction, the typed accessors read values back by key through the inherited getString,
 * getInt, getLong, getBoolean and getList calls. The ConfigDef is a static field built once when
 * the class loads, so every instance shares the same definitions.
 */
package io.confluent.catalog;

import io.confluent.kafka.schemaregistry.rest.SchemaRegistryConfig;
import io.confluent.rest.RestConfigException;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.List;
import java.util.Properties;

import org.apache.kafka.common.config.ConfigDef;
import org.apache.kafka.common.config.ConfigDef.Importance;
import org.apache.kafka.common.config.ConfigDef.Type;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DataCatalogConfig extends SchemaRegistryConfig {

  private static final Logger log = LoggerFactory.getLogger(DataCatalogConfig.class);

  /**
   * Both Atlas directory keys are STRING with a null default, so atlasHome() and atlasData()
   * return null unless the props set them.
   */
  public static final String ATLAS_HOME_CONFIG = "atlas.home";
  public static final String ATLAS_DATA_CONFIG = "atlas.data";

  /**
   * The master switch is BOOLEAN with default false. The other keys in this group set the metadata
   * topic, the subject exclusions, the thread and queue sizes, the per-tenant tag limit, and two
   * LIST keys naming legacy definitions to delete.
   */
  public static final String CATALOG_ENABLE_CONFIG = "catalog.enable";
  public static final String CATALOG_TOPIC_CONFIG = "catalog.topic";
  /**
   * This is a LIST key, so a value such as "a,b" is split on commas by ConfigDef into a List of
   * two strings before catalogExcludeSubjects() returns it.
   */
  public static final String CATALOG_EXCLUDE_SUBJECTS_CONFIG = "catalog.exclude.subjects";
  public static final String CATALOG_NUM_THREADS_CONFIG = "catalog.num.threads";
  public static final String CATALOG_METRICS_NUM_THREADS_CONFIG = "catalog.metrics.num.threads";
  public static final String CATALOG_MAX_QUEUE_SIZE_CONFIG = "catalog.max.queue.size";
  public static final String CATALOG_TENANT_MAX_TAGDEFS_CONFIG = "catalog.tenant.max.tagdefs";
  public static final String CATALOG_DELETE_TYPEDEFS_CONFIG = "catalog.delete.typedefs";
  public static final String CATALOG_DELETE_ATTRDEFS_CONFIG = "catalog.delete.attrdefs";

  /**
   * These keys limit GraphQL queries by field complexity, nesting depth and timeout, and set the
   * size of the fetch thread pool. All four are INT keys with the defaults declared below.
   */
  public static final String CATALOG_GRAPHQL_MAX_COMPLEXITY_CONFIG
      = "catalog.graphql.max.complexity";
  public static final String CATALOG_GRAPHQL_MAX_DEPTH_CONFIG = "catalog.graphql.max.depth";
  public static final String CATALOG_GRAPHQL_TIMEOUT_MS_CONFIG = "catalog.graphql.timeout.ms";
  public static final String CATALOG_GRAPHQL_NUM_THREADS_CONFIG = "catalog.graphql.num.threads";

  /**
   * These keys configure the ingestor: an on/off switch, a comma-separated topic LIST, batch size
   * and commit timeout, and cache size and TTL.
   */
  public static final String CATALOG_INGESTOR_ENABLE_CONFIG = "catalog.ingestor.enable";
  public static final String CATALOG_INGESTOR_TOPICS_CONFIG = "catalog.ingestor.topics";
  public static final String CATALOG_INGESTOR_BATCH_SIZE_CONFIG = "catalog.ingestor.batch.size";
  /**
   * This key is declared as Type.LONG although its default constant is an int. ConfigDef widens an
   * Integer default to Long when parsing, so getCatalogIngestorBatchTimeoutMs() can read it with
   * getLong.
   */
  public static final String CATALOG_INGESTOR_BATCH_TIMEOUT_MS_CONFIG =
      "catalog.ingestor.batch.timeout.ms";
  public static final String CATALOG_INGESTOR_CACHE_MAX_SIZE_CONFIG =
      "catalog.ingestor.cache.max.size";
  public static final String CATALOG_INGESTOR_CACHE_TTL_SEC_CONFIG =
      "catalog.ingestor.cache.ttl.sec";
  /**
   * The names of this key and the next lack the _CONFIG suffix, but they are property keys like
   * the others and are looked up the same way.
   */
  public static final String CATALOG_INGESTOR_MAX_POLL_INTERVAL_MS =
      "catalog.ingestor.max.poll.interval.ms";
  public static final String CATALOG_INGESTOR_SHUTDOWN_TIMEOUT_MS =
      "catalog.ingestor.shutdown.timeout.ms";
  /**
   * The cluster and topic reconciliation switches are separate BOOLEAN keys, both false by
   * default, and they share one cache size and TTL pair.
   */
  public static final String CATALOG_RECONCILIATION_CLUSTER_ENABLE_CONFIG =
      "catalog.reconciliation.cluster.enable";
  public static final String CATALOG_RECONCILIATION_TOPIC_ENABLE_CONFIG =
      "catalog.reconciliation.topic.enable";
  public static final String CATALOG_RECONCILIATION_CACHE_MAX_SIZE_CONFIG =
      "catalog.reconciliation.cache.max.size";
  public static final String CATALOG_RECONCILIATION_CACHE_TTL_SEC_CONFIG =
      "catalog.reconciliation.cache.ttl.sec";
  /**
   * This key turns on the entity create, update and delete APIs. The two keys after it say which
   * attributes an update may change: an explicit LIST of names, and a STRING prefix.
   */
  public static final String CATALOG_ENTITY_WRITE_APIS_ENABLE_CONFIG =
      "catalog.entity.write.apis.enable";
  public static final String CATALOG_ENTITY_MODIFIABLE_ATTRS_CONFIG =
      "catalog.entity.modifiable.attrs";
  public static final String CATALOG_ENTITY_MODIFIABLE_ATTRS_PREFIX_CONFIG =
            "catalog.entity.modifiable.attrs.prefix";
  /**
   * The RBAC switch and the authorizer class name are separate keys. The class name is read as a
   * plain STRING, and nothing in this class loads or checks it.
   */
  public static final String CATALOG_RBAC_ENABLE_CONFIG = "catalog.rbac.enable";
  public static final String CATALOG_RBAC_AUTHORIZER_CLASS_CONFIG =
      "catalog.rbac.authorizer.class";
  /**
   * The retry count and the wait between retries are both INT keys. The wait is in milliseconds,
   * so the defaults give 3 retries spaced 1000 ms apart.
   */
  public static final String CATALOG_MAX_RETRIES_CONFIG = "catalog.max.retries";
  public static final String CATALOG_RETRIES_WAIT_MS_CONFIG = "catalog.retries.wait.ms";

  /**
   * These keys configure notifications: an on/off switch, a host-name prefix that picks which host
   * sends them, and two topic names. The topic defaults are written inline in the ConfigDef below
   * rather than as constants.
   */
  public static final String CATALOG_NOTIFICATIONS_ENABLE_CONFIG =
      "catalog.notifications.enable";

  public static final String CATALOG_NOTIFICATIONS_DESIGNATED_HOST_PREFIX_CONFIG =
          "catalog.notifications.designated.host";

  public static final String CATALOG_NOTIFICATIONS_TOPIC =
          "catalog.notifications.topic";
  public static final String CATALOG_NOTIFICATIONS_HOOK_TOPIC =
          "catalog.notifications.hook.topic";

  /**
   * This BOOLEAN key, false by default, is exposed through
   * useAtlasIndexQueryToFindEntityByUniqueAttr().
   */
  public static final String CATALOG_USE_INDEX_QUERY_TO_FIND_ENTITY_BY_UNIQUE_ATTRIBUTES =
      "catalog.use.index.query.unique.attr";

  /**
   * The defaults below are written as products for readability. For example, 100 * 1000 gives
   * 100000 queue entries, and 30 * 1000 gives a 30000 ms GraphQL timeout, which is 30 seconds.
   */
  protected static final String CATALOG_TOPIC_DEFAULT = "_catalog";
  protected static final int CATALOG_NUM_THREADS_DEFAULT = 10;
  protected static final int CATALOG_METRICS_NUM_THREADS_DEFAULT = 5;
  /**
   * The doc string calls this a per-thread limit. At the defaults, 10 indexing threads times
   * 100000 entries each would allow up to 1,000,000 queued items in total.
   */
  protected static final int CATALOG_MAX_QUEUE_SIZE_DEFAULT = 100 * 1000;
  protected static final int CATALOG_TENANT_MAX_TAGDEFS_DEFAULT = 1000;

  protected static final int CATALOG_GRAPHQL_MAX_COMPLEXITY_DEFAULT = 200;
  protected static final int CATALOG_GRAPHQL_MAX_DEPTH_DEFAULT = 20;
  protected static final int CATALOG_GRAPHQL_TIMEOUT_MS_DEFAULT = 30 * 1000;
  protected static final int CATALOG_GRAPHQL_NUM_THREADS_DEFAULT = 10;

  /**
   * The ingestor defaults trace as follows: 5 * 1000 = 5000 ms for the batch timeout, 10 * 1000 =
   * 10000 cache entries, and 10 * 60 = 600 seconds of cache TTL, which is 10 minutes. The 300000
   * ms poll interval is 5 minutes.
   */
  protected static final int CATALOG_INGESTOR_BATCH_SIZE_DEFAULT = 500;
  protected static final int CATALOG_INGESTOR_BATCH_TIMEOUT_MS_DEFAULT = 5 * 1000;
  protected static final int CATALOG_INGESTOR_CACHE_MAX_SIZE_DEFAULT = 10 * 1000;
  protected static final int CATALOG_INGESTOR_CACHE_TTL_SEC_DEFAULT = 10 * 60;
  protected static final int CATALOG_INGESTOR_MAX_POLL_INTERVAL_MS_DEFAULT = 300000;

  /**
   * 180000 ms is a 3 minute shutdown timeout. The reconciliation cache TTL of 3 * 60 works out to
   * 180 seconds, and that cache holds 1000 entries.
   */
  protected static final int CATALOG_INGESTOR_SHUTDOWN_TIMEOUT_MS_DEFAULT = 180000;
  protected static final int CATALOG_RECONCILIATION_CACHE_MAX_SIZE_DEFAULT = 1000;
  protected static final int CATALOG_RECONCILIATION_CACHE_TTL_SEC_DEFAULT = 3 * 60;
  /**
   * Because the key is declared as Type.LIST, this comma-separated default is parsed into a list
   * of three attribute names: description, owner and ownerEmail.
   */
  protected static final String CATALOG_ENTITY_MODIFIABLE_ATTRS_DEFAULT =
      "description,owner,ownerEmail";
  protected static final String CATALOG_ENTITY_MODIFIABLE_ATTRS_PREFIX_DEFAULT = "__";

  protected static final int CATALOG_MAX_RETRIES_DEFAULT = 3;
  protected static final int CATALOG_RETRIES_WAIT_MS_DEFAULT = 1000;

  /**
   * The doc strings in this block are passed as the last argument of each define call. ConfigDef
   * keeps them as the description of each key; they do not affect parsing.
   */
  protected static final String ATLAS_HOME_DOC = "The Atlas home directory.";
  protected static final String ATLAS_DATA_DOC = "The Atlas data directory.";
  protected static final String CATALOG_ENABLE_DOC = "Whether to enable the catalog.";
  protected static final String CATALOG_TOPIC_DOC = "The topic for catalog metadata.";
  protected static final String CATALOG_EXCLUDE_SUBJECTS_DOC
      = "Subjects to exclude from the catalog.";
  protected static final String CATALOG_NUM_THREADS_DOC
      = "The number of catalog indexing threads.";
  protected static final String CATALOG_METRICS_NUM_THREADS_DOC
      = "The number of threads for updating catalog metrics.";
  protected static final String CATALOG_MAX_QUEUE_SIZE_DOC = "The maximum queue size per thread.";
  protected static final String CATALOG_TENANT_MAX_TAGDEFS_DOC
      = "The maximum number of tag definitions per tenant.";
  protected static final String CATALOG_DELETE_TYPEDEFS_DOC = "Legacy typeDefs to be deleted.";
  protected static final String CATALOG_DELETE_ATTRDEFS_DOC = "Legacy attrDefs to be deleted.";

  protected static final String CATALOG_GRAPHQL_MAX_COMPLEXITY_DOC =
      "The maximum complexity of the fields for a GraphQL query.";
  protected static final String CATALOG_GRAPHQL_MAX_DEPTH_DOC =
      "The maximum depth for a GraphQL query.";
  protected static final String CATALOG_GRAPHQL_TIMEOUT_MS_DOC =
      "The timeout in ms for a GraphQL query.";
  protected static final String CATALOG_GRAPHQL_NUM_THREADS_DOC =
      "The number of threads fetching data for a GraphQL query.";

  protected static final String CATALOG_INGESTOR_ENABLE_DOC =
      "Whether to enable the catalog ingestor.";
  protected static final String CATALOG_INGESTOR_TOPICS_DOC =
      "A comma separated list of topics for the catalog ingestor.";
  protected static final String CATALOG_INGESTOR_BATCH_SIZE_DOC =
      "Batch size for the ingestion.";
  protected static final String CATALOG_INGESTOR_BATCH_TIMEOUT_MS_DOC =
      "The timeout for committing the batch during ingestion.";
  protected static final String CATALOG_INGESTOR_CACHE_MAX_SIZE_DOC =
      "Maximum size for the ingestor cache.";
  protected static final String CATALOG_INGESTOR_CACHE_TTL_SEC_DOC =
      "The TTL in seconds for the ingestor cache.";
  protected static final String CATALOG_INGESTOR_MAX_POLL_INTERVAL_MS_DOC =
            "Maximum delay between two calls of poll().";
  protected static final String CATALOG_INGESTOR_SHUTDOWN_TIMEOUT_MS_DOC =
              "The timeout for shutting down kstreams in catalog ingestor.";
  protected static final String CATALOG_RECONCILIATION_CLUSTER_ENABLE_DOC
      = "Whether to enable the catalog reconciliation for cluster metadata.";
  protected static final String CATALOG_RECONCILIATION_TOPIC_ENABLE_DOC
      = "Whether to enable the catalog reconciliation for topic metadata.";
  protected static final String CATALOG_RECONCILIATION_CACHE_MAX_SIZE_DOC =
      "Maximum size for the reconciliation cache.";
  protected static final String CATALOG_RECONCILIATION_CACHE_TTL_SEC_DOC =
      "The TTL in seconds for the reconciliation cache.";

  protected static final String CATALOG_ENTITY_WRITE_APIS_DOC =
      "Whether to enable APIs to create, update, and delete entities.";
  protected static final String CATALOG_ENTITY_MODIFIABLE_ATTRS_DOC =
      "The entity attributes that can be modified during an update.";
  /**
   * The doc string says that when both the attribute list and the prefix are set, the union of the
   * two applies. No code in this class combines them; it only returns each value separately.
   */
  protected static final String CATALOG_ENTITY_MODIFIABLE_ATTRS_PREFIX_DOC =
          "The prefix of entity attributes that can be modified during an update. If both " +
                  "`catalog.entity.modifiable.attrs` and `__` are set, the union of these two configs " +
                  "will be applied.";
  protected static final String CATALOG_RBAC_ENABLE_DOC =
      "Whether to enable RBAC for catalog.";
  protected static final String CATALOG_RBAC_AUTHORIZER_CLASS_DOC =
      "Authorizer class name for rbac catalog.";
  protected static final String CATALOG_NOTIFICATIONS_ENABLE_DOC =
          "Whether to enable notifications for catalog.";
  protected static final String CATALOG_NOTIFICATIONS_DESIGNATED_HOST_PREFIX_DOC =
          "Host matching this prefix will send the notifications. Typically schema-registry-0";
  protected static final String CATALOG_NOTIFICATIONS_TOPIC_DOC =
          "Topic for catalog notifications";
  protected static final String CATALOG_NOTIFICATIONS_HOOK_TOPIC_DOC =
          "Catalog hook topic. Currently not in use";
  protected static final String CATALOG_MAX_RETRIES_DOC =
      "Maximum number of times to retry catalog operations.";
  protected static final String CATALOG_RETRIES_WAIT_MS_DOC =
      "Time in milliseconds to wait before each retry.";

  protected static final String CATALOG_USE_INDEX_QUERY_TO_FIND_ENTITY_BY_UNIQUE_ATTRIBUTES_DOC =
      "Whether to use index query to find entity by unique attributes in Atlas.";
  /**
   * The ConfigDef starts from baseSchemaRegistryConfigDef(), so every Schema Registry key stays
   * valid, and then each chained define call adds one catalog key to the same instance. ConfigDef
   * throws if a name is defined twice, so a new key that clashes with a base key fails when the
   * class loads. That failure happens during static initialization, so the class itself becomes
   * unusable.
   */
  private static final ConfigDef serverConfig = baseSchemaRegistryConfigDef()
      .define(ATLAS_HOME_CONFIG, Type.STRING, null, Importance.HIGH, ATLAS_HOME_DOC)
      .define(ATLAS_DATA_CONFIG, Type.STRING, null, Importance.HIGH, ATLAS_DATA_DOC)
      .define(CATALOG_ENABLE_CONFIG, Type.BOOLEAN, false, Importance.HIGH, CATALOG_ENABLE_DOC)
      .define(CATALOG_TOPIC_CONFIG, Type.STRING, CATALOG_TOPIC_DEFAULT,
              Importance.MEDIUM, CATALOG_TOPIC_DOC)
      .define(CATALOG_EXCLUDE_SUBJECTS_CONFIG, Type.LIST, "", Importance.LOW,
              CATALOG_EXCLUDE_SUBJECTS_DOC)
      .define(CATALOG_NUM_THREADS_CONFIG, Type.INT, CATALOG_NUM_THREADS_DEFAULT,
              Importance.LOW, CATALOG_NUM_THREADS_DOC)
      .define(CATALOG_METRICS_NUM_THREADS_CONFIG, Type.INT, CATALOG_METRICS_NUM_THREADS_DEFAULT,
              Importance.LOW, CATALOG_METRICS_NUM_THREADS_DOC)
      .define(CATALOG_MAX_QUEUE_SIZE_CONFIG, Type.INT, CATALOG_MAX_QUEUE_SIZE_DEFAULT,
              Importance.LOW, CATALOG_MAX_QUEUE_SIZE_DOC)
      .define(CATALOG_TENANT_MAX_TAGDEFS_CONFIG, Type.INT,
              CATALOG_TENANT_MAX_TAGDEFS_DEFAULT, Importance.LOW,
              CATALOG_TENANT_MAX_TAGDEFS_DOC)
      .define(CATALOG_DELETE_TYPEDEFS_CONFIG, Type.LIST, "", Importance.LOW,
              CATALOG_DELETE_TYPEDEFS_DOC)
      .define(CATALOG_DELETE_ATTRDEFS_CONFIG, Type.LIST, "", Importance.LOW,
              CATALOG_DELETE_ATTRDEFS_DOC)
      .define(CATALOG_GRAPHQL_MAX_COMPLEXITY_CONFIG, Type.INT,
              CATALOG_GRAPHQL_MAX_COMPLEXITY_DEFAULT, Importance.LOW,
              CATALOG_GRAPHQL_MAX_COMPLEXITY_DOC)
      .define(CATALOG_GRAPHQL_MAX_DEPTH_CONFIG, Type.INT, CATALOG_GRAPHQL_MAX_DEPTH_DEFAULT,
              Importance.LOW, CATALOG_GRAPHQL_MAX_DEPTH_DOC)
      .define(CATALOG_GRAPHQL_TIMEOUT_MS_CONFIG, Type.INT, CATALOG_GRAPHQL_TIMEOUT_MS_DEFAULT,
              Importance.LOW, CATALOG_GRAPHQL_TIMEOUT_MS_DOC)
      .define(CATALOG_GRAPHQL_NUM_THREADS_CONFIG, Type.INT, CATALOG_GRAPHQL_NUM_THREADS_DEFAULT,
              Importance.LOW, CATALOG_GRAPHQL_NUM_THREADS_DOC)
      .define(CATALOG_INGESTOR_ENABLE_CONFIG, Type.BOOLEAN, false, Importance.HIGH,
              CATALOG_INGESTOR_ENABLE_DOC)
      .define(CATALOG_INGESTOR_TOPICS_CONFIG, Type.LIST, "", Importance.MEDIUM,
              CATALOG_INGESTOR_TOPICS_DOC)
      .define(CATALOG_INGESTOR_BATCH_SIZE_CONFIG, Type.INT, CATALOG_INGESTOR_BATCH_SIZE_DEFAULT,
              Importance.LOW, CATALOG_INGESTOR_BATCH_SIZE_DOC)
      .define(CATALOG_INGESTOR_BATCH_TIMEOUT_MS_CONFIG, Type.LONG,
              CATALOG_INGESTOR_BATCH_TIMEOUT_MS_DEFAULT, Importance.LOW,
              CATALOG_INGESTOR_BATCH_TIMEOUT_MS_DOC)
      .define(CATALOG_INGESTOR_CACHE_MAX_SIZE_CONFIG, Type.INT,
              CATALOG_INGESTOR_CACHE_MAX_SIZE_DEFAULT, Importance.LOW,
              CATALOG_INGESTOR_CACHE_MAX_SIZE_DOC)
      .define(CATALOG_INGESTOR_CACHE_TTL_SEC_CONFIG, Type.INT,
              CATALOG_INGESTOR_CACHE_TTL_SEC_DEFAULT, Importance.LOW,
              CATALOG_INGESTOR_CACHE_TTL_SEC_DOC)
      .define(CATALOG_INGESTOR_MAX_POLL_INTERVAL_MS, Type.INT,
              CATALOG_INGESTOR_MAX_POLL_INTERVAL_MS_DEFAULT, Importance.LOW,
              CATALOG_INGESTOR_MAX_POLL_INTERVAL_MS_DOC)
      .define(CATALOG_INGESTOR_SHUTDOWN_TIMEOUT_MS, Type.INT,
              CATALOG_INGESTOR_SHUTDOWN_TIMEOUT_MS_DEFAULT, Importance.LOW,
              CATALOG_INGESTOR_SHUTDOWN_TIMEOUT_MS_DOC)
      .define(CATALOG_RECONCILIATION_CLUSTER_ENABLE_CONFIG, Type.BOOLEAN,
              false, Importance.LOW,
              CATALOG_RECONCILIATION_CLUSTER_ENABLE_DOC)
      .define(CATALOG_RECONCILIATION_TOPIC_ENABLE_CONFIG, Type.BOOLEAN,
              false, Importance.LOW,
              CATALOG_RECONCILIATION_TOPIC_ENABLE_DOC)
      .define(CATALOG_RECONCILIATION_CACHE_MAX_SIZE_CONFIG, Type.INT,
              CATALOG_RECONCILIATION_CACHE_MAX_SIZE_DEFAULT, Importance.LOW,
              CATALOG_RECONCILIATION_CACHE_MAX_SIZE_DOC)
      .define(CATALOG_RECONCILIATION_CACHE_TTL_SEC_CONFIG, Type.INT,
              CATALOG_RECONCILIATION_CACHE_TTL_SEC_DEFAULT, Importance.LOW,
              CATALOG_RECONCILIATION_CACHE_TTL_SEC_DOC)
      .define(CATALOG_ENTITY_WRITE_APIS_ENABLE_CONFIG, Type.BOOLEAN, false, Importance.LOW,
              CATALOG_ENTITY_WRITE_APIS_DOC)
      .define(CATALOG_ENTITY_MODIFIABLE_ATTRS_CONFIG, Type.LIST,
              CATALOG_ENTITY_MODIFIABLE_ATTRS_DEFAULT, Importance.LOW,
              CATALOG_ENTITY_MODIFIABLE_ATTRS_DOC)
                .define(CATALOG_ENTITY_MODIFIABLE_ATTRS_PREFIX_CONFIG, Type.STRING,
                    CATALOG_ENTITY_MODIFIABLE_ATTRS_PREFIX_DEFAULT, Importance.LOW,
                    CATALOG_ENTITY_MODIFIABLE_ATTRS_PREFIX_DOC)
      .define(CATALOG_RBAC_ENABLE_CONFIG, Type.BOOLEAN, false, Importance.LOW,
              CATALOG_RBAC_ENABLE_DOC)
      .define(CATALOG_RBAC_AUTHORIZER_CLASS_CONFIG, Type.STRING, "", Importance.LOW,
              CATALOG_RBAC_AUTHORIZER_CLASS_DOC)
      .define(CATALOG_MAX_RETRIES_CONFIG, Type.INT, CATALOG_MAX_RETRIES_DEFAULT, Importance.LOW,
              CATALOG_MAX_RETRIES_DOC)
      .define(CATALOG_RETRIES_WAIT_MS_CONFIG, Type.INT, CATALOG_RETRIES_WAIT_MS_DEFAULT,
              Importance.LOW, CATALOG_RETRIES_WAIT_MS_DOC)
      .define(CATALOG_NOTIFICATIONS_ENABLE_CONFIG, Type.BOOLEAN, false, Importance.LOW,
              CATALOG_NOTIFICATIONS_ENABLE_DOC)
      .define(CATALOG_NOTIFICATIONS_DESIGNATED_HOST_PREFIX_CONFIG, Type.STRING, "",
              Importance.LOW, CATALOG_NOTIFICATIONS_DESIGNATED_HOST_PREFIX_DOC)
      .define(CATALOG_NOTIFICATIONS_TOPIC, Type.STRING, "_confluent-catalog-entities",
              Importance.LOW, CATALOG_NOTIFICATIONS_TOPIC_DOC)
      .define(CATALOG_NOTIFICATIONS_HOOK_TOPIC, Type.STRING, "_confluent-catalog-hooks",
              Importance.LOW, CATALOG_NOTIFICATIONS_HOOK_TOPIC_DOC)
      .define(CATALOG_USE_INDEX_QUERY_TO_FIND_ENTITY_BY_UNIQUE_ATTRIBUTES, Type.BOOLEAN,
              false, Importance.LOW, CATALOG_USE_INDEX_QUERY_TO_FIND_ENTITY_BY_UNIQUE_ATTRIBUTES_DOC);

  /**
   * Loads a properties file for the String constructor. A null path returns an empty Properties
   * object, so every catalog key then takes its declared default.
   */
  private static Properties getPropsFromFile(String propsFile) throws RestConfigException {
    Properties props = new Properties();
    if (propsFile == null) {
      return props;
    }
    // Try-with-resources closes the stream even when load fails. Properties.load on an InputStream
    // reads the file as ISO 8859-1, so other characters must be written as unicode escapes.
    try (FileInputStream propStream = new FileInputStream(propsFile)) {
      props.load(propStream);
    } catch (IOException e) {
      throw new RestConfigException("Couldn't load properties from " + propsFile, e);
    }
    return props;
  }

  /**
   * The file has to be read in a static helper because this(...) must be the first statement in a
   * constructor. The props are therefore loaded before the delegation to the Properties
   * constructor.
   */
  public DataCatalogConfig(String propsFile) throws RestConfigException {
    this(getPropsFromFile(propsFile));
  }

  /**
   * Both constructors end here, passing the shared static ConfigDef together with the caller's
   * props to SchemaRegistryConfig. The accessors below depend on that ConfigDef to turn each key
   * into its declared type.
   */
  public DataCatalogConfig(Properties props) throws RestConfigException {
    super(serverConfig, props);
  }

  /**
   * May return null, since the key's declared default is null; callers building paths from this
   * value need the key to be set.
   */
  public String atlasHome() {
    return getString(ATLAS_HOME_CONFIG);
  }

  public String atlasData() {
    return getString(ATLAS_DATA_CONFIG);
  }

  /**
   * Returns the master catalog switch, which is false unless the props set it to true.
   */
  public boolean isCatalogEnabled() {
    return getBoolean(CATALOG_ENABLE_CONFIG);
  }

  public String catalogTopic() {
    return getString(CATALOG_TOPIC_CONFIG);
  }

  /**
   * The returned list comes from ConfigDef's comma splitting of the raw value, with surrounding
   * whitespace trimmed from each entry.
   */
  public List<String> catalogExcludeSubjects() {
    return getList(CATALOG_EXCLUDE_SUBJECTS_CONFIG);
  }

  /**
   * The indexing thread count defaults to 10. No lower bound is declared, so zero or a negative
   * value is passed through unchanged.
   */
  public int catalogNumThreads() {
    return getInt(CATALOG_NUM_THREADS_CONFIG);
  }

  public int catalogMetricsNumThreads() {
    return getInt(CATALOG_METRICS_NUM_THREADS_CONFIG);
  }

  /**
   * The default per-thread queue limit is 100000 entries, and no range validator is declared for
   * it.
   */
  public int catalogMaxQueueSize() {
    return getInt(CATALOG_MAX_QUEUE_SIZE_CONFIG);
  }

  public int catalogTenantMaxTagDefs() {
    return getInt(CATALOG_TENANT_MAX_TAGDEFS_CONFIG);
  }

  /**
   * Both delete lists are LIST keys that default to no entries. They are returned as parsed and
   * are not checked against any known definitions here.
   */
  public List<String> catalogDeleteTypeDefs() {
    return getList(CATALOG_DELETE_TYPEDEFS_CONFIG);
  }

  public List<String> catalogDeleteAttrDefs() {
    return getList(CATALOG_DELETE_ATTRDEFS_CONFIG);
  }

  /**
   * The four GraphQL getters return the limits defined above. The defaults are a complexity of
   * 200, a depth of 20, a timeout of 30000 ms and 10 threads.
   */
  public int catalogGraphQLMaxComplexity() {
    return getInt(CATALOG_GRAPHQL_MAX_COMPLEXITY_CONFIG);
  }

  public int catalogGraphQLMaxDepth() {
    return getInt(CATALOG_GRAPHQL_MAX_DEPTH_CONFIG);
  }

  public int catalogGraphQLTimeoutMs() {
    return getInt(CATALOG_GRAPHQL_TIMEOUT_MS_CONFIG);
  }

  public int catalogGraphQLNumThreads() {
    return getInt(CATALOG_GRAPHQL_NUM_THREADS_CONFIG);
  }

  /**
   * Returns the ingestor switch. It is a separate key from the master catalog switch, and this
   * class does not tie the two together.
   */
  public boolean isCatalogIngestorEnabled() {
    return getBoolean(CATALOG_INGESTOR_ENABLE_CONFIG);
  }

  public int getCatalogIngestorBatchSize() {
    return getInt(CATALOG_INGESTOR_BATCH_SIZE_CONFIG);
  }

  /**
   * This is the only accessor that uses getLong, matching the key's Type.LONG declaration. Reading
   * this key with getInt would fail, because the parsed value is a Long.
   */
  public long getCatalogIngestorBatchTimeoutMs() {
    return getLong(CATALOG_INGESTOR_BATCH_TIMEOUT_MS_CONFIG);
  }

  public int getCatalogIngestorCacheMaxSize() {
    return getInt(CATALOG_INGESTOR_CACHE_MAX_SIZE_CONFIG);
  }

  /**
   * The TTL is in seconds, not milliseconds; the default of 600 means ten minutes.
   */
  public int getCatalogIngestorCacheTtlSec() {
    return getInt(CATALOG_INGESTOR_CACHE_TTL_SEC_CONFIG);
  }

  /**
   * The cluster and topic reconciliation flags are read separately, so either one can be on while
   * the other is off.
   */
  public boolean isCatalogReconciliationClusterEnabled() {
    return getBoolean(CATALOG_RECONCILIATION_CLUSTER_ENABLE_CONFIG);
  }

  public boolean isCatalogReconciliationTopicEnabled() {
    return getBoolean(CATALOG_RECONCILIATION_TOPIC_ENABLE_CONFIG);
  }

  public int getCatalogReconciliationCacheMaxSize() {
    return getInt(CATALOG_RECONCILIATION_CACHE_MAX_SIZE_CONFIG);
  }

  /**
   * Like the ingestor cache TTL, this value is in seconds; the default of 180 means three minutes.
   */
  public int getCatalogReconciliationCacheTtlSec() {
    return getInt(CATALOG_RECONCILIATION_CACHE_TTL_SEC_CONFIG);
  }

  public boolean isCatalogEntityWriteApisEnabled() {
    return getBoolean(CATALOG_ENTITY_WRITE_APIS_ENABLE_CONFIG);
  }

  /**
   * Returns the explicit attribute names. The prefix from the next accessor is a separate value,
   * and merging the two is left to the caller.
   */
  public List<String> catalogEntityModifiableAttrs() {
    return getList(CATALOG_ENTITY_MODIFIABLE_ATTRS_CONFIG);
  }

  /**
   * Defaults to two underscores; it is returned as a raw STRING with no trimming or splitting.
   */
  public String catalogEntityModifiableAttrsPrefix() {
    return getString(CATALOG_ENTITY_MODIFIABLE_ATTRS_PREFIX_CONFIG);
  }

  public boolean isCatalogRbacEnabled() {
    return getBoolean(CATALOG_RBAC_ENABLE_CONFIG);
  }

  /**
   * The class name comes back exactly as configured, with no check that the class exists.
   */
  public String getRbacAuthorizerClassName() {
    return getString(CATALOG_RBAC_AUTHORIZER_CLASS_CONFIG);
  }

  /**
   * Together with catalogRetriesWaitMs(), this gives the retry budget. At the defaults that is 3
   * retries spaced 1000 ms apart, or about 3000 ms of waiting in total.
   */
  public int catalogMaxRetries() { return getInt(CATALOG_MAX_RETRIES_CONFIG); }

  public int catalogRetriesWaitMs() { return getInt(CATALOG_RETRIES_WAIT_MS_CONFIG); }

  public boolean isCatalogNotificationsEnabled() {
    return getBoolean(CATALOG_NOTIFICATIONS_ENABLE_CONFIG);
  }

  /**
   * Returns the host prefix that decides which host sends notifications, as the doc string
   * describes.
   */
  public String getCatalogNotificationsDesignatedHostPrefix() {
    return getString(CATALOG_NOTIFICATIONS_DESIGNATED_HOST_PREFIX_CONFIG);
  }

  /**
   * Without an override, this returns "_confluent-catalog-entities", the inline default from the
   * ConfigDef.
   */
  public String getCatalogNotificationsTopic() {
    return getString(CATALOG_NOTIFICATIONS_TOPIC);
  }

  /**
   * Without an override, this returns "_confluent-catalog-hooks".
   */
  public String getCatalogNotificationsHookTopic() {
    return getString(CATALOG_NOTIFICATIONS_HOOK_TOPIC);
  }

  /**
   * The accessor name differs from the key constant's name, but it reads the same
   * catalog.use.index.query.unique.attr key.
   */
  public boolean useAtlasIndexQueryToFindEntityByUniqueAttr() {
    return getBoolean(CATALOG_USE_INDEX_QUERY_TO_FIND_ENTITY_BY_UNIQUE_ATTRIBUTES);
  }
}
