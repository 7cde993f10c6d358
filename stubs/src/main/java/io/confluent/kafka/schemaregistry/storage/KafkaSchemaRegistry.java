/*
 * Stand-in for the schema registry's registry on a Kafka topic: a single node that is always the
 * leader. Schemas are kept in kcache on kafkastore.topic (in memory when no
 * kafkastore.bootstrap.servers is set), with ids from 1 (one id per distinct schema content) and
 * versions per subject. Every class in kafkastore.update.handlers is told of each record.
 */
package io.confluent.kafka.schemaregistry.storage;

import io.confluent.kafka.schemaregistry.ParsedSchema;
import io.confluent.kafka.schemaregistry.SchemaProvider;
import io.confluent.kafka.schemaregistry.avro.AvroSchema;
import io.confluent.kafka.schemaregistry.avro.AvroSchemaProvider;
import io.confluent.kafka.schemaregistry.client.rest.RestService;
import io.confluent.kafka.schemaregistry.client.rest.entities.Metadata;
import io.confluent.kafka.schemaregistry.client.rest.entities.Schema;
import io.confluent.kafka.schemaregistry.client.rest.entities.SchemaReference;
import io.confluent.kafka.schemaregistry.client.rest.entities.requests.ConfigUpdateRequest;
import io.confluent.kafka.schemaregistry.client.rest.entities.requests.RegisterSchemaRequest;
import io.confluent.kafka.schemaregistry.exceptions.InvalidSchemaException;
import io.confluent.kafka.schemaregistry.exceptions.SchemaRegistryException;
import io.confluent.kafka.schemaregistry.exceptions.SchemaRegistryStoreException;
import io.confluent.kafka.schemaregistry.json.JsonSchemaProvider;
import io.confluent.kafka.schemaregistry.protobuf.ProtobufSchemaProvider;
import io.confluent.kafka.schemaregistry.rest.SchemaRegistryConfig;
import io.confluent.kafka.schemaregistry.rest.exceptions.RestInvalidSchemaException;
import io.confluent.kafka.schemaregistry.utils.JacksonMapper;
import io.confluent.kafka.schemaregistry.utils.QualifiedSubject;
import io.confluent.rest.exceptions.RestConstraintViolationException;
import io.confluent.rest.exceptions.RestNotFoundException;
import io.kcache.Cache;
import io.kcache.CacheUpdateHandler;
import io.kcache.KafkaCache;
import io.kcache.KafkaCacheConfig;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.apache.kafka.common.TopicPartition;
import org.apache.kafka.common.metrics.JmxReporter;
import org.apache.kafka.common.metrics.KafkaMetricsContext;
import org.apache.kafka.common.metrics.MetricConfig;
import org.apache.kafka.common.metrics.Metrics;
import org.apache.kafka.common.serialization.Deserializer;
import org.apache.kafka.common.serialization.Serde;
import org.apache.kafka.common.serialization.Serdes;
import org.apache.kafka.common.serialization.Serializer;
import org.apache.kafka.common.utils.Time;
import org.apache.kafka.common.utils.Utils;

public class KafkaSchemaRegistry implements SchemaRegistry {

  public static final String DEFAULT_TENANT = QualifiedSubject.DEFAULT_TENANT;
  public static final String IMPORT_MODE = "IMPORT";
  private static final String GLOBAL = "";

  private final SchemaRegistryConfig config;
  private final Map<String, Object> props = new ConcurrentHashMap<>();
  private final LookupCache<SchemaRegistryKey, SchemaRegistryValue> lookupCache =
      new LookupCache<>();
  private final Map<String, SchemaProvider> providers = new HashMap<>();
  private final List<SchemaUpdateHandler> updateHandlers = new ArrayList<>();
  private final MetricsContainer metricsContainer = new MetricsContainer();
  private final ThreadLocal<String> tenant = ThreadLocal.withInitial(() -> DEFAULT_TENANT);
  private final Map<String, ConfigUpdateRequest> configs = new ConcurrentHashMap<>();
  private final Map<String, String> modes = new ConcurrentHashMap<>();
  private final String identity;
  private final RestService leaderRestService;
  private final Cache<SchemaRegistryKey, SchemaRegistryValue> store;
  private final TopicPartition memoryPartition;
  private final AtomicLong memoryOffset = new AtomicLong();

