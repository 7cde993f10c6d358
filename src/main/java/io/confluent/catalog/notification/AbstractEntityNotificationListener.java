/*
 * Maps every Atlas change callback to an operation type and passes the affected entities or
 * relationships, always as a list, to one of two hooks that subclasses implement to send the
 * events. Single-entity callbacks are wrapped in a one-element list. Purges are reported like
 * deletes, and business attribute changes like entity updates, so consumers see one operation per
 * kind of change. The isImport flag and the classification lists passed in are not forwarded; the
 * hooks receive only the entities and the operation. The toNotificationHeader helpers give
 * subclasses a common header shape for both kinds of change.
 */
package io.confluent.catalog.notification;

import static org.apache.atlas.model.notification.EntityNotification.EntityNotificationV2.OperationType.CLASSIFICATION_ADD;
import static org.apache.atlas.model.notification.EntityNotification.EntityNotificationV2.OperationType.CLASSIFICATION_DELETE;
import static org.apache.atlas.model.notification.EntityNotification.EntityNotificationV2.OperationType.CLASSIFICATION_UPDATE;
import static org.apache.atlas.model.notification.EntityNotification.EntityNotificationV2.OperationType.ENTITY_CREATE;
import static org.apache.atlas.model.notification.EntityNotification.EntityNotificationV2.OperationType.ENTITY_DELETE;
import static org.apache.atlas.model.notification.EntityNotification.EntityNotificationV2.OperationType.ENTITY_UPDATE;
import static org.apache.atlas.model.notification.EntityNotification.EntityNotificationV2.OperationType.RELATIONSHIP_CREATE;
import static org.apache.atlas.model.notification.EntityNotification.EntityNotificationV2.OperationType.RELATIONSHIP_DELETE;
import static org.apache.atlas.model.notification.EntityNotification.EntityNotificationV2.OperationType.RELATIONSHIP_UPDATE;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.atlas.exception.AtlasBaseException;
import org.apache.atlas.listener.EntityChangeListenerV2;
import org.apache.atlas.model.glossary.AtlasGlossaryTerm;
import org.apache.atlas.model.instance.AtlasClassification;
import org.apache.atlas.model.instance.AtlasEntity;
import org.apache.atlas.model.instance.AtlasRelatedObjectId;
import org.apache.atlas.model.instance.AtlasRelationship;
import org.apache.atlas.model.notification.EntityNotification.EntityNotificationV2.OperationType;
import org.apache.atlas.type.AtlasTypeRegistry;

/**
 * Turns Atlas entity, classification and relationship changes into notification events. Each
 * change is described by a CatalogEntityHeader, whose relationships map holds the related object
 * ids so they can be enriched before sending. Glossary terms and labels are not part of the
 * catalog and produce nothing (Atlas reports labels also for a new vertex that has no attributes
 * yet).
 */
public abstract class AbstractEntityNotificationListener implements EntityChangeListenerV2 {

  /**
   * Set once at construction and available to subclasses for type lookups.
   */
  protected final AtlasTypeRegistry typeRegistry;

  protected AbstractEntityNotificationListener(AtlasTypeRegistry typeRegistry) {
    this.typeRegistry = typeRegistry;
  }

  /**
   * Called for every entity, classification and business attribute callback with the operation to
   * report; the list may hold one entity or a batch, and an exception thrown here propagates to
   * the Atlas caller.
   */
  protected abstract void notifyEntityEvents(List<AtlasEntity> entities,
      OperationType operationType) throws AtlasBaseException;

  /**
   * Called for relationship callbacks; create, update, delete and purge each arrive here with
   * their operation type.
   */
  protected abstract void notifyRelationshipEvents(List<AtlasRelationship> relationships,
      OperationType operationType) throws AtlasBaseException;

  @Override
  public void onEntitiesAdded(List<AtlasEntity> entities, boolean isImport)
      throws AtlasBaseException {
    // Imported entities are reported as ordinary creates, since isImport is not passed on.
    notifyEntityEvents(entities, ENTITY_CREATE);
  }

  @Override
  public void onEntitiesUpdated(List<AtlasEntity> entities, boolean isImport)
      throws AtlasBaseException {
    notifyEntityEvents(entities, ENTITY_UPDATE);
  }

  @Override
  public void onEntitiesDeleted(List<AtlasEntity> entities, boolean isImport)
      throws AtlasBaseException {
    notifyEntityEvents(entities, ENTITY_DELETE);
  }

  @Override
  public void onEntitiesPurged(List<AtlasEntity> entities) throws AtlasBaseException {
    // A purge removes the entity for good, yet it is reported with the same ENTITY_DELETE as a
    // soft delete.
    notifyEntityEvents(entities, ENTITY_DELETE);
  }

