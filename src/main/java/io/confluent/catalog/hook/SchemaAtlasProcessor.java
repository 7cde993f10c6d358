/*
 * Applies Atlas hook notifications about schema registry changes to the Atlas entity store,
 * retrying each message, and copies classifications and business metadata from the previous schema
 * version's entities onto newly created ones. handleMessage sets up the thread-local
 * RequestContext for each attempt and dispatches on the notification type. V1 messages are
 * converted to Atlas entities, and create and update work goes through createOrUpdate, which
 * commits in batches. After the third failed attempt the message JSON goes to the FAILED logger
 * and is dropped. Tag propagation runs only after a V2 create when initialized is true, and its
 * failures never fail the message.
 */
package io.confluent.catalog.hook;

import static io.confluent.catalog.hook.SchemaAtlasTypes.SR_SUBJECT_VERSION;

import io.confluent.catalog.metrics.MetricsManager;
import io.confluent.catalog.util.QualifiedNameGenerator;
import io.confluent.kafka.schemaregistry.storage.KafkaSchemaRegistry;
import io.confluent.kafka.schemaregistry.storage.SchemaKey;
import io.confluent.kafka.schemaregistry.storage.SchemaRegistry;
import io.confluent.kafka.schemaregistry.storage.SchemaValue;
import io.confluent.kafka.schemaregistry.storage.SubjectKey;
import io.confluent.kafka.schemaregistry.storage.exceptions.StoreException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.inject.Inject;

import org.apache.atlas.AtlasErrorCode;
import org.apache.atlas.AtlasException;
import org.apache.atlas.RequestContext;
import org.apache.atlas.annotation.GraphTransaction;
import org.apache.atlas.exception.AtlasBaseException;
import org.apache.atlas.model.TypeCategory;
import org.apache.atlas.model.instance.AtlasClassification;
import org.apache.atlas.model.instance.AtlasEntity;
import org.apache.atlas.model.instance.AtlasEntity.AtlasEntitiesWithExtInfo;
import org.apache.atlas.model.instance.AtlasEntity.AtlasEntityWithExtInfo;
import org.apache.atlas.model.instance.AtlasEntity.Status;
import org.apache.atlas.model.instance.AtlasEntityHeader;
import org.apache.atlas.model.instance.AtlasObjectId;
import org.apache.atlas.model.instance.EntityMutationResponse;
import org.apache.atlas.model.notification.HookNotification;
import org.apache.atlas.notification.AbstractNotification;
import org.apache.atlas.repository.converters.AtlasInstanceConverter;
import org.apache.atlas.repository.store.graph.AtlasEntityStore;
import org.apache.atlas.repository.store.graph.v2.AtlasEntityStream;
import org.apache.atlas.type.AtlasEntityType;
import org.apache.atlas.type.AtlasTypeRegistry;
import org.apache.atlas.util.AtlasMetricsUtil;
import org.apache.atlas.v1.model.instance.Referenceable;
import org.apache.atlas.v1.model.notification.HookNotificationV1;
import org.apache.commons.collections.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.DependsOn;
import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Component;

@Component
@Order(5)
@DependsOn(value = {"atlasTypeDefStoreInitializer", "atlasTypeDefGraphStoreV2"})
public class SchemaAtlasProcessor {
  private static final Logger LOG = LoggerFactory.getLogger(SchemaAtlasProcessor.class);
  // Dropped messages are written to this separately named logger, so they can be routed apart from
  // the normal log.
  private static final Logger FAILED_LOG = LoggerFactory.getLogger("FAILED");

  private static final int SC_OK = 200;
  private static final int SC_BAD_REQUEST = 400;

  private final KafkaSchemaRegistry schemaRegistry;
  private final AtlasEntityStore atlasEntityStore;
  private final AtlasInstanceConverter instanceConverter;
  private final AtlasTypeRegistry typeRegistry;
  private final AtlasGraphUtils atlasGraphUtils;
  private final MetricsManager metricsManager;

  // Total attempts per message, counting the first one; a failure on attempt index 2 drops the
  // message.
  private final int maxRetries = 3;
  // Milliseconds slept between a failed attempt and the next one.
  private final int retryInterval = 500;
  // Because failedMessages is created fresh in each handleMessage call, a threshold of 1 flushes
  // every dropped message immediately.
  private final int failedMsgCacheSize = 1;
  // Largest number of entities sent to the store in one createOrUpdate call.
  private final int commitBatchSize = 50;