  public KafkaSchemaRegistry(SchemaRegistryConfig config) {
    this.config = config;
    for (SchemaProvider provider : List.of(new AvroSchemaProvider(), new JsonSchemaProvider(),
        new ProtobufSchemaProvider())) {
      providers.put(provider.schemaType(), provider);
    }
    this.identity = config.getList(SchemaRegistryConfig.LISTENERS_CONFIG).get(0);
    this.leaderRestService = new RestService(identity);
    String topic = config.getString(SchemaRegistryConfig.KAFKASTORE_TOPIC_CONFIG);
    this.memoryPartition = new TopicPartition(topic, 0);
    if (config.getList(SchemaRegistryConfig.KAFKASTORE_BOOTSTRAP_SERVERS_CONFIG).isEmpty()) {
      this.store = lookupCache.store();
    } else {
      Properties cacheProps = new Properties();
      config.originalProperties().forEach((key, value) -> {
        if (((String) key).startsWith("kafkastore.")) {
          cacheProps.put(((String) key).replace("kafkastore.", "kafkacache."), value);
        }
      });
      cacheProps.put(KafkaCacheConfig.KAFKACACHE_TOPIC_CONFIG, topic);
      this.store = new KafkaCache<>(new KafkaCacheConfig(cacheProps),
          serde(SchemaRegistryKey.class), serde(SchemaRegistryValue.class), new StoreHandler(),
          lookupCache.store());
    }
  }

  /**
   * Creates and configures the update handlers, then reads the store; the handlers see every
   * record already in it, then cacheInitialized.
   */
  public void init() throws SchemaRegistryException {
    Map<String, Object> handlerConfigs = new HashMap<>();
    config.originalProperties().forEach((key, value) -> handlerConfigs.put((String) key, value));
    handlerConfigs.put("schemaRegistry", this);
    for (String className :
        config.getList(SchemaRegistryConfig.KAFKASTORE_UPDATE_HANDLERS_CONFIG)) {
      SchemaUpdateHandler handler;
      try {
        handler = Utils.newInstance(className, SchemaUpdateHandler.class);
      } catch (ClassNotFoundException e) {
        throw new SchemaRegistryException("Update handler " + className + " not found", e);
      }
      handler.configure(handlerConfigs);
      updateHandlers.add(handler);
    }
    try {
      store.init();
    } catch (RuntimeException e) {
      throw new SchemaRegistryStoreException("Could not read the schema store", e);
    }
    if (store == lookupCache.store()) {
      updateHandlers.forEach(handler -> handler.cacheInitialized(Collections.emptyMap()));
    }
  }

  @Override
  public SchemaRegistryConfig config() {
    return config;
  }

  @Override
  public Map<String, Object> properties() {
    return props;
  }

  @Override
  public String tenant() {
    return tenant.get();
  }

  /**
   * Sets the tenant seen by this thread's calls (such as parseSchema).
   */
  public void setTenant(String tenant) {
    this.tenant.set(tenant);
  }

  public LookupCache<SchemaRegistryKey, SchemaRegistryValue> getLookupCache() {
    return lookupCache;
  }

  public MetricsContainer getMetricsContainer() {
    return metricsContainer;
  }

  public boolean isLeader() {
    // Always true in this stub, unlike the registry, where only the node that wins leader election
    // returns true.
    return true;
  }

  /**
   * This node's URL, since it is always the leader.
   */
  public String leaderIdentity() {
    return identity;
  }

  public RestService leaderRestService() {
    return leaderRestService;
  }

  /**
   * This node is the leader from the start and stays so: there is no change to report.
   */
  public void addLeaderChangeListener(Consumer<Boolean> listener) {
  }