  @Override
  public void onClassificationsAdded(AtlasEntity entity, List<AtlasClassification> classifications)
      throws AtlasBaseException {
    // The classifications argument is dropped: only the entity and the operation reach the hook.
    notifyEntityEvents(Collections.singletonList(entity), CLASSIFICATION_ADD);
  }

  @Override
  public void onClassificationsAdded(List<AtlasEntity> entities,
      List<AtlasClassification> classifications) throws AtlasBaseException {
    notifyEntityEvents(entities, CLASSIFICATION_ADD);
  }

  @Override
  public void onClassificationsUpdated(AtlasEntity entity,
      List<AtlasClassification> classifications) throws AtlasBaseException {
    notifyEntityEvents(Collections.singletonList(entity), CLASSIFICATION_UPDATE);
  }

  @Override
  public void onClassificationsDeleted(AtlasEntity entity,
      List<AtlasClassification> classifications) throws AtlasBaseException {
    notifyEntityEvents(Collections.singletonList(entity), CLASSIFICATION_DELETE);
  }

  @Override
  public void onClassificationsDeleted(List<AtlasEntity> entities,
      List<AtlasClassification> classifications) throws AtlasBaseException {
    notifyEntityEvents(entities, CLASSIFICATION_DELETE);
  }

  @Override
  public void onTermAdded(AtlasGlossaryTerm term, List<AtlasRelatedObjectId> entities) {
  }

  @Override
  public void onTermDeleted(AtlasGlossaryTerm term, List<AtlasRelatedObjectId> entities) {
  }

  @Override
  public void onRelationshipsAdded(List<AtlasRelationship> relationships, boolean isImport)
      throws AtlasBaseException {
    notifyRelationshipEvents(relationships, RELATIONSHIP_CREATE);
  }

  @Override
  public void onRelationshipsUpdated(List<AtlasRelationship> relationships, boolean isImport)
      throws AtlasBaseException {
    notifyRelationshipEvents(relationships, RELATIONSHIP_UPDATE);
  }

  @Override
  public void onRelationshipsDeleted(List<AtlasRelationship> relationships, boolean isImport)
      throws AtlasBaseException {
    notifyRelationshipEvents(relationships, RELATIONSHIP_DELETE);
  }

  @Override
  public void onRelationshipsPurged(List<AtlasRelationship> relationships)
      throws AtlasBaseException {
    // Purged relationships, like purged entities, are reported as deletes.
    notifyRelationshipEvents(relationships, RELATIONSHIP_DELETE);
  }

  @Override
  public void onLabelsAdded(AtlasEntity entity, Set<String> labels) {
  }

  @Override
  public void onLabelsDeleted(AtlasEntity entity, Set<String> labels) {
  }

  @Override
  public void onBusinessAttributesUpdated(AtlasEntity entity,
      Map<String, Map<String, Object>> updatedBusinessAttributes) throws AtlasBaseException {
    // A business attribute change is reported as an update of the entity that carries it.
    notifyEntityEvents(Collections.singletonList(entity), ENTITY_UPDATE);
  }

  /**
   * The entity's attributes, status and classifications, with its relationship attributes in the
   * relationships map.
   */
  protected CatalogEntityHeader toNotificationHeader(AtlasEntity entity) {
    CatalogEntityHeader header = new CatalogEntityHeader(entity);
    // Skipped when the entity has no relationship attributes, leaving the header's relationships
    // as CatalogEntityHeader sets them on construction.
    if (entity.getRelationshipAttributes() != null) {
      // A new map, so adding or replacing entries in the header does not alter the entity's own
      // relationship attribute map; the related objects themselves are shared.
      header.setRelationships(new HashMap<>(entity.getRelationshipAttributes()));
    }
    return header;
  }

  /**
   * The relationship's type, guid and attributes, with its two ends in the relationships map
   * under "end1" and "end2".
   */
  protected CatalogEntityHeader toNotificationHeader(AtlasRelationship relationship) {
    // A relationship without attributes gets an empty map, so the header always has a non-null
    // attribute map to enrich; copying keeps the relationship's own map unchanged.
    Map<String, Object> attributes = relationship.getAttributes() != null
        ? new HashMap<>(relationship.getAttributes()) : new HashMap<>();
    CatalogEntityHeader header = new CatalogEntityHeader(
        relationship.getTypeName(), relationship.getGuid(), attributes);
    // The two ends go into the relationships map so they can be enriched the same way as an
    // entity's related objects.
    header.setRelationship("end1", relationship.getEnd1());
    header.setRelationship("end2", relationship.getEnd2());
    return header;
  }
}
