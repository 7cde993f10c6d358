package io.confluent.catalog.util;

import java.util.concurrent.Callable;

/**
 * A java.util.concurrent.Callable that is assigned to a stripe.
 */
public interface StripedCallable<V> extends Callable<V>, StripedObject {
}
