/*
 * Turns Schema Registry store updates into Apache Atlas entity notifications for a data catalog.
 * handleUpdate builds a SchemaOperationContext for each subject-keyed record. It fills that
 * context with entities to create or update for a new schema version, or with ids to delete or
 * purge for soft deletes, hard deletes, subject deletes and subject clears. sendNotification then
 * queues each resulting message on a StripedExecutorService, using the tenant as the stripe.
 * Start-up runs in a fixed order: configure, then notifyReady (which supplies the injector), then
 * cacheInitialized once the store is loaded. Shared counters release waitForInit after the
 * notifications queued during the initial load have been processed, and per-partition offsets
 * record what has been handled for checkpoint.
 */
package io.confluent.catalog.hook;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;
import com.github.benmanes.caffeine.cache.Ticker;
import com.google.common.annotations.VisibleForTesting;
import com.google.inject.Injector;

import io.confluent.catalog.DataCatalogConfig;
import io.confluent.catalog.model.instance.Tag;
import io.confluent.catalog.util.StripedExecutorService;
import io.confluent.catalog.util.StripedRunnable;
import io.confluent.kafka.schemaregistry.ParsedSchema;
import io.confluent.kafka.schemaregistry.avro.AvroSchema;
import io.confluent.kafka.schemaregistry.client.rest.entities.Metadata;
import io.confluent.kafka.schemaregistry.client.rest.entities.Rule;
import io.confluent.kafka.schemaregistry.client.rest.entities.RuleSet;
import io.confluent.kafka.schemaregistry.client.rest.entities.SubjectVersion;
import io.confluent.kafka.schemaregistry.exceptions.InvalidSchemaException;
import io.confluent.kafka.schemaregistry.exceptions.SchemaRegistryException;
import io.confluent.kafka.schemaregistry.exceptions.SchemaRegistryStoreException;
import io.confluent.kafka.schemaregistry.json.JsonSchema;
import io.confluent.kafka.schemaregistry.protobuf.ProtobufSchema;
import io.confluent.kafka.schemaregistry.storage.ClearSubjectValue;
import io.confluent.kafka.schemaregistry.storage.CloseableIterator;
import io.confluent.kafka.schemaregistry.storage.DeleteSubjectValue;
import io.confluent.kafka.schemaregistry.storage.KafkaSchemaRegistry;
import io.confluent.kafka.schemaregistry.storage.LookupCache;
import io.confluent.kafka.schemaregistry.storage.SchemaIdAndSubjects;
import io.confluent.kafka.schemaregistry.storage.SchemaKey;
import io.confluent.kafka.schemaregistry.storage.SchemaRegistryKey;
import io.confluent.kafka.schemaregistry.storage.SchemaRegistryKeyType;
import io.confluent.kafka.schemaregistry.storage.SchemaRegistryValue;
import io.confluent.kafka.schemaregistry.storage.SchemaUpdateHandler;
import io.confluent.kafka.schemaregistry.storage.SchemaValue;
import io.confluent.kafka.schemaregistry.storage.SubjectKey;
import io.confluent.kafka.schemaregistry.storage.exceptions.StoreException;
import io.confluent.rest.RestConfigException;

import java.io.IOException;
import java.io.Serializable;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;
import java.util.stream.Collectors;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

import org.apache.atlas.model.instance.AtlasEntity;
import org.apache.atlas.model.instance.AtlasObjectId;
import org.apache.atlas.model.notification.HookNotification;
import org.apache.atlas.type.AtlasTypeUtil;
import org.apache.kafka.common.MetricName;
import org.apache.kafka.common.TopicPartition;
import org.apache.kafka.common.metrics.Gauge;
import org.apache.kafka.common.metrics.MetricConfig;
import org.apache.kafka.common.metrics.Metrics;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * configure stores this handler in the registry's properties under KEY, so other components can
 * look it up there.
 */
public class SchemaAtlasHook implements SchemaUpdateHandler {
  private static final Logger LOG =
      LoggerFactory.getLogger(SchemaAtlasHook.class);

  public static final String KEY = "hook";
  /**
   * A counted deletion resets the entry's write time, so counts keep growing only while deletions
   * of the subject arrive less than 60 seconds apart.
   */
  protected static final int DEFAULT_DELETED_SUBJECTS_CACHE_EXPIRY_SECS = 60;
  protected static final int DEFAULT_DELETED_SUBJECTS_CACHE_MAX_SIZE = 1000;
  /**
   * Once a subject's deletion count reaches this value, it is moved into excludeSubjectsCache and
   * skipped for DEFAULT_EXCLUDE_SUBJECTS_CACHE_EXPIRY_SECS seconds.
   */
  protected static final int DEFAULT_DELETED_SUBJECTS_MAX_COUNT = 10;
  protected static final int DEFAULT_EXCLUDE_SUBJECTS_CACHE_EXPIRY_SECS = 1800;
  protected static final int DEFAULT_EXCLUDE_SUBJECTS_CACHE_MAX_SIZE = 1000;

  /**
   * Time source for the expiry of both caches; a test can pass its own Ticker to move time forward
   * without waiting.
   */
  private final Ticker ticker;

  private KafkaSchemaRegistry schemaRegistry;
  private boolean isCatalogEnabled;
  private List<String> excludeSubjects;
  private Cache<String, Long> deletedSubjectsCache;
  private Cache<String, Long> excludeSubjectsCache;
  private StripedExecutorService stripedExecutor;
  /**
   * Null until notifyReady runs; initTypeDefStore waits on condition until it is set.
   */
  private Injector injector;
  private TypeDefStoreLoader typeDefStoreLoader;
  private SchemaAtlasProcessor processor;
  /**
   * Set to the total executor queue size only on every 100th handled notification, so it lags the
   * real queue between those points.
   */
  private LongGauge atlasQueueSizeMetric;

  /**
   * Reused when building entities; deleteSchema creates fresh instances of these classes instead.
   */
  private final AvroSchemaAtlasHook avro;
  private final ProtobufSchemaAtlasHook protobuf;
  private final JsonSchemaAtlasHook json;

