package io.confluent.catalog.util;

/**
 * An object that is assigned to a stripe, identified by {@link #getStripe()}.
 */
public interface StripedObject {
  Object getStripe();
}
