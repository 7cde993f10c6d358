/*
 * Handles per-tenant catalog writes for tags, business metadata, their type definitions, entities
 * and schema tags, and reads catalog state back from the Atlas entity, type and discovery stores.
 * The public ...OrForward methods take a per-tenant lock, then either do the work on this node
 * when it is the leader or replay the same REST request on the leader. On the leader, each change
 * becomes a key/value record put into a Kafka-backed kcache cache, built from the schema
 * registry's kafkastore settings, whose update handler receives the graph, type and entity stores.
 * Every write first calls sync() so its existence checks see the topic's latest records. A single
 * write is judged by reading its key back and comparing timestamps, with failures looked up in a
 * timestamp-keyed error cache. init() loads the cache once and releases callers blocked in
 * waitForInit().
 */
package io.confluent.catalog.storage;

import static io.confluent.catalog.hook.SchemaAtlasTypes.SR_FIELD;
import static io.confluent.catalog.hook.SchemaAtlasTypes.SR_RECORD;
import static io.confluent.catalog.hook.SchemaAtlasTypes.SR_SCHEMA;
import static io.confluent.catalog.model.ModelConstants.UNIX_ZERO_EPOCH;
import static io.confluent.kafka.schemaregistry.client.rest.entities.Metadata.mergeMetadata;
import static io.confluent.kafka.schemaregistry.utils.QualifiedSubject.contextFor;
import static java.util.Collections.singletonMap;
import static org.apache.atlas.AtlasErrorCode.INSTANCE_BY_UNIQUE_ATTRIBUTE_NOT_FOUND;
import static org.apache.atlas.model.discovery.SearchParameters.Operator.STARTS_WITH;
import static org.apache.atlas.model.instance.EntityMutations.EntityOperation.CREATE;
import static org.apache.atlas.model.instance.EntityMutations.EntityOperation.UPDATE;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import io.confluent.catalog.DataCatalogConfig;
import io.confluent.catalog.hook.AtlasGraphUtils;
import io.confluent.catalog.hook.SchemaAtlasTypes;
import io.confluent.catalog.metrics.MetricsManager;
import io.confluent.catalog.model.ModelConstants;
import io.confluent.catalog.model.instance.BusinessMetadata;
import io.confluent.catalog.model.instance.SchemaMetadata;
import io.confluent.catalog.model.instance.SchemaTags;
import io.confluent.catalog.model.instance.Tag;
import io.confluent.catalog.model.typedef.TagDef;
import io.confluent.catalog.storage.serialization.MetadataRegistryKeySerde;
import io.confluent.catalog.storage.serialization.MetadataRegistryValueSerde;
import io.confluent.catalog.util.AtomicTimestampGenerator;
import io.confluent.catalog.util.JavaClock;
import io.confluent.catalog.util.QualifiedNameGenerator;
import io.confluent.catalog.web.errors.ExceptionMapperUtil;
import io.confluent.catalog.web.rest.entities.BusinessMetadataDefResponse;
import io.confluent.catalog.web.rest.entities.BusinessMetadataResponse;
import io.confluent.catalog.web.rest.entities.SchemaTagsResponse;
import io.confluent.catalog.web.rest.entities.TagDefResponse;
import io.confluent.catalog.web.rest.entities.TagResponse;
import io.confluent.catalog.web.rest.exceptions.RestInvalidTagException;
import io.confluent.catalog.web.rest.exceptions.RestInvalidTagOperationException;
import io.confluent.kafka.schemaregistry.ParsedSchema;
import io.confluent.kafka.schemaregistry.SchemaProvider;
import io.confluent.kafka.schemaregistry.avro.AvroSchemaProvider;
import io.confluent.kafka.schemaregistry.client.rest.RestService;
import io.confluent.kafka.schemaregistry.client.rest.entities.Metadata;
import io.confluent.kafka.schemaregistry.client.rest.entities.SchemaEntity;
import io.confluent.kafka.schemaregistry.client.rest.exceptions.RestClientException;
import io.confluent.kafka.schemaregistry.client.rest.utils.UrlList;
import io.confluent.kafka.schemaregistry.exceptions.SchemaRegistryException;
import io.confluent.kafka.schemaregistry.exceptions.SchemaRegistryRequestForwardingException;
import io.confluent.kafka.schemaregistry.exceptions.UnknownLeaderException;
import io.confluent.kafka.schemaregistry.json.JsonSchemaProvider;
import io.confluent.kafka.schemaregistry.protobuf.ProtobufSchemaProvider;
import io.confluent.kafka.schemaregistry.rest.SchemaRegistryConfig;
import io.confluent.kafka.schemaregistry.rest.client.LocalSchemaRegistryClient;
import io.confluent.kafka.schemaregistry.rest.client.RetryExecutor;
import io.confluent.kafka.schemaregistry.rest.exceptions.RestInvalidSchemaException;
import io.confluent.kafka.schemaregistry.storage.KafkaSchemaRegistry;
import io.confluent.kafka.schemaregistry.storage.SchemaRegistry;
import io.confluent.kafka.schemaregistry.utils.JacksonMapper;
import io.confluent.rest.RestConfigException;
import io.confluent.rest.entities.ErrorMessage;
import io.confluent.rest.exceptions.RestException;
import io.confluent.rest.exceptions.RestNotFoundException;
import io.kcache.Cache;
import io.kcache.CacheUpdateHandler;
import io.kcache.KafkaCache;
import io.kcache.KafkaCacheConfig;
import io.kcache.KeyValue;
import io.kcache.caffeine.CaffeineCache;
import io.kcache.exceptions.CacheInitializationException;
import io.kcache.utils.Caches;

import java.io.Closeable;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.BiPredicate;
import java.util.stream.Collectors;

import javax.annotation.PreDestroy;
import javax.ws.rs.core.UriBuilder;

import org.apache.atlas.AtlasErrorCode;
import org.apache.atlas.annotation.GraphTransaction;
import org.apache.atlas.discovery.AtlasDiscoveryService;
import org.apache.atlas.exception.AtlasBaseException;
import org.apache.atlas.model.TypeCategory;
import org.apache.atlas.model.discovery.AtlasSearchResult;
import org.apache.atlas.model.discovery.SearchParameters;
import org.apache.atlas.model.instance.AtlasClassification;
import org.apache.atlas.model.instance.AtlasEntity;
import org.apache.atlas.model.instance.AtlasEntity.AtlasEntityWithExtInfo;
import org.apache.atlas.model.instance.AtlasEntityHeader;
import org.apache.atlas.model.instance.AtlasObjectId;
import org.apache.atlas.model.instance.AtlasRelatedObjectId;
import org.apache.atlas.model.instance.AtlasStruct;
import org.apache.atlas.model.instance.EntityMutationResponse;
import org.apache.atlas.model.instance.EntityMutations;
import org.apache.atlas.model.typedef.AtlasBusinessMetadataDef;
import org.apache.atlas.model.typedef.AtlasClassificationDef;
import org.apache.atlas.model.typedef.AtlasRelationshipDef;
import org.apache.atlas.model.typedef.AtlasRelationshipEndDef;
import org.apache.atlas.repository.graphdb.AtlasGraph;
import org.apache.atlas.repository.store.graph.AtlasEntityStore;
import org.apache.atlas.store.AtlasTypeDefStore;
import org.apache.atlas.type.AtlasEntityType;
import org.apache.atlas.type.AtlasRelationshipType;
import org.apache.atlas.type.AtlasStructType.AtlasAttribute;
import org.apache.atlas.type.AtlasStructType.AtlasAttribute.AtlasRelationshipEdgeDirection;
import org.apache.atlas.type.AtlasTypeRegistry;
import org.apache.atlas.type.AtlasTypeUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Singleton
@Service
public class MetadataRegistry implements Closeable {

  private static final Logger log = LoggerFactory.getLogger(MetadataRegistry.class);

  /**
   * Header read by isLeader(headers) and lock(): when it is present and is anything other than
   * "true", the request is not handled locally and no tenant lock is taken.
   */
  public static final String X_FORWARD_HEADER = "X-Forward";

  /**
   * Prefix that incrementVersion and decrementVersion require on every type-definition version;
   * only the integer after it is changed.
   */
  private static final String VERSION_PREFIX = "1.";
  // Version constants
  private static final String DEFAULT_VERSION = "1.0";
  /**
   * Metadata property that updateSchemaMetadata sets, on each schema it registers, to the target
   * version number.
   */
  private static final String CONFLUENT_VERSION = "confluent:version";

  /**
   * Bounds shared by localCache and errorCache: at most 10000 entries each, and each entry expires
   * one hour after it was written.
   */
  private static final int CACHE_SIZE = 10000;
  private static final Duration CACHE_EXPIRE_AFTER_WRITE = Duration.ofHours(1);
  /**
   * Reported when a read-back shows the write did not take and no error was recorded under its
   * timestamp; a single shared instance with an empty message.
   */
  private static final AtlasBaseException UNKNOWN_ERROR = new AtlasBaseException(AtlasErrorCode.INTERNAL_ERROR, "");
  /**
   * Types used to decode the leader's JSON reply when a request is forwarded; each forward method
   * passes the one that matches its response body.
   */
  private static final TypeReference<EntityMutationResponse>
      ENTITY_MUTATION_RESPONSE_TYPE = new TypeReference<EntityMutationResponse>() {
  };
  private static final TypeReference<List<TagResponse>> LIST_TAGS_TYPE =
      new TypeReference<List<TagResponse>>() {
      };
  private static final TypeReference<List<TagDefResponse>> LIST_TAG_DEFS_TYPE =
      new TypeReference<List<TagDefResponse>>() {
      };
  private static final TypeReference<List<BusinessMetadataResponse>>
      LIST_BM_TYPE =
      new TypeReference<List<BusinessMetadataResponse>>() {
      };

  private static final TypeReference<List<BusinessMetadataDefResponse>>
      LIST_BM_DEFS_TYPE =
      new TypeReference<List<BusinessMetadataDefResponse>>() {
      };

  private static final TypeReference<List<SchemaTagsResponse>>
      LIST_SCHEMA_TAGS_TYPE =
      new TypeReference<List<SchemaTagsResponse>>() {
      };

  private static final TypeReference<String>
      STRING_TYPE = new TypeReference<String>() {
  };
  private static final TypeReference<Void>
      VOID_TYPE = new TypeReference<Void>() {
  };
  /**
   * Record and field type names joined by a comma; searchEntityByQualifiedNamePrefix splits on the
   * comma and searches each type in turn.
   */
  private static final String searchTypesForTags = String.join(",", SR_RECORD.getName(), SR_FIELD.getName());

  /**
   * Cast from the injected SchemaRegistry in the constructor; supplies leadership, the leader's
   * identity and the leader's REST client used for forwarding.
   */
  private final KafkaSchemaRegistry schemaRegistry;
  /**
   * Reads schemas and registers new versions in updateSchemaMetadata, parsing Avro, JSON Schema
   * and Protobuf through the providers set in the constructor.
   */
  private final LocalSchemaRegistryClient schemaRegistryClient;
  /**
   * Retries schema registration with the catalog's max-retries and retry-wait settings.
   */
  private final RetryExecutor retryExecutor;
  private final AtlasGraph graph;
  private final AtlasTypeRegistry typeRegistry;
  private final AtlasEntityStore entityStore;
  private final AtlasTypeDefStore typeDefStore;
  private final AtlasDiscoveryService discoveryService;
  private final AtlasGraphUtils atlasGraphUtils;
  private final MetricsManager metricsManager;
  /**
   * Staged entities keyed by tenant-qualified entity name; getOldEntity falls back to this map
   * when the graph lookup throws.
   */
  private final Map<String, AtlasEntityWithExtInfo> pendingCache;
  /**
   * Local store handed to KafkaCache in createCache, so it holds the cache's materialised entries;
   * exposed through localCache().
   */
  private final Cache<MetadataRegistryKey, MetadataRegistryValue<?>> localCache;
  /**
   * Topic-backed cache that every leader write goes through; package-private, so code in the same
   * package can reach it directly.
   */
  final Cache<MetadataRegistryKey, MetadataRegistryValue<?>> kafkaCache;
  /**
   * Failures recorded by putObjectWithException, keyed by the timestamp of the write; writers look
   * here when their read-back does not match.
   */
  private final Cache<Long, ObjectWithException> errorCache;
  /**
   * One lock per tenant, created on first use, so this node serialises writes within a tenant
   * while other tenants proceed in parallel.
   */
  private final Map<String, Lock> tenantToLock =
      new ConcurrentHashMap<>();

  /**
   * Set once by init(); the latch below opens at the same point, so waitForInit() callers resume
   * only after the cache has loaded.
   */
  private final AtomicBoolean initialized = new AtomicBoolean();

  private final CountDownLatch initLatch = new CountDownLatch(1);
  /**
   * Source of write timestamps, also handed to the update handler; a write's timestamp is the
   * token that matches its read-back and its error-cache entry.
   */
  private final AtomicTimestampGenerator tsGenerator =
      new AtomicTimestampGenerator(new JavaClock());


  @Inject
  public MetadataRegistry(
      SchemaRegistry schemaRegistry,
      AtlasGraph graph,
      AtlasTypeRegistry typeRegistry,
      AtlasEntityStore entityStore,
      AtlasTypeDefStore typeDefStore,
      AtlasDiscoveryService discoveryService,
      AtlasGraphUtils atlasGraphUtils,
      MetricsManager metricsManager) {
    // A RestConfigException from reading the catalog config is rethrown as
    // CacheInitializationException, so construction fails instead of leaving fields unset.
    try {
      // Throws ClassCastException when the injected registry is not a KafkaSchemaRegistry; it must
      // be set before createCache, which registers a leader listener on it.
      this.schemaRegistry = (KafkaSchemaRegistry) schemaRegistry;
      List<SchemaProvider> providers = Arrays.asList(
          new AvroSchemaProvider(),
          new JsonSchemaProvider(),
          new ProtobufSchemaProvider()
      );
      this.schemaRegistryClient =
          new LocalSchemaRegistryClient(this.schemaRegistry, providers);
      this.graph = graph;
      this.typeRegistry = typeRegistry;
      this.entityStore = entityStore;
      this.typeDefStore = typeDefStore;
      this.discoveryService = discoveryService;
      this.atlasGraphUtils = atlasGraphUtils;
      this.metricsManager = metricsManager;
      this.pendingCache = new ConcurrentHashMap<>();
      // Built before createCache because that call passes this cache to KafkaCache as its local
      // store; created after it, null would be passed instead.
      this.localCache = new PersistentCaffeineCache<>(
          CACHE_SIZE,
          CACHE_EXPIRE_AFTER_WRITE,
          null
      );
      DataCatalogConfig dataCatalogConfig =
          new DataCatalogConfig(schemaRegistry.config().originalProperties());
      // Retry count and wait come from the catalog config that wraps the schema registry's
      // original properties.
      this.retryExecutor = new RetryExecutor(
          dataCatalogConfig.catalogMaxRetries(),
          dataCatalogConfig.catalogRetriesWaitMs());
      // createCache is protected, so a subclass can supply another cache; it runs during
      // construction, before errorCache is assigned.
      this.kafkaCache = createCache(dataCatalogConfig);
      // A plain in-memory Caffeine cache, not Kafka-backed: recorded failures stay on this node
      // and expire after an hour.
      this.errorCache = new CaffeineCache<>(
          CACHE_SIZE,
          CACHE_EXPIRE_AFTER_WRITE,
          null
      );
    } catch (RestConfigException e) {
      throw new CacheInitializationException("Could not initialize MetadataRegistry", e);
    }
  }

  public KafkaSchemaRegistry getSchemaRegistry() {
    return schemaRegistry;
  }

