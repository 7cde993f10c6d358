/*
 * Wraps a notification interface so callers can send a typed batch of messages; every batch goes
 * out as NotificationType.ENTITIES in a single call, and a failed send surfaces to the caller as
 * NotificationException.
 */
package io.confluent.catalog.notification;

import java.util.List;

import org.apache.atlas.notification.NotificationException;
import org.apache.atlas.notification.NotificationInterface;
import org.apache.atlas.notification.NotificationInterface.NotificationType;
import org.apache.commons.configuration.Configuration;

/**
 * Sends entity notifications through the given notification interface.
 */
public class EntityNotificationSender<T> {

  private final NotificationInterface notificationInterface;

  public EntityNotificationSender(NotificationInterface notificationInterface,
      Configuration configuration) {
    this.notificationInterface = notificationInterface;
  }

  public void send(List<T> messages) throws NotificationException {
    notificationInterface.send(NotificationType.ENTITIES, messages);
  }
}
