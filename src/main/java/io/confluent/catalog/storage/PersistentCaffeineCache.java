/*
 * Lets the catalog keep records in an in-memory Caffeine cache, bounded by size and age, while
 * kcache treats that cache as a persistent store.
 */
package io.confluent.catalog.storage;

import io.kcache.CacheLoader;
import io.kcache.caffeine.CaffeineCache;

import java.time.Duration;

/**
 * A bounded Caffeine cache that reports itself as persistent to kcache. The records it holds are
 * already applied to the Atlas graph, which is kept on disk, so after a restart the KafkaCache
 * resumes from its stored checkpoints instead of replaying the whole topic.
 */
public class PersistentCaffeineCache<K, V> extends CaffeineCache<K, V> {

  public PersistentCaffeineCache(Integer maxSize, Duration expireAfterWrite,
                                 CacheLoader<K, V> loader) {
    // Size, expiry and loader go unchanged to CaffeineCache; only the persistence flag differs.
    super(maxSize, expireAfterWrite, loader);
  }

  @Override
  public boolean isPersistent() {
    return true;
  }
}