  /**
   * Wraps a KafkaCache over the catalog topic and ties its state to leadership; the returned cache
   * still needs init() before use.
   */
  protected Cache<MetadataRegistryKey, MetadataRegistryValue<?>> createCache(
      DataCatalogConfig dataCatalogConfig
  ) throws CacheInitializationException {
    Properties props = getKafkaCacheProperties(dataCatalogConfig);
    KafkaCacheConfig config = new KafkaCacheConfig(props);
    // concurrentCache wraps the KafkaCache for use from many request threads; keys and values pass
    // through the registry serdes, and updates go to the handler from createHandler().
    Cache<MetadataRegistryKey, MetadataRegistryValue<?>> kafkaCache = Caches.concurrentCache(
        new KafkaCache<>(
            config,
            new MetadataRegistryKeySerde(),
            new MetadataRegistryValueSerde(),
            createHandler(),
            localCache
        )
    );
    // Called on every leadership change; a node losing leadership does nothing here, while a new
    // leader rebuilds its view from the topic.
    getSchemaRegistry().addLeaderChangeListener(isLeader -> {
      if (isLeader) {
        // reset and resync the cache when this node becomes leader
        kafkaCache.reset();
        kafkaCache.sync();
      }
    });
    return kafkaCache;
  }

  /**
   * Starts from the schema registry's own settings, so the catalog cache reaches the same Kafka
   * cluster with the same client settings.
   */
  private Properties getKafkaCacheProperties(DataCatalogConfig dataCatalogConfig)
      throws CacheInitializationException {
    Properties props = new Properties();
    props.putAll(schemaRegistry.config().originalProperties());
    // stringPropertyNames returns a snapshot, so copies added inside the loop neither disturb
    // iteration nor count as already-present keys.
    Set<String> keys = props.stringPropertyNames();
    for (String key : keys) {
      // Each kafkastore.* setting is copied under kafkacache.* unless that key is already set,
      // e.g. kafkastore.bootstrap.servers becomes kafkacache.bootstrap.servers, while an explicit
      // kafkacache value wins.
      if (key.startsWith("kafkastore.")) {
        String newKey = key.replace("kafkastore", "kafkacache");
        if (!keys.contains(newKey)) {
          props.put(newKey, props.get(key));
        }
      }
    }
    // Catalog records get their own topic; init and operation timeouts are Integer.MAX_VALUE so
    // loading and writes wait instead of timing out, and the poll timeout follows the ingestor
    // batch timeout.
    props.put("kafkacache.topic", dataCatalogConfig.catalogTopic());
    props.put("kafkacache.init.timeout.ms", Integer.MAX_VALUE);
    props.put("kafkacache.timeout.ms", Integer.MAX_VALUE);
    props.put("kafkacache.poll.timeout.ms",
        dataCatalogConfig.getCatalogIngestorBatchTimeoutMs());
    return props;
  }

  /**
   * Protected, so a subclass can supply another handler; the default one gets this registry, the
   * Atlas stores, metrics and the shared timestamp generator.
   */
  protected CacheUpdateHandler<MetadataRegistryKey, MetadataRegistryValue<?>>
      createHandler() {
    return new MetadataRegistryUpdateHandler(
        this, graph, typeRegistry, entityStore, typeDefStore, metricsManager, tsGenerator);
  }

  public SchemaRegistryConfig config() {
    return schemaRegistry.config();
  }

  public Map<String, Object> properties() {
    return schemaRegistry.properties();
  }

  /**
   * Repeat calls skip the load; if two threads pass the first check together, both run
   * kafkaCache.init(), one loses compareAndSet and throws IllegalStateException.
   */
  public void init() {
    if (!initialized.get()) {
      kafkaCache.init();
      boolean isInitialized = initialized.compareAndSet(false, true);
      if (!isInitialized) {
        throw new IllegalStateException("Metadata registry was already initialized");
      }
      // Reached only after a successful load, so if kafkaCache.init() throws, waitForInit()
      // callers stay blocked.
      initLatch.countDown();
    }
  }

  /**
   * Blocks until init() has completed once, with no timeout.
   */
  public void waitForInit() throws InterruptedException {
    initLatch.await();
  }

  public boolean initialized() {
    return initialized.get();
  }

  /**
   * Returns the live map, so callers share and change the same staged entities getOldEntity reads.
   */
  public Map<String, AtlasEntityWithExtInfo> pendingCache() {
    return pendingCache;
  }

  public Cache<MetadataRegistryKey, MetadataRegistryValue<?>> localCache() {
    return localCache;
  }

  public boolean isLeader() {
    return schemaRegistry.isLeader();
  }

  /**
   * Handled locally only when this node leads and X-Forward is absent or parses as true;
   * Boolean.parseBoolean treats any value other than a case-insensitive "true" as false.
   */
  private boolean isLeader(Map<String, String> headerProperties) {
    String forwardHeader = headerProperties.get(X_FORWARD_HEADER);
    return isLeader()
           && (forwardHeader == null || Boolean.parseBoolean(forwardHeader));
  }

  /**
   * computeIfAbsent yields one lock per tenant even under concurrent first calls; an override must
   * still return a ReentrantLock, since unlock() casts to it.
   */
  protected Lock lockFor(String tenant) {
    return tenantToLock.computeIfAbsent(
        tenant,
        k -> new ReentrantLock()
    );
  }

  /**
   * The tenant lock is skipped when X-Forward is present and not "true", so such requests do not
   * wait on other writes of the same tenant.
   */
  private void lock(String tenant, Map<String, String> headerProperties) {
    String forwardHeader = headerProperties.get(X_FORWARD_HEADER);
    if (forwardHeader == null || Boolean.parseBoolean(forwardHeader)) {
      lockFor(tenant).lock();
    }
  }

  /**
   * Unlocks only when this thread holds the lock, so the finally blocks do not throw
   * IllegalMonitorStateException after lock() chose not to lock.
   */
  private void unlock(String tenant) {
    if (((ReentrantLock) lockFor(tenant)).isHeldByCurrentThread()) {
      lockFor(tenant).unlock();
    }
  }

  /**
   * The tenant lock covers both the local write and the forward, and the finally block releases it
   * whether the call returned, threw or was forwarded.
   */
  public List<TagResponse> createTagsOrForward(
      String tenant,
      List<Tag> tags,
      Map<String, String> headerProperties
  ) throws SchemaRegistryException {
    lock(tenant, headerProperties);
    try {
      if (isLeader(headerProperties)) {
        return createTags(tenant, tags);
      } else {
        // With no known leader there is nowhere to send the request, so it fails with
        // UnknownLeaderException.
        if (schemaRegistry.leaderIdentity() == null) {
          throw new UnknownLeaderException("Request failed since leader is unknown");
        }
        return forwardCreateTagsRequestToLeader(tags, headerProperties);
      }
    } finally {
      unlock(tenant);
    }
  }

  /**
   * Replays the request as POST /catalog/v1/entity/tags on the leader with the caller's headers,
   * JSON-encoding the tags with the shared Jackson mapper.
   */
  private List<TagResponse> forwardCreateTagsRequestToLeader(
      List<Tag> tags,
      Map<String, String> headerProperties
  ) throws SchemaRegistryRequestForwardingException {
    RestService leaderRestService = schemaRegistry.leaderRestService();
    UrlList baseUrl = leaderRestService.getBaseUrls();

    UriBuilder builder = UriBuilder.fromPath("/catalog/v1/entity/tags");
    String path = builder.build().toString();

    log.debug(String.format("Forwarding create tags request to %s", baseUrl));
    // Serialisation or transport failures become SchemaRegistryRequestForwardingException; an
    // error reply from the leader is rethrown as RestException with the leader's status and error
    // code.
    try {
      return leaderRestService.httpRequest(
          path, "POST", toJson(tags), headerProperties, LIST_TAGS_TYPE);
    } catch (IOException e) {
      throw new SchemaRegistryRequestForwardingException(String.format(
          "Unexpected error while forwarding the create tags request to %s",
          baseUrl), e);
    } catch (RestClientException e) {
      throw new RestException(e.getMessage(), e.getStatus(), e.getErrorCode(), e);
    }
  }

  /**
   * Handles each tag on its own and returns one response per input tag, in input order; a failing
   * tag gets an error response while the rest still proceed.
   */
  private List<TagResponse> createTags(
      String tenant,
      List<Tag> tags
  ) {
    // Catching up with the topic first lets the existence checks below see records written
    // earlier, including by a previous leader.
    kafkaCache.sync();
    List<TagResponse> ret = new ArrayList<>();
    for (Tag tag : tags) {
      Tag oldTag = null;
      try {
        // check if tag exists
        oldTag = getTag(tenant, tag.getEntityType(), tag.getEntityName(), tag.getTypeName());
      } catch (AtlasBaseException e) {
        // could not find tag
      }
      // A tag that exists but is not ACTIVE does not block creation; only an active association
      // counts as a duplicate.
      if (oldTag != null && oldTag.getEntityStatus() == AtlasEntity.Status.ACTIVE) {
        AtlasBaseException e = new AtlasBaseException(
            AtlasErrorCode.CLASSIFICATION_ALREADY_ASSOCIATED,
            tag.getEntityName(),
            tag.getTypeName()
        );
        ret.add(new TagResponse(tag, ExceptionMapperUtil.toErrorMessage(e)));
        continue;
      }
      try {
        // Record and field tags are refused while their schema carries embedded tags; an error
        // during that check becomes this tag's error response.
        if (!allowTagOperation(tag)) {
          ret.add(new TagResponse(
              tag,
              RestInvalidTagOperationException.toErrorMessage(tag.getTypeName())
          ));
          continue;
        }
      } catch (AtlasBaseException e) {
        ret.add(new TagResponse(tag, ExceptionMapperUtil.toErrorMessage(e)));
        continue;
      }
      // The key names tenant, op, kind, tag type and target entity type and name; version and
      // qualified name stay null for tags.
      MetadataRegistryKey key = new MetadataRegistryKey(
          tenant,
          MetadataRegistryOp.CREATE,
          MetadataRegistryKind.TAG,
          tag.getTypeName(),
          null,
          null,
          tag.getEntityType(),
          tag.getEntityName()
      );
      // This timestamp identifies the write: the same value tags the read-back check and the
      // error-cache lookup below.
      long now = tsGenerator.next();
      TagValue value = new TagValue(
          null, //prev
          tag, //value
          false, //isPending
          false, //endBatch
          now
      );
      // put followed by get: a read-back whose timestamp equals now means the stored entry is the
      // one just written; a missing or different value is a failure.
      kafkaCache.put(key, value);
      MetadataRegistryValue<?> newValue = kafkaCache.get(key);
      if (newValue != null && newValue.getTimestamp() == now) {
        // add to new list on success
        ret.add(new TagResponse(((TagValue) newValue).getNewValue()));
      } else {
        // An entry exists only if putObjectWithException was called with this write's timestamp;
        // without one the generic UNKNOWN_ERROR is reported.
        ObjectWithException o = errorCache.get(now);
        AtlasBaseException e = o != null ? o.getException() : UNKNOWN_ERROR;
        ret.add(new TagResponse(tag, ExceptionMapperUtil.toErrorMessage(e)));
      }
    }
    // Metrics for the tenant are refreshed once per call, after all tags, even when every tag
    // failed.
    metricsManager.update(tenant);
    return ret;
  }

  /**
   * Same lock-then-route flow as tag creation, applied to business-metadata attributes on
   * entities.
   */
  public List<BusinessMetadataResponse> createBusinessMetadataOrForward(
      String tenant,
      List<BusinessMetadata> bms,
      Map<String, String> headerProperties
  ) throws SchemaRegistryException {
    lock(tenant, headerProperties);
    try {
      if (isLeader(headerProperties)) {
        return createBusinessMetadata(tenant, bms);
      } else {
        if (schemaRegistry.leaderIdentity() == null) {
          throw new UnknownLeaderException("Request failed since leader is unknown");
        }
        return forwardCreateBusinessMetadataRequestToLeader(bms, headerProperties);
      }
    } finally {
      unlock(tenant);
    }
  }

  /**
   * Replays the request as POST /catalog/v1/entity/businessmetadata on the leader.
   */
  private List<BusinessMetadataResponse> forwardCreateBusinessMetadataRequestToLeader(
      List<BusinessMetadata> bms,
      Map<String, String> headerProperties

  ) throws SchemaRegistryRequestForwardingException {
    RestService leaderRestService = schemaRegistry.leaderRestService();
    UrlList baseUrl = leaderRestService.getBaseUrls();

    UriBuilder builder = UriBuilder.fromPath("/catalog/v1/entity/businessmetadata");
    String path = builder.build().toString();

    log.debug(String.format("Forwarding create bm request to %s", baseUrl));
    try {
      return leaderRestService.httpRequest(
          path, "POST", toJson(bms), headerProperties, LIST_BM_TYPE);
    } catch (IOException e) {
      throw new SchemaRegistryRequestForwardingException(String.format(
          "Unexpected error while forwarding the create bm request to %s",
          baseUrl), e);
    } catch (RestClientException e) {
      throw new RestException(e.getMessage(), e.getStatus(), e.getErrorCode(), e);
    }
  }

  /**
   * Unlike tag creation there is no embedded-tag or status check: any existing value of the same
   * business-metadata type on the entity is a duplicate.
   */
  private List<BusinessMetadataResponse> createBusinessMetadata(
      String tenant,
      List<BusinessMetadata> bms
  ) {
    kafkaCache.sync();
    List<BusinessMetadataResponse> ret = new ArrayList<>();
    for (BusinessMetadata bm : bms) {
      BusinessMetadata oldBM = null;
      try {
        // check if bm exists
        oldBM =
            getBusinessMetadata(tenant, bm.getEntityType(), bm.getEntityName(), bm.getTypeName());
      } catch (AtlasBaseException e) {
        // could not find bm
      }
      // getBusinessMetadata returns null when the entity lacks this attribute and throws when the
      // entity is missing; both leave oldBM null, so a missing entity still reaches the write.
      if (oldBM != null) {
        AtlasBaseException e = new AtlasBaseException(
            AtlasErrorCode.BUSINESS_METADATA_ATTRIBUTE_ALREADY_EXISTS,
            bm.getEntityName(),
            bm.getTypeName()
        );
        ret.add(new BusinessMetadataResponse(bm, ExceptionMapperUtil.toErrorMessage(e)));
        continue;
      }
      // Keyed like tags, with the business-metadata type name in place of the tag type.
      MetadataRegistryKey key = new MetadataRegistryKey(
          tenant,
          MetadataRegistryOp.CREATE,
          MetadataRegistryKind.BUSINESS_METADATA,
          bm.getTypeName(),
          null,
          null,
          bm.getEntityType(),
          bm.getEntityName()
      );
      long now = tsGenerator.next();
      BusinessMetadataValue value = new BusinessMetadataValue(
          null, //prev
          bm, //value
          false, //isPending
          false, //endBatch
          now
      );
      // On success the response carries the value read back from the cache, not the request
      // object.
      kafkaCache.put(key, value);
      MetadataRegistryValue<?> newValue = kafkaCache.get(key);
      if (newValue != null && newValue.getTimestamp() == now) {
        // add to new list on success
        ret.add(new BusinessMetadataResponse(((BusinessMetadataValue) newValue).getNewValue()));
      } else {
        ObjectWithException o = errorCache.get(now);
        AtlasBaseException e = o != null ? o.getException() : UNKNOWN_ERROR;
        ret.add(new BusinessMetadataResponse(bm, ExceptionMapperUtil.toErrorMessage(e)));
      }
    }
    metricsManager.update(tenant);
    return ret;
  }