  public ParsedSchema parseSchema(Schema schema) throws InvalidSchemaException {
    String type = schema.getSchemaType() != null ? schema.getSchemaType() : AvroSchema.TYPE;
    SchemaProvider provider = providers.get(type);
    if (provider == null) {
      throw new InvalidSchemaException("Unknown schema type " + type, null);
    }
    Map<String, String> resolved = new HashMap<>();
    if (schema.getReferences() != null) {
      for (SchemaReference ref : schema.getReferences()) {
        SchemaValue value = (SchemaValue) lookupCache.get(
            new SchemaKey(ref.getSubject(), ref.getVersion()));
        if (value == null) {
          throw new InvalidSchemaException("Reference " + ref.getName() + " to subject "
              + ref.getSubject() + " version " + ref.getVersion() + " not found", null);
        }
        resolved.put(ref.getName(), value.getSchema());
      }
    }
    try {
      return provider.parseSchema(schema, resolved);
    } catch (RuntimeException e) {
      throw new InvalidSchemaException("Invalid schema: " + e.getMessage(), e);
    }
  }

  /**
   * Registers the schema under the subject, or gives the version that already has the same
   * content. The id and version are assigned, unless given: a given version must follow the
   * subject's latest one, and a given id is taken only in IMPORT mode.
   */
  public synchronized Schema register(String subject, RegisterSchemaRequest request)
      throws SchemaRegistryException {
    ConfigUpdateRequest override = configs.getOrDefault(subject, configs.get(GLOBAL));
    Metadata metadata = override != null
        ? Metadata.mergeMetadata(request.getMetadata(), override.getOverrideMetadata())
        : request.getMetadata();
    ParsedSchema parsed;
    try {
      parsed = parseSchema(new Schema(subject, null, null, request.getSchemaType(),
          request.getReferences(), metadata, request.getRuleSet(), request.getSchema()));
    } catch (InvalidSchemaException e) {
      throw new RestInvalidSchemaException(e.getMessage());
    }
    List<SchemaReference> refs = parsed.references() != null && !parsed.references().isEmpty()
        ? parsed.references() : null;
    Schema schema = new Schema(subject, null, null, parsed.schemaType(), refs, parsed.metadata(),
        parsed.ruleSet(), parsed.canonicalString());
    List<SchemaValue> versions = versions(subject);
    for (SchemaValue v : versions) {
      if (!v.isDeleted() && content(v.toSchemaEntity()).equals(content(schema))) {
        return v.toSchemaEntity();
      }
    }
    // Only IMPORT mode is read here, so a subject in READONLY mode still accepts a new schema,
    // unlike the registry, which refuses writes in that mode.
    boolean importing = IMPORT_MODE.equals(getMode(subject));
    int latest = versions.isEmpty() ? 0 : versions.get(versions.size() - 1).getVersion();
    Integer version = request.getVersion();
    if (version == null || version <= 0) {
      version = latest + 1;
    } else if (!importing && version != latest + 1) {
      throw new RestInvalidSchemaException("Version " + version + " is not one more than the"
          + " latest version " + latest + " of subject " + subject);
    }
    Integer id = request.getId();
    if (id != null && id > 0 && !importing) {
      throw new RestConstraintViolationException("Subject " + subject + " is not in "
          + IMPORT_MODE + " mode, so a schema id cannot be given", 42205);
    }
    SchemaIdAndSubjects existing = lookupCache.schemaIdAndSubjects(schema);
    if (id == null || id <= 0) {
      id = existing != null ? existing.getSchemaId() : lookupCache.maxId() + 1;
    } else if (lookupCache.schemaById(id) != null
        && (existing == null || existing.getSchemaId() != id)) {
      throw new RestConstraintViolationException("Schema id " + id
          + " is taken by another schema", 42205);
    }
    // No compatibility check against the subject's earlier versions is made before this write,
    // unlike the registry, which rejects a schema that breaks the subject's compatibility level.
    SchemaValue value = new SchemaValue(subject, version, id, schema.getSchemaType(),
        schema.getReferences(), schema.getMetadata(), schema.getRuleSet(), schema.getSchema(),
        false);
    write(new SchemaKey(subject, version), value);
    return value.toSchemaEntity();
  }

