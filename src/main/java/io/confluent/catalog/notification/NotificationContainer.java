/*
 * Pairs a notification with the qualified name of its entity, which the sender side uses to find
 * the tenant.
 */
package io.confluent.catalog.notification;

import io.confluent.catalog.util.QualifiedNameGenerator;

public class NotificationContainer<T> {

  private String qualifiedName;
  private T notification;

  public NotificationContainer(final String qualifiedName, final T notification) {
    this.qualifiedName = qualifiedName;
    this.notification = notification;
  }

  /**
   * Parses the qualified name on every call and returns the first element as the tenant.
   */
  public String getTenant() {
    String[] parts = QualifiedNameGenerator.parseQualifiedName(qualifiedName);
    return parts[0];
  }

  public String getQualifiedName() {
    return qualifiedName;
  }

  public T getNotification() {
    return notification;
  }
}