  /**
   * Resolves the entity's guid from its tenant-qualified name, then asks the entity store for that
   * classification; a missing entity or classification propagates as AtlasBaseException.
   */
  public Tag getTag(
      String tenant,
      String entityType,
      String entityName,
      String tagName
  ) throws AtlasBaseException {
    String guid = getGuid(tenant, entityType, entityName);
    AtlasClassification classification = entityStore.getClassification(guid, tagName);
    // The guid is cleared so the returned Tag identifies its entity only by type and name.
    classification.setEntityGuid(null);
    return new Tag(classification, entityType, entityName);
  }

  /**
   * Loads the whole entity by guid and wraps one business-attribute map in a BusinessMetadata;
   * returns null when the entity has no value of that type.
   */
  public BusinessMetadata getBusinessMetadata(
      String tenant,
      String entityType,
      String entityName,
      String bmName
  ) throws AtlasBaseException {
    String guid = getGuid(tenant, entityType, entityName);
    AtlasEntity entity = entityStore.getById(guid).getEntity();
    if (entity.getBusinessAttributes() == null
        || entity.getBusinessAttributes().get(bmName) == null) {
      return null;
    }
    AtlasStruct struct = new AtlasStruct(bmName, entity.getBusinessAttributes().get(bmName));
    return new BusinessMetadata(struct, entityType, entityName);
  }

  /**
   * Routes tag updates like tag creation, under the same tenant lock.
   */
  public List<TagResponse> updateTagsOrForward(
      String tenant,
      List<Tag> tags,
      Map<String, String> headerProperties
  ) throws SchemaRegistryException {
    lock(tenant, headerProperties);
    try {
      if (isLeader(headerProperties)) {
        return updateTags(tenant, tags);
      } else {
        if (schemaRegistry.leaderIdentity() == null) {
          throw new UnknownLeaderException("Request failed since leader is unknown");
        }
        return forwardUpdateTagsRequestToLeader(tags, headerProperties);
      }
    } finally {
      unlock(tenant);
    }
  }

  /**
   * Same path as tag creation, sent with PUT instead of POST.
   */
  private List<TagResponse> forwardUpdateTagsRequestToLeader(
      List<Tag> tags,
      Map<String, String> headerProperties
  ) throws SchemaRegistryRequestForwardingException {
    RestService leaderRestService = schemaRegistry.leaderRestService();
    UrlList baseUrl = leaderRestService.getBaseUrls();

    UriBuilder builder = UriBuilder.fromPath("/catalog/v1/entity/tags");
    String path = builder.build().toString();

    log.debug(String.format("Forwarding update tags request to %s", baseUrl));
    try {
      return leaderRestService.httpRequest(
          path, "PUT", toJson(tags), headerProperties, LIST_TAGS_TYPE);
    } catch (IOException e) {
      throw new SchemaRegistryRequestForwardingException(String.format(
          "Unexpected error while forwarding the update tags request to %s",
          baseUrl), e);
    } catch (RestClientException e) {
      throw new RestException(e.getMessage(), e.getStatus(), e.getErrorCode(), e);
    }
  }

  /**
   * Requires the tag to be on the entity and ACTIVE: a lookup error or any other status yields an
   * error response and no write.
   */
  private List<TagResponse> updateTags(
      String tenant,
      List<Tag> tags
  ) {
    kafkaCache.sync();
    List<TagResponse> ret = new ArrayList<>();
    for (Tag tag : tags) {
      // check if tag exists
      Tag oldTag = null;
      try {
        oldTag = getTag(tenant, tag.getEntityType(), tag.getEntityName(), tag.getTypeName());
      } catch (AtlasBaseException e) {
        ret.add(new TagResponse(tag, ExceptionMapperUtil.toErrorMessage(e)));
        continue;
      }
      if (oldTag.getEntityStatus() != AtlasEntity.Status.ACTIVE) {
        AtlasBaseException e = new AtlasBaseException(
            AtlasErrorCode.CLASSIFICATION_NOT_ASSOCIATED_WITH_ENTITY,
            tag.getTypeName()
        );
        ret.add(new TagResponse(tag, ExceptionMapperUtil.toErrorMessage(e)));
        continue;
      }
      try {
        if (!allowTagOperation(tag)) {
          ret.add(new TagResponse(
              tag,
              RestInvalidTagOperationException.toErrorMessage(tag.getTypeName())
          ));
          continue;
        }
      } catch (AtlasBaseException e) {
        ret.add(new TagResponse(tag, ExceptionMapperUtil.toErrorMessage(e)));
        continue;
      }
      // An UPDATE key; the value carries the stored tag as prev next to the requested one.
      MetadataRegistryKey key = new MetadataRegistryKey(
          tenant,
          MetadataRegistryOp.UPDATE,
          MetadataRegistryKind.TAG,
          tag.getTypeName(),
          null,
          null,
          tag.getEntityType(),
          tag.getEntityName()
      );
      long now = tsGenerator.next();
      TagValue value = new TagValue(
          oldTag, //prev
          tag, //value
          false, //isPending
          false, //endBatch
          now
      );
      kafkaCache.put(key, value);
      MetadataRegistryValue<?> newValue = kafkaCache.get(key);
      if (newValue != null && newValue.getTimestamp() == now) {
        // add to new list on success
        ret.add(new TagResponse(((TagValue) newValue).getNewValue()));
      } else {
        ObjectWithException o = errorCache.get(now);
        AtlasBaseException e = o != null ? o.getException() : UNKNOWN_ERROR;
        ret.add(new TagResponse(tag, ExceptionMapperUtil.toErrorMessage(e)));
      }
    }
    metricsManager.update(tenant);
    return ret;
  }

  /**
   * Routes business-metadata updates like their creation, under the same tenant lock.
   */
  public List<BusinessMetadataResponse> updateBusinessMetadataOrForward(
      String tenant,
      List<BusinessMetadata> bms,
      Map<String, String> headerProperties
  ) throws SchemaRegistryException {
    lock(tenant, headerProperties);
    try {
      if (isLeader(headerProperties)) {
        return updateBusinessMetadata(tenant, bms);
      } else {
        if (schemaRegistry.leaderIdentity() == null) {
          throw new UnknownLeaderException("Request failed since leader is unknown");
        }
        return forwardUpdateBusinessMetadataRequestToLeader(bms, headerProperties);
      }
    } finally {
      unlock(tenant);
    }
  }

  /**
   * Same path as business-metadata creation, sent with PUT.
   */
  private List<BusinessMetadataResponse> forwardUpdateBusinessMetadataRequestToLeader(
      List<BusinessMetadata> bms,
      Map<String, String> headerProperties
  ) throws SchemaRegistryRequestForwardingException {
    RestService leaderRestService = schemaRegistry.leaderRestService();
    UrlList baseUrl = leaderRestService.getBaseUrls();

    UriBuilder builder = UriBuilder.fromPath("/catalog/v1/entity/businessmetadata");
    String path = builder.build().toString();

    log.debug(String.format("Forwarding update bms request to %s", baseUrl));
    try {
      return leaderRestService.httpRequest(
          path, "PUT", toJson(bms), headerProperties, LIST_BM_TYPE);
    } catch (IOException e) {
      throw new SchemaRegistryRequestForwardingException(String.format(
          "Unexpected error while forwarding the update bms request to %s",
          baseUrl), e);
    } catch (RestClientException e) {
      throw new RestException(e.getMessage(), e.getStatus(), e.getErrorCode(), e);
    }
  }

  /**
   * Two failures are kept apart: an exception means the entity could not be read, while null means
   * it has no value of this business-metadata type.
   */
  private List<BusinessMetadataResponse> updateBusinessMetadata(
      String tenant,
      List<BusinessMetadata> bms
  ) {
    kafkaCache.sync();
    List<BusinessMetadataResponse> ret = new ArrayList<>();
    for (BusinessMetadata bm : bms) {
      BusinessMetadata oldBM = null;
      try {
        // check if the business metadata exists
        oldBM =
            getBusinessMetadata(tenant, bm.getEntityType(), bm.getEntityName(), bm.getTypeName());
      } catch (AtlasBaseException e) {
        // could not find business metadata
        ret.add(new BusinessMetadataResponse(bm, ExceptionMapperUtil.toErrorMessage(e)));
        continue;
      }
      if (oldBM == null) {
        AtlasBaseException e = new AtlasBaseException(
            AtlasErrorCode.BUSINESS_METADATA_ATTRIBUTE_DOES_NOT_EXIST,
            bm.getTypeName()
        );
        ret.add(new BusinessMetadataResponse(bm, ExceptionMapperUtil.toErrorMessage(e)));
        continue;
      }
      MetadataRegistryKey key = new MetadataRegistryKey(
          tenant,
          MetadataRegistryOp.UPDATE,
          MetadataRegistryKind.BUSINESS_METADATA,
          bm.getTypeName(),
          null,
          null,
          bm.getEntityType(),
          bm.getEntityName()
      );
      long now = tsGenerator.next();
      BusinessMetadataValue value = new BusinessMetadataValue(
          oldBM, //prev
          bm, //value
          false, //isPending
          false, //endBatch
          now
      );
      kafkaCache.put(key, value);
      MetadataRegistryValue<?> newValue = kafkaCache.get(key);
      if (newValue != null && newValue.getTimestamp() == now) {
        // add to new list on success
        ret.add(new BusinessMetadataResponse(((BusinessMetadataValue) newValue).getNewValue()));
      } else {
        ObjectWithException o = errorCache.get(now);
        AtlasBaseException e = o != null ? o.getException() : UNKNOWN_ERROR;
        ret.add(new BusinessMetadataResponse(bm, ExceptionMapperUtil.toErrorMessage(e)));
      }
    }
    metricsManager.update(tenant);
    return ret;
  }

  /**
   * Acts on one tag and reports failure by throwing, so the caller sees the error directly instead
   * of in a response list.
   */
  public void deleteTagOrForward(
      String tenant,
      String entityType,
      String entityName,
      String tagName,
      Map<String, String> headerProperties
  ) throws SchemaRegistryException, AtlasBaseException {
    lock(tenant, headerProperties);
    try {
      if (isLeader(headerProperties)) {
        deleteTag(tenant, entityType, entityName, tagName);
      } else {
        if (schemaRegistry.leaderIdentity() == null) {
          throw new UnknownLeaderException("Request failed since leader is unknown");
        }
        forwardDeleteTagRequestToLeader(entityType, entityName, tagName, headerProperties);
      }
    } finally {
      unlock(tenant);
    }
  }

  /**
   * Fills /catalog/v1/entity/type/{typeName}/name/{qualifiedName}/tags/{tagName}; UriBuilder.build
   * percent-encodes each value into its path segment.
   */
  private void forwardDeleteTagRequestToLeader(
      String entityType,
      String entityName,
      String tagName,
      Map<String, String> headerProperties
  ) throws SchemaRegistryRequestForwardingException {
    RestService leaderRestService = schemaRegistry.leaderRestService();
    UrlList baseUrl = leaderRestService.getBaseUrls();

    UriBuilder builder =
        UriBuilder.fromPath(
            "/catalog/v1/entity/type/{typeName}/name/{qualifiedName}/tags/{tagName}");
    String path = builder.build(entityType, entityName, tagName).toString();

    log.debug(String.format("Forwarding delete tag request to %s", baseUrl));
    try {
      leaderRestService.httpRequest(
          path, "DELETE", null, headerProperties, VOID_TYPE);
    } catch (IOException e) {
      throw new SchemaRegistryRequestForwardingException(String.format(
          "Unexpected error while forwarding the delete tag request to %s",
          baseUrl), e);
    } catch (RestClientException e) {
      throw new RestException(e.getMessage(), e.getStatus(), e.getErrorCode(), e);
    }
  }

  /**
   * getTag throws when the entity or tag is missing, so the check below in practice adds the case
   * of a tag that is not ACTIVE.
   */
  private void deleteTag(
      String tenant,
      String entityType,
      String entityName,
      String tagName
  ) throws AtlasBaseException {
    kafkaCache.sync();
    Tag oldTag = getTag(tenant, entityType, entityName, tagName);
    if (oldTag == null || oldTag.getEntityStatus() != AtlasEntity.Status.ACTIVE) {
      throw new AtlasBaseException(AtlasErrorCode.CLASSIFICATION_NOT_FOUND, tagName);
    }
    // Deleting a record or field tag is refused while its schema holds embedded tags.
    if (!allowTagOperation(oldTag)) {
      throw new RestInvalidTagOperationException(oldTag.getTypeName());
    }
    MetadataRegistryKey key = new MetadataRegistryKey(
        tenant,
        MetadataRegistryOp.DELETE,
        MetadataRegistryKind.TAG,
        tagName,
        null,
        null,
        entityType,
        entityName
    );
    long now = tsGenerator.next();
    TagValue value = new TagValue(
        oldTag, // the old record
        null, // null will unset the tags
        false, // not pending
        false, // not end of batch
        now
    );
    kafkaCache.put(key, value);
    MetadataRegistryValue<?> newValue = kafkaCache.get(key);
    // After the delete is confirmed, null values go to the DELETE, UPDATE and CREATE keys of the
    // same tag, so no record for it remains under any op; these puts are not read back.
    if (newValue != null && newValue.getTimestamp() == now) {
      // Finish deletion
      kafkaCache.put(key, null);
      key = new MetadataRegistryKey(
          tenant,
          MetadataRegistryOp.UPDATE,
          MetadataRegistryKind.TAG,
          tagName,
          null,
          null,
          entityType,
          entityName);
      kafkaCache.put(key, null);

      key = new MetadataRegistryKey(
          tenant,
          MetadataRegistryOp.CREATE,
          MetadataRegistryKind.TAG,
          tagName,
          null,
          null,
          entityType,
          entityName);
      kafkaCache.put(key, null);
    } else {
      // On failure the recorded error, or UNKNOWN_ERROR, is thrown and metrics are not updated.
      ObjectWithException o = errorCache.get(now);
      AtlasBaseException e = o != null ? o.getException() : UNKNOWN_ERROR;
      throw e;
    }
    metricsManager.update(tenant);
  }

  /**
   * Routes a single business-metadata delete, throwing on failure like tag deletion.
   */
  public void deleteBusinessMetadataOrForward(
      String tenant,
      String entityType,
      String entityName,
      String bmName,
      Map<String, String> headerProperties
  ) throws SchemaRegistryException, AtlasBaseException {
    lock(tenant, headerProperties);
    try {
      if (isLeader(headerProperties)) {
        deleteBusinessMetadata(tenant, entityType, entityName, bmName);
      } else {
        if (schemaRegistry.leaderIdentity() == null) {
          throw new UnknownLeaderException("Request failed since leader is unknown");
        }
        forwardDeleteBusinessMetadataRequestToLeader(entityType, entityName, bmName,
            headerProperties);
      }
    } finally {
      unlock(tenant);
    }
  }

  /**
   * Fills /catalog/v1/entity/type/{typeName}/name/{qualifiedName}/businessmetadata/{bmName} with
   * encoded values and sends DELETE.
   */
  private void forwardDeleteBusinessMetadataRequestToLeader(
      String entityType,
      String entityName,
      String bmName,
      Map<String, String> headerProperties
  ) throws SchemaRegistryRequestForwardingException {
    RestService leaderRestService = schemaRegistry.leaderRestService();
    UrlList baseUrl = leaderRestService.getBaseUrls();

    UriBuilder builder =
        UriBuilder.fromPath(
            "/catalog/v1/entity/type/{typeName}/name/{qualifiedName}"
            + "/businessmetadata/{bmName}");
    String path = builder.build(entityType, entityName, bmName).toString();

    log.debug(String.format("Forwarding delete bm request to %s", baseUrl));
    try {
      leaderRestService.httpRequest(
          path, "DELETE", null, headerProperties, VOID_TYPE);
    } catch (IOException e) {
      throw new SchemaRegistryRequestForwardingException(String.format(
          "Unexpected error while forwarding the delete bm request to %s",
          baseUrl), e);
    } catch (RestClientException e) {
      throw new RestException(e.getMessage(), e.getStatus(), e.getErrorCode(), e);
    }
  }