  @Inject
  public SchemaAtlasProcessor(SchemaRegistry schemaRegistry,
                              AtlasEntityStore atlasEntityStore,
                              AtlasInstanceConverter instanceConverter,
                              AtlasTypeRegistry typeRegistry,
                              AtlasGraphUtils atlasGraphUtils,
                              MetricsManager metricsManager
  ) throws AtlasException {
    // The injected registry must be a KafkaSchemaRegistry, since propagateTagsAndBMs needs its
    // lookup cache; any other implementation fails construction with a ClassCastException.
    this.schemaRegistry = (KafkaSchemaRegistry) schemaRegistry;
    this.atlasEntityStore = atlasEntityStore;
    this.instanceConverter = instanceConverter;
    this.typeRegistry = typeRegistry;
    this.atlasGraphUtils = atlasGraphUtils;
    this.metricsManager = metricsManager;
  }

  // Processes one notification with up to maxRetries attempts. Each attempt either completes its
  // switch case and breaks out of the loop, or throws into the Throwable handler, which sleeps and
  // retries or drops the message on the last attempt.
  void handleMessage(SchemaOperationContext ctx, HookNotification message,
                     boolean initialized) {
    List<String> failedMessages = new ArrayList<>();
    String messageUser = message.getUser();
    final long startTime = System.currentTimeMillis();
    final AtlasMetricsUtil.NotificationStat stats = new AtlasMetricsUtil.NotificationStat();
    try {
      // Empty V2 create or full-update messages return before any attempt; the finally still
      // records the time, but metricsManager.update is not reached.
      if (isEmptyMessage(message)) {
        return;
      }

      for (int numRetries = 0; numRetries < maxRetries; numRetries++) {
        if (LOG.isDebugEnabled()) {
          LOG.debug("handleMessage({}): attempt {}", message.getType().name(), numRetries);
        }
        try {
          // The context is configured anew on each attempt because the inner finally clears it
          // after every attempt.
          final RequestContext requestContext = RequestContext.get();
          requestContext.setAttemptCount(numRetries + 1);
          requestContext.setMaxAttempts(maxRetries);
          requestContext.setUser(messageUser, null);
          requestContext.setInNotificationProcessing(true);
          requestContext.setCreateShellEntityForNonExistingReference(false);

          switch (message.getType()) {
            case ENTITY_CREATE: {
              final HookNotificationV1.EntityCreateRequest createRequest =
                  (HookNotificationV1.EntityCreateRequest) message;
              final AtlasEntitiesWithExtInfo entities =
                  instanceConverter.toAtlasEntities(createRequest.getEntities());
              createOrUpdate(entities, false, stats);
              break;
            }

            // A V1 partial update names its target by a single unique attribute. The GUID of the
            // matching ACTIVE entity is set on the first converted entity, so the store treats it
            // as an update of that entity.
            case ENTITY_PARTIAL_UPDATE: {
              final HookNotificationV1.EntityPartialUpdateRequest partialUpdateRequest =
                  (HookNotificationV1.EntityPartialUpdateRequest) message;
              final Referenceable referenceable = partialUpdateRequest.getEntity();
              AtlasEntitiesWithExtInfo entities =
                  instanceConverter.toAtlasEntity(referenceable);
              final AtlasEntityType entityType =
                  typeRegistry.getEntityTypeByName(partialUpdateRequest.getTypeName());
              String guid = getGuidByUniqueAttributes(entityType,
                  Collections.singletonMap(partialUpdateRequest.getAttribute(),
                      partialUpdateRequest.getAttributeValue()), Status.ACTIVE);

              entities.getEntities().get(0).setGuid(guid);
              createOrUpdate(entities, true, stats);
              break;
            }

            case ENTITY_DELETE: {
              HookNotificationV1.EntityDeleteRequest deleteRequest =
                  (HookNotificationV1.EntityDeleteRequest) message;
              try {
                // getType may return a non-entity type, and then the cast throws. That case is
                // logged and the message counts as handled, with no retry.
                final AtlasEntityType type = (AtlasEntityType) typeRegistry.getType(deleteRequest.getTypeName());
                EntityMutationResponse response =
                    atlasEntityStore.deleteByUniqueAttributes(type,
                        Collections.singletonMap(deleteRequest.getAttribute(),
                            deleteRequest.getAttributeValue()));
                stats.updateStats(response);
                logEntityMutationResponse(response);
              } catch (ClassCastException cle) {
                LOG.error("Failed to delete entity {}", deleteRequest);
              }
              break;
            }

            case ENTITY_FULL_UPDATE: {
              final HookNotificationV1.EntityUpdateRequest updateRequest =
                  (HookNotificationV1.EntityUpdateRequest) message;
              final AtlasEntitiesWithExtInfo entities =
                  instanceConverter.toAtlasEntities(updateRequest.getEntities());
              createOrUpdate(entities, false, stats);
              break;
            }

            case ENTITY_CREATE_V2: {
              final HookNotification.EntityCreateRequestV2 createRequestV2
                  = (HookNotification.EntityCreateRequestV2) message;
              final AtlasEntitiesWithExtInfo entities = createRequestV2.getEntities();

              createOrUpdate(entities, false, stats);
              // Propagation runs only after createOrUpdate has stored the entities, and any
              // exception it throws is only logged.
              if (initialized) {
                try {
                  propagateTagsAndBMs(ctx, entities);
                } catch (Exception e) {
                  LOG.error("Failed to propagate tags or BMs for entities {}", entities, e);
                }
              }
              break;
            }

            case ENTITY_PARTIAL_UPDATE_V2: {
              final HookNotification.EntityPartialUpdateRequestV2 partialUpdateRequest =
                  (HookNotification.EntityPartialUpdateRequestV2) message;
              final AtlasObjectId entityId = partialUpdateRequest.getEntityId();
              final AtlasEntityWithExtInfo entity = partialUpdateRequest.getEntity();

              EntityMutationResponse response;
              // If the update fails, a copy of the entity without relationship attributes is
              // created first and the full update is tried again. A second failure propagates to
              // the retry handler.
              try {
                response = atlasEntityStore.updateEntity(entityId, entity, true);
              } catch (Exception e) {
                LOG.warn("Attempting create for {} on failed partial update", entityId, e);

                // The stripped copy gets a fresh empty relationship map, so the entity still
                // passed to the second updateEntity keeps its relationships.
                AtlasEntity entityWithoutRelns = new AtlasEntity(entity.getEntity());
                entityWithoutRelns.setRelationshipAttributes(new HashMap<>());
                createOrUpdate(new AtlasEntitiesWithExtInfo(entityWithoutRelns), false,
                    stats);
                response = atlasEntityStore.updateEntity(entityId, entity, true);
              }

              stats.updateStats(response);
              logEntityMutationResponse(response);
              break;
            }

            case ENTITY_FULL_UPDATE_V2: {
              final HookNotification.EntityUpdateRequestV2 updateRequest =
                  (HookNotification.EntityUpdateRequestV2) message;
              final AtlasEntitiesWithExtInfo entities = updateRequest.getEntities();

              createOrUpdate(entities, false, stats);
              break;
            }

            case ENTITY_DELETE_V2: {
              final HookNotification.EntityDeleteRequestV2 deleteRequest =
                  (HookNotification.EntityDeleteRequestV2) message;
              final List<AtlasObjectId> entities = deleteRequest.getEntities();
              try {
                for (AtlasObjectId entity : entities) {
                  final AtlasEntityType type = (AtlasEntityType) typeRegistry.getType(entity.getTypeName());
                  // A purge request first looks up the entity in DELETED status and purges it by
                  // GUID. An entity that was never soft-deleted is therefore skipped rather than
                  // purged.
                  if (deleteRequest instanceof SchemaAtlasHook.EntityPurgeRequestV2) {
                    String guid = null;
                    try {
                      guid = getGuidByUniqueAttributes(type, entity.getUniqueAttributes(),
                          Status.DELETED);
                    } catch (AtlasBaseException e) {
                      // no deleted entity found, nothing to purge
                    }
                    if (guid != null) {
                      EntityMutationResponse response =
                          atlasEntityStore.purgeByIds(Collections.singleton(guid));
                      stats.updateStats(response);
                      logEntityMutationResponse(response);
                    }
                  } else {
                    // A plain V2 delete removes each listed entity by its unique attributes.
                    EntityMutationResponse response = atlasEntityStore
                        .deleteByUniqueAttributes(type,
                            entity.getUniqueAttributes());
                    stats.updateStats(response);
                    logEntityMutationResponse(response);
                  }
                }
              } catch (ClassCastException cle) {
                LOG.error("Failed to do delete entities {}", entities);
              }
              break;
            }

            default:
              // An unknown type is handled like any other failure: it is retried until the last
              // attempt and then dropped.
              throw new IllegalStateException("Unknown notification type: " + message.getType().name());
          }
        } catch (Throwable e) {
          // GUID updates recorded during the failed attempt are discarded so the next attempt
          // starts without them.
          RequestContext.get().resetEntityGuidUpdates();

          // With maxRetries 3 this is true when numRetries is 2, the third attempt; the return
          // also skips metricsManager.update.
          if (numRetries == (maxRetries - 1)) {
            String strMessage = AbstractNotification.getMessageJson(message);

            LOG.warn("Max retries exceeded for message {}", strMessage, e);
            stats.isFailedMsg = true;
            failedMessages.add(strMessage);
            if (failedMessages.size() >= failedMsgCacheSize) {
              recordFailedMessages(failedMessages);
            }
            return;
          }

          // Non-final failures log the Kafka topic, partition and offset from the context to
          // locate the message.
          String kafkaMessage = String.format("topic: %s, partition: %d, offset: %d",
              ctx.getTopicPartition().topic(), ctx.getTopicPartition().partition(), ctx.getOffset());
          LOG.warn("Error handling " + message.getType().name() + " message, " + kafkaMessage, e);
          try {
            LOG.info("Sleeping for {} ms before retry", retryInterval);
            // An interrupted sleep is logged and the next attempt still runs.
            Thread.sleep(retryInterval);
            continue;
          } catch (InterruptedException ie) {
            LOG.error("Notification consumer thread sleep interrupted");
            continue;
          }
        } finally {
          // Runs after every attempt, successful or not, so no request state leaks into the next
          // attempt or the next message.
          RequestContext.clear();
        }
        // Reached only when the switch completes without throwing, which ends the retry loop.
        break;
      }
    } finally {
      // Elapsed time is recorded on every exit, including the early returns.
      stats.timeTakenMs = System.currentTimeMillis() - startTime;
    }
    metricsManager.update(ctx.getTenant());
  }