  /**
   * Set once the type definitions have been loaded, and only while lock is held.
   */
  private final AtomicBoolean typeDefStoreInitialized;
  private final AtomicBoolean cacheInitialized;
  /**
   * Set together with the single countDown of initLatch, once handleCount reaches notifyInitial
   * after cacheInitialized.
   */
  private final AtomicBoolean initialized;
  private final CountDownLatch initLatch;
  /**
   * Guards the handoff of the injector, loader and processor from notifyReady to initTypeDefStore.
   */
  private final ReentrantLock lock;
  private final Condition condition;
  /**
   * Incremented for each message queued by notify; handleCount is incremented for each message a
   * NotificationRunnable finishes.
   */
  private final AtomicInteger notifyCount;
  private final AtomicInteger handleCount;
  /**
   * Per partition, the offset after the last record whose notification finished; checkpoint
   * returns this live map.
   */
  private final Map<TopicPartition, Long> offsets;
  /**
   * Snapshot of notifyCount taken in cacheInitialized; the number of notifications that must be
   * handled before initialization counts as complete.
   */
  private volatile int notifyInitial;

  public SchemaAtlasHook() {
    this(Ticker.systemTicker());
  }

  public SchemaAtlasHook(Ticker ticker) {
    this.avro = new AvroSchemaAtlasHook();
    this.protobuf = new ProtobufSchemaAtlasHook();
    this.json = new JsonSchemaAtlasHook();
    this.typeDefStoreInitialized = new AtomicBoolean();
    this.cacheInitialized = new AtomicBoolean();
    this.initialized = new AtomicBoolean();
    this.initLatch = new CountDownLatch(1);
    this.lock = new ReentrantLock();
    this.condition = lock.newCondition();
    this.notifyCount = new AtomicInteger();
    this.handleCount = new AtomicInteger();
    this.offsets = new ConcurrentHashMap<>();
    this.ticker = ticker;
  }

  protected Cache<String, Long> getDeletedSubjectsCache() {
    return deletedSubjectsCache;
  }

  protected Cache<String, Long> getExcludeSubjectsCache() {
    return excludeSubjectsCache;
  }

  /**
   * When the catalog is disabled it returns before registering the hook, so the caches, executor
   * and gauge stay null. The handlers that check isCatalogEnabled then return at once.
   */
  public void configure(Map<String, ?> configs) {
    try {
      // The registry instance must be passed in the config map under "schemaRegistry"; its
      // original properties feed DataCatalogConfig.
      this.schemaRegistry = (KafkaSchemaRegistry) configs.get("schemaRegistry");
      DataCatalogConfig dataCatalogConfig =
          new DataCatalogConfig(schemaRegistry.config().originalProperties());
      this.isCatalogEnabled = dataCatalogConfig.isCatalogEnabled();
      if (!isCatalogEnabled) {
        return;
      }
      schemaRegistry.properties().put(KEY, this);
      this.excludeSubjects = dataCatalogConfig.catalogExcludeSubjects();
      LOG.info("Excluding subjects: {}", excludeSubjects);

      // Tracks repeated subject deletions per subject, holding at most 1000 subjects; see
      // deleteSubjectEntities.
      this.deletedSubjectsCache = Caffeine.newBuilder()
          .maximumSize(DEFAULT_DELETED_SUBJECTS_CACHE_MAX_SIZE)
          .expireAfterWrite(Duration.ofSeconds(DEFAULT_DELETED_SUBJECTS_CACHE_EXPIRY_SECS))
          .ticker(ticker)
          .build();
      // Subjects put here are skipped by excludeSubject until their entry expires after 1800
      // seconds.
      this.excludeSubjectsCache = Caffeine.newBuilder()
          .maximumSize(DEFAULT_EXCLUDE_SUBJECTS_CACHE_MAX_SIZE)
          .expireAfterWrite(Duration.ofSeconds(DEFAULT_EXCLUDE_SUBJECTS_CACHE_EXPIRY_SECS))
          .ticker(ticker)
          .build();
      this.stripedExecutor = new StripedExecutorService();

      Metrics metrics = schemaRegistry.getMetricsContainer().getMetrics();
      MetricName atlasQueueSize =
          metrics.metricName("atlas-queue-size", "data_catalog",
              "Queue size for schema Atlas hook");
      this.atlasQueueSizeMetric = new LongGauge(0L);
      metrics.addMetric(atlasQueueSize, this.atlasQueueSizeMetric);
    } catch (RestConfigException e) {
      // A RestConfigException from reading the catalog config is rethrown unchecked, so configure
      // fails instead of leaving the hook half set up.
      throw new IllegalArgumentException("Could not instantiate SchemaAtlasHook", e);
    }
  }

  /**
   * True once initTypeDefStore has loaded the type definitions; it does not wait for queued
   * notifications.
   */
  public boolean ready() {
    return this.typeDefStoreInitialized.get();
  }

  /**
   * The order of the checks matters. typeDefStoreLoader is only assigned in notifyReady, and
   * typeDefStoreInitialized can only become true after that, so the first check keeps the loader
   * call from running while the loader is null. It returns true only when nothing is queued or
   * running on the executor.
   */
  public boolean synced() {
    if (!this.typeDefStoreInitialized.get()
        || !this.cacheInitialized.get()
        || !this.typeDefStoreLoader.metadataRegistryInitialized()) {
      return false;
    }
    int queueSize = this.stripedExecutor.getQueueSize();
    int activeCount = this.stripedExecutor.getActiveCount();
    return queueSize == 0 && activeCount == 0;
  }

  public Injector getInjector() {
    return this.injector;
  }

  /**
   * The injector, loader and processor are assigned under the lock before signalAll, so a thread
   * woken in initTypeDefStore sees all three set.
   */
  public void notifyReady(Injector injector) {
    try {
      this.lock.lock();
      this.injector = injector;
      this.typeDefStoreLoader = injector.getInstance(TypeDefStoreLoader.class);
      this.processor = injector.getInstance(SchemaAtlasProcessor.class);
      this.condition.signalAll();
    } finally {
      this.lock.unlock();
    }
  }

  /**
   * Blocks until checkIfInitialized counts the latch down, which needs cacheInitialized to have
   * run first.
   */
  public void waitForInit() throws InterruptedException {
    this.initLatch.await();
  }