  /**
   * No existence check: a missing entity throws from getBusinessMetadata, but an absent attribute
   * returns null and still writes a DELETE with a null prev.
   */
  private void deleteBusinessMetadata(
      String tenant,
      String entityType,
      String entityName,
      String bmName
  ) throws AtlasBaseException {
    kafkaCache.sync();
    BusinessMetadata oldBM = getBusinessMetadata(tenant, entityType, entityName, bmName);
    MetadataRegistryKey key = new MetadataRegistryKey(
        tenant,
        MetadataRegistryOp.DELETE,
        MetadataRegistryKind.BUSINESS_METADATA,
        bmName,
        null,
        null,
        entityType,
        entityName
    );
    long now = tsGenerator.next();
    BusinessMetadataValue value = new BusinessMetadataValue(
        oldBM, // the old record
        null, // null will unset the bm
        false, // not pending
        false, // not end of batch
        now
    );
    kafkaCache.put(key, value);
    MetadataRegistryValue<?> newValue = kafkaCache.get(key);
    // Same three nulls as tag deletion, written to the business-metadata keys.
    if (newValue != null && newValue.getTimestamp() == now) {
      // Finish deletion
      kafkaCache.put(key, null);
      key = new MetadataRegistryKey(
          tenant,
          MetadataRegistryOp.UPDATE,
          MetadataRegistryKind.BUSINESS_METADATA,
          bmName,
          null,
          null,
          entityType,
          entityName);
      kafkaCache.put(key, null);

      key = new MetadataRegistryKey(
          tenant,
          MetadataRegistryOp.CREATE,
          MetadataRegistryKind.BUSINESS_METADATA,
          bmName,
          null,
          null,
          entityType,
          entityName);
      kafkaCache.put(key, null);
    } else {
      ObjectWithException o = errorCache.get(now);
      AtlasBaseException e = o != null ? o.getException() : UNKNOWN_ERROR;
      throw e;
    }
    metricsManager.update(tenant);
  }

  /**
   * Routes tag-definition creation; definitions are tenant-scoped, so the same tenant lock
   * applies.
   */
  public List<TagDefResponse> createTagDefsOrForward(
      String tenant,
      List<TagDef> tagDefs,
      Map<String, String> headerProperties
  ) throws SchemaRegistryException {
    lock(tenant, headerProperties);
    try {
      if (isLeader(headerProperties)) {
        return createTagDefs(tenant, tagDefs);
      } else {
        if (schemaRegistry.leaderIdentity() == null) {
          throw new UnknownLeaderException("Request failed since leader is unknown");
        }
        return forwardCreateTagDefsRequestToLeader(tagDefs, headerProperties);
      }
    } finally {
      unlock(tenant);
    }
  }

  /**
   * Replays the request as POST /catalog/v1/types/tagdefs on the leader.
   */
  private List<TagDefResponse> forwardCreateTagDefsRequestToLeader(
      List<TagDef> tagDefs,
      Map<String, String> headerProperties
  ) throws SchemaRegistryRequestForwardingException {
    RestService leaderRestService = schemaRegistry.leaderRestService();
    UrlList baseUrl = leaderRestService.getBaseUrls();

    UriBuilder builder = UriBuilder.fromPath("/catalog/v1/types/tagdefs");
    String path = builder.build().toString();

    log.debug(String.format("Forwarding create tagdefs request to %s", baseUrl));
    try {
      return leaderRestService.httpRequest(
          path, "POST", toJson(tagDefs), headerProperties, LIST_TAG_DEFS_TYPE);
    } catch (IOException e) {
      throw new SchemaRegistryRequestForwardingException(String.format(
          "Unexpected error while forwarding the create tagdefs request to %s",
          baseUrl), e);
    } catch (RestClientException e) {
      throw new RestException(e.getMessage(), e.getStatus(), e.getErrorCode(), e);
    }
  }

  /**
   * Checks each definition in order: name present and valid as an Atlas type name, then not
   * already defined for the tenant, then written under a CREATE key.
   */
  private List<TagDefResponse> createTagDefs(
      String tenant,
      List<TagDef> tagDefs
  ) throws SchemaRegistryException {
    kafkaCache.sync();
    List<TagDefResponse> ret = new ArrayList<>();
    for (TagDef tagDef : tagDefs) {
      // A null name takes this path too; the error also names the definition's category.
      if (tagDef.getName() == null || !AtlasTypeUtil.isValidTypeName(tagDef.getName())) {
        AtlasBaseException e = new AtlasBaseException(
            AtlasErrorCode.TYPE_NAME_INVALID_FORMAT,
            tagDef.getName(),
            tagDef.getCategory().name());
        ret.add(new TagDefResponse(tagDef, ExceptionMapperUtil.toErrorMessage(e)));
        continue;
      }
      TagDef oldTagDef = null;
      // Any lookup failure, not only not-found, counts as free to create.
      try {
        // check if tag def exists
        oldTagDef = getTagDef(tenant, tagDef.getName());
      } catch (AtlasBaseException e) {
        // could not find tag def
      }
      if (oldTagDef != null) {
        AtlasBaseException e = new AtlasBaseException(
            AtlasErrorCode.TYPE_ALREADY_EXISTS,
            tagDef.getName()
        );
        ret.add(new TagDefResponse(tagDef, ExceptionMapperUtil.toErrorMessage(e)));
        continue;
      }
      // Creation always keys version 1.0; updates then key 1.1, 1.2 and onward, and deletion walks
      // back through them.
      MetadataRegistryKey key = new MetadataRegistryKey(
          tenant,
          MetadataRegistryOp.CREATE,
          MetadataRegistryKind.TAG_DEF,
          tagDef.getName(),
          DEFAULT_VERSION,
          null, //qualifiedName
          null,
          null
      );
      long now = tsGenerator.next();
      TagDefValue value = new TagDefValue(
          null, //prev
          tagDef, //value
          false, //isPending
          false, //endBatch
          now
      );
      kafkaCache.put(key, value);
      MetadataRegistryValue<?> newValue = kafkaCache.get(key);
      if (newValue != null && newValue.getTimestamp() == now) {
        // add to new list on success
        ret.add(new TagDefResponse(((TagDefValue) newValue).getNewValue()));
      } else {
        ObjectWithException o = errorCache.get(now);
        AtlasBaseException e = o != null ? o.getException() : UNKNOWN_ERROR;
        ret.add(new TagDefResponse(tagDef, ExceptionMapperUtil.toErrorMessage(e)));
      }
    }
    metricsManager.update(tenant);
    return ret;
  }


  /**
   * Routes business-metadata-definition creation like tag definitions.
   */
  public List<BusinessMetadataDefResponse> createBusinessMetadataDefsOrForward(
      String tenant,
      List<AtlasBusinessMetadataDef> bmDefs,
      Map<String, String> headerProperties
  ) throws SchemaRegistryException {
    lock(tenant, headerProperties);
    try {
      if (isLeader(headerProperties)) {
        return createBusinessMetadataDefs(tenant, bmDefs);
      } else {
        if (schemaRegistry.leaderIdentity() == null) {
          throw new UnknownLeaderException("Request failed since leader is unknown");
        }
        return forwardCreateBusinessMetadataDefsRequestToLeader(bmDefs, headerProperties);
      }
    } finally {
      unlock(tenant);
    }
  }

  /**
   * Replays the request as POST /catalog/v1/types/businessmetadatadefs on the leader.
   */
  private List<BusinessMetadataDefResponse> forwardCreateBusinessMetadataDefsRequestToLeader(
      List<AtlasBusinessMetadataDef> bmDefs,
      Map<String, String> headerProperties
  ) throws SchemaRegistryRequestForwardingException {
    RestService leaderRestService = schemaRegistry.leaderRestService();
    UrlList baseUrl = leaderRestService.getBaseUrls();

    UriBuilder builder = UriBuilder.fromPath("/catalog/v1/types/businessmetadatadefs");
    String path = builder.build().toString();

    log.debug(String.format("Forwarding create bmdefs request to %s", baseUrl));
    try {
      return leaderRestService.httpRequest(
          path, "POST", toJson(bmDefs), headerProperties, LIST_BM_DEFS_TYPE);
    } catch (IOException e) {
      throw new SchemaRegistryRequestForwardingException(String.format(
          "Unexpected error while forwarding the create bmdefs request to %s",
          baseUrl), e);
    } catch (RestClientException e) {
      throw new RestException(e.getMessage(), e.getStatus(), e.getErrorCode(), e);
    }
  }

  /**
   * Mirrors createTagDefs for business-metadata definitions: valid name, not already defined, then
   * a CREATE key at version 1.0.
   */
  private List<BusinessMetadataDefResponse> createBusinessMetadataDefs(
      String tenant,
      List<AtlasBusinessMetadataDef> bmDefs
  ) throws SchemaRegistryException {
    kafkaCache.sync();
    List<BusinessMetadataDefResponse> ret = new ArrayList<>();
    for (AtlasBusinessMetadataDef bmDef : bmDefs) {
      if (bmDef.getName() == null || !AtlasTypeUtil.isValidTypeName(bmDef.getName())) {
        AtlasBaseException e = new AtlasBaseException(
            AtlasErrorCode.TYPE_NAME_INVALID_FORMAT,
            bmDef.getName(),
            bmDef.getCategory().name());
        ret.add(new BusinessMetadataDefResponse(bmDef, ExceptionMapperUtil.toErrorMessage(e)));
        continue;
      }
      AtlasBusinessMetadataDef oldBusinessMetadataDef = null;
      try {
        oldBusinessMetadataDef = getBusinessMetadataDef(tenant, bmDef.getName());
      } catch (AtlasBaseException e) {
        // could not find business metadata def
      }
      if (oldBusinessMetadataDef != null) {
        AtlasBaseException e = new AtlasBaseException(
            AtlasErrorCode.TYPE_ALREADY_EXISTS,
            bmDef.getName()
        );
        ret.add(new BusinessMetadataDefResponse(bmDef, ExceptionMapperUtil.toErrorMessage(e)));
        continue;
      }
      MetadataRegistryKey key = new MetadataRegistryKey(
          tenant,
          MetadataRegistryOp.CREATE,
          MetadataRegistryKind.BUSINESS_METADATA_DEF,
          bmDef.getName(),
          DEFAULT_VERSION,
          null, //qualifiedName
          null,
          null
      );
      long now = tsGenerator.next();
      BusinessMetadataDefValue value = new BusinessMetadataDefValue(
          null, //prev
          bmDef, //value
          false, //isPending
          false, //endBatch
          now
      );
      kafkaCache.put(key, value);
      MetadataRegistryValue<?> newValue = kafkaCache.get(key);
      if (newValue != null && newValue.getTimestamp() == now) {
        // add to new list on success
        ret.add(new BusinessMetadataDefResponse(((BusinessMetadataDefValue) newValue).getNewValue()));
      } else {
        ObjectWithException o = errorCache.get(now);
        AtlasBaseException e = o != null ? o.getException() : UNKNOWN_ERROR;
        ret.add(new BusinessMetadataDefResponse(bmDef, ExceptionMapperUtil.toErrorMessage(e)));
      }
    }
    metricsManager.update(tenant);
    return ret;
  }

  /**
   * The name is qualified with the tenant before lookup; the type store throws when no definition
   * exists, and the definition's guid is cleared before wrapping.
   */
  public TagDef getTagDef(
      String tenant,
      String tagName
  ) throws AtlasBaseException {
    String qualifiedTagName = QualifiedNameGenerator.ensureTypeTenantPrefix(tenant, tagName);
    AtlasClassificationDef classificationDef =
        typeDefStore.getClassificationDefByName(qualifiedTagName);
    classificationDef.setGuid(null);
    return new TagDef(classificationDef);
  }

  /**
   * Routes tag-definition updates under the tenant lock.
   */
  public List<TagDefResponse> updateTagDefsOrForward(
      String tenant,
      List<TagDef> tagDefs,
      Map<String, String> headerProperties
  ) throws SchemaRegistryException {
    lock(tenant, headerProperties);
    try {
      if (isLeader(headerProperties)) {
        return updateTagDefs(tenant, tagDefs);
      } else {
        if (schemaRegistry.leaderIdentity() == null) {
          throw new UnknownLeaderException("Request failed since leader is unknown");
        }
        return forwardUpdateTagDefsRequestToLeader(tagDefs, headerProperties);
      }
    } finally {
      unlock(tenant);
    }
  }

  /**
   * Returns the store's definition after clearing its guid; not-found surfaces as
   * AtlasBaseException.
   */
  public AtlasBusinessMetadataDef getBusinessMetadataDef(
      String tenant,
      String bmName
  ) throws AtlasBaseException {
    String qualifiedBMName = QualifiedNameGenerator.ensureTypeTenantPrefix(tenant, bmName);
    AtlasBusinessMetadataDef businessMetadataDef =
        typeDefStore.getBusinessMetadataDefByName(qualifiedBMName);
    businessMetadataDef.setGuid(null);
    return businessMetadataDef;
  }

  /**
   * Same path as tag-definition creation, sent with PUT.
   */
  private List<TagDefResponse> forwardUpdateTagDefsRequestToLeader(
      List<TagDef> tagDefs,
      Map<String, String> headerProperties
  ) throws SchemaRegistryRequestForwardingException {
    RestService leaderRestService = schemaRegistry.leaderRestService();
    UrlList baseUrl = leaderRestService.getBaseUrls();

    UriBuilder builder = UriBuilder.fromPath("/catalog/v1/types/tagdefs");
    String path = builder.build().toString();

    log.debug(String.format("Forwarding update tagdefs request to %s", baseUrl));
    try {
      return leaderRestService.httpRequest(
          path, "PUT", toJson(tagDefs), headerProperties, LIST_TAG_DEFS_TYPE);
    } catch (IOException e) {
      throw new SchemaRegistryRequestForwardingException(String.format(
          "Unexpected error while forwarding the update tagdefs request to %s",
          baseUrl), e);
    } catch (RestClientException e) {
      throw new RestException(e.getMessage(), e.getStatus(), e.getErrorCode(), e);
    }
  }

  /**
   * A definition must already exist; its new record is keyed one version past the stored
   * definition's version.
   */
  private List<TagDefResponse> updateTagDefs(
      String tenant,
      List<TagDef> tagDefs
  ) {
    kafkaCache.sync();
    List<TagDefResponse> ret = new ArrayList<>();
    for (TagDef tagDef : tagDefs) {
      if (tagDef.getName() == null || !AtlasTypeUtil.isValidTypeName(tagDef.getName())) {
        AtlasBaseException
            e = new AtlasBaseException(
            AtlasErrorCode.TYPE_NAME_INVALID_FORMAT,
            tagDef.getName(),
            tagDef.getCategory().name()
        );
        ret.add(new TagDefResponse(tagDef, ExceptionMapperUtil.toErrorMessage(e)));
        continue;
      }
      TagDef oldTagDef = null;
      try {
        oldTagDef = getTagDef(tenant, tagDef.getName());
      } catch (AtlasBaseException e) {
        // could not find tag def
        ret.add(new TagDefResponse(tagDef, ExceptionMapperUtil.toErrorMessage(e)));
        continue;
      }
      // Example: a stored definition at 1.2 is written under an UPDATE key at 1.3; a stored
      // version without the 1. prefix throws IllegalStateException, which is not caught and ends
      // the whole call.
      MetadataRegistryKey key = new MetadataRegistryKey(
          tenant,
          MetadataRegistryOp.UPDATE,
          MetadataRegistryKind.TAG_DEF,
          tagDef.getName(),
          incrementVersion(oldTagDef.getTypeVersion()),
          null, //qualifiedName
          null,
          null
      );
      long now = tsGenerator.next();
      TagDefValue value = new TagDefValue(
          oldTagDef, //prev
          tagDef, //value
          false, //isPending
          false, //endBatch
          now
      );
      kafkaCache.put(key, value);
      MetadataRegistryValue<?> newValue = kafkaCache.get(key);
      if (newValue != null && newValue.getTimestamp() == now) {
        // add to new list on success
        ret.add(new TagDefResponse(((TagDefValue) newValue).getNewValue()));
      } else {
        ObjectWithException o = errorCache.get(now);
        AtlasBaseException e = o != null ? o.getException() : UNKNOWN_ERROR;
        ret.add(new TagDefResponse(tagDef, ExceptionMapperUtil.toErrorMessage(e)));
      }
    }
    metricsManager.update(tenant);
    return ret;
  }