  // Sends lists of up to 50 entities in one call. Larger lists are split, for example 120 entities
  // into [0,50), [50,100) and [100,120), with the last batch clamped to the list size. Each batch
  // stream is also given the full stream.
  private void createOrUpdate(AtlasEntitiesWithExtInfo entities,
                              boolean isPartialUpdate,
                              AtlasMetricsUtil.NotificationStat stats)
      throws AtlasBaseException {
    final List<AtlasEntity> entitiesList = entities.getEntities();

    final AtlasEntityStream entityStream = new AtlasEntityStream(entities);
    if (entitiesList.size() <= commitBatchSize) {
      EntityMutationResponse response = atlasEntityStore.createOrUpdate(entityStream, isPartialUpdate);
      stats.updateStats(response);
      logEntityMutationResponse(response);
    } else {
      for (int fromIdx = 0; fromIdx < entitiesList.size(); fromIdx += commitBatchSize) {
        int toIndex = fromIdx + commitBatchSize;

        if (toIndex > entitiesList.size()) {
          toIndex = entitiesList.size();
        }

        // The subList view is copied into a new list, so each batch holds its own list rather than
        // a view of the full one.
        List<AtlasEntity> entitiesBatch = new ArrayList<>(entitiesList.subList(fromIdx, toIndex));
        AtlasEntitiesWithExtInfo batch = new AtlasEntitiesWithExtInfo(entitiesBatch);
        AtlasEntityStream batchStream = new AtlasEntityStream(batch, entityStream);

        EntityMutationResponse response = atlasEntityStore.createOrUpdate(batchStream, isPartialUpdate);
        stats.updateStats(response);
        logEntityMutationResponse(response);

        // Resetting GUID updates and clearing the cache after each batch keeps request state from
        // growing across batches.
        RequestContext.get().resetEntityGuidUpdates();
        RequestContext.get().clearCache();
      }
    }
  }