  /**
   * Dispatches on key type and value. For SCHEMA keys, a null value means a hard delete (purge), a
   * value flagged as deleted means a soft delete, and anything else creates entities. Other key
   * types are acted on only with a non-null value, and only DELETE_SUBJECT and CLEAR_SUBJECT; any
   * other key type leaves the context empty.
   */
  private void handleSchemaOperationContext(SchemaOperationContext ctx) {
    SubjectKey key = ctx.getKey();
    SchemaRegistryValue value = ctx.getValue();

    if (key.getKeyType() == SchemaRegistryKeyType.SCHEMA) {
      SchemaValue v = (SchemaValue) value;
      if (v != null) {
        if (v.isDeleted()) {
          deleteSchemaEntities(ctx, false);
        } else {
          createSchemaEntities(ctx);
        }
      } else {
        // hard delete
        deleteSchemaEntities(ctx, true);
      }
    } else if (value != null) {
      if (key.getKeyType() == SchemaRegistryKeyType.DELETE_SUBJECT) {
        deleteSubjectEntities(ctx);
      } else if (key.getKeyType() == SchemaRegistryKeyType.CLEAR_SUBJECT) {
        clearSubjectEntities(ctx);
      }
    }
  }

  /**
   * Failures are logged and swallowed, so one schema that cannot be parsed does not stop the
   * notification path in sendSchemaOperation.
   */
  private void createSchemaEntities(SchemaOperationContext ctx) {
    try {
      SchemaValue value = (SchemaValue) ctx.getValue();
      createSubjectVersion(ctx, value);
    } catch (Exception e) {
      LOG.error("SchemaAtlasHook.createSchemaEntities(): failed to create entity", e);
    }
  }

  /**
   * Returns the entity already in ctx if this subject and version were built earlier in the same
   * operation. Otherwise it builds the subject-version entity and the schema entity, and links
   * them in both directions: the version points to its schema, and the schema lists this version.
   */
  private AtlasEntity createSubjectVersion(SchemaOperationContext ctx, SchemaValue schemaValue)
      throws InvalidSchemaException {
    LOG.debug("SchemaAtlasHook.createSubjectVersion() {}", schemaValue);
    String subject = ctx.getSubject();
    int version = schemaValue.getVersion();
    String qualifiedName = ctx.getQualifiedName(subject, version);
    AtlasEntity entity = ctx.getEntity(qualifiedName);
    if (entity != null) {
      return entity;
    }
    entity = new AtlasEntity(SchemaAtlasTypes.SR_SUBJECT_VERSION.getName());
    int id = schemaValue.getId();
    // setDefaultAttrs registers the entity in ctx under its qualified name before the schema
    // entities are built.
    setDefaultAttrs(ctx, entity, qualifiedName, id, subject);
    entity.setAttribute("version", version);
    entity.setAttribute("schemaType", schemaValue.getSchemaType());

    AtlasEntity schema = createSchema(ctx, schemaValue);

    entity.setRelationshipAttribute("schema", AtlasTypeUtil.toAtlasRelatedObjectId(schema));
    schema.setRelationshipAttribute("subject_versions",
        AtlasTypeUtil.toAtlasRelatedObjectIds(Collections.singletonList(entity)));

    // Queued only after its schema has been built; if createSchema throws, this version entity is
    // never queued.
    ctx.createOrUpdate(entity);
    return entity;
  }

  /**
   * Sets the attributes shared by every entity type. It registers the entity in ctx so that later
   * getEntity calls with the same qualified name reuse it instead of building a duplicate.
   * createTime comes from the record's timestamp, not the wall clock. nameLower stays null when
   * name is null.
   */
  protected static void setDefaultAttrs(
      SchemaOperationContext ctx,
      AtlasEntity entity,
      String qualifiedName,
      int id,
      String name
  ) {
    entity.setAttribute("qualifiedName", qualifiedName);
    entity.setAttribute("tenant", ctx.getTenant());
    entity.setAttribute("context", ctx.getContext());
    entity.setAttribute("id", id);
    entity.setAttribute("name", name);
    entity.setAttribute("nameLower", name != null ? name.toLowerCase() : null);
    entity.setAttribute("createTime", new Date(ctx.getTimestamp()));
    ctx.addEntity(qualifiedName, entity);
  }

  /**
   * Parses the stored schema and builds its format-specific schema entity. Embedded tags, metadata
   * properties, path tags, and migration and domain rules are then attached as related entities,
   * each pointing back to the schema.
   */
  private AtlasEntity createSchema(
      SchemaOperationContext ctx,
      SchemaValue schemaValue
  ) throws InvalidSchemaException {
    String tenant = schemaRegistry.tenant();
    // Parsing runs under the operation's tenant; the finally block restores the registry's
    // previous tenant even when parsing throws.
    schemaRegistry.setTenant(ctx.getTenant());
    ParsedSchema schema;
    try {
      schema = schemaRegistry.parseSchema(schemaValue.toSchemaEntity());
    } finally {
      schemaRegistry.setTenant(tenant);
    }

    int id = schemaValue.getId();
    AtlasEntity entity;
    // JSON and Protobuf have their own branches; every other type, Avro included, goes through the
    // Avro branch.
    switch (schema.schemaType()) {
      case JsonSchema.TYPE:
        entity = json.createSchema(ctx, id, ((JsonSchema) schema).rawSchema());
        break;
      case ProtobufSchema.TYPE:
        entity = protobuf.createSchema(ctx, id, ((ProtobufSchema) schema).rawSchema());
        break;
      case AvroSchema.TYPE:
      default:
        entity = avro.createSchema(ctx, id, ((AvroSchema) schema).rawSchema());
        break;
    }

    Set<String> tags = schema.tags();
    if (tags != null) {
      // The tags are stored both on the context and as the schema entity's embeddedTags attribute.
      ctx.setEmbeddedTags(tags);
      entity.setAttribute("embeddedTags", new ArrayList<>(tags));
    }

    Metadata metadata = schema.metadata();
    if (metadata != null) {
      SortedSet<String> sensitive = metadata.getSensitive();
      if (sensitive != null) {
        entity.setAttribute("sensitive", new ArrayList<>(sensitive));
      }

      SortedMap<String, String> properties = metadata.getProperties();
      if (properties != null) {
        // A numeric "confluent:version" property is handed to the context as its new version; a
        // value that is not an integer is skipped and the other properties are still processed.
        String newVersion = properties.get("confluent:version");
        if (newVersion != null) {
          try {
            ctx.setNewVersion(Integer.parseInt(newVersion));
          } catch (NumberFormatException e) {
            // ignore
          }
        }

        // Each property becomes its own entity, and keys listed as sensitive get the value
        // "[hidden]". For example, properties {owner=a, secret=b} with sensitive {secret} store
        // owner as "a" and secret as "[hidden]".
        List<AtlasEntity> props = properties.entrySet().stream()
            .map(e ->
                createProperty(ctx, id, e.getKey(), e.getValue(),
                    sensitive != null && sensitive.contains(e.getKey())))
            .collect(Collectors.toList());

        entity.setRelationshipAttribute("properties", AtlasTypeUtil.toAtlasRelatedObjectIds(props));
        for (AtlasEntity prop : props) {
          prop.setRelationshipAttribute("schema", AtlasTypeUtil.toAtlasRelatedObjectId(entity));
        }
      }

      SortedMap<String, SortedSet<String>> pathTags = metadata.getTags();
      if (pathTags != null) {
        // Each path key becomes an entity classified with that path's tag set.
        List<AtlasEntity> paths = pathTags.entrySet().stream()
            .map(e -> createPath(ctx, id, e.getKey(), e.getValue()))
            .collect(Collectors.toList());

        entity.setRelationshipAttribute("paths", AtlasTypeUtil.toAtlasRelatedObjectIds(paths));
        for (AtlasEntity path : paths) {
          path.setRelationshipAttribute("schema", AtlasTypeUtil.toAtlasRelatedObjectId(entity));
        }
      }
    }

    RuleSet ruleSet = schema.ruleSet();
    if (ruleSet != null) {
      // Migration and domain rules are built the same way. Their qualified names use only the
      // schema id and the rule name, so a migration rule and a domain rule with the same name
      // resolve to one entity through ctx.getEntity.
      List<Rule> migrationRules = ruleSet.getMigrationRules();
      if (migrationRules != null) {
        List<AtlasEntity> rules = migrationRules.stream()
            .map(r -> createRule(ctx, id, r))
            .collect(Collectors.toList());

        entity.setRelationshipAttribute("migration_rules",
            AtlasTypeUtil.toAtlasRelatedObjectIds(rules));
        for (AtlasEntity rule : rules) {
          rule.setRelationshipAttribute("schema", AtlasTypeUtil.toAtlasRelatedObjectId(entity));
        }
      }
      List<Rule> domainRules = ruleSet.getDomainRules();
      if (domainRules != null) {
        List<AtlasEntity> rules = domainRules.stream()
            .map(r -> createRule(ctx, id, r))
            .collect(Collectors.toList());

        entity.setRelationshipAttribute("domain_rules",
            AtlasTypeUtil.toAtlasRelatedObjectIds(rules));
        for (AtlasEntity rule : rules) {
          rule.setRelationshipAttribute("schema", AtlasTypeUtil.toAtlasRelatedObjectId(entity));
        }
      }
    }

    return entity;
  }