  /**
   * Routes business-metadata-definition updates under the tenant lock.
   */
  public List<BusinessMetadataDefResponse> updateBusinessMetadataDefsOrForward(
      String tenant,
      List<AtlasBusinessMetadataDef> bmDefs,
      Map<String, String> headerProperties
  ) throws SchemaRegistryException {
    lock(tenant, headerProperties);
    try {
      if (isLeader(headerProperties)) {
        return updateBusinessMetadataDefs(tenant, bmDefs);
      } else {
        if (schemaRegistry.leaderIdentity() == null) {
          throw new UnknownLeaderException("Request failed since leader is unknown");
        }
        return forwardUpdateBusinessMetadataDefsRequestToLeader(bmDefs, headerProperties);
      }
    } finally {
      unlock(tenant);
    }
  }

  /**
   * Same path as business-metadata-definition creation, sent with PUT.
   */
  private List<BusinessMetadataDefResponse> forwardUpdateBusinessMetadataDefsRequestToLeader(
      List<AtlasBusinessMetadataDef> bmDefs,
      Map<String, String> headerProperties
  ) throws SchemaRegistryRequestForwardingException {
    RestService leaderRestService = schemaRegistry.leaderRestService();
    UrlList baseUrl = leaderRestService.getBaseUrls();

    UriBuilder builder = UriBuilder.fromPath("/catalog/v1/types/businessmetadatadefs");
    String path = builder.build().toString();

    log.debug(String.format("Forwarding update businessmetadatadefs request to %s", baseUrl));
    try {
      return leaderRestService.httpRequest(
          path, "PUT", toJson(bmDefs), headerProperties, LIST_BM_DEFS_TYPE);
    } catch (IOException e) {
      throw new SchemaRegistryRequestForwardingException(String.format(
          "Unexpected error while forwarding the update bmdefs request to %s",
          baseUrl), e);
    } catch (RestClientException e) {
      throw new RestException(e.getMessage(), e.getStatus(), e.getErrorCode(), e);
    }
  }

  /**
   * Mirrors updateTagDefs: the definition must exist and the key version is one past the stored
   * one.
   */
  private List<BusinessMetadataDefResponse> updateBusinessMetadataDefs(
      String tenant,
      List<AtlasBusinessMetadataDef> bmDefs
  ) {
    kafkaCache.sync();
    List<BusinessMetadataDefResponse> ret = new ArrayList<>();
    for (AtlasBusinessMetadataDef bmDef : bmDefs) {
      if (bmDef.getName() == null || !AtlasTypeUtil.isValidTypeName(bmDef.getName())) {
        AtlasBaseException
            e = new AtlasBaseException(
            AtlasErrorCode.TYPE_NAME_INVALID_FORMAT,
            bmDef.getName(),
            bmDef.getCategory().name()
        );
        ret.add(new BusinessMetadataDefResponse(bmDef, ExceptionMapperUtil.toErrorMessage(e)));
        continue;
      }
      AtlasBusinessMetadataDef oldBMDef = null;
      try {
        oldBMDef = getBusinessMetadataDef(tenant, bmDef.getName());
      } catch (AtlasBaseException e) {
        // could not find business metadata def
        ret.add(new BusinessMetadataDefResponse(bmDef, ExceptionMapperUtil.toErrorMessage(e)));
        continue;
      }
      MetadataRegistryKey key = new MetadataRegistryKey(
          tenant,
          MetadataRegistryOp.UPDATE,
          MetadataRegistryKind.BUSINESS_METADATA_DEF,
          bmDef.getName(),
          incrementVersion(oldBMDef.getTypeVersion()),
          null, //qualifiedName
          null,
          null
      );
      long now = tsGenerator.next();
      BusinessMetadataDefValue value = new BusinessMetadataDefValue(
          oldBMDef, //prev
          bmDef, //value
          false, //isPending
          false, //endBatch
          now
      );
      kafkaCache.put(key, value);
      MetadataRegistryValue<?> newValue = kafkaCache.get(key);
      if (newValue != null && newValue.getTimestamp() == now) {
        // add to new list on success
        ret.add(new BusinessMetadataDefResponse(((BusinessMetadataDefValue) newValue).getNewValue()));
      } else {
        ObjectWithException o = errorCache.get(now);
        AtlasBaseException e = o != null ? o.getException() : UNKNOWN_ERROR;
        ret.add(new BusinessMetadataDefResponse(bmDef, ExceptionMapperUtil.toErrorMessage(e)));
      }
    }
    metricsManager.update(tenant);
    return ret;
  }

  /**
   * Routes a tag-definition delete, throwing on failure.
   */
  public void deleteTagDefOrForward(
      String tenant,
      String tagName,
      Map<String, String> headerProperties
  ) throws SchemaRegistryException, AtlasBaseException {
    lock(tenant, headerProperties);
    try {
      if (isLeader(headerProperties)) {
        deleteTagDef(tenant, tagName);
      } else {
        if (schemaRegistry.leaderIdentity() == null) {
          throw new UnknownLeaderException("Request failed since leader is unknown");
        }
        forwardDeleteTagDefRequestToLeader(tagName, headerProperties);
      }
    } finally {
      unlock(tenant);
    }
  }

  /**
   * Fills /catalog/v1/types/tagdefs/{tagName} and sends DELETE to the leader.
   */
  private void forwardDeleteTagDefRequestToLeader(
      String tagName,
      Map<String, String> headerProperties
  ) throws SchemaRegistryRequestForwardingException {
    RestService leaderRestService = schemaRegistry.leaderRestService();
    UrlList baseUrl = leaderRestService.getBaseUrls();

    UriBuilder builder = UriBuilder.fromPath("/catalog/v1/types/tagdefs/{tagName}");
    String path = builder.build(tagName).toString();

    log.debug(String.format("Forwarding delete tagdef request to %s", baseUrl));
    try {
      leaderRestService.httpRequest(
          path, "DELETE", null, headerProperties, VOID_TYPE);
    } catch (IOException e) {
      throw new SchemaRegistryRequestForwardingException(String.format(
          "Unexpected error while forwarding the delete tagdef request to %s",
          baseUrl), e);
    } catch (RestClientException e) {
      throw new RestException(e.getMessage(), e.getStatus(), e.getErrorCode(), e);
    }
  }

  /**
   * Any lookup error is folded into one TYPE_NAME_NOT_FOUND error for the given name.
   */
  private void deleteTagDef(
      String tenant,
      String tagName
  ) throws AtlasBaseException {
    kafkaCache.sync();
    TagDef oldTagDef = null;
    try {
      // check if tag def exists
      oldTagDef = getTagDef(tenant, tagName);
    } catch (AtlasBaseException e) {
      // could not find tag def
    }

    if (oldTagDef == null) {
      throw new AtlasBaseException(AtlasErrorCode.TYPE_NAME_NOT_FOUND, tagName);
    }
    // The DELETE key has no version, unlike the CREATE and UPDATE keys cleared after it.
    MetadataRegistryKey key = new MetadataRegistryKey(
        tenant,
        MetadataRegistryOp.DELETE,
        MetadataRegistryKind.TAG_DEF,
        tagName,
        null,
        null, //qualifiedName
        null,
        null
    );
    long now = tsGenerator.next();
    TagDefValue value = new TagDefValue(
        oldTagDef, // the old tagDef
        null, // null will delete the tagDef
        false, // not pending
        false, // not end of batch
        now
    );
    kafkaCache.put(key, value);
    MetadataRegistryValue<?> newValue = kafkaCache.get(key);
    if (newValue != null && newValue.getTimestamp() == now) {
      // Finish deletion
      kafkaCache.put(key, null);

      // Delete all existing versions in reverse order
      String oldVersion = oldTagDef.getTypeVersion();
      // Example: a definition at 1.3 clears UPDATE keys 1.3, 1.2 and 1.1 and stops at 1.0; a
      // definition still at 1.0 skips the loop.
      while (oldVersion != null && !oldVersion.equals(DEFAULT_VERSION)) {
        key =  new MetadataRegistryKey(
            tenant,
            MetadataRegistryOp.UPDATE,
            MetadataRegistryKind.TAG_DEF,
            tagName,
            oldVersion, //version
            null, //qualifiedName
            null,
            null
        );
        kafkaCache.put(key, null);
        oldVersion = decrementVersion(oldVersion);
      }

      // Clean up the DEFAULT record
      key = new MetadataRegistryKey(
          tenant,
          MetadataRegistryOp.CREATE,
          MetadataRegistryKind.TAG_DEF,
          tagName,
          DEFAULT_VERSION,
          null, //qualifiedName
          null,
          null
      );
      // Version 1.0 was written with the CREATE op, so it is cleared through a CREATE key rather
      // than an UPDATE key.
      kafkaCache.put(key, null);
    } else {
      ObjectWithException o = errorCache.get(now);
      AtlasBaseException e = o != null ? o.getException() : UNKNOWN_ERROR;
      throw e;
    }
    metricsManager.update(tenant);
  }

  /**
   * Routes a business-metadata-definition delete, throwing on failure.
   */
  public void deleteBusinessMetadataDefOrForward(
      String tenant,
      String bmName,
      Map<String, String> headerProperties
  ) throws SchemaRegistryException, AtlasBaseException {
    lock(tenant, headerProperties);
    try {
      if (isLeader(headerProperties)) {
        deleteBusinessMetadataDef(tenant, bmName);
      } else {
        if (schemaRegistry.leaderIdentity() == null) {
          throw new UnknownLeaderException("Request failed since leader is unknown");
        }
        forwardDeleteBusinessMetadataDefRequestToLeader(bmName, headerProperties);
      }
    } finally {
      unlock(tenant);
    }
  }

  /**
   * Fills /catalog/v1/types/businessmetadatadefs/{bmName} and sends DELETE to the leader.
   */
  private void forwardDeleteBusinessMetadataDefRequestToLeader(
      String bmName,
      Map<String, String> headerProperties
  ) throws SchemaRegistryRequestForwardingException {
    RestService leaderRestService = schemaRegistry.leaderRestService();
    UrlList baseUrl = leaderRestService.getBaseUrls();

    UriBuilder builder =
        UriBuilder.fromPath("/catalog/v1/types/businessmetadatadefs/{bmName}");
    String path = builder.build(bmName).toString();

    log.debug(String.format("Forwarding delete bmdef request to %s", baseUrl));
    try {
      leaderRestService.httpRequest(
          path, "DELETE", null, headerProperties, VOID_TYPE);
    } catch (IOException e) {
      throw new SchemaRegistryRequestForwardingException(String.format(
          "Unexpected error while forwarding the delete bmdef request to %s",
          baseUrl), e);
    } catch (RestClientException e) {
      throw new RestException(e.getMessage(), e.getStatus(), e.getErrorCode(), e);
    }
  }

  /**
   * Mirrors deleteTagDef: requires the definition, writes the DELETE, then clears every UPDATE
   * version down to 1.1 and the CREATE record at 1.0.
   */
  private void deleteBusinessMetadataDef(
      String tenant,
      String bmName
  ) throws AtlasBaseException {
    kafkaCache.sync();
    AtlasBusinessMetadataDef oldBMDef = null;
    try {
      // check if business metadata def exists
      oldBMDef = getBusinessMetadataDef(tenant, bmName);
    } catch (AtlasBaseException e) {
      // could not find business metadata def
    }

    if (oldBMDef == null) {
      throw new AtlasBaseException(AtlasErrorCode.TYPE_NAME_NOT_FOUND, bmName);
    }
    MetadataRegistryKey key = new MetadataRegistryKey(
        tenant,
        MetadataRegistryOp.DELETE,
        MetadataRegistryKind.BUSINESS_METADATA_DEF,
        bmName,
        null,
        null, //qualifiedName
        null,
        null
    );
    long now = tsGenerator.next();
    BusinessMetadataDefValue value = new BusinessMetadataDefValue(
        oldBMDef, // the old business metadata def
        null, // null will delete the business metadata def
        false, // not pending
        false, // not end of batch
        now
    );
    kafkaCache.put(key, value);
    MetadataRegistryValue<?> newValue = kafkaCache.get(key);
    if (newValue != null && newValue.getTimestamp() == now) {
      // Finish deletion
      kafkaCache.put(key, null);

      // Delete all existing versions in reverse order
      String oldVersion = oldBMDef.getTypeVersion();
      while (oldVersion != null && !oldVersion.equals(DEFAULT_VERSION)) {
        key =  new MetadataRegistryKey(
            tenant,
            MetadataRegistryOp.UPDATE,
            MetadataRegistryKind.BUSINESS_METADATA_DEF,
            bmName,
            oldVersion, //version
            null, //qualifiedName
            null,
            null
        );
        kafkaCache.put(key, null);
        oldVersion = decrementVersion(oldVersion);
      }

      // Clean up the DEFAULT record
      key = new MetadataRegistryKey(
          tenant,
          MetadataRegistryOp.CREATE,
          MetadataRegistryKind.BUSINESS_METADATA_DEF,
          bmName,
          DEFAULT_VERSION,
          null, //qualifiedName
          null,
          null
      );
      kafkaCache.put(key, null);
    } else {
      ObjectWithException o = errorCache.get(now);
      AtlasBaseException e = o != null ? o.getException() : UNKNOWN_ERROR;
      throw e;
    }
    metricsManager.update(tenant);
  }

  /**
   * Routes an entity create-or-update under the tenant lock; the response reports whether the
   * entity was created or updated.
   */
  public EntityMutationResponse createOrUpdateEntityOrForward(
      String tenant,
      AtlasEntityWithExtInfo entity,
      Map<String, String> headerProperties
  ) throws SchemaRegistryException, AtlasBaseException {
    lock(tenant, headerProperties);
    try {
      if (isLeader(headerProperties)) {
        return createOrUpdateEntityWithResponse(tenant, entity);
      } else {
        if (schemaRegistry.leaderIdentity() == null) {
          throw new UnknownLeaderException("Request failed since leader is unknown");
        }
        return forwardCreateOrUpdateEntityRequestToLeader(entity, headerProperties);
      }
    } finally {
      unlock(tenant);
    }
  }


  /**
   * POST /catalog/v1/entity on the leader; the reply is decoded into an EntityMutationResponse.
   */
  private EntityMutationResponse forwardCreateOrUpdateEntityRequestToLeader(
      AtlasEntityWithExtInfo entity,
      Map<String, String> headerProperties
  ) throws SchemaRegistryRequestForwardingException {
    RestService leaderRestService = schemaRegistry.leaderRestService();
    UrlList baseUrl = leaderRestService.getBaseUrls();

    UriBuilder builder = UriBuilder.fromPath("/catalog/v1/entity");
    String path = builder.build().toString();

    log.debug(String.format("Forwarding create/update entity request to %s", baseUrl));
    try {
      return leaderRestService.httpRequest(
          path, "POST", toJson(entity), headerProperties, ENTITY_MUTATION_RESPONSE_TYPE);
    } catch (IOException e) {
      throw new SchemaRegistryRequestForwardingException(String.format(
          "Unexpected error while forwarding the create/update entity request to %s",
          baseUrl), e);
    } catch (RestClientException e) {
      throw new RestException(e.getMessage(), e.getStatus(), e.getErrorCode(), e);
    }
  }

