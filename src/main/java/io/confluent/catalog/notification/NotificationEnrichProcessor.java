/*
 * Wraps another NotificationInterface and enriches entity notifications before passing them on.
 * For each NotificationContainer holding an EntityNotificationV2, it copies the header's
 * relationships into its attributes. Along the way, it fills in a missing qualified name on each
 * referenced object id, looking it up by GUID in the entity store. Headers are changed in place,
 * and the same list then goes to the delegate, which also creates consumers. init, setCurrentUser
 * and close do nothing.
 */
package io.confluent.catalog.notification;

import static io.confluent.catalog.model.ModelConstants.ATTR_QUALIFIED_NAME;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map.Entry;

import javax.inject.Inject;

import org.apache.atlas.AtlasException;
import org.apache.atlas.exception.AtlasBaseException;
import org.apache.atlas.model.instance.AtlasEntity;
import org.apache.atlas.model.instance.AtlasEntity.AtlasEntityWithExtInfo;
import org.apache.atlas.model.instance.AtlasObjectId;
import org.apache.atlas.model.notification.EntityNotification.EntityNotificationV2;
import org.apache.atlas.notification.NotificationConsumer;
import org.apache.atlas.notification.NotificationException;
import org.apache.atlas.notification.NotificationInterface;
import org.apache.atlas.repository.store.graph.AtlasEntityStore;
import org.apache.atlas.type.AtlasTypeRegistry;
import org.apache.commons.lang.StringUtils;

public class NotificationEnrichProcessor implements NotificationInterface {

  /**
   * Receives every send and createConsumers call after enrichment.
   */
  private NotificationInterface delegate;
  private final AtlasTypeRegistry typeRegistry;
  private final AtlasEntityStore entityStore;

  @Inject
  public NotificationEnrichProcessor(
      @NotificationSender NotificationInterface delegate,
      AtlasTypeRegistry typeRegistry,
      AtlasEntityStore entityStore
  ) throws AtlasException {
    MultiTenantKafkaNotification.LOG.info("==> NotificationEnrichProcessor()");

    this.delegate = delegate;
    this.entityStore = entityStore;
    this.typeRegistry = typeRegistry;

    MultiTenantKafkaNotification.LOG.info("<== NotificationEnrichProcessor()");
  }

  public void init(String propertyPrefix, Object callbackContext) {
    // No-op
  }

  public void setCurrentUser(String user) {
    // No OP
  }
  
  @Override
  public <T> List<NotificationConsumer<T>> createConsumers(
      NotificationType notificationType,
      int consumerCount
  ) {
    return delegate.createConsumers(notificationType, consumerCount);
  }

  /**
   * Wraps the varargs in a list and goes through the list overload, so both send forms get the
   * same enrichment.
   */
  public <T> void send(NotificationType notificationType, T... messages)
      throws NotificationException {
    send(notificationType, Arrays.asList(messages));
  }

  @Override
  public <T> void send(NotificationType notificationType, List<T> messages)
      throws NotificationException {

    // Other message types, and containers holding any other kind of notification, pass through
    // untouched.
    for (int index = 0; index < messages.size(); index++) {
      T message = messages.get(index);

      if (message instanceof NotificationContainer) {
        NotificationContainer envelope = (NotificationContainer) message;
        if (envelope.getNotification() instanceof EntityNotificationV2) {
          addQualifiedName((EntityNotificationV2) envelope.getNotification());
        }
      }
    }

    // The delegate gets the original list, whose headers were already changed in place above.
    delegate.send(notificationType, messages);
  }

  // copies relationships into the header attributes, filling in missing qualified names
  private void addQualifiedName(
      EntityNotificationV2 notificationV2
  ) throws NotificationException {

    // The cast requires the notification's header to be a CatalogEntityHeader. Each relationship
    // entry is written to an attribute of the same name, replacing any value already there.
    CatalogEntityHeader header = (CatalogEntityHeader) notificationV2.getEntity();
    for (Entry<String, Object> kv : header.getRelationships().entrySet()) {

      if (kv.getValue() instanceof AtlasObjectId) {
        Object value = kv.getValue();
        setQualifiedName(value);
        header.setAttribute(kv.getKey(), value);
      } else if (kv.getValue() instanceof List) {
        // Each element is enriched in place; elements that are not AtlasObjectId are left as they
        // are, and the same list object becomes the attribute value.
        List kvValue = (List) kv.getValue();
        for (Object v : kvValue) {
          setQualifiedName(v);
        }
        header.setAttribute(kv.getKey(), kvValue);
      } else {
        header.setAttribute(kv.getKey(), kv.getValue());
      }
    }
  }

  private void setQualifiedName(Object v) {
    if (v instanceof AtlasObjectId) {
      AtlasObjectId value = (AtlasObjectId) v;

      // Fills only when the unique attributes are absent or lack a qualified name; a name already
      // present is never looked up again.
      if (value.getUniqueAttributes() == null
          || value.getUniqueAttributes().get(ATTR_QUALIFIED_NAME) == null) {
        String qualifiedName = getQualifiedNameFromGuid(value.getGuid());
        // An empty result means the lookup failed, and the id is left as it was. On success, the
        // unique attributes are replaced by a one-entry immutable map, which drops any other
        // unique attributes the id had.
        if (StringUtils.isNotEmpty(qualifiedName)) {
          value.setUniqueAttributes(Collections.singletonMap(ATTR_QUALIFIED_NAME, qualifiedName));
        }
      }
    }
  }

  /**
   * A missing entity, a missing qualified name and an AtlasBaseException all become "", so a
   * failed lookup never stops the send.
   */
  private String getQualifiedNameFromGuid(String guid) {
    try {
      AtlasEntityWithExtInfo entityWithExtInfo = entityStore.getById(guid, true, true);
      if (entityWithExtInfo == null) {
        return "";
      }
      AtlasEntity entity = entityWithExtInfo.getEntity();
      if (entity == null || entity.getAttribute(ATTR_QUALIFIED_NAME) == null) {
        return "";
      }
      return (String) entity.getAttribute(ATTR_QUALIFIED_NAME);
    } catch (AtlasBaseException e) {
      return "";
    }
  }

  /**
   * Does not close the delegate.
   */
  public void close() {
    // No OP
  }
}