  // A null response is ignored, and any logging error is caught so it cannot fail a message whose
  // changes were already stored.
  private void logEntityMutationResponse(EntityMutationResponse response) {
    if (response == null) {
      return;
    }
    try {
      logSchemaEntityResponse(response.getCreatedEntities(), "Created");
      logSchemaEntityResponse(response.getUpdatedEntities(), "Updated");
      logSchemaEntityResponse(response.getDeletedEntities(), "Deleted");
      logSchemaEntityResponse(response.getPurgedEntities(), "Purged");
    } catch (Exception e) {
      LOG.error("Error logging EntityMutationResponse, should not have happened", e);
    }
  }

  // Logs only headers whose type is sr_subject_version, showing their qualifiedName attribute; a
  // null list is skipped.
  private void logSchemaEntityResponse(List<AtlasEntityHeader> headers, String operation) {
    if (headers == null) {
      return;
    }
    headers.stream()
        .filter(header -> SR_SUBJECT_VERSION.getName().equals(header.getTypeName()))
        .forEach(header -> LOG.info("{} {} entity: {}", operation, SR_SUBJECT_VERSION.getName(),
            header.getAttribute("qualifiedName")));
  }

  // Propagate tags as per
  // 1. propagate all tags by default, except to SR_RECORD and SR_FIELD entities when the
  // subject version carries embedded tags or a new version. For those entities no tags are copied.
  // 2. all business metadata irrespective of embedded tags or not.
  private void propagateTagsAndBMs(SchemaOperationContext ctx, AtlasEntitiesWithExtInfo entities)
      throws StoreException {
    // Only schema keys carry a version to compare against, so other subject keys get no
    // propagation.
    SubjectKey subjectKey = ctx.getKey();
    if (!(subjectKey instanceof SchemaKey)) {
      return;
    }

    SchemaKey schemaKey = (SchemaKey) subjectKey;
    SchemaValue schemaValue = (SchemaValue) ctx.getValue();
    // Version 1 has no predecessor to copy from.
    if (schemaKey.getVersion() == 1) {
      return; // no previous schema
    }
    // Only the immediately previous version is used. For example, version 5 compares with version
    // 4, and if 4 is missing from the lookup cache or deleted, nothing is copied and version 3 is
    // never checked.
    SchemaKey previousSchemaKey = new SchemaKey(schemaKey.getSubject(), schemaKey.getVersion() - 1);
    SchemaValue previousSchema = (SchemaValue) schemaRegistry.getLookupCache()
        .get(previousSchemaKey);
    if (previousSchema == null || previousSchema.isDeleted()) {
      return;
    }

    // The previous schema id is used to build the qualified names that the matching entities had
    // under the older schema.
    int previousSchemaId = previousSchema.getId();
    int schemaId = schemaValue.getId();
    List<AtlasEntity> entitiesList = entities.getEntities();
    // A failure on one entity is logged, and the remaining entities are still processed.
    for (AtlasEntity entity : entitiesList) {
      try {
        propagateEntityTagsAndBMs(ctx, entity, schemaKey, schemaId, previousSchemaId);
      } catch (AtlasBaseException e) {
        LOG.error("Failed to propagate tags for schema {}", schemaId, e);
      }
    }
  }