  /**
   * Writes through createOrUpdateEntity, labels the result CREATE or UPDATE by whether a previous
   * entity was found, then re-reads the entity so the header reflects what the stores now hold.
   */
  private EntityMutationResponse createOrUpdateEntityWithResponse(
      String tenant,
      AtlasEntityWithExtInfo entity
  ) throws AtlasBaseException {
    KeyValue<MetadataRegistryKey, MetadataRegistryValue<AtlasEntity.AtlasEntityWithExtInfo>>
        keyValue = createOrUpdateEntity(tenant, entity);
    String typeName = entity.getEntity().getTypeName();
    String qualifiedName = (String) entity.getEntity().getAttribute("qualifiedName");

    AtlasEntity.AtlasEntityWithExtInfo oldEntity = keyValue.value.getOldValue();
    EntityMutations.EntityOperation entityOp =
        oldEntity != null ? UPDATE : CREATE;

    // The re-read goes through getEntity, which applies the tenant prefix and rejects an entity
    // whose tenant attribute differs.
    AtlasEntity.AtlasEntityWithExtInfo newEntity =
        getEntity(tenant, typeName, qualifiedName, false, false);
    return new EntityMutationResponse(Collections.singletonMap(
        entityOp,
        Collections.singletonList(new AtlasEntityHeader(newEntity.getEntity()))
    ));
  }

  /**
   * Writes one entity and checks it: with no doUpdate filter the key is always set, and the value
   * is marked pending and not part of a batch.
   */
  public KeyValue<MetadataRegistryKey, MetadataRegistryValue<AtlasEntity.AtlasEntityWithExtInfo>>
      createOrUpdateEntity(
      String tenant,
      AtlasEntityWithExtInfo entity
  ) throws AtlasBaseException {
    kafkaCache.sync();
    KeyValue<MetadataRegistryKey, MetadataRegistryValue<AtlasEntity.AtlasEntityWithExtInfo>> keyValue = toKeyValue(
        tenant, entity, null, false);
    MetadataRegistryKey key = keyValue.key;
    MetadataRegistryValue<AtlasEntity.AtlasEntityWithExtInfo> value = keyValue.value;
    // toKeyValue already drew the timestamp, so the read-back compares against the value's own.
    long now = value.getTimestamp();
    kafkaCache.put(key, value);
    MetadataRegistryValue<?> newValue = kafkaCache.get(key);
    // Returns the key and value written, so callers can read the previous entity from the value.
    if (newValue != null && newValue.getTimestamp() == now) {
      metricsManager.update(tenant);
      return keyValue;
    } else {
      ObjectWithException o = errorCache.get(now);
      AtlasBaseException e = o != null ? o.getException() : UNKNOWN_ERROR;
      throw e;
    }
  }

  /**
   * Batch variant: nothing is read back and nothing is thrown for entries the cache rejects;
   * doUpdate gets the previous entity (null if none) and the new one and decides whether to write.
   */
  public void createOrUpdateEntities(
      String tenant,
      List<AtlasEntityWithExtInfo> entities,
      BiPredicate<AtlasEntity.AtlasEntityWithExtInfo,
          AtlasEntity.AtlasEntityWithExtInfo> doUpdate
  ) throws AtlasBaseException {
    kafkaCache.sync();
    // Null keys, meaning doUpdate refused, are dropped; for a repeated key the last value wins but
    // keeps the first one's position, since LinkedHashMap replaces values in place.
    Map<MetadataRegistryKey, MetadataRegistryValue<?>>
        keyValues = entities.stream()
        .map(entity -> toKeyValue(tenant, entity, doUpdate, true))
        .filter(kv -> kv.key != null)
        .collect(
            Collectors.toMap(
                kv -> kv.key,
                kv -> kv.value,
                (existing, replacement) -> replacement,
                LinkedHashMap::new
            )
        );
    // One entry goes through put; zero or several go through putAll as a single batch, so an empty
    // list still calls putAll with an empty map.
    if (keyValues.size() == 1) {
      Map.Entry<MetadataRegistryKey, MetadataRegistryValue<?>> entry =
          keyValues.entrySet().iterator().next();
      kafkaCache.put(entry.getKey(), entry.getValue());
    } else {
      // write all entries in one batch
      kafkaCache.putAll(keyValues);
    }
    metricsManager.update(tenant);
  }

  /**
   * Routes schema-tag updates under the tenant lock.
   */
  public List<SchemaTagsResponse> updateSchemaMetadataOrForward(
      String tenant,
      List<SchemaMetadata> schemaMetadataList,
      Map<String, String> headerProperties
  ) throws SchemaRegistryException, AtlasBaseException {
    lock(tenant, headerProperties);
    try {
      if (isLeader(headerProperties)) {
        return updateSchemaMetadata(tenant, schemaMetadataList);
      } else {
        if (schemaRegistry.leaderIdentity() == null) {
          throw new UnknownLeaderException("Request failed since leader is unknown");
        }
        return forwardUpdateSchemaTagsRequestToLeader(schemaMetadataList, headerProperties);
      }
    } finally {
      unlock(tenant);
    }
  }

  /**
   * For each item, registers a new schema version with tags added and removed, merged metadata and
   * the rule set; each item yields the new id or an error, while an IOException ends the call as
   * RuntimeException.
   */
  public List<SchemaTagsResponse> updateSchemaMetadata(
      String tenant,
      List<SchemaMetadata> schemaMetadataList
  ) {
    kafkaCache.sync();
    List<SchemaTagsResponse> responses = new ArrayList<>(schemaMetadataList.size());
    AtlasEntityType schemaEntityType = typeRegistry.getEntityTypeByName(SR_SCHEMA.getName());
    for (SchemaMetadata schemaMetadata : schemaMetadataList) {
      String subject = schemaMetadata.getSubject();
      // A missing version becomes 0, and that number is both written into confluent:version and
      // passed to register.
      int version = schemaMetadata.getVersion() != null ? schemaMetadata.getVersion() : 0;
      ErrorMessage errorMessage = null;
      Integer newId = null;
      try {
        // A copy, so appending old catalog tags later leaves the request's list unchanged.
        List<SchemaTags> allTags = new ArrayList<>(schemaMetadata.getTagsToAdd());
        // Every added tag needs a tag definition; the first entry with unknown tags throws,
        // listing that entry's missing names.
        for (SchemaTags schemaTag : allTags) {
          Set<String> missingTags = checkTags(tenant, new HashSet<>(schemaTag.getTags()));
          if (!missingTags.isEmpty()) {
            throw new RestInvalidTagException(missingTags);
          }
        }

        // Reads the schema by subject and id; an unknown one surfaces as one of the REST
        // exceptions caught below.
        ParsedSchema parsedSchema =
            schemaRegistryClient.getSchemaBySubjectAndId(subject, schemaMetadata.getId());
        // The catalog entity of the schema is found by a tenant-qualified name built from the
        // subject's context and the schema id.
        String qualifiedSchemaName = QualifiedNameGenerator.getQualifiedName(tenant,
            contextFor(tenant, subject), schemaMetadata.getId());
        Map<String, Object> attributes = singletonMap("qualifiedName", qualifiedSchemaName);
        AtlasEntity.AtlasEntityWithExtInfo atlasEntityWithExtInfo =
            getByUniqueAttributes(schemaEntityType, attributes, false, false);
        // A null or empty embeddedTags list means the schema's tags still live on the catalog
        // record and field entities.
        Object embeddedTags =
            atlasEntityWithExtInfo.getEntity().getAttribute("embeddedTags");
        boolean migrateOldTags = embeddedTags == null
            || ((List<?>) embeddedTags).isEmpty();
        if (migrateOldTags) { // only merge catalog tags when the schema has no embedded tags
          // Old catalog tags are appended after the requested ones; schemaTagsListToMap later
          // unions tag sets that name the same schema entity.
          List<SchemaTags> oldCatalogTags = getOldCatalogTags(tenant, qualifiedSchemaName);
          allTags.addAll(oldCatalogTags);
        }
        // Set confluent:version to the target version.
        Metadata newVersion = new Metadata(
            Collections.emptyMap(),
            singletonMap(CONFLUENT_VERSION, String.valueOf(version)),
            Collections.emptySet());
        // Request metadata, when given, replaces the stored schema's metadata as the base; either
        // way it is merged with confluent:version, e.g. version 3 yields "3".
        Metadata mergedMetadata = schemaMetadata.getMetadata() == null
            ? mergeMetadata(parsedSchema.metadata(), newVersion)
            : mergeMetadata(schemaMetadata.getMetadata(), newVersion);
        // Each copy step applies one change: added and removed tags first, then metadata and rule
        // set, then the version.
        ParsedSchema newSchema = parsedSchema
            .copy(schemaTagsListToMap(allTags), schemaTagsListToMap(schemaMetadata.getTagsToRemove()))
            .copy(mergedMetadata, schemaMetadata.getRuleSet())
            .copy(version);
        // register runs under retryExecutor with the target version and id -1; its result is
        // reported as the item's new id.
        newId = retryExecutor.retry(() ->
            schemaRegistryClient.register(subject, newSchema, version, -1));
      } catch (IllegalArgumentException e) {
        // An IllegalArgumentException is reported as status 404 with its message.
        errorMessage = new ErrorMessage(404, e.getMessage());
      } catch (RestInvalidTagException e) {
        errorMessage = new ErrorMessage(e.getErrorCode(), e.getMessage());
      } catch (RestInvalidSchemaException e) {
        // An invalid-schema error is reported with a fixed message about non-latest versions
        // instead of the exception's text.
        errorMessage = new ErrorMessage(e.getErrorCode(),
            "Cannot create schema tags on non-latest subject version.");
      } catch (RestNotFoundException e) {
        errorMessage = new ErrorMessage(e.getErrorCode(), e.getMessage());
      } catch (RestClientException e) {
        errorMessage = new ErrorMessage(e.getErrorCode(), e.getMessage());
      } catch (AtlasBaseException e) {
        errorMessage = ExceptionMapperUtil.toErrorMessage(e);
      } catch (IOException e) {
        throw new RuntimeException(e);
      }
      // newId stays null when the item failed, and errorMessage stays null when it succeeded.
      responses.add(new SchemaTagsResponse(subject, newId, errorMessage));
    }
    return responses;
  }

  /**
   * Collects the tags attached to the records and fields under the given qualified name.
   */
  @Deprecated
  public List<SchemaTags> getOldCatalogTags(
      String tenant,
      String qualifiedName
  ) throws AtlasBaseException {
    List<SchemaTags> allOldTags = new ArrayList<>();
    // Searches record and field entities whose qualified name starts with the schema's, asking
    // only for qualifiedName.
    List<AtlasEntityHeader> searchResult = searchEntityByQualifiedNamePrefix(
        searchTypesForTags,
        qualifiedName,
        Collections.singleton("qualifiedName")
    );
    if (searchResult == null || searchResult.isEmpty()) {
      return allOldTags;
    }
    for (AtlasEntityHeader entityHeader : searchResult) {
      List<String> tagNames = entityHeader.getClassificationNames();
      if (tagNames == null || tagNames.isEmpty()) {
        continue;
      }
      String qualifiedPath = (String) entityHeader.getAttribute("qualifiedName");
      // The path is what follows the last NAME_DELIMITER in the entity's qualified name; with no
      // delimiter, lastIndexOf gives -1 and the whole name is kept.
      int index = qualifiedPath.lastIndexOf(QualifiedNameGenerator.NAME_DELIMITER);
      String path = qualifiedPath.substring(index + 1);
      // The entity type comes from the Atlas type name, and tag names lose their tenant prefix so
      // callers see them as given.
      SchemaTags schemaTags = new SchemaTags(
          new SchemaEntity(path, SchemaEntity.EntityType.get(entityHeader.getTypeName())),
          tagNames.stream().map(tag -> QualifiedNameGenerator.stripTypeTenantPrefix(tenant, tag))
              .collect(Collectors.toList()));
      allOldTags.add(schemaTags);
    }
    return allOldTags;
  }

  // Collects the tags attached to the records and fields under the given qualified name.
  public List<io.confluent.kafka.schemaregistry.client.rest.entities.SchemaTags> getCatalogTags(
      String tenant,
      String qualifiedName
  ) throws AtlasBaseException {
    // Builds the same result as getOldCatalogTags, but as the schema-registry client's SchemaTags
    // type.
    List<io.confluent.kafka.schemaregistry.client.rest.entities.SchemaTags> allOldTags =
        new ArrayList<>();
    List<AtlasEntityHeader> searchResult = searchEntityByQualifiedNamePrefix(
        searchTypesForTags,
        qualifiedName,
        Collections.singleton("qualifiedName")
    );
    if (searchResult == null || searchResult.isEmpty()) {
      return allOldTags;
    }
    for (AtlasEntityHeader entityHeader : searchResult) {
      List<String> tagNames = entityHeader.getClassificationNames();
      if (tagNames == null || tagNames.isEmpty()) {
        continue;
      }
      String qualifiedPath = (String) entityHeader.getAttribute("qualifiedName");
      int index = qualifiedPath.lastIndexOf(QualifiedNameGenerator.NAME_DELIMITER);
      String path = qualifiedPath.substring(index + 1);
      io.confluent.kafka.schemaregistry.client.rest.entities.SchemaTags schemaTags =
          new io.confluent.kafka.schemaregistry.client.rest.entities.SchemaTags(
          new SchemaEntity(path, SchemaEntity.EntityType.get(entityHeader.getTypeName())),
          tagNames.stream().map(tag -> QualifiedNameGenerator.stripTypeTenantPrefix(tenant, tag))
              .collect(Collectors.toList()));
      allOldTags.add(schemaTags);
    }
    return allOldTags;
  }

  /**
   * Only record and field tags are checked; tags on any other entity type are always allowed.
   */
  private boolean allowTagOperation(Tag tag) throws AtlasBaseException {
    SchemaAtlasTypes entityType = SchemaAtlasTypes.get(tag.getEntityType());
    // Tags on records and fields are only allowed if the owning schema has no embedded tags
    if (entityType == SR_FIELD || entityType == SR_RECORD) {
      // Dropping the last part of the qualified name gives the prefix used to find the owning
      // schema, e.g. parts [a, b, c] search schemas whose name starts with the name rebuilt from
      // [a, b].
      String[] parts = QualifiedNameGenerator.parseQualifiedName(tag.getEntityName());
      parts = Arrays.copyOfRange(parts, 0, parts.length - 1);
      String qualifiedPrefix = QualifiedNameGenerator.getQualifiedName((Object[]) parts);
      List<AtlasEntityHeader> searchResult = searchEntityByQualifiedNamePrefix(
          SR_SCHEMA.getName(),
          qualifiedPrefix,
          Collections.singleton("embeddedTags")
      );
      // Only the first matching schema is consulted; when none is found the operation is allowed.
      if (searchResult != null && !searchResult.isEmpty()) {
        List<?> embeddedTags =
            (List<?>) searchResult.get(0).getAttribute("embeddedTags");
        return embeddedTags == null || embeddedTags.isEmpty();
      }
    }
    return true;
  }