  /**
   * Qualified by the schema id and property name, so every subject version sharing a schema id
   * refers to the same property entity.
   */
  private AtlasEntity createProperty(
      SchemaOperationContext ctx,
      int id,
      String name,
      String value,
      boolean isSensitive
  ) {
    String qualifiedName = ctx.getQualifiedName(id, name);
    AtlasEntity entity = ctx.getEntity(qualifiedName);
    if (entity != null) {
      return entity;
    }
    entity = new AtlasEntity(SchemaAtlasTypes.SR_SCHEMA_PROPERTY.getName());
    setDefaultAttrs(ctx, entity, qualifiedName, id, name);
    entity.setAttribute("value", isSensitive ? "[hidden]" : value);
    ctx.createOrUpdate(entity);
    return entity;
  }

  /**
   * Each tag becomes a classification tagged with the operation's tenant.
   */
  private AtlasEntity createPath(
      SchemaOperationContext ctx,
      int id,
      String path,
      Set<String> tags
  ) {
    String qualifiedName = ctx.getQualifiedName(id, path);
    AtlasEntity entity = ctx.getEntity(qualifiedName);
    if (entity != null) {
      return entity;
    }
    entity = new AtlasEntity(SchemaAtlasTypes.SR_PATH.getName());
    setDefaultAttrs(ctx, entity, qualifiedName, id, path);
    entity.setClassifications(
        tags.stream()
        .map(t -> new Tag(ctx.getTenant(), t))
            .collect(Collectors.toList())
    );
    ctx.createOrUpdate(entity);
    return entity;
  }

  /**
   * Builds a rule entity, with its parameters and tags as child entities linked back to the rule.
   * kind and mode are stored by enum name and are only set when present.
   */
  private AtlasEntity createRule(
      SchemaOperationContext ctx,
      int id,
      Rule rule
  ) {
    String qualifiedName = ctx.getQualifiedName(id, rule.getName());
    AtlasEntity entity = ctx.getEntity(qualifiedName);
    if (entity != null) {
      return entity;
    }
    entity = new AtlasEntity(SchemaAtlasTypes.SR_RULE.getName());
    setDefaultAttrs(ctx, entity, qualifiedName, id, rule.getName());
    entity.setAttribute("doc", rule.getDoc());
    if (rule.getKind() != null) {
      entity.setAttribute("kind", rule.getKind().name());
    }
    if (rule.getMode() != null) {
      entity.setAttribute("mode", rule.getMode().name());
    }
    entity.setAttribute("type", rule.getType());
    entity.setAttribute("expr", rule.getExpr());
    entity.setAttribute("onSuccess", rule.getOnSuccess());
    entity.setAttribute("onFailure", rule.getOnFailure());
    entity.setAttribute("disabled", rule.isDisabled());
    Map<String, String> ruleParams = rule.getParams();
    if (ruleParams != null) {
      List<AtlasEntity> params = ruleParams.entrySet().stream()
          .map(e -> createRuleParameter(ctx, id, rule, e.getKey(), e.getValue()))
          .collect(Collectors.toList());

      entity.setRelationshipAttribute("parameters", AtlasTypeUtil.toAtlasRelatedObjectIds(params));
      for (AtlasEntity param : params) {
        param.setRelationshipAttribute("rule", AtlasTypeUtil.toAtlasRelatedObjectId(entity));
      }
    }
    Set<String> ruleTags = rule.getTags();
    if (ruleTags != null) {
      List<AtlasEntity> tags = ruleTags.stream()
          .map(t -> createRuleTag(ctx, id, rule, t))
          .collect(Collectors.toList());

      entity.setRelationshipAttribute("rule_tags", AtlasTypeUtil.toAtlasRelatedObjectIds(tags));
      for (AtlasEntity tag : tags) {
        tag.setRelationshipAttribute("rule", AtlasTypeUtil.toAtlasRelatedObjectId(entity));
      }
    }
    ctx.createOrUpdate(entity);
    return entity;
  }

