/*
 * Turns entity and relationship change events into NotificationContainers, keyed by qualified
 * name, and passes each batch in one call to an EntityNotificationSender. Whether anything is sent
 * is fixed at construction from the Schema Registry host name and the catalog's designated host
 * prefix. For an entity, the qualified name is read from the entity itself. For a relationship, it
 * is read from the entity at end1, fetched through the entity store. Types that GraphHelper
 * reports as internal are skipped. A missing qualified name throws before the batch is sent, so no
 * message from that call goes out.
 */
package io.confluent.catalog.notification;

import static io.confluent.catalog.model.ModelConstants.ATTR_QUALIFIED_NAME;

import io.confluent.catalog.DataCatalogConfig;
import io.confluent.kafka.schemaregistry.rest.SchemaRegistryConfig;
import io.confluent.kafka.schemaregistry.storage.SchemaRegistry;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

import org.apache.atlas.AtlasErrorCode;
import org.apache.atlas.RequestContext;
import org.apache.atlas.exception.AtlasBaseException;
import org.apache.atlas.model.instance.AtlasEntity;
import org.apache.atlas.model.instance.AtlasRelationship;
import org.apache.atlas.model.notification.EntityNotification.EntityNotificationV2;
import org.apache.atlas.model.notification.EntityNotification.EntityNotificationV2.OperationType;
import org.apache.atlas.notification.NotificationException;
import org.apache.atlas.notification.NotificationInterface;
import org.apache.atlas.repository.graph.GraphHelper;
import org.apache.atlas.repository.store.graph.AtlasEntityStore;
import org.apache.atlas.type.AtlasTypeRegistry;
import org.apache.atlas.utils.AtlasPerfMetrics.MetricRecorder;
import org.apache.commons.configuration.Configuration;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class EntityNotificationListenerV2 extends AbstractEntityNotificationListener {

  private static final Logger LOG = LoggerFactory.getLogger(EntityNotificationListenerV2.class);

  /**
   * Computed once; a config change later has no effect on a running instance.
   */
  private final Boolean isEnabled;
  private final AtlasEntityStore entityStore;

  private final EntityNotificationSender<NotificationContainer> notificationSender;

  @Inject
  public EntityNotificationListenerV2(
      AtlasTypeRegistry typeRegistry,
      @NotificationProcessor NotificationInterface notificationInterface,
      Configuration configuration,
      AtlasEntityStore entityStore,
      SchemaRegistry schemaRegistry
  ) {
    super(typeRegistry);
    // Any failure while building the sender or reading config becomes an IllegalArgumentException,
    // so the component cannot be created half-configured.
    try {
      this.entityStore = entityStore;
      notificationSender =
          new EntityNotificationSender<>(notificationInterface, configuration);

      SchemaRegistryConfig schemaRegistryConfig = schemaRegistry.config();
      String host = schemaRegistryConfig.getString(SchemaRegistryConfig.HOST_NAME_CONFIG);
      DataCatalogConfig dataCatalogConfig =
          new DataCatalogConfig(schemaRegistryConfig.originalProperties());
      // notifications are only sent from hosts matching the designated prefix
      isEnabled = (host != null
          && StringUtils.isNotEmpty(dataCatalogConfig.getCatalogNotificationsDesignatedHostPrefix())
          && host.startsWith(dataCatalogConfig.getCatalogNotificationsDesignatedHostPrefix()));
    } catch (Exception e) {
      throw new IllegalArgumentException("Could not instantiate EntityNotificationListenerV2", e);
    }
  }

  @Override
  protected void notifyEntityEvents(
      List<AtlasEntity> entities,
      OperationType operationType
  ) throws AtlasBaseException {
    // When disabled, returns before starting a metric, so disabled nodes record nothing.
    if (!isEnabled) {
      return;
    }

    MetricRecorder metric = RequestContext.get().startMetricRecord("entityNotification");

    List<NotificationContainer> messages = new ArrayList<>();
    for (AtlasEntity entity : entities) {
      // Internal types are dropped silently; they neither produce a message nor need a qualified
      // name.
      if (GraphHelper.isInternalType(entity.getTypeName())) {
        continue;
      }
      EntityNotificationV2 notification = new EntityNotificationV2(
          toNotificationHeader(entity), operationType, RequestContext.get().getRequestTime());

      // The check runs inside the loop but before any send. One entity without a qualified name
      // therefore discards the messages already built for earlier entities in the same call.
      if (entity.getAttribute(ATTR_QUALIFIED_NAME) == null) {
        throw new AtlasBaseException(AtlasErrorCode.ENTITY_NOTIFICATION_FAILED,
                                     "entity missing qualified name");
      }
      // The attribute is cast to String, so it must hold a string value.
      String qualifiedName = (String) entity.getAttribute(ATTR_QUALIFIED_NAME);
      messages.add(new NotificationContainer(qualifiedName, notification));
    }
    // Every message from this call goes out in a single send; an empty list (for example, all
    // types internal) sends nothing.
    sendNotifications(operationType, messages);
    RequestContext.get().endMetricRecord(metric);
  }

  @Override
  protected void notifyRelationshipEvents(
      List<AtlasRelationship> relationships,
      OperationType operationType
  ) throws AtlasBaseException {
    if (!isEnabled) {
      return;
    }

    MetricRecorder metric = RequestContext.get().startMetricRecord("entityNotification");

    List<NotificationContainer> messages = new ArrayList<>();
    for (AtlasRelationship relationship : relationships) {
      if (GraphHelper.isInternalType(relationship.getTypeName())) {
        continue;
      }
      EntityNotificationV2 notification = new EntityNotificationV2(
          toNotificationHeader(relationship),
          operationType,
          RequestContext.get().getRequestTime()
      );

      // The key comes from end1's entity, not the relationship, so each relationship costs one
      // store read. Its notification is grouped with that entity's qualified name.
      AtlasEntity entity = entityStore.getById(relationship.getEnd1().getGuid()).getEntity();
      if (entity.getAttribute(ATTR_QUALIFIED_NAME) == null) {
        throw new AtlasBaseException(AtlasErrorCode.ENTITY_NOTIFICATION_FAILED,
                                     "entity missing qualified name");
      }
      String qualifiedName = (String) entity.getAttribute(ATTR_QUALIFIED_NAME);
      messages.add(new NotificationContainer(qualifiedName, notification));
    }
    sendNotifications(operationType, messages);
    RequestContext.get().endMetricRecord(metric);
  }

  /**
   * Shared by both notify methods. Sender failures are rethrown as ENTITY_NOTIFICATION_FAILED,
   * carrying the operation name and the original cause.
   */
  private void sendNotifications(
      OperationType operationType,
      List<NotificationContainer> messages
  ) throws AtlasBaseException {
    if (!messages.isEmpty()) {
      try {
        notificationSender.send(messages);
      } catch (NotificationException e) {
        throw new AtlasBaseException(AtlasErrorCode.ENTITY_NOTIFICATION_FAILED, e,
                                     operationType.name());
      }
    }
  }
}
