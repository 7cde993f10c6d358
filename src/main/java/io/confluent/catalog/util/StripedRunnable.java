package io.confluent.catalog.util;

/**
 * A java.lang.Runnable that is assigned to a stripe.
 */
public interface StripedRunnable extends Runnable, StripedObject {
}