  /**
   * Qualified by schema id, rule name and parameter name.
   */
  private AtlasEntity createRuleParameter(
      SchemaOperationContext ctx,
      int id,
      Rule rule,
      String name,
      String value
  ) {
    String qualifiedName = ctx.getQualifiedName(id, rule.getName(), name);
    AtlasEntity entity = ctx.getEntity(qualifiedName);
    if (entity != null) {
      return entity;
    }
    entity = new AtlasEntity(SchemaAtlasTypes.SR_RULE_PARAMETER.getName());
    setDefaultAttrs(ctx, entity, qualifiedName, id, name);
    entity.setAttribute("value", value);
    ctx.createOrUpdate(entity);
    return entity;
  }

  /**
   * Qualified by schema id, rule name and tag; it carries no attributes beyond the defaults.
   */
  private AtlasEntity createRuleTag(
      SchemaOperationContext ctx,
      int id,
      Rule rule,
      String tag
  ) {
    String qualifiedName = ctx.getQualifiedName(id, rule.getName(), tag);
    AtlasEntity entity = ctx.getEntity(qualifiedName);
    if (entity != null) {
      return entity;
    }
    entity = new AtlasEntity(SchemaAtlasTypes.SR_RULE_TAG.getName());
    setDefaultAttrs(ctx, entity, qualifiedName, id, tag);
    ctx.createOrUpdate(entity);
    return entity;
  }

  /**
   * Counts deletions of the subject before acting. compute caps the count at
   * DEFAULT_DELETED_SUBJECTS_MAX_COUNT, so it never exceeds 10. On the tenth counted deletion the
   * counter is dropped, the subject is excluded for 1800 seconds, and no entities are deleted for
   * this record. Otherwise every version from 1 up to the deleted version is soft-deleted.
   */
  private void deleteSubjectEntities(SchemaOperationContext ctx) {
    DeleteSubjectValue deleteSubjectValue = (DeleteSubjectValue) ctx.getValue();
    LOG.debug("SchemaAtlasHook.deleteSubjectEntities() {}", deleteSubjectValue);

    String subject = deleteSubjectValue.getSubject();
    long count = deletedSubjectsCache.asMap().compute(subject, (cachedSubject, currentCount) -> {
      if (currentCount == null) {
        return 1L;
      } else if (currentCount >= DEFAULT_DELETED_SUBJECTS_MAX_COUNT) {
        return currentCount;
      } else {
        return currentCount + 1L;
      }
    });
    // Example: deletions 1 to 9 return counts 1 to 9 and fall through; the tenth returns 10 and
    // takes this branch.
    if (count >= DEFAULT_DELETED_SUBJECTS_MAX_COUNT) {
      deletedSubjectsCache.invalidate(subject);
      excludeSubjectsCache.put(subject, count);
      LOG.info("Excluding subject: {}, due to max {} deletions within {} secs", subject,
          DEFAULT_DELETED_SUBJECTS_MAX_COUNT, DEFAULT_DELETED_SUBJECTS_CACHE_EXPIRY_SECS);
      return;
    }
    Integer deleteTillVersion = deleteSubjectValue.getVersion();
    // Versions missing from the lookup cache are skipped. A failure on one version is logged and
    // the loop moves on to the next.
    for (int version = 1; version <= deleteTillVersion; version++) {
      try {
        SchemaKey schemaKey = new SchemaKey(subject, version);
        SchemaValue schemaValue = (SchemaValue) schemaRegistry.getLookupCache().get(schemaKey);
        if (schemaValue != null) {
          deleteSubjectVersion(ctx, schemaValue, false);
        }
      } catch (Exception e) {
        LOG.error("SchemaAtlasHook.deleteSubjectEntities(): failed to delete entity", e);
      }
    }
  }

  /**
   * Purges every version of every subject the lookup cache returns for the cleared subject. Unlike
   * deleteSubjectEntities, a single failure ends the whole clear.
   */
  private void clearSubjectEntities(SchemaOperationContext ctx) {
    ClearSubjectValue clearSubjectValue = (ClearSubjectValue) ctx.getValue();
    LOG.debug("SchemaAtlasHook.clearSubjectEntities() {}", clearSubjectValue);

    String clearSubject = clearSubjectValue.getSubject();
    try {
      Set<String> subjects = schemaRegistry.getLookupCache().subjects(clearSubject, true);
      for (String subject : subjects) {
        Iterator<SchemaValue> iter = allVersions(subject);
        while (iter.hasNext()) {
          SchemaValue schema = iter.next();
          deleteSubjectVersion(ctx, schema, true);
        }
      }
    } catch (Exception e) {
      LOG.error("SchemaAtlasHook.clearSubjectEntities(): failed to clear entity", e);
    }
  }

  /**
   * Scans the lookup cache from version 1 to Integer.MAX_VALUE. It copies the results into a list
   * so the closeable iterator is closed before callers walk the versions. Store errors are
   * rethrown as SchemaRegistryStoreException.
   */
  private Iterator<SchemaValue> allVersions(String subject) throws SchemaRegistryException {
    try {
      List<SchemaValue> result = new ArrayList<>();

      SchemaKey key1 = new SchemaKey(subject, 1);
      SchemaKey key2 = new SchemaKey(subject, Integer.MAX_VALUE);
      try (
          CloseableIterator<SchemaRegistryValue> allVersions =
              schemaRegistry.getLookupCache().getAll(key1, key2)
      ) {
        while (allVersions.hasNext()) {
          result.add((SchemaValue) allVersions.next());
        }
      }

      return result.iterator();
    } catch (StoreException e) {
      throw new SchemaRegistryStoreException("Error from the backend Kafka store", e);
    }
  }

  /**
   * Uses the old value, because the new value is null for a hard delete. Nothing is queued when
   * there is no old value.
   */
  private void deleteSchemaEntities(SchemaOperationContext ctx, boolean purge) {
    try {
      SchemaValue value = (SchemaValue) ctx.getOldValue();
      if (value != null) {
        deleteSubjectVersion(ctx, value, purge);
      }
    } catch (Exception e) {
      LOG.error("SchemaAtlasHook.deleteSchemaEntities(): failed to delete entity", e);
    }
  }