  // Derives the qualified name the same entity had under the previous version, finds that entity,
  // and copies its classifications (subject to the rule below) and its business metadata onto the
  // new entity.
  private void propagateEntityTagsAndBMs(
      SchemaOperationContext ctx,
      AtlasEntity entity,
      SchemaKey schemaKey,
      int schemaId,
      int previousSchemaId) throws AtlasBaseException {
    // A type name with no matching constant makes valueOf throw IllegalArgumentException. The
    // AtlasBaseException catch in the caller does not handle it, so it reaches the catch around
    // propagateTagsAndBMs in handleMessage.
    SchemaAtlasTypes atlasType = SchemaAtlasTypes.valueOf(entity.getTypeName().toUpperCase());
    String qualifiedName = (String) entity.getAttribute("qualifiedName");
    Object[] parts = null;
    String previousQualifiedName = null;
    switch (atlasType) {
      case SR_SUBJECT_VERSION:
        parts = QualifiedNameGenerator.parseQualifiedName(qualifiedName);
        // The fourth name part is replaced with the previous version number, e.g. version 5
        // becomes "4"; names with three or fewer parts get no predecessor.
        if (parts.length > 3) {
          parts[3] = String.valueOf(schemaKey.getVersion() - 1);
          previousQualifiedName = QualifiedNameGenerator.getQualifiedName(parts);
        }
        break;

      case SR_SCHEMA:
      case SR_RECORD:
      case SR_FIELD:
        parts = QualifiedNameGenerator.parseQualifiedName(qualifiedName);
        // For schema, record and field entities the third name part is replaced with the previous
        // schema id; shorter names are skipped.
        if (parts.length > 2) {
          parts[2] = String.valueOf(previousSchemaId);
          previousQualifiedName = QualifiedNameGenerator.getQualifiedName(parts);
        }
        break;

      // All other entity types get nothing copied.
      default:
        break;
    }

    if (previousQualifiedName == null) {
      return;
    }

    Map<String, Object> attributes = Collections.singletonMap(
        "qualifiedName",
        previousQualifiedName);
    // Throws if the type name is not a registered entity type; that exception is caught and logged
    // per entity by the caller.
    AtlasEntityType entityType = ensureEntityType(entity.getTypeName());
    String previousGuid = null;
    try {
      // A lookup failure is treated as no earlier entity, as happens with a record or field added
      // in this version.
      previousGuid = getGuidByUniqueAttributes(entityType, attributes, Status.ACTIVE);
    } catch (AtlasBaseException e) {
      // entity was not found - new record/field
    }
    if (previousGuid == null) {
      return; // no previous entity
    }

    // Because && binds tighter than ||, records and fields receive tags only when there are no
    // embedded tags and no new version, while every other type always does. For example, an
    // SR_FIELD with embedded tags gets none, and an SR_SCHEMA with embedded tags still gets them.
    boolean propagateTags =
        (ctx.getEmbeddedTags().isEmpty() && ctx.getNewVersion() == null) ||
            atlasType != SchemaAtlasTypes.SR_RECORD && atlasType != SchemaAtlasTypes.SR_FIELD;
    if (propagateTags) {
      List<AtlasClassification> previousTags =
          atlasEntityStore.getClassifications(previousGuid);
      if (previousTags != null && !previousTags.isEmpty()) {
        List<AtlasClassification> tags = previousTags.stream()
            .map(previousTag -> {
              // Each classification is copied and retargeted at the new entity's GUID, so the
              // previous entity's tags are left untouched.
              AtlasClassification tag = new AtlasClassification(previousTag);
              tag.setEntityGuid(entity.getGuid());
              return tag;
            })
            .collect(Collectors.toList());
        atlasEntityStore.addClassifications(entity.getGuid(), tags);
      }
    }

    // Business metadata is copied whether or not tags were, and is added without overwriting,
    // since the last argument is false.
    Map<String, Map<String, Object>> businessAttributes =
        atlasEntityStore.getById(previousGuid).getEntity().getBusinessAttributes();
    if (businessAttributes != null && !businessAttributes.isEmpty()) {
      atlasEntityStore.addOrUpdateBusinessAttributes(entity.getGuid(), businessAttributes, false);
    }
  }