  /**
   * Returns matches of all listed types, type by type in list order, each type's matches in the
   * order the discovery service gave them; a type with no matches adds nothing.
   */
  public List<AtlasEntityHeader> searchEntityByQualifiedNamePrefix(
      String typeName,
      String qualifiedNamePrefix,
      Set<String> attrs
  ) throws AtlasBaseException {
    SearchParameters searchParams = new SearchParameters();
    searchParams.setAttributes(attrs);
    SearchParameters.FilterCriteria attrFilter = new SearchParameters.FilterCriteria();
    attrFilter.setAttributeName("qualifiedName");
    attrFilter.setOperator(STARTS_WITH);
    attrFilter.setAttributeValue(qualifiedNamePrefix);
    searchParams.setEntityFilters(attrFilter);
    // Matches qualifiedName by prefix and leaves out deleted entities.
    searchParams.setExcludeDeletedEntities(true);
    // Atlas 2.1.0 searches a single type, so a comma-joined list of types is searched one by one.
    List<AtlasEntityHeader> entities = new ArrayList<>();
    // One SearchParameters object is reused, with only its type name changed on each pass.
    for (String type : typeName.split(",")) {
      searchParams.setTypeName(type);
      AtlasSearchResult searchResult = discoveryService.searchWithParameters(searchParams);
      if (searchResult.getEntities() != null) {
        entities.addAll(searchResult.getEntities());
      }
    }
    return entities;
  }

  /**
   * Returns the names, as given, that have no tag definition for the tenant; any lookup exception
   * counts as missing, and an empty input returns an empty set.
   */
  public Set<String> checkTags(String tenant, Set<String> tags) {
    if (tags.isEmpty()) {
      return Collections.emptySet();
    }
    Set<String> missingTags = new HashSet<>();
    for (String tag : tags) {
      String qualifiedTag = QualifiedNameGenerator.ensureTypeTenantPrefix(tenant, tag);
      TagDef tagDef = null;
      try {
        tagDef = getTagDef(tenant, qualifiedTag);
      } catch (Exception e) {
        // could not find tagDef
      }
      if (tagDef == null) {
        missingTags.add(tag);
      }
    }
    return missingTags;
  }

  /**
   * Public, unlike the other forward methods; sends POST /catalog/v1/entity/schematags to the
   * leader.
   */
  public List<SchemaTagsResponse> forwardUpdateSchemaTagsRequestToLeader(
      List<SchemaMetadata> schemaMetadataList,
      Map<String, String> headerProperties
  ) throws SchemaRegistryRequestForwardingException {
    RestService leaderRestService = schemaRegistry.leaderRestService();
    UrlList baseUrl = leaderRestService.getBaseUrls();

    UriBuilder builder = UriBuilder.fromPath("/catalog/v1/entity/schematags");
    String path = builder.build().toString();

    log.debug(String.format("Forwarding update schema tags request to %s", baseUrl));
    try {
      return leaderRestService.httpRequest(
          path, "POST", toJson(schemaMetadataList), headerProperties, LIST_SCHEMA_TAGS_TYPE);
    } catch (IOException e) {
      throw new SchemaRegistryRequestForwardingException(String.format(
          "Unexpected error while forwarding the update schema tags request to %s",
          baseUrl), e);
    } catch (RestClientException e) {
      throw new RestException(e.getMessage(), e.getStatus(), e.getErrorCode(), e);
    }
  }

  /**
   * Groups tag sets by schema entity, unioning duplicates, e.g. two entries for the same field
   * with {a} and {b} give {a, b}.
   */
  private Map<SchemaEntity, Set<String>> schemaTagsListToMap(List<SchemaTags> schemaTags) {
    return schemaTags.stream().collect(Collectors.toMap(
        SchemaTags::getSchemaEntity,
        entry -> new HashSet<>(entry.getTags()),
        (v1, v2) -> {
          v1.addAll(v2);
          return v1;
        }
    ));
  }

  /**
   * Builds the record for one entity write and changes the passed entity in place: timestamps
   * filled, container relationships dropped, guids replaced by type-and-name references.
   */
  private KeyValue<MetadataRegistryKey, MetadataRegistryValue<AtlasEntity.AtlasEntityWithExtInfo>>
      toKeyValue(
      String tenant,
      AtlasEntity.AtlasEntityWithExtInfo entity,
      BiPredicate<AtlasEntity.AtlasEntityWithExtInfo, AtlasEntity.AtlasEntityWithExtInfo> doUpdate,
      boolean isBatch
  ) {
    String typeName = entity.getEntity().getTypeName();
    String qualifiedName = (String) entity.getEntity().getAttribute("qualifiedName");

    AtlasEntity.AtlasEntityWithExtInfo oldEntity = null;
    try {
      // The old entity may come from the graph or from pendingCache; any lookup failure means no
      // old entity, and the write becomes a CREATE.
      oldEntity = getOldEntity(tenant, typeName, qualifiedName, false, false);
      replaceGuidsWithUniqAttrs(oldEntity);
    } catch (AtlasBaseException e) {
      // could not find old entity
    }
    MetadataRegistryOp op;
    // For an update, a createTime or updateTime that is missing or equal to UNIX_ZERO_EPOCH is
    // copied from the old entity, so a resend without timestamps keeps the stored ones.
    if (oldEntity != null) {
      op = MetadataRegistryOp.UPDATE;

      // If the createTime is not provided then read from oldEntity
      if (entity.getEntity().getAttribute("createTime") == null
          || entity.getEntity().getAttribute("createTime")
          .equals(ModelConstants.UNIX_ZERO_EPOCH)) {
        entity.getEntity().setAttribute("createTime",
            oldEntity.getEntity().getAttribute("createTime"));
      }
      // If the updateTime is not provided then read from oldEntity
      if (entity.getEntity().getAttribute("updateTime") == null
          || entity.getEntity().getAttribute("updateTime")
          .equals(ModelConstants.UNIX_ZERO_EPOCH)) {
        entity.getEntity().setAttribute("updateTime",
            oldEntity.getEntity().getAttribute("updateTime"));
      }
    } else {
      // A new entity without createTime gets UNIX_ZERO_EPOCH; its updateTime is left as sent.
      op = MetadataRegistryOp.CREATE;

      // Put UNIX epoch as the default for create time.
      if (entity.getEntity().getAttribute("createTime") == null) {
        entity.getEntity().setAttribute("createTime",
            ModelConstants.UNIX_ZERO_EPOCH);
      }
    }
    replaceGuidsWithUniqAttrs(entity);
    MetadataRegistryKey key = null;
    // With no filter every entity gets a key; otherwise doUpdate sees (old, new), and false leaves
    // the key null for the batch writer to drop.
    if (doUpdate == null || doUpdate.test(oldEntity, entity)) {
      key = new MetadataRegistryKey(
          tenant,
          op,
          MetadataRegistryKind.ENTITY,
          typeName,
          null,
          qualifiedName,
          null,
          null
      );
    }
    // A timestamp is drawn and the value built even when the key is null.
    long now = tsGenerator.next();
    // Values built here are marked pending, unlike those of the delete paths.
    EntityValue value = new EntityValue(
        oldEntity, //prev
        entity, //value
        true, //isPending
        isBatch, //endBatch
        now
    );
    return new KeyValue<>(key, value);
  }

  /**
   * Rewrites relationship references while referred entities are still attached, so guids can
   * resolve from them, and only then drops the referred entities and the entity's own guid.
   */
  private void replaceGuidsWithUniqAttrs(AtlasEntityWithExtInfo entity) {
    if (entity == null || entity.getEntity() == null) {
      return;
    }
    Map<String, Object> relationshipAttrs = entity.getEntity().getRelationshipAttributes();
    if (relationshipAttrs != null) {
      // Remove container relationships
      relationshipAttrs.entrySet().removeIf(e -> isContainer(entity, e.getKey()));
      // Replaced in place, so the map must be mutable; this is why getOldEntity gives its copy a
      // fresh map.
      relationshipAttrs.replaceAll((k, v) -> replaceGuidsWithUniqAttrsInRel(entity, v));
    }
    entity.setReferredEntities(null);
    entity.getEntity().setGuid(null);
  }

  /**
   * A relationship value is one reference (object or JSON-style map), a collection of them, or
   * anything else, returned unchanged; collections come back as lists.
   */
  private Object replaceGuidsWithUniqAttrsInRel(
      AtlasEntity.AtlasEntityWithExtInfo entity,
      Object attrValue
  ) {
    if (attrValue instanceof AtlasRelatedObjectId || attrValue instanceof Map) {
      return toRelatedObjectIdWithUniqAttr(entity, attrValue);
    } else if (attrValue instanceof Collection<?>) {
      Collection<Object> objIds = (Collection<Object>) attrValue;
      return objIds.stream()
          .map(objId -> toRelatedObjectIdWithUniqAttr(entity, objId))
          .collect(Collectors.toList());
    }
    return attrValue;
  }

  /**
   * True only when the attribute is a relationship whose end, as chosen below, is marked
   * container; an unknown type, attribute or relationship gives false.
   */
  private boolean isContainer(AtlasEntityWithExtInfo entity, String attrName) {
    AtlasEntityType entityType = typeRegistry.getEntityTypeByName(entity.getEntity().getTypeName());
    if (entityType == null) {
      return false;
    }
    AtlasAttribute attribute = entityType.getAttribute(attrName);
    if (attribute == null) {
      return false;
    }
    String relationshipName = attribute.getRelationshipName();
    AtlasRelationshipType relationshipType =
        typeRegistry.getRelationshipTypeByName(relationshipName);
    if (relationshipType == null) {
      return false;
    }
    AtlasRelationshipDef relationshipDef = relationshipType.getRelationshipDef();
    AtlasRelationshipEndDef thisRel;
    // For an OUT edge the end-1 definition is consulted, otherwise end 2.
    if (attribute.getRelationshipEdgeDirection() == AtlasRelationshipEdgeDirection.OUT) {
      thisRel = relationshipDef.getEndDef1();
    } else {
      thisRel = relationshipDef.getEndDef2();
    }
    return thisRel.getIsContainer();
  }

  /**
   * Routes a partial entity update under the tenant lock.
   */
  public EntityMutationResponse partiallyUpdateEntityOrForward(
      String tenant,
      AtlasEntityWithExtInfo entity,
      Map<String, String> headerProperties
  ) throws SchemaRegistryException, AtlasBaseException {
    lock(tenant, headerProperties);
    try {
      if (isLeader(headerProperties)) {
        return partiallyUpdateEntity(tenant, entity);
      } else {
        if (schemaRegistry.leaderIdentity() == null) {
          throw new UnknownLeaderException("Request failed since leader is unknown");
        }
        return forwardPartiallyUpdateEntityRequestToLeader(entity, headerProperties);
      }
    } finally {
      unlock(tenant);
    }
  }

  /**
   * PUT /catalog/v1/entity on the leader; the log and error texts are shared with the
   * create/update forward.
   */
  private EntityMutationResponse forwardPartiallyUpdateEntityRequestToLeader(
      AtlasEntityWithExtInfo entity,
      Map<String, String> headerProperties
  ) throws SchemaRegistryRequestForwardingException {
    RestService leaderRestService = schemaRegistry.leaderRestService();
    UrlList baseUrl = leaderRestService.getBaseUrls();

    UriBuilder builder = UriBuilder.fromPath("/catalog/v1/entity");
    String path = builder.build().toString();

    log.debug(String.format("Forwarding create/update entity request to %s", baseUrl));
    try {
      return leaderRestService.httpRequest(
          path, "PUT", toJson(entity), headerProperties, ENTITY_MUTATION_RESPONSE_TYPE);
    } catch (IOException e) {
      throw new SchemaRegistryRequestForwardingException(String.format(
          "Unexpected error while forwarding the create/update entity request to %s",
          baseUrl), e);
    } catch (RestClientException e) {
      throw new RestException(e.getMessage(), e.getStatus(), e.getErrorCode(), e);
    }
  }

  /**
   * Requires an existing entity, in the graph or staged, writes it under an UPDATE key with the
   * old entity as prev, then re-reads it to build the response.
   */
  public EntityMutationResponse partiallyUpdateEntity(
      String tenant,
      AtlasEntityWithExtInfo entity
  ) throws AtlasBaseException {
    // The partial-update metric counts any request setting description, owner or ownerEmail before
    // any check, so requests that later fail are counted too.
    if (entity.getEntity().getAttribute("description") != null
        || entity.getEntity().getAttribute("owner") != null
        || entity.getEntity().getAttribute("ownerEmail") != null) {
      metricsManager.recordEntityPartialUpdate(tenant, 1);
    }
    kafkaCache.sync();
    String typeName = entity.getEntity().getTypeName();
    String qualifiedName = (String) entity.getEntity().getAttribute("qualifiedName");
    AtlasEntity.AtlasEntityWithExtInfo oldEntity = null;
    try {
      oldEntity = getOldEntity(
          tenant,
          typeName,
          qualifiedName,
          false,
          false
      );
      replaceGuidsWithUniqAttrs(oldEntity);
    } catch (AtlasBaseException e) {
      // could not find old entity
    }
    if (oldEntity == null) {
      throw new AtlasBaseException(
          INSTANCE_BY_UNIQUE_ATTRIBUTE_NOT_FOUND,
          typeName,
          qualifiedName
      );
    }

    // The incoming entity is stored after guid rewriting only; unlike toKeyValue, createTime and
    // updateTime are not filled in.
    replaceGuidsWithUniqAttrs(entity);
    MetadataRegistryKey key = new MetadataRegistryKey(
        tenant,
        MetadataRegistryOp.UPDATE,
        MetadataRegistryKind.ENTITY,
        typeName,
        null,
        qualifiedName,
        null,
        null
    );
    long now = tsGenerator.next();
    EntityValue value = new EntityValue(
        oldEntity, //prev
        entity, //value
        true, //isPending
        false, //endBatch
        now
    );
    kafkaCache.put(key, value);
    MetadataRegistryValue<?> newValue = kafkaCache.get(key);
    if (newValue != null && newValue.getTimestamp() == now) {
      metricsManager.update(tenant);
      AtlasEntity.AtlasEntityWithExtInfo newEntity =
          getEntity(tenant, typeName, qualifiedName, false, false);
      return new EntityMutationResponse(Collections.singletonMap(
          UPDATE,
          Collections.singletonList(new AtlasEntityHeader(newEntity.getEntity()))
      ));
    } else {
      ObjectWithException o = errorCache.get(now);
      AtlasBaseException e = o != null ? o.getException() : UNKNOWN_ERROR;
      throw e;
    }
  }

  /**
   * Looks in the graph first; only when that throws does it try pendingCache under the
   * tenant-qualified name, rethrowing the graph's error when nothing is staged.
   */
  private AtlasEntity.AtlasEntityWithExtInfo getOldEntity(
      String tenant,
      String typeName,
      String qualifiedName,
      boolean minExtInfo,
      boolean ignoreRelationships
  ) throws AtlasBaseException {
    AtlasEntityWithExtInfo oldEntity;
    try {
      oldEntity = getEntity(tenant, typeName, qualifiedName, minExtInfo, ignoreRelationships);
      if (oldEntity == null) {
        return oldEntity;
      }
      return oldEntity;
    } catch (AtlasBaseException e) {
      String entityQualifiedName =
          QualifiedNameGenerator.ensureEntityTenantPrefix(tenant, typeName, qualifiedName);
      oldEntity = pendingCache().get(entityQualifiedName);
      if (oldEntity != null) {
        // Use a copy to modify in place. The copy constructor shares the relationship map, so it
        // gets its own: the staged entity must keep its references as they were read.
        AtlasEntity copy = new AtlasEntity(oldEntity.getEntity());
        if (copy.getRelationshipAttributes() != null) {
          copy.setRelationshipAttributes(new LinkedHashMap<>(copy.getRelationshipAttributes()));
        }
        // The result carries no referred entities, so guids in a staged entity resolve only
        // through the graph.
        return new AtlasEntity.AtlasEntityWithExtInfo(copy);
      } else {
        throw e;
      }
    }
  }

