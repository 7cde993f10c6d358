/*
 * Applies metadata registry change records, as a cache consumes them, to an Atlas entity store,
 * type-def store and graph. validateUpdate is the entry point. Batch-flagged entity creates and
 * updates are staged in uncommittedEntities and the registry's pending cache. Any other record
 * first flushes that staged batch and is then applied directly by its kind. commitBatch writes the
 * staged entities in one call and is triggered from validateUpdate, checkpoint, endBatch and
 * failBatch. Failures are handed to the registry with their exception and the record is reported
 * as ignored, and checkpoint reports the last seen offsets only when nothing is left staged.
 */
package io.confluent.catalog.storage;

import io.confluent.catalog.DataCatalogConfig;
import io.confluent.catalog.atlas.repository.graphdb.janus.CfltAtlasJanusGraph;
import io.confluent.catalog.metrics.MetricsManager;
import io.confluent.catalog.model.ModelConstants;
import io.confluent.catalog.model.instance.BusinessMetadata;
import io.confluent.catalog.model.instance.Tag;
import io.confluent.catalog.model.typedef.TagDef;
import io.confluent.catalog.util.AtomicTimestampGenerator;
import io.confluent.catalog.util.QualifiedNameGenerator;
import io.confluent.catalog.web.util.Types;
import io.confluent.rest.RestConfigException;
import io.kcache.CacheUpdateHandler;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.atlas.AtlasErrorCode;
import org.apache.atlas.RequestContext;
import org.apache.atlas.exception.AtlasBaseException;
import org.apache.atlas.model.TypeCategory;
import org.apache.atlas.model.instance.AtlasClassification;
import org.apache.atlas.model.instance.AtlasEntity;
import org.apache.atlas.model.instance.AtlasEntity.AtlasEntityWithExtInfo;
import org.apache.atlas.model.instance.AtlasEntity.Status;
import org.apache.atlas.model.typedef.AtlasBusinessMetadataDef;
import org.apache.atlas.model.typedef.AtlasClassificationDef;
import org.apache.atlas.model.typedef.AtlasTypesDef;
import org.apache.atlas.repository.graphdb.AtlasGraph;
import org.apache.atlas.repository.store.graph.AtlasEntityStore;
import org.apache.atlas.repository.store.graph.v2.AtlasEntityStream;
import org.apache.atlas.store.AtlasTypeDefStore;
import org.apache.atlas.type.AtlasEntityType;
import org.apache.atlas.type.AtlasTypeRegistry;
import org.apache.kafka.common.TopicPartition;
import org.apache.kafka.common.errors.WakeupException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MetadataRegistryUpdateHandler implements CacheUpdateHandler<MetadataRegistryKey, MetadataRegistryValue<?>> {

  private static final Logger log = LoggerFactory.getLogger(MetadataRegistryUpdateHandler.class);

  private final MetadataRegistry registry;
  private final CfltAtlasJanusGraph graph;
  private final AtlasTypeRegistry typeRegistry;
  private final AtlasEntityStore entityStore;
  private final AtlasTypeDefStore typeDefStore;
  private final MetricsManager metricsManager;
  /**
   * Read from DataCatalogConfig at construction; checkpoint commits once at least this many
   * entities are staged.
   */
  private final int batchSize;
  /**
   * False during the initial catch-up until cacheInitialized runs. It gates the old-value repair
   * methods and makes endBatch commit after every batch.
   */
  private final AtomicBoolean cacheInitialized = new AtomicBoolean();
  /**
   * Last offset seen per partition, written in validateUpdate's finally block for every record,
   * including ignored failures.
   */
  private final Map<TopicPartition, Long> lastOffsets = new ConcurrentHashMap<>();
  /**
   * Running total across all successful commitBatch calls, used only for logging.
   */
  private final AtomicInteger committedCount = new AtomicInteger();
  /**
   * Entities staged by addToPending in arrival order, kept alongside the registry's pendingCache
   * entries; clearPending empties both together.
   */
  private final List<AtlasEntity> uncommittedEntities = new ArrayList<>();
  private final AtomicTimestampGenerator tsGenerator;

  public MetadataRegistryUpdateHandler(MetadataRegistry registry,
                                       AtlasGraph graph,
                                       AtlasTypeRegistry typeRegistry,
                                       AtlasEntityStore entityStore,
                                       AtlasTypeDefStore typeDefStore,
                                       MetricsManager metricsManager,
                                       AtomicTimestampGenerator tsGenerator) {
    this.registry = registry;
    // The cast means any AtlasGraph that is not a CfltAtlasJanusGraph fails construction with
    // ClassCastException; commitBatch needs this type for setVerifyUniqueness.
    this.graph = (CfltAtlasJanusGraph) graph;
    this.typeRegistry = typeRegistry;
    this.entityStore = entityStore;
    this.typeDefStore = typeDefStore;
    this.metricsManager = metricsManager;
    this.tsGenerator = tsGenerator;

    try {
      // The config is rebuilt from the registry's original properties. A RestConfigException
      // becomes an IllegalArgumentException, so no handler exists without a batch size.
      DataCatalogConfig dataCatalogConfig
          = new DataCatalogConfig(registry.config().originalProperties());
      this.batchSize = dataCatalogConfig.getCatalogIngestorBatchSize();
      log.info("Ingestor using batch size of {}", batchSize);
    } catch (RestConfigException e) {
      throw new IllegalArgumentException("Could not instantiate MetadataRegistryUpdateHandler", e);
    }
  }

  @Override
  public void cacheInitialized(int count, Map<TopicPartition, Long> checkpoints) {
    // The metrics manager is initialised on its own thread so this callback returns without
    // waiting for it.
    cacheInitialized.set(true);
    new Thread(metricsManager::init).start();
  }

  @Override
  public ValidationStatus validateUpdate(
      MetadataRegistryKey key,
      MetadataRegistryValue<?> value,
      TopicPartition tp,
      long offset,
      long timestamp
  ) {
    try {
      // A null value changes nothing in the graph, but the finally block still records its offset.
      if (value == null) {
        return ValidationStatus.SUCCESS;
      } else if ((key.getOp() == MetadataRegistryOp.CREATE || key.getOp() == MetadataRegistryOp.UPDATE)
              && key.getKind() == MetadataRegistryKind.ENTITY
              && value.isBatch()) {
        AtlasEntityWithExtInfo entity = (AtlasEntityWithExtInfo) value.getNewValue();
        addToPending(key, entity);
      } else {
        // commit any pending batch
        commitBatch();

        // process non-batched action
        switch (key.getOp()) {
          case CREATE:
          case UPDATE:
            // The record's new value is replaced by what the apply step returned: the entity with
            // its guid cleared, a tag def rebuilt from the stored def, or null.
            Object newValue = createOrUpdate(key, value);
            @SuppressWarnings("unchecked")
            MetadataRegistryValue<Object> v = (MetadataRegistryValue<Object>) value;
            v.setNewValue(newValue);
            break;

          case DELETE:
            delete(key, false);
            break;

          case PURGE:
            delete(key, true);
            break;

          default:
            throw new IllegalArgumentException("Unknown action: " + key.getOp());
        }
      }
    } catch (Throwable e) {
      // Errors do not stop consumption. The exception goes to the registry with the value's
      // timestamp and new value, and non-Atlas errors are wrapped and also logged.
      if (e instanceof AtlasBaseException) {
        registry.putObjectWithException(value.getTimestamp(), value.getNewValue(),
            (AtlasBaseException) e);
      } else {
        registry.putObjectWithException(value.getTimestamp(), value.getNewValue(),
            new AtlasBaseException(e));
        log.error("Caught unexpected error", e);
      }

      // deliberately ignore the error
      return ValidationStatus.IGNORE_FAILURE;
    } finally {
      // Runs after every record, success or failure, so Atlas request state from one record is not
      // carried into the next.
      RequestContext.clear();
      // Recorded even when the record was ignored, so checkpoints move past failed records.
      lastOffsets.put(tp, offset);

      if (value != null) {
        // Integer division truncates: a difference of 2,500,000 between the generator and the
        // value timestamp gives a lag of 2.
        long lagInSeconds = (tsGenerator.next() - value.getTimestamp()) / 1000000;
        metricsManager.recordCatalogEventProcessingLag(lagInSeconds);
        // Logs only offsets divisible by 100, such as 200 but not 201, so at most one line per
        // hundred offsets.
        if (offset % 100 == 0) {
          log.info("Catalog event processing lag: {} seconds, partition: {}, offset: {}",
                  lagInSeconds, tp, offset);
        }
      }
    }
    // Reached for null values, staged entities and records applied without error.
    return ValidationStatus.SUCCESS;
  }

  /**
   * The pending cache is keyed by qualifiedName as it arrives, read before scrubEntity rewrites
   * that attribute on the same entity object. Two records with the same name replace one cache
   * entry but add two list entries.
   */
  private void addToPending(MetadataRegistryKey key, AtlasEntityWithExtInfo entity)
      throws AtlasBaseException {

    String qualifiedName = (String) entity.getEntity().getAttribute("qualifiedName");
    registry.pendingCache().put(qualifiedName, entity);
    uncommittedEntities.add(scrubEntity(key, entity));
  }

  /**
   * Discards staged entities and the pending cache together, whether or not they were committed.
   */
  private void clearPending() {
    uncommittedEntities.clear();
    registry.pendingCache().clear();
  }

  /**
   * Entity, tag and business metadata kinds may re-apply their old value first during catch-up;
   * the two definition kinds only write the new value.
   */
  private Object createOrUpdate(MetadataRegistryKey key, MetadataRegistryValue<?> value) throws AtlasBaseException {
    if (value == null) {
      return null;
    }

    switch (key.getKind()) {
      case ENTITY:
        // optionally magic up the old value
        maybeUpdateOldEntity(key, (AtlasEntityWithExtInfo) value.getOldValue());

        // add/update the new value
        return createOrUpdateEntity(key, (AtlasEntityWithExtInfo) value.getNewValue(), value.isDelta());

      case TAG:
        // optionally magic up the old value
        maybeUpdateOldTag(key, (Tag) value.getOldValue());

        // add/update the new value
        return createOrUpdateTag(key, (Tag) value.getNewValue());

      case TAG_DEF:
        return createOrUpdateTagDef(key, (TagDef) value.getNewValue());

      case BUSINESS_METADATA:
        // optionally magic up the old value
        maybeUpdateOldBusinessMetadata(key, (BusinessMetadata) value.getOldValue());

        // add/update the new value
        return createOrUpdateBusinessMetadata(key, (BusinessMetadata) value.getNewValue());

      case BUSINESS_METADATA_DEF:
        return createOrUpdateBusinessMetadataDef(key, (AtlasBusinessMetadataDef) value.getNewValue());

      default:
        throw new IllegalArgumentException("Unknown key type: " + key.getKind());
    }
  }

  /**
   * Each kind gets the purge flag, but only deleteEntity acts on it.
   */
  private void delete(MetadataRegistryKey key, boolean isPurge) throws AtlasBaseException {
    switch (key.getKind()) {
      case ENTITY:
        deleteEntity(key, isPurge);
        break;

      case TAG:
        deleteTag(key, isPurge);
        break;

      case TAG_DEF:
        deleteTagDef(key, isPurge);
        break;

      case BUSINESS_METADATA:
        deleteBusinessMetadata(key, isPurge);
        break;

      case BUSINESS_METADATA_DEF:
        deleteBusinessMetadataDef(key, isPurge);
        break;

      default:
        throw new IllegalArgumentException("Unknown key type: " + key.getKind());
    }
  }

  /**
   * Prefixes the name with the tenant and looks up the existing guid. A CREATE requires that no
   * entity exists, while an UPDATE requires one and passes isDelta through. A failed lookup is
   * treated as absent, so a CREATE proceeds and an UPDATE throws not found.
   */
  private AtlasEntityWithExtInfo createOrUpdateEntity(
      MetadataRegistryKey key,
      AtlasEntityWithExtInfo entity,
      boolean isDelta
  ) throws AtlasBaseException {
    String entityType = key.getType();
    if (isIgnored(entityType)) {
      throw new AtlasBaseException(AtlasErrorCode.TYPE_NAME_INVALID, TypeCategory.ENTITY.name(),
          entityType
      );
    }

    // ensure the entity type exists
    AtlasEntityType atlasEntityType = ensureEntityType(entityType);

    // prefix the entity name with the tenant
    String entityName = QualifiedNameGenerator
        .ensureEntityTenantPrefix(key.getTenant(), entityType, key.getName());
    // The same single-attribute map is used for the lookup and for both error messages.
    Map<String, Object> attributes = Collections.singletonMap("qualifiedName",
        entityName
    );

    String guid = null;
    try {
      guid = registry.getGuidByUniqueAttributes(atlasEntityType, attributes);
    } catch (Exception e) {
      // swallow
    }

    // repair object context (should this really be done for each request?)
    AtlasEntity atlasEntity = entity.getEntity();
    // Type and qualifiedName are overwritten from the key, so the stored entity matches the key
    // whatever the body carried.
    atlasEntity.setTypeName(entityType);
    atlasEntity.setAttribute("qualifiedName", entityName);

    // commit changes
    if (key.getOp() == MetadataRegistryOp.CREATE) {
      if (guid != null) {
        throw new AtlasBaseException(
            AtlasErrorCode.INSTANCE_ALREADY_EXISTS, entityType, attributes.toString());
      }
      // A CREATE is always written as a full entity, never a partial one.
      entityStore.createOrUpdate(new AtlasEntityStream(entity), false);
    } else {
      if (guid == null) {
        throw new AtlasBaseException(
            AtlasErrorCode.INSTANCE_BY_UNIQUE_ATTRIBUTE_NOT_FOUND, entityType, attributes.toString());
      }

      // pass in the guid of the existing entity to the new entity
      atlasEntity.setGuid(guid);

      // The existing guid set above makes the store update that vertex instead of creating a
      // second one.
      entityStore.createOrUpdate(new AtlasEntityStream(entity), isDelta);
    }

    // reset old entity
    entity.getEntity().setGuid(null);

    // The guid has been cleared again, so the returned entity, which becomes the record's new
    // value, carries no graph id.
    return entity;
  }

  /**
   * True when ModelConstants rejects the type's prefix; callers then throw TYPE_NAME_INVALID.
   */
  private static boolean isIgnored(String typeName) {
    return !ModelConstants.hasValidPrefix(typeName);
  }

  /**
   * Acts only on UPDATE during catch-up when the local cache has nothing for the key. Because the
   * key's op is UPDATE, createOrUpdateEntity still requires an existing guid. It therefore
   * overwrites an existing entity with the full old value, and a not-found error is swallowed.
   */
  private void maybeUpdateOldEntity(MetadataRegistryKey key, AtlasEntityWithExtInfo oldEntity) {
    if (oldEntity != null
        && oldEntity.getEntity() != null
        && key.getOp() == MetadataRegistryOp.UPDATE
        && !cacheInitialized.get()
        && registry.localCache().get(key) == null) {

      try {
        createOrUpdateEntity(key, oldEntity, false);
      } catch (Exception e) {
        // swallow any errors
      }
    }
  }

  /**
   * Applies the same type checks and name and type rewrites as createOrUpdateEntity, but skips the
   * guid lookup and the write. Whether the entity exists is left to the batched createOrUpdate in
   * commitBatch.
   */
  private AtlasEntity scrubEntity(MetadataRegistryKey key, AtlasEntityWithExtInfo entity)
      throws AtlasBaseException {
    String entityType = key.getType();
    if (isIgnored(entityType)) {
      throw new AtlasBaseException(AtlasErrorCode.TYPE_NAME_INVALID, TypeCategory.ENTITY.name(),
          entityType
      );
    }

    // ensure the entity type exists
    ensureEntityType(entityType);

    // prefix the entity name with the tenant
    String entityName = QualifiedNameGenerator
        .ensureEntityTenantPrefix(key.getTenant(), entityType, key.getName());

    // repair object context
    AtlasEntity atlasEntity = entity.getEntity();
    atlasEntity.setTypeName(entityType);
    atlasEntity.setAttribute("qualifiedName", entityName);

    return atlasEntity;
  }

  /**
   * The related entity is looked up by key.getRelatedName() as given, with no tenant prefix added
   * here. A CREATE adds the classification and any other op updates it.
   */
  private Tag createOrUpdateTag(MetadataRegistryKey key, Tag tag) throws AtlasBaseException {
    AtlasClassification classification = new AtlasClassification(tag);

    // from a data catalog perspective, this has to be an existing entity
    String relatedEntityType = key.getRelatedType();
    AtlasEntityType atlasEntityType = ensureEntityType(relatedEntityType);
    Map<String, Object> attributes = Collections.singletonMap("qualifiedName", key.getRelatedName());
    String guid = registry.getGuidByUniqueAttributes(atlasEntityType, attributes);

    classification.setEntityGuid(guid);
    // propagate must not be null
    if (classification.isPropagate() == null) {
      // A tag whose propagate flag is unset is written as non-propagating.
      classification.setPropagate(false);
    }

    if (key.getOp() == MetadataRegistryOp.CREATE) {
      entityStore.addClassifications(guid, Collections.singletonList(classification));
    } else {
      entityStore.updateClassifications(guid, Collections.singletonList(classification));
    }

    // reset old classification
    classification.setEntityGuid(null);

    return tag;
  }

  /**
   * During catch-up, for an UPDATE the local cache does not know, this compares the old tag with
   * the registry's current tag for the same tenant, entity and type name. It rewrites the old tag
   * only when they differ and swallows any error.
   */
  private void maybeUpdateOldTag(MetadataRegistryKey key, Tag oldTag) {
    if (oldTag != null
        && key.getOp() == MetadataRegistryOp.UPDATE
        && !cacheInitialized.get()
        && registry.localCache().get(key) == null) {

      try {
        Tag tag = registry.getTag(
            key.getTenant(),
            oldTag.getEntityType(),
            oldTag.getEntityName(),
            oldTag.getTypeName()
        );

        if (!oldTag.equals(tag)) {
          createOrUpdateTag(key, oldTag);
        }
      } catch (Exception e) {
        // swallow any errors
      }
    }
  }

  /**
   * Follows the same rules as maybeUpdateOldTag, but for business metadata, comparing against the
   * registry's current value.
   */
  private void maybeUpdateOldBusinessMetadata(MetadataRegistryKey key, BusinessMetadata oldBM) {
    if (oldBM != null
        && key.getOp() == MetadataRegistryOp.UPDATE
        && !cacheInitialized.get()
        && registry.localCache().get(key) == null) {

      try {
        BusinessMetadata businessMetadata = registry.getBusinessMetadata(
            key.getTenant(),
            oldBM.getEntityType(),
            oldBM.getEntityName(),
            oldBM.getTypeName()
        );

        if (!oldBM.equals(businessMetadata)) {
          createOrUpdateBusinessMetadata(key, oldBM);
        }
      } catch (Exception e) {
        // swallow any errors
      }
    }
  }

  /**
   * Attributes are sent keyed by the business metadata type name. The same call serves both create
   * and update.
   */
  private BusinessMetadata createOrUpdateBusinessMetadata(
      MetadataRegistryKey key, BusinessMetadata businessMetadata) throws AtlasBaseException {

    // from a data catalog perspective, this has to be an existing entity
    String relatedEntityType = key.getRelatedType();
    AtlasEntityType atlasEntityType = ensureEntityType(relatedEntityType);
    Map<String, Object> attributes = Collections.singletonMap("qualifiedName", key.getRelatedName());
    String guid = registry.getGuidByUniqueAttributes(atlasEntityType, attributes);

    // overwrite is 'false'
    entityStore.addOrUpdateBusinessAttributes(
        guid,
        Collections.singletonMap(businessMetadata.getTypeName(), businessMetadata.getAttributes()),
        false
    );

    return businessMetadata;
  }

  /**
   * A purge looks the guid up among entities in DELETED status, so it applies to an entity already
   * soft-deleted. A plain delete uses the default lookup.
   */
  private void deleteEntity(MetadataRegistryKey key, boolean isPurge)
      throws AtlasBaseException {
    String entityType = key.getType();

    // ensure the entity type exists
    AtlasEntityType atlasEntityType = ensureEntityType(entityType);

    String entityName = QualifiedNameGenerator
        .ensureEntityTenantPrefix(key.getTenant(), entityType, key.getName());
    Map<String, Object> attributes = Collections.singletonMap("qualifiedName", entityName);
    String guid = isPurge
        ? registry.getGuidByUniqueAttributes(atlasEntityType, attributes, Status.DELETED)
        : registry.getGuidByUniqueAttributes(atlasEntityType, attributes);

    if (isPurge) {
      entityStore.purgeByIds(Collections.singleton(guid));
    } else {
      entityStore.deleteById(guid);
    }
  }

  /**
   * Removes the classification named by key.getType() from the related entity; the purge flag is
   * unused.
   */
  private void deleteTag(MetadataRegistryKey key, boolean isPurge)
      throws AtlasBaseException {
    String relatedEntityType = key.getRelatedType();
    AtlasEntityType atlasEntityType = ensureEntityType(relatedEntityType);
    Map<String, Object> attributes = Collections.singletonMap("qualifiedName", key.getRelatedName());
    String guid = registry.getGuidByUniqueAttributes(atlasEntityType, attributes);

    // ignore isPurge for now
    entityStore.deleteClassification(guid, key.getType());
  }

  /**
   * The current business metadata is fetched to know which attributes to remove. If none exists,
   * only a warning is logged and the record still succeeds.
   */
  private void deleteBusinessMetadata(MetadataRegistryKey key, boolean isPurge)
      throws AtlasBaseException {

    String relatedEntityType = key.getRelatedType();
    AtlasEntityType atlasEntityType = ensureEntityType(relatedEntityType);
    Map<String, Object> attributes = Collections.singletonMap("qualifiedName", key.getRelatedName());
    String guid = registry.getGuidByUniqueAttributes(atlasEntityType, attributes);
    String bmName = key.getType();
    BusinessMetadata bm = registry.getBusinessMetadata(key.getTenant(), relatedEntityType, key.getRelatedName(), bmName);
    if (bm != null) {
      // ignore isPurge for now
      entityStore.removeBusinessAttributes(
          guid, Collections.singletonMap(bmName, bm.getAttributes()));
    } else {
      log.warn("BusinessMetadata {} doesn't not exist", bmName);
    }
  }

  /**
   * Every entity, tag and business metadata path passes through here, so a type missing from the
   * registry fails with TYPE_NAME_INVALID.
   */
  private AtlasEntityType ensureEntityType(String typeName) throws AtlasBaseException {
    AtlasEntityType ret = typeRegistry.getEntityTypeByName(typeName);
    if (ret == null) {
      throw new AtlasBaseException(AtlasErrorCode.TYPE_NAME_INVALID, TypeCategory.ENTITY.name(), typeName);
    }
    return ret;
  }

  /**
   * Rejects a def with no name. The entity types come from the def and the type version from the
   * key. The first def the store returns is wrapped with its guid cleared.
   */
  private TagDef createOrUpdateTagDef(MetadataRegistryKey key, TagDef tagDef)
      throws AtlasBaseException {

    if (tagDef.getName() == null) {
      throw new AtlasBaseException(AtlasErrorCode.UNKNOWN_TYPENAME, tagDef.getName());
    }

    AtlasClassificationDef classificationDef = new AtlasClassificationDef(tagDef);
    classificationDef.setEntityTypes(tagDef.getEntityTypes());
    classificationDef.setTypeVersion(key.getVersion());

    AtlasTypesDef typesDef = new AtlasTypesDef();
    typesDef.setClassificationDefs(Collections.singletonList(classificationDef));

    if (key.getOp() == MetadataRegistryOp.CREATE) {
      typesDef = typeDefStore.createTypesDef(typesDef);
    } else {
      typesDef = typeDefStore.updateTypesDef(typesDef);
    }

    List<AtlasClassificationDef> classificationDefs = typesDef.getClassificationDefs();
    // An empty result from the store makes the record's new value null.
    if (classificationDefs.size() > 0) {
      classificationDef = classificationDefs.get(0);
      classificationDef.setGuid(null);
      return new TagDef(classificationDef);
    } else {
      return null;
    }
  }

  /**
   * Besides a missing name, defs that Types.containsStringIndexType flags are rejected before
   * reaching the store.
   */
  private AtlasBusinessMetadataDef createOrUpdateBusinessMetadataDef(
      MetadataRegistryKey key,
      AtlasBusinessMetadataDef bmDef
  ) throws AtlasBaseException {
    if (bmDef.getName() == null) {
      throw new AtlasBaseException(AtlasErrorCode.UNKNOWN_TYPENAME, bmDef.getName());
    }

    if (Types.containsStringIndexType(bmDef)) {
      throw new AtlasBaseException("Attribute definition with index type STRING not supported");
    }

    AtlasTypesDef typesDef = new AtlasTypesDef();
    typesDef.setBusinessMetadataDefs(Collections.singletonList(bmDef));

    if (key.getOp() == MetadataRegistryOp.CREATE) {
      typesDef = typeDefStore.createTypesDef(typesDef);
    } else {
      typesDef = typeDefStore.updateTypesDef(typesDef);
    }

    List<AtlasBusinessMetadataDef> bmDefs = typesDef.getBusinessMetadataDefs();
    if (bmDefs.size() > 0) {
      bmDef = bmDefs.get(0);
      bmDef.setGuid(null);
      return bmDef;
    } else {
      return null;
    }
  }

  /**
   * Deletes by the type name in the key; the purge flag is unused, the same as
   * deleteBusinessMetadataDef.
   */
  private void deleteTagDef(MetadataRegistryKey key, boolean isPurge)
      throws AtlasBaseException {
    typeDefStore.deleteTypeByName(key.getType());
  }

  private void deleteBusinessMetadataDef(MetadataRegistryKey key, boolean isPurge)
      throws AtlasBaseException {
    typeDefStore.deleteTypeByName(key.getType());
  }

  /**
   * All graph work happens in validateUpdate.
   */
  @Override
  public void handleUpdate(
      MetadataRegistryKey key,
      MetadataRegistryValue<?> value,
      MetadataRegistryValue<?> oldValue,
      TopicPartition tp,
      long offset,
      long timestamp
  ) {
    // nothing to do here
  }

  /**
   * Commits when count is 0 or the staged size has reached batchSize, then returns offsets only if
   * nothing remains staged. With batchSize 500, 300 staged and count 10, nothing commits and an
   * empty map is returned. At 500 staged the commit runs, and because commitBatch clears even
   * after a failure, lastOffsets is returned.
   */
  @Override
  public Map<TopicPartition, Long> checkpoint(int count) {
    if (count == 0 || uncommittedEntities.size() >= batchSize) {
      commitBatch();
    }

    if (uncommittedEntities.size() == 0) {
      return lastOffsets;
    } else {
      // flush may not be complete
      return Collections.emptyMap();
    }
  }

  @Override
  public void endBatch(int count) {
    // commit right away during the catchup phase
    if (!cacheInitialized.get()) {
      // During catch-up every batch is committed at once; afterwards staged entities wait for
      // checkpoint or a non-batched record.
      commitBatch();
    }
  }

  @Override
  public void failBatch(int count, Throwable t) {
    // A WakeupException still commits what is staged, while any other failure counts the staged
    // entities as errors and discards them.
    if (t instanceof WakeupException) {
      commitBatch();
    } else {
      metricsManager.recordIngestionIndexError(uncommittedEntities.size());
      clearPending();
    }
  }

  /**
   * Uniqueness checks on the graph are turned off only for this bulk partial write and restored in
   * finally. Errors are counted and logged but not rethrown. The staged list is cleared either
   * way, so a failed batch is not retried.
   */
  private void commitBatch() {
    int uncommitted = uncommittedEntities.size();
    if (uncommitted > 0) {
      try {
        graph.setVerifyUniqueness(false);
        entityStore.createOrUpdate(new AtlasEntityStream(uncommittedEntities), true);
        int committed = committedCount.addAndGet(uncommitted);
        metricsManager.recordIngestionIndex(uncommitted);
        log.info("Total committed {}", committed);
      } catch (Exception e) {
        metricsManager.recordIngestionIndexError(uncommitted);
        log.error("Could not commit {}", uncommitted, e);
      } finally {
        graph.setVerifyUniqueness(true);
        RequestContext.clear();
      }

      clearPending();
    }
  }

  /**
   * Nothing is held here that needs releasing.
   */
  @Override
  public void close() throws IOException {
  }

}