  /**
   * The subject-version entity is always queued for delete or purge. The schema's own child
   * entities are queued first, and only when doDelete allows it.
   */
  private void deleteSubjectVersion(SchemaOperationContext ctx, SchemaValue schemaValue,
      boolean purge) throws InvalidSchemaException {
    LOG.debug("SchemaAtlasHook.deleteSubjectVersion() {}", schemaValue);
    // The qualified name uses the schema value's own subject, as a clear walks several subjects.
    String subject = ctx.getSubject(schemaValue.getSubject());
    int version = schemaValue.getVersion();
    String qualifiedName = ctx.getQualifiedName(subject, version);

    AtlasObjectId entityId = new AtlasObjectId(SchemaAtlasTypes.SR_SUBJECT_VERSION.getName(),
        "qualifiedName", qualifiedName);

    // Delete other entities referred by schema entity only if not referred by another schema entity
    boolean doDelete = doDelete(ctx, schemaValue, purge);
    if (doDelete) {
      deleteSchema(ctx, schemaValue, purge);
    }

    if (purge) {
      ctx.purge(entityId);
    } else {
      ctx.delete(entityId);
    }
  }

  /**
   * Collects every subject-version that uses the same schema, then removes this one. A purge
   * allows deletion only when no other subject-version remains. A soft delete allows it only when
   * every remaining one is missing from the lookup cache or soft-deleted. Example: schema id 7 is
   * used by a-1 and b-2, and b-2 is live, so soft-deleting a-1 returns false. Any failure also
   * returns false, which keeps the shared entities.
   */
  private boolean doDelete(SchemaOperationContext ctx, SchemaValue schemaValue, boolean purge) {
    // Other references can only be checked once the cache is filled
    if (!cacheInitialized.get()) {
      return false;
    }

    int id = schemaValue.getId();
    try {
      LookupCache<SchemaRegistryKey, SchemaRegistryValue> lookupCache =
          schemaRegistry.getLookupCache();
      SchemaIdAndSubjects idAndSubjects =
          lookupCache.schemaIdAndSubjects(schemaValue.toSchemaEntity());
      List<SubjectVersion> subjectVersions = idAndSubjects != null
          ? idAndSubjects.allSubjectVersions().entrySet().stream()
          .map(e -> new SubjectVersion(e.getKey(), e.getValue()))
          .collect(Collectors.toCollection(ArrayList::new))
          : new ArrayList<>();
      subjectVersions.remove(new SubjectVersion(
          schemaValue.getSubject(), schemaValue.getVersion()));
      if (purge) {
        return subjectVersions.isEmpty();
      }
      // Do not delete other entities if they are still referenced by another schema
      for (SubjectVersion sv : subjectVersions) {
        SchemaValue value = (SchemaValue) lookupCache.get(
            new SchemaKey(sv.getSubject(), sv.getVersion()));
        if (value != null && !value.isDeleted()) {
          return false;
        }
      }
      return true;
    } catch (Exception e) {
      LOG.error("SchemaAtlasHook.doDelete(): could not find schema ID " + id, e);
      return false;
    }
  }

  /**
   * Mirrors createSchema. It reparses under the operation's tenant and queues deletes for the
   * schema, its properties, its paths and its rules, using the same qualified names createSchema
   * built.
   */
  private void deleteSchema(
      SchemaOperationContext ctx,
      SchemaValue schemaValue,
      boolean purge
  ) throws InvalidSchemaException {
    String tenant = schemaRegistry.tenant();
    schemaRegistry.setTenant(ctx.getTenant());
    ParsedSchema schema;
    try {
      schema = schemaRegistry.parseSchema(schemaValue.toSchemaEntity());
    } finally {
      schemaRegistry.setTenant(tenant);
    }

    int id = schemaValue.getId();
    switch (schema.schemaType()) {
      case JsonSchema.TYPE:
        new JsonSchemaAtlasHook().deleteSchema(ctx, id, ((JsonSchema) schema).rawSchema(), purge);
        break;
      case ProtobufSchema.TYPE:
        new ProtobufSchemaAtlasHook().deleteSchema(
            ctx, id, ((ProtobufSchema) schema).rawSchema(), purge);
        break;
      case AvroSchema.TYPE:
      default:
        new AvroSchemaAtlasHook().deleteSchema(ctx, id, ((AvroSchema) schema).rawSchema(), purge);
        break;
    }

    Metadata metadata = schema.metadata();
    if (metadata != null) {
      SortedMap<String, String> properties = metadata.getProperties();
      if (properties != null) {
        properties.forEach((key, value) -> deleteProperty(ctx, id, key, purge));
      }
      SortedMap<String, SortedSet<String>> pathTags = metadata.getTags();
      if (pathTags != null) {
        pathTags.forEach((key, value) -> deletePath(ctx, id, key, purge));
      }
    }

    RuleSet ruleSet = schema.ruleSet();
    if (ruleSet != null) {
      List<Rule> migrationRules = ruleSet.getMigrationRules();
      if (migrationRules != null) {
        migrationRules.forEach(r -> deleteRule(ctx, id, r, purge));
      }
      List<Rule> domainRules = ruleSet.getDomainRules();
      if (domainRules != null) {
        domainRules.forEach(r -> deleteRule(ctx, id, r, purge));
      }
    }
  }

  /**
   * addDeleted is called before queueing, so when several versions in one operation share a schema
   * id, each property is queued only once.
   */
  private void deleteProperty(
      SchemaOperationContext ctx,
      int id,
      String name,
      boolean purge
  ) {
    String qualifiedName = ctx.getQualifiedName(id, name);
    if (ctx.isDeleted(qualifiedName)) {
      return;
    }
    AtlasObjectId entityId = new AtlasObjectId(SchemaAtlasTypes.SR_SCHEMA_PROPERTY.getName(),
        "qualifiedName", qualifiedName);
    ctx.addDeleted(qualifiedName);
    if (purge) {
      ctx.purge(entityId);
    } else {
      ctx.delete(entityId);
    }
  }

  private void deletePath(
      SchemaOperationContext ctx,
      int id,
      String path,
      boolean purge
  ) {
    String qualifiedName = ctx.getQualifiedName(id, path);
    if (ctx.isDeleted(qualifiedName)) {
      return;
    }
    AtlasObjectId entityId = new AtlasObjectId(SchemaAtlasTypes.SR_PATH.getName(),
        "qualifiedName", qualifiedName);
    ctx.addDeleted(qualifiedName);
    if (purge) {
      ctx.purge(entityId);
    } else {
      ctx.delete(entityId);
    }
  }