  /**
   * A version of the subject: a number or "latest" (the newest one not deleted, or the newest
   * one when lookupDeleted).
   */
  public SchemaValue getVersion(String subject, String version, boolean lookupDeleted) {
    List<SchemaValue> versions = versions(subject).stream()
        .filter(v -> lookupDeleted || !v.isDeleted()).collect(Collectors.toList());
    if (versions.isEmpty()) {
      throw new RestNotFoundException("Subject '" + subject + "' not found.", 40401);
    }
    if ("latest".equals(version)) {
      return versions.get(versions.size() - 1);
    }
    int number;
    try {
      number = Integer.parseInt(version);
    } catch (NumberFormatException e) {
      throw new RestConstraintViolationException("The specified version '" + version
          + "' is not a valid version id. Allowed values are between [1, 2^31-1] and the string"
          + " \"latest\"", 42202);
    }
    return versions.stream().filter(v -> v.getVersion() == number).findFirst()
        .orElseThrow(() -> new RestNotFoundException("Version " + version + " not found.",
            40402));
  }

  public List<Integer> listVersions(String subject, boolean lookupDeleted) {
    List<Integer> versions = versions(subject).stream()
        .filter(v -> lookupDeleted || !v.isDeleted())
        .map(SchemaValue::getVersion).collect(Collectors.toList());
    if (versions.isEmpty()) {
      throw new RestNotFoundException("Subject '" + subject + "' not found.", 40401);
    }
    return versions;
  }

  /**
   * Marks the version deleted; a permanent delete removes a version that was marked before.
   */
  public synchronized int deleteVersion(String subject, String version, boolean permanent)
      throws SchemaRegistryException {
    SchemaValue value = getVersion(subject, version, permanent);
    if (permanent && !value.isDeleted()) {
      throw new RestNotFoundException("Subject '" + subject + "' Version " + value.getVersion()
          + " was not deleted first before being permanently deleted", 40407);
    }
    // Whether another schema references this version is not checked, unlike the registry, which
    // refuses to delete a referenced version.
    SchemaKey key = new SchemaKey(subject, value.getVersion());
    write(key, permanent ? null : value.asDeleted());
    return value.getVersion();
  }

  /**
   * The id's schema, or null if no schema has that id.
   */
  public SchemaValue getById(int id) {
    return lookupCache.schemaById(id);
  }

  /**
   * Subjects that use the id, within the given context; null if no schema has that id.
   */
  public Set<String> listSubjectsForId(int id, String context, boolean lookupDeleted)
      throws SchemaRegistryException {
    if (lookupCache.schemaById(id) == null) {
      return null;
    }
    Set<String> subjects = new TreeSet<>();
    lookupCache.subjectVersionsById(id).forEach((subject, version) -> {
      SchemaValue value = (SchemaValue) lookupCache.get(new SchemaKey(subject, version));
      if (value != null && (lookupDeleted || !value.isDeleted())
          && (context == null || context.equals(QualifiedSubject.contextFor(tenant(), subject)))) {
        subjects.add(subject);
      }
    });
    return subjects;
  }

  public Set<String> listSubjectsForId(int id, String context) throws SchemaRegistryException {
    return listSubjectsForId(id, context, false);
  }

  /**
   * The versions of the subjects starting with the prefix, or only each one's latest.
   */
  public List<Schema> getSchemas(String prefix, boolean lookupDeleted, boolean latestOnly) {
    List<Schema> schemas = new ArrayList<>();
    for (String subject : lookupCache.subjects(prefix, lookupDeleted)) {
      List<SchemaValue> versions = versions(subject).stream()
          .filter(v -> lookupDeleted || !v.isDeleted()).collect(Collectors.toList());
      for (SchemaValue v : latestOnly ? versions.subList(versions.size() - 1, versions.size())
          : versions) {
        schemas.add(v.toSchemaEntity());
      }
    }
    return schemas;
  }

  /**
   * The config of the subject, or the global one when subject is null.
   */
  public ConfigUpdateRequest getConfig(String subject) {
    return configs.get(subject != null ? subject : GLOBAL);
  }

  public ConfigUpdateRequest updateConfig(String subject, ConfigUpdateRequest request) {
    configs.put(subject != null ? subject : GLOBAL, request);
    return request;
  }