  /**
   * @param minExtInfo whether to fetch only minimal ext info
   * @param ignoreRelationships whether to get entities ignoring relationships
   */
  public AtlasEntityWithExtInfo getEntity(
      String tenant,
      String typeName,
      String qualifiedName,
      boolean minExtInfo,
      boolean ignoreRelationships
  ) throws AtlasBaseException {
    // An unknown type name fails with TYPE_NAME_INVALID before any lookup.
    AtlasEntityType entityType = ensureEntityType(typeName);
    String entityQualifiedName =
        QualifiedNameGenerator.ensureEntityTenantPrefix(tenant, typeName, qualifiedName);
    Map<String, Object> attributes = singletonMap("qualifiedName", entityQualifiedName);
    AtlasEntityWithExtInfo entity =
        getByUniqueAttributes(entityType, attributes, minExtInfo, ignoreRelationships);
    // An entity found under the name but owned by another tenant is reported as not found, with
    // the caller's type and qualified name in the error.
    validateEntity(
        tenant,
        entity,
        INSTANCE_BY_UNIQUE_ATTRIBUTE_NOT_FOUND,
        typeName,
        qualifiedName
    );
    return entity;
  }

  /**
   * A missing tenant attribute also fails, since equals(null) is false.
   */
  private void validateEntity(
      String tenant,
      AtlasEntityWithExtInfo entity,
      AtlasErrorCode errorCode,
      String... errorParams
  ) throws AtlasBaseException {
    // reject entities that belong to another tenant
    String tenantValue = (String) entity.getEntity().getAttribute("tenant");
    if (!tenant.equals(tenantValue)) {
      throw new AtlasBaseException(errorCode, errorParams);
    }
  }

  /**
   * Unlike getEntity, it applies the tenant prefix but does not check the tenant attribute of the
   * entity found.
   */
  public String getGuid(
      String tenant,
      String typeName,
      String qualifiedName
  ) throws AtlasBaseException {
    AtlasEntityType entityType = ensureEntityType(typeName);
    String entityQualifiedName =
        QualifiedNameGenerator.ensureEntityTenantPrefix(tenant, typeName, qualifiedName);
    Map<String, Object> attributes = singletonMap("qualifiedName", entityQualifiedName);
    return getGuidByUniqueAttributes(entityType, attributes);
  }

  /**
   * Routes an entity delete or purge, throwing on failure.
   */
  public void deleteOrPurgeEntityOrForward(
      String tenant,
      String typeName,
      String qualifiedName,
      boolean purge,
      Map<String, String> headerProperties
  ) throws SchemaRegistryException, AtlasBaseException {
    lock(tenant, headerProperties);
    try {
      if (isLeader(headerProperties)) {
        deleteOrPurgeEntity(tenant, typeName, qualifiedName, purge);
      } else {
        if (schemaRegistry.leaderIdentity() == null) {
          throw new UnknownLeaderException("Request failed since leader is unknown");
        }
        forwardDeleteEntityRequestToLeader(typeName, qualifiedName, purge, headerProperties);
      }
    } finally {
      unlock(tenant);
    }
  }

  /**
   * Adds purge as a query parameter, e.g. ?purge=true, so the leader takes the same branch.
   */
  private void forwardDeleteEntityRequestToLeader(
      String typeName,
      String qualifiedName,
      boolean purge,
      Map<String, String> headerProperties
  ) throws SchemaRegistryRequestForwardingException {
    RestService leaderRestService = schemaRegistry.leaderRestService();
    UrlList baseUrl = leaderRestService.getBaseUrls();

    UriBuilder builder =
        UriBuilder.fromPath("/catalog/v1/entity/type/{typeName}/name/{qualifiedName}")
            .queryParam("purge", purge);
    String path = builder.build(typeName, qualifiedName).toString();

    log.debug(String.format("Forwarding delete entity request to %s", baseUrl));
    try {
      leaderRestService.httpRequest(
          path, "DELETE", null, headerProperties, VOID_TYPE);
    } catch (IOException e) {
      throw new SchemaRegistryRequestForwardingException(String.format(
          "Unexpected error while forwarding the delete entity request to %s",
          baseUrl), e);
    } catch (RestClientException e) {
      throw new RestException(e.getMessage(), e.getStatus(), e.getErrorCode(), e);
    }
  }

  public void deleteEntity(String tenant, String typeName, String qualifiedName)
      throws AtlasBaseException {
    deleteOrPurgeEntity(tenant, typeName, qualifiedName, false);
  }

  public void purgeEntity(String tenant, String typeName, String qualifiedName)
      throws AtlasBaseException {
    deleteOrPurgeEntity(tenant, typeName, qualifiedName, true);
  }

  /**
   * A delete needs the old entity as prev and fails if it is neither in the graph nor staged; a
   * purge skips that lookup and writes a null prev.
   */
  private void deleteOrPurgeEntity(
      String tenant,
      String typeName,
      String qualifiedName,
      boolean isPurge
  ) throws AtlasBaseException {
    kafkaCache.sync();
    AtlasEntityWithExtInfo oldEntity = null;
    if (!isPurge) {
      try {
        oldEntity = getOldEntity(
            tenant,
            typeName,
            qualifiedName,
            false,
            false
        );
        replaceGuidsWithUniqAttrs(oldEntity);
      } catch (AtlasBaseException e) {
        // could not find old entity
      }
      if (oldEntity == null) {
        throw new AtlasBaseException(
            INSTANCE_BY_UNIQUE_ATTRIBUTE_NOT_FOUND,
            typeName,
            qualifiedName
        );
      }
    }

    // PURGE and DELETE differ only in the key's op; the value has the same shape.
    MetadataRegistryKey key = new MetadataRegistryKey(
        tenant,
        isPurge ? MetadataRegistryOp.PURGE : MetadataRegistryOp.DELETE,
        MetadataRegistryKind.ENTITY,
        typeName,
        null,
        qualifiedName,
        null,
        null
    );
    long now = tsGenerator.next();
    EntityValue value = new EntityValue(
        oldEntity, // the old record
        null, // null will delete the entity
        false, // not pending
        false, // not end of batch
        now
    );
    kafkaCache.put(key, value);
    MetadataRegistryValue<?> newValue = kafkaCache.get(key);
    // No null records follow, unlike tag and business-metadata deletion; only metrics are updated.
    if (newValue != null && newValue.getTimestamp() == now) {
      metricsManager.update(tenant);
    } else {
      ObjectWithException o = errorCache.get(now);
      AtlasBaseException e = o != null ? o.getException() : UNKNOWN_ERROR;
      throw e;
    }
  }

  /**
   * Reads the integer after "1." and adds one: "1.0" gives "1.1" and "1.9" gives "1.10"; a
   * non-integer suffix throws NumberFormatException.
   */
  private static String incrementVersion(String oldVersion) {
    if (!oldVersion.startsWith(VERSION_PREFIX)) {
      throw new IllegalStateException("Unknown version");
    }
    int version = Integer.parseInt(oldVersion.substring(2));
    return VERSION_PREFIX + (version + 1);
  }

  /**
   * "1.3" gives "1.2"; "1.0" gives null.
   */
  private static String decrementVersion(String oldVersion) {
    if (!oldVersion.startsWith(VERSION_PREFIX)) {
      throw new IllegalStateException("Unknown version");
    }
    int version = Integer.parseInt(oldVersion.substring(2));
    return version > 0 ? VERSION_PREFIX + (version - 1) : null;
  }

  /**
   * Deprecated means a deprecatedTime that converts to a Date other than UNIX_ZERO_EPOCH; a
   * missing or unconvertible value means not deprecated.
   */
  public boolean isEntityDeprecated(AtlasEntityWithExtInfo entityWithExtInfo) {
    Object deprecatedTimeObj =
        entityWithExtInfo.getEntity().getAttribute("deprecatedTime");
    if (deprecatedTimeObj != null) {
      Date deprecatedTime = getDeprecatedTime(deprecatedTimeObj);
      return deprecatedTime != null && !deprecatedTime.equals(UNIX_ZERO_EPOCH);
    }
    return false;
  }

  /**
   * Integer and Long are read as epoch milliseconds, e.g. 1000 is one second after the epoch; a
   * Date is returned as is, and other types are logged and give null.
   */
  public Date getDeprecatedTime(Object obj) {
    Date time = null;
    if (obj instanceof Integer) {
      time = new Date(((Integer) obj).longValue());
    } else if (obj instanceof Long) {
      time = new Date((Long) obj);
    } else if (obj instanceof Date) {
      time = (Date) obj;
    } else {
      log.error(String
          .format("unknown deprecated time format from atlas %s, %s", obj, obj.getClass()));
    }
    return time;
  }

  @PreDestroy
  @Override
  public void close() throws IOException {
    log.info("Shutting down metadata registry");
    if (kafkaCache != null) {
      kafkaCache.close();
    }
  }

  /**
   * Read side of the error cache; null when nothing was recorded for that timestamp or the entry
   * expired.
   */
  public ObjectWithException getObjectWithException(long ts) {
    return errorCache.get(ts);
  }

  /**
   * Records a failed write's object and exception under the write's timestamp, where writers look
   * after a read-back mismatch; entries expire an hour after being put.
   */
  public void putObjectWithException(long ts, Object value, AtlasBaseException ex) {
    errorCache.put(ts, new ObjectWithException(value, ex));
  }

  /**
   * A map becomes an AtlasRelatedObjectId first, so even an unresolved map comes back in that
   * form; a guid resolves from the entity's own ext info before the graph header is tried.
   */
  private Object toRelatedObjectIdWithUniqAttr(AtlasEntityWithExtInfo entity, Object attrValue) {
    if (attrValue instanceof Map) {
      Map<String, Object> attrMap = (Map<String, Object>) attrValue;
      attrValue = new AtlasRelatedObjectId(attrMap);
    }
    if (attrValue instanceof AtlasRelatedObjectId) {
      AtlasRelatedObjectId relatedObjId = (AtlasRelatedObjectId) attrValue;
      // A reference without a guid is returned as is.
      if (relatedObjId.getGuid() != null) {
        String guid = relatedObjId.getGuid();
        AtlasEntity relatedEntity = entity.getEntity(guid);
        if (relatedEntity != null) {
          return toRelatedObjectIdWithUniqAttr(relatedObjId, relatedEntity);
        }
        try {
          AtlasEntityHeader relatedEntityHeader = getHeaderById(guid);
          if (relatedEntityHeader == null) {
            return attrValue;
          }
          return toRelatedObjectIdWithUniqAttr(relatedObjId, relatedEntityHeader);
        } catch (AtlasBaseException e) {
          return attrValue;
        }
      }
    }
    return attrValue;
  }

  /**
   * Builds a reference with no relationship details, as no original reference is given.
   */
  public static AtlasRelatedObjectId toRelatedObjectIdWithUniqAttr(AtlasEntity entity) {
    return toRelatedObjectIdWithUniqAttr((AtlasRelatedObjectId) null, entity);
  }

  public static AtlasRelatedObjectId toRelatedObjectIdWithUniqAttr(
      AtlasRelatedObjectId relatedObjectId,
      AtlasEntity entity) {
    return toRelatedObjectIdWithUniqAttr(
        relatedObjectId,
        entity.getTypeName(),
        entity.getAttribute("qualifiedName"));
  }

  public static AtlasRelatedObjectId toRelatedObjectIdWithUniqAttr(
      AtlasRelatedObjectId relatedObjectId,
      AtlasEntityHeader entity) {
    return toRelatedObjectIdWithUniqAttr(
        relatedObjectId,
        entity.getTypeName(),
        entity.getAttribute("qualifiedName"));
  }

  /**
   * The new reference names its target only by type and the qualifiedName unique attribute;
   * relationship attributes, type and status are copied from the original when one is given.
   */
  private static AtlasRelatedObjectId toRelatedObjectIdWithUniqAttr(
      AtlasRelatedObjectId relatedObjectId,
      String typeName,
      Object qualifiedName
  ) {
    AtlasRelatedObjectId result = new AtlasRelatedObjectId(
        new AtlasObjectId(
            typeName,
            "qualifiedName",
            qualifiedName
        )
    );
    if (relatedObjectId != null) {
      result.setRelationshipAttributes(relatedObjectId.getRelationshipAttributes());
      result.setRelationshipType(relatedObjectId.getRelationshipType());
      result.setRelationshipStatus(relatedObjectId.getRelationshipStatus());
    }
    return result;
  }

  /**
   * Shared by getEntity and getGuid so an unknown type fails with one error code.
   */
  private AtlasEntityType ensureEntityType(String typeName) throws AtlasBaseException {
    AtlasEntityType ret = typeRegistry.getEntityTypeByName(typeName);
    if (ret == null) {
      throw new AtlasBaseException(AtlasErrorCode.TYPE_NAME_INVALID,
          TypeCategory.ENTITY.name(), typeName);
    }
    return ret;
  }

  /**
   * Serialises request bodies for forwarding; a failure is a JsonProcessingException, which the
   * forward methods catch as IOException.
   */
  private static byte[] toJson(Object o) throws JsonProcessingException {
    return JacksonMapper.INSTANCE.writeValueAsBytes(o);
  }

  // Atlas decorated methods with common metrics
  @GraphTransaction(logRollback = false)
  public String getGuidByUniqueAttributes(AtlasEntityType entityType,
      Map<String, Object> attributes) throws AtlasBaseException {
    // Wall-clock time around the store call goes to the metrics manager; if the call throws,
    // nothing is recorded.
    long startTimeMs = System.currentTimeMillis();
    String guid = entityStore.getGuidByUniqueAttributes(entityType, attributes);
    metricsManager.recordGetGuidByUniqueAttributes(System.currentTimeMillis() - startTimeMs);
    return guid;
  }

  @GraphTransaction(logRollback = false)
  public String getGuidByUniqueAttributes(AtlasEntityType entityType,
      Map<String, Object> attrValues, AtlasEntity.Status status) throws AtlasBaseException {
    // Status-aware lookup through the graph utilities, timed into its own metric.
    long startTimeMs = System.currentTimeMillis();
    String guid = atlasGraphUtils.getGuidByUniqueAttributes(entityType, attrValues, status);
    metricsManager.recordGetGuidByUniqueAttributesAndStatus(
        System.currentTimeMillis() - startTimeMs);
    return guid;
  }

  @GraphTransaction(logRollback = false)
  public AtlasEntityWithExtInfo getByUniqueAttributes(AtlasEntityType entityType,
      Map<String, Object> attributes,
      boolean minExtInfo,
      boolean ignoreRelationships
  ) throws AtlasBaseException {
    // minExtInfo and ignoreRelationships pass straight to the entity store; timed like the guid
    // lookup.
    long startTimeMs = System.currentTimeMillis();
    AtlasEntityWithExtInfo entityWithExtInfo =
        entityStore.getByUniqueAttributes(entityType, attributes, minExtInfo, ignoreRelationships);
    metricsManager.recordGetByUniqueAttributes(System.currentTimeMillis() - startTimeMs);
    return entityWithExtInfo;
  }

  /**
   * Not timed, unlike the other lookups here; used to resolve guids while rewriting references.
   */
  @GraphTransaction(logRollback = false)
  public AtlasEntityHeader getHeaderById(String guid) throws AtlasBaseException {
    return entityStore.getHeaderById(guid);
  }

  /**
   * Pairs a failed write's object with its exception; the writer methods here read only the
   * exception.
   */
  static class ObjectWithException {

    private final Object obj;
    private final AtlasBaseException ex;

    public ObjectWithException(Object obj, AtlasBaseException ex) {
      this.obj = obj;
      this.ex = ex;
    }

    public Object getObject() {
      return obj;
    }

    public AtlasBaseException getException() {
      return ex;
    }

    /**
     * Equality and hashing cover both the object and the exception.
     */
    @Override
    public boolean equals(Object o) {
      if (this == o) {
        return true;
      }
      if (o == null || getClass() != o.getClass()) {
        return false;
      }
      ObjectWithException that = (ObjectWithException) o;
      return Objects.equals(obj, that.obj)
             && Objects.equals(ex, that.ex);
    }

    @Override
    public int hashCode() {
      return Objects.hash(obj, ex);
    }
  }
}