  /**
   * The rule is marked deleted before its parameters and tags are queued; a second rule with the
   * same name in the same operation is skipped along with its children.
   */
  private void deleteRule(
      SchemaOperationContext ctx,
      int id,
      Rule rule,
      boolean purge
  ) {
    String qualifiedName = ctx.getQualifiedName(id, rule.getName());
    if (ctx.isDeleted(qualifiedName)) {
      return;
    }
    AtlasObjectId entityId = new AtlasObjectId(SchemaAtlasTypes.SR_RULE.getName(),
        "qualifiedName", qualifiedName);
    ctx.addDeleted(qualifiedName);
    Map<String, String> ruleParams = rule.getParams();
    if (ruleParams != null) {
      ruleParams.forEach((key, value) -> deleteRuleParameter(ctx, id, rule, key, purge));
    }
    Set<String> ruleTags = rule.getTags();
    if (ruleTags != null) {
      ruleTags.forEach(tag -> deleteRuleTag(ctx, id, rule, tag, purge));
    }
    if (purge) {
      ctx.purge(entityId);
    } else {
      ctx.delete(entityId);
    }
  }

  private void deleteRuleParameter(
      SchemaOperationContext ctx,
      int id,
      Rule rule,
      String name,
      boolean purge
  ) {
    String qualifiedName = ctx.getQualifiedName(id, rule.getName(), name);
    if (ctx.isDeleted(qualifiedName)) {
      return;
    }
    AtlasObjectId entityId = new AtlasObjectId(SchemaAtlasTypes.SR_RULE_PARAMETER.getName(),
        "qualifiedName", qualifiedName);
    ctx.addDeleted(qualifiedName);
    if (purge) {
      ctx.purge(entityId);
    } else {
      ctx.delete(entityId);
    }
  }

  private void deleteRuleTag(
      SchemaOperationContext ctx,
      int id,
      Rule rule,
      String tag,
      boolean purge
  ) {
    String qualifiedName = ctx.getQualifiedName(id, rule.getName(), tag);
    if (ctx.isDeleted(qualifiedName)) {
      return;
    }
    AtlasObjectId entityId = new AtlasObjectId(SchemaAtlasTypes.SR_RULE_TAG.getName(),
        "qualifiedName", qualifiedName);
    ctx.addDeleted(qualifiedName);
    if (purge) {
      ctx.purge(entityId);
    } else {
      ctx.delete(entityId);
    }
  }

  /**
   * Snapshots notifyCount as the number of notifications produced while the store was loading.
   * initLatch is released once handleCount catches up, which can be at once if they are all
   * already handled. It then queues the type-definition load on the executor.
   */
  public void cacheInitialized(Map<TopicPartition, Long> checkpoints) {
    if (!isCatalogEnabled) {
      return;
    }
    this.cacheInitialized.set(true);
    this.notifyInitial = this.notifyCount.get();
    int handled = this.handleCount.get();
    LOG.info("SchemaAtlasHook.cacheInitialized(): waiting for {} notifs, handled {}",
        notifyInitial, handled);
    checkIfInitialized(handled);

    stripedExecutor.execute(this::initTypeDefStore);
  }

  /**
   * Called from cacheInitialized and after every handled message. Example: with notifyInitial at
   * 250, the latch is released when the 250th notification finishes.
   */
  private void checkIfInitialized(int handled) {
    if (!initialized.get()
        && cacheInitialized.get()
        && handled >= notifyInitial) {
      LOG.info("SchemaAtlasHook.notify(): completed initial {} notifs, handled {}",
          notifyInitial, handled);
      initialized.set(true);
      initLatch.countDown();
    }
  }

  /**
   * Only SubjectKey records with a subject are processed. Entities are built on the caller's
   * thread; delivery to Atlas happens later on the executor.
   */
  @Override
  public void handleUpdate(SchemaRegistryKey key,
                           SchemaRegistryValue value,
                           SchemaRegistryValue oldValue,
                           TopicPartition tp, long offset, long timestamp) {
    if (!isCatalogEnabled) {
      return;
    }
    if (key instanceof SubjectKey) {
      SubjectKey subjectKey = (SubjectKey) key;
      if (subjectKey.getSubject() != null) {
        sendSchemaOperation(subjectKey, value, oldValue, tp, offset, timestamp);
      }
    }
  }

  /**
   * Catches Throwable, so no failure here reaches the store update that called it. It returns the
   * context for tests, or null when building the context failed.
   */
  @VisibleForTesting
  protected SchemaOperationContext sendSchemaOperation(SubjectKey key,
                                                       SchemaRegistryValue value,
                                                       SchemaRegistryValue oldValue,
                                                       TopicPartition tp,
                                                       long offset, long timestamp) {
    if (LOG.isDebugEnabled()) {
      LOG.debug("==> SchemaAtlasHook.sendSchemaOperation()");
    }
    SchemaOperationContext ctx = null;
    try {
      ctx = handleSchemaOperation(key, value, oldValue, tp, offset, timestamp);
      sendNotification(ctx);
    } catch (Throwable t) {
      LOG.error("SchemaAtlasHook.sendSchemaOperation(): failed to send notification", t);
    }
    if (LOG.isDebugEnabled()) {
      LOG.debug("<== SchemaAtlasHook.sendSchemaOperation()");
    }
    return ctx;
  }

  /**
   * Queues up to four kinds of messages in a fixed order: one create-or-update batch, one partial
   * update per entity, one delete batch and one purge batch. All go to the same tenant stripe.
   */
  private void sendNotification(SchemaOperationContext ctx) {
    List<AtlasEntity> upserts = ctx.getEntitiesToCreateOrUpdate();
    if (!upserts.isEmpty()) {
      notify(ctx, new HookNotification.EntityCreateRequestV2(null,
          new AtlasEntity.AtlasEntitiesWithExtInfo(upserts)));
    }

    Map<AtlasObjectId, AtlasEntity> updates = ctx.getEntitiesToPartiallyUpdate();
    for (Map.Entry<AtlasObjectId, AtlasEntity> entry : updates.entrySet()) {
      notify(ctx, new HookNotification.EntityPartialUpdateRequestV2(null,
          entry.getKey(), new AtlasEntity.AtlasEntityWithExtInfo(entry.getValue())));
    }

    Set<AtlasObjectId> deletes = ctx.getEntitiesToDelete();
    if (!deletes.isEmpty()) {
      notify(ctx, new HookNotification.EntityDeleteRequestV2(null, new ArrayList<>(deletes)));
    }

    Set<AtlasObjectId> purges = ctx.getEntitiesToPurge();
    if (!purges.isEmpty()) {
      notify(ctx, new EntityPurgeRequestV2(null, new ArrayList<>(purges)));
    }
  }