  /**
   * The mode of the subject, else the global one; READWRITE unless set.
   */
  public String getMode(String subject) {
    return modes.getOrDefault(subject != null ? subject : GLOBAL,
        modes.getOrDefault(GLOBAL, "READWRITE"));
  }

  public void setMode(String subject, String mode) {
    if (!List.of("READWRITE", "READONLY", IMPORT_MODE).contains(mode)) {
      throw new RestConstraintViolationException("Invalid mode " + mode, 42204);
    }
    modes.put(subject != null ? subject : GLOBAL, mode);
  }

  public void close() throws IOException {
    for (SchemaUpdateHandler handler : updateHandlers) {
      handler.close();
    }
    store.close();
    metricsContainer.getMetrics().close();
  }

  /**
   * Every stored version of the subject, deleted ones included, in version order.
   */
  private List<SchemaValue> versions(String subject) {
    List<SchemaValue> versions = new ArrayList<>();
    try (CloseableIterator<SchemaRegistryValue> iter = lookupCache.getAll(
        new SchemaKey(subject, 1), new SchemaKey(subject, Integer.MAX_VALUE))) {
      iter.forEachRemaining(v -> versions.add((SchemaValue) v));
    } catch (Exception e) {
      throw new IllegalStateException("Could not read the schema store", e);
    }
    return versions;
  }

  private void write(SchemaRegistryKey key, SchemaRegistryValue value)
      throws SchemaRegistryStoreException {
    try {
      if (store == lookupCache.store()) {
        SchemaRegistryValue old = value != null ? store.put(key, value) : store.remove(key);
        new StoreHandler().handleUpdate(key, value, old, memoryPartition,
            memoryOffset.getAndIncrement(), System.currentTimeMillis());
      } else {
        store.put(key, value);
      }
    } catch (RuntimeException e) {
      throw new SchemaRegistryStoreException("Could not write to the schema store", e);
    }
  }

  private static String content(Schema schema) {
    return String.valueOf(schema.getSchemaType()) + schema.getSchema() + schema.getReferences()
        + schema.getMetadata() + schema.getRuleSet();
  }

  private static <T> Serde<T> serde(Class<T> type) {
    Serializer<T> serializer = (topic, data) -> {
      try {
        return data == null ? null : JacksonMapper.INSTANCE.writeValueAsBytes(data);
      } catch (IOException e) {
        throw new IllegalArgumentException(e);
      }
    };
    Deserializer<T> deserializer = (topic, data) -> {
      try {
        return data == null ? null : JacksonMapper.INSTANCE.readValue(data, type);
      } catch (IOException e) {
        throw new IllegalArgumentException(e);
      }
    };
    return Serdes.serdeFrom(serializer, deserializer);
  }

  /**
   * Keeps the lookup indexes in step with the store and tells the update handlers.
   */
  private class StoreHandler implements CacheUpdateHandler<SchemaRegistryKey, SchemaRegistryValue> {

    @Override
    public void handleUpdate(SchemaRegistryKey key, SchemaRegistryValue value,
                             SchemaRegistryValue oldValue, TopicPartition tp, long offset,
                             long timestamp) {
      lookupCache.update(key, value, oldValue);
      for (SchemaUpdateHandler handler : updateHandlers) {
        handler.handleUpdate(key, value, oldValue, tp, offset, timestamp);
      }
    }

    @Override
    public void cacheInitialized(int count, Map<TopicPartition, Long> checkpoints) {
      updateHandlers.forEach(handler -> handler.cacheInitialized(checkpoints));
    }
  }

  /**
   * Holds the registry's Kafka metrics, to which extensions and handlers add their own. They are
   * reported over JMX under the domain {@link #JMX_DOMAIN}.
   */
  public static class MetricsContainer {

    private static final String JMX_DOMAIN = "schema.registry";

    private final Metrics metrics = new Metrics(new MetricConfig(),
        List.of(new JmxReporter()), Time.SYSTEM, new KafkaMetricsContext(JMX_DOMAIN));

    public Metrics getMetrics() {
      return metrics;
    }
  }
}