  // Turns a missing entity type into a TYPE_NAME_INVALID AtlasBaseException.
  private AtlasEntityType ensureEntityType(String typeName) throws AtlasBaseException {
    AtlasEntityType ret = typeRegistry.getEntityTypeByName(typeName);

    if (ret == null) {
      throw new AtlasBaseException(AtlasErrorCode.TYPE_NAME_INVALID, TypeCategory.ENTITY.name(), typeName);
    }

    return ret;
  }

  // Writes each message with a [DROPPED_NOTIFICATION] prefix, then clears the list so the same
  // message is not written twice.
  private void recordFailedMessages(List<String> failedMessages) {
    // logs failed msg to the FAILED logger
    for (String message : failedMessages) {
      FAILED_LOG.error("[DROPPED_NOTIFICATION] {}", message);
    }

    failedMessages.clear();
  }

  // Only V2 create and full-update messages can count as empty, when they have a null container or
  // no entities; every other type returns false.
  private boolean isEmptyMessage(HookNotification message) {
    final boolean ret;

    switch (message.getType()) {
      case ENTITY_CREATE_V2: {
        AtlasEntitiesWithExtInfo entities = ((HookNotification.EntityCreateRequestV2) message).getEntities();
        ret = entities == null || CollectionUtils.isEmpty(entities.getEntities());
      }
      break;
      case ENTITY_FULL_UPDATE_V2: {
        AtlasEntitiesWithExtInfo entities = ((HookNotification.EntityUpdateRequestV2) message).getEntities();
        ret = entities == null || CollectionUtils.isEmpty(entities.getEntities());
      }
      break;
      default:
        ret = false;
        break;
    }
    return ret;
  }

  // Delegates to AtlasGraphUtils inside a graph transaction whose rollback is not logged. Callers
  // in this class treat an AtlasBaseException from it as "not found".
  @GraphTransaction(logRollback = false)
  public String getGuidByUniqueAttributes(AtlasEntityType entityType,
                                          Map<String, Object> attrValues,
                                          AtlasEntity.Status status) throws AtlasBaseException {
    return atlasGraphUtils.getGuidByUniqueAttributes(entityType, attrValues, status);
  }

}