  /**
   * For an excluded subject, the context is still built and returned, but no entities are added to
   * it.
   */
  private SchemaOperationContext handleSchemaOperation(SubjectKey key, SchemaRegistryValue value,
      SchemaRegistryValue oldValue, TopicPartition tp, long offset, long timestamp) {
    if (LOG.isDebugEnabled()) {
      LOG.debug("==> SchemaAtlasHook.handleSchemaNameSpaceOperation()");
    }
    SchemaOperationContext ctx = new SchemaOperationContext(schemaRegistry,
        key, value, oldValue, tp, offset, timestamp);
    if (!excludeSubject(ctx)) {
      handleSchemaOperationContext(ctx);
    }
    if (LOG.isDebugEnabled()) {
      LOG.debug("<== SchemaAtlasHook.handleSchemaNameSpaceOperation(): {}", ctx);
    }
    return ctx;
  }

  /**
   * The configured list is matched against both the plain and the qualified subject; the exclusion
   * cache is matched only against the qualified subject.
   */
  private boolean excludeSubject(SchemaOperationContext ctx) {
    String subject = ctx.getSubject();
    String qualifiedSubject = ctx.getQualifiedSubject().toQualifiedSubject();
    return excludeSubjects.contains(subject)
        || excludeSubjects.contains(qualifiedSubject)
        || excludeSubjectsCache.getIfPresent(qualifiedSubject) != null;
  }

  private void notify(SchemaOperationContext ctx, HookNotification message) {
    // Counted before queueing, so a snapshot in cacheInitialized includes messages that are queued
    // but not yet handled.
    notifyCount.incrementAndGet();
    stripedExecutor.execute(new NotificationRunnable(ctx, message));
  }

  /**
   * Waits, ignoring interrupts, until notifyReady supplies the injector. It then loads the type
   * definitions once; callers that arrive later see the flag and skip the load. Every
   * NotificationRunnable calls this first, so no message is processed before the type definitions
   * exist.
   */
  private void initTypeDefStore() {
    try {
      this.lock.lock();
      while (this.injector == null) {
        try {
          this.condition.await();
        } catch (InterruptedException e) {
          // ignore
        }
      }
      if (!this.typeDefStoreInitialized.get()) {
        this.typeDefStoreLoader.initTypeDefStore(injector);
        this.typeDefStoreInitialized.set(true);
      }
    } finally {
      this.lock.unlock();
    }
  }

  /**
   * Returns the live offsets map whatever count is passed; each value is one past the last handled
   * record of that partition.
   */
  public Map<TopicPartition, Long> checkpoint(int count) {
    return offsets;
  }

  public void close() throws IOException {
    shutdownQuietly(stripedExecutor);
  }

  /**
   * Waits up to 5 seconds for queued notifications to drain; a timeout or an interrupt is only
   * logged.
   */
  private void shutdownQuietly(ExecutorService executor) {
    try {
      if (executor != null) {
        executor.shutdown();
        if (!executor.awaitTermination(5000, TimeUnit.MILLISECONDS)) {
          LOG.error("Timed out waiting for executor to shut down, exiting uncleanly");
        }
      }
    } catch (InterruptedException e) {
      LOG.error("Failure in shutting down executor");
    }
  }

  /**
   * The queue length for one tenant's stripe, whereas recordAtlasQueueSize reports the total
   * across stripes.
   */
  public int getThreadQueueSize(String tenant) {
    return stripedExecutor.getQueueSize(tenant);
  }

  private void recordAtlasQueueSize() {
    atlasQueueSizeMetric.update((long) stripedExecutor.getQueueSize());
  }

  /**
   * Carries the same payload as a delete request; only its own type separates a purge from a plain
   * delete. The annotations serialize it through its public getters and setters only.
   */
  @JsonAutoDetect(getterVisibility = JsonAutoDetect.Visibility.PUBLIC_ONLY,
      setterVisibility = JsonAutoDetect.Visibility.PUBLIC_ONLY,
      fieldVisibility = JsonAutoDetect.Visibility.NONE)
  @JsonSerialize(include = JsonSerialize.Inclusion.ALWAYS)
  @JsonIgnoreProperties(ignoreUnknown = true)
  @XmlRootElement
  @XmlAccessorType(XmlAccessType.PROPERTY)
  public static class EntityPurgeRequestV2 extends HookNotification.EntityDeleteRequestV2
      implements Serializable {

    public EntityPurgeRequestV2(String user, List<AtlasObjectId> entities) {
      super(user, entities);
    }
  }

  /**
   * The tenant is used as the stripe, so messages of one tenant share a stripe in the striped
   * executor.
   */
  public class NotificationRunnable implements StripedRunnable {
    private final SchemaOperationContext ctx;
    private final HookNotification message;

    public NotificationRunnable(SchemaOperationContext ctx, HookNotification message) {
      this.ctx = ctx;
      this.message = message;
    }

    public String tenant() {
      return ctx.getTenant();
    }

    @Override
    public Object getStripe() {
      return tenant();
    }

    /**
     * Loads the type definitions if needed, processes the message, then updates the counters and
     * the latch. Every 100th message it logs and refreshes the gauge. It records the offset last,
     * so a message whose processing throws is neither counted nor checkpointed. Example: offset 41
     * stores 42.
     */
    @Override
    public void run() {
      initTypeDefStore();
      processor.handleMessage(ctx, message, initialized.get());
      int handled = handleCount.incrementAndGet();
      checkIfInitialized(handled);
      if (handled % 100 == 0) {
        int notified = notifyCount.get();
        LOG.info("SchemaAtlasHook.notify(): notified {}, handled {}", notified, handled);
        recordAtlasQueueSize();
      }
      offsets.put(ctx.getTopicPartition(), ctx.getOffset() + 1);
    }
  }

  /**
   * Backed by an AtomicLong, so the metrics reader and the executor thread calling update can
   * share it without locking.
   */
  public static class LongGauge implements Gauge<Long> {
    private final AtomicLong value;

    LongGauge(Long initialValue) {
      this.value = new AtomicLong(initialValue);
    }

    @Override
    public Long value(MetricConfig config, long now) {
      return value.get();
    }

    public void update(Long value) {
      this.value.set(value);
    }
  }
}
