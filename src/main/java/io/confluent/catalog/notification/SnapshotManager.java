/*
 * Runs tenant entity republishing on a fixed pool of five threads, keyed by a caller-chosen
 * request name. submitSnapshotRequest records a task in activeRequests before starting it, so a
 * name already present is skipped. The task removes its own entry when it ends, and
 * cancelSnapshotRequest removes it on cancel, so isSnapshotRequestActive reports only pending or
 * running work.
 */
package io.confluent.catalog.notification;

import com.google.inject.Injector;

import io.confluent.catalog.hook.SchemaAtlasHook;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;

import org.apache.atlas.exception.AtlasBaseException;

public class SnapshotManager {
  private final ExecutorService executorService;
  private final Map<String, Future<?>> activeRequests = new ConcurrentHashMap<>();
  EntityNotificationListenerV2 entityNotificationListenerV2;

  public SnapshotManager() {
    int numThreads = 5;
    this.executorService = Executors.newFixedThreadPool(numThreads);
  }

  public void submitSnapshotRequest(String name, String tenantName, SchemaAtlasHook hook) throws RuntimeException {

    Injector injector = hook.getInjector();
    this.entityNotificationListenerV2 = injector.getInstance(EntityNotificationListenerV2.class);

    FutureTask<Void> task = new FutureTask<>(() -> {
      try {
        entityNotificationListenerV2.republishEntity(tenantName);
      } catch (AtlasBaseException e) {
        // The checked Atlas exception is wrapped to fit the runnable; FutureTask stores it rather
        // than throwing it to the submitter.
        throw new RuntimeException(e);
      } finally {
        activeRequests.remove(name);
      }
    }, null);
    if (activeRequests.putIfAbsent(name, task) == null) {
      executorService.execute(task);
    }
  }

  public void cancelSnapshotRequest(String name) {
    Future<?> future = activeRequests.get(name);
    if (future != null) {
      future.cancel(true);
      // A task cancelled before it starts never reaches its finally block, so the entry is removed
      // here as well.
      activeRequests.remove(name);
    }
  }

  public boolean isSnapshotRequestActive(String name) {
    return activeRequests.containsKey(name);
  }
}
