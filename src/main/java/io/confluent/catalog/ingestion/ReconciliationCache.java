/*
 * Keeps reconciliation progress in a bounded Caffeine cache from run key to a mutable value.
 * Callers get or create a run's value, add page numbers and entity names to its sets in place, and
 * invalidate the key when the run ends. A key has value equality over tenant, cluster and entity
 * type.
 */
package io.confluent.catalog.ingestion;

import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;

import java.time.Duration;
import java.util.HashSet;
import java.util.Objects;

/**
 * Collects the pages of a snapshot reconciliation run: for each tenant, cluster and entity type,
 * the page numbers received so far and the names of the entities they listed. Entries expire a
 * fixed time after they were created, whether or not they are read, and the oldest give way once
 * the cache is full.
 */
public class ReconciliationCache {
  private final Cache<ReconciliationCacheKey, ReconciliationCacheValue> cache;

  public ReconciliationCache(int maxSize, int ttlSec) {
    // Changing the sets of a value already returned is not a cache write, so it does not restart
    // the expiry timer.
    this.cache = Caffeine.newBuilder()
        .maximumSize(maxSize)
        .expireAfterWrite(Duration.ofSeconds(ttlSec))
        .build();
  }

  /**
   * Returns the entry for the key, storing a new empty one on a miss. The returned sets are the
   * cached ones, so changes to them are kept.
   */
  public ReconciliationCacheValue getOrDefault(ReconciliationCacheKey key) {
    // Caffeine runs the loader at most once per absent key, so concurrent first callers for one
    // run share a single value.
    return cache.get(key, k -> new ReconciliationCacheValue());
  }

  public boolean contains(ReconciliationCacheKey key) {
    // Does not create an entry; an expired or evicted one counts as absent.
    return cache.getIfPresent(key) != null;
  }

  public void invalidate(ReconciliationCacheKey key) {
    cache.invalidate(key);
  }

  /**
   * Identifies one reconciliation run. The cluster is empty for a run over a whole tenant.
   */
  public static class ReconciliationCacheKey {
    private final String tenant;
    private final String cluster;
    private final String entityType;

    public ReconciliationCacheKey(String tenant, String cluster, String entityType) {
      this.tenant = tenant;
      this.cluster = cluster;
      this.entityType = entityType;
    }

    @Override
    public boolean equals(Object o) {
      if (this == o) {
        return true;
      }
      if (o == null || getClass() != o.getClass()) {
        return false;
      }
      ReconciliationCacheKey that = (ReconciliationCacheKey) o;
      // All three parts are compared null-safely, so a null cluster and an empty cluster make
      // different keys.
      return Objects.equals(tenant, that.tenant)
          && Objects.equals(cluster, that.cluster)
          && Objects.equals(entityType, that.entityType);
    }

    @Override
    public int hashCode() {
      return Objects.hash(tenant, cluster, entityType);
    }

    @Override
    public String toString() {
      return "tenant " + tenant + ", cluster " + cluster + ", type " + entityType;
    }
  }

  /**
   * The page numbers and entity names received so far in one run.
   */
  public static class ReconciliationCacheValue {
    /**
     * A repeated page number or entity name is stored once.
     */
    private final HashSet<Integer> pageNumbers = new HashSet<>();
    private final HashSet<String> entities = new HashSet<>();

    public HashSet<Integer> getPageNumbers() {
      return pageNumbers;
    }

    public HashSet<String> getEntities() {
      return entities;
    }
  }
}
