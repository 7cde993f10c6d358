/*
 * Routes each submitted runnable to one of a fixed set of single-threaded executors chosen from
 * its stripe, and keeps counters of waiting and running tasks. execute raises the queued counts
 * before submitting, the wrapper lowers them as the task starts, and a rejected submit lowers them
 * at once. Shutdown and termination calls are forwarded to every worker.
 */
package io.confluent.catalog.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.AbstractExecutorService;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * An executor that runs all tasks of one stripe in submission order on the same thread. A task is
 * a {@link StripedObject} whose {@link StripedObject#getStripe()} names its stripe; stripes are
 * spread over a fixed number of single-threaded workers by hash, so different stripes may share a
 * thread. A task without a stripe is its own stripe. Queued counts cover tasks that have not
 * started yet; a task counts as active from the moment it leaves the queue until it returns.
 */
public class StripedExecutorService extends AbstractExecutorService {
  private final ExecutorService[] workers;
  /**
   * Only stripes with waiting tasks have an entry; an entry is removed instead of reaching zero,
   * so the map does not grow with every stripe ever seen.
   */
  private final Map<Object, Integer> queuedByStripe = new ConcurrentHashMap<>();
  private final AtomicInteger queued = new AtomicInteger();
  private final AtomicInteger active = new AtomicInteger();

  /**
   * One worker thread per available processor.
   */
  public StripedExecutorService() {
    this(Runtime.getRuntime().availableProcessors());
  }

  /**
   * numThreads must be positive: with zero workers, choosing a worker divides by zero and execute
   * throws ArithmeticException.
   */
  public StripedExecutorService(int numThreads) {
    workers = new ExecutorService[numThreads];
    for (int i = 0; i < numThreads; i++) {
      workers[i] = Executors.newSingleThreadExecutor();
    }
  }

  @Override
  public void execute(Runnable command) {
    // A plain runnable is its own stripe, so its hashCode picks the worker and two such tasks have
    // no ordering tie.
    Object stripe = command instanceof StripedObject
        ? ((StripedObject) command).getStripe() : command;
    // floorMod keeps the index in range for negative hash codes: a hashCode of -7 with 4 workers
    // gives 1, where % would give -3.
    ExecutorService worker = workers[Math.floorMod(stripe.hashCode(), workers.length)];
    // Counted before submission, so a caller checking the queue size right after execute returns
    // already sees the task.
    queued.incrementAndGet();
    queuedByStripe.merge(stripe, 1, Integer::sum);
    try {
      worker.execute(() -> {
        // Active goes up before queued goes down, so a task is never seen in neither count.
        active.incrementAndGet();
        dequeued(stripe);
        try {
          command.run();
        } finally {
          active.decrementAndGet();
        }
      });
    } catch (RejectedExecutionException e) {
      // A rejected task never runs, so its queued counts are taken back here before the exception
      // reaches the caller.
      dequeued(stripe);
      throw e;
    }
  }

  private void dequeued(Object stripe) {
    queuedByStripe.computeIfPresent(stripe, (k, n) -> n == 1 ? null : n - 1);
    queued.decrementAndGet();
  }

  /**
   * The number of tasks waiting to start, over all stripes.
   */
  public int getQueueSize() {
    return queued.get();
  }

  /**
   * The number of tasks of the given stripe waiting to start.
   */
  public int getQueueSize(Object stripe) {
    return queuedByStripe.getOrDefault(stripe, 0);
  }

  /**
   * The number of tasks running now.
   */
  public int getActiveCount() {
    return active.get();
  }

  @Override
  public void shutdown() {
    for (ExecutorService worker : workers) {
      worker.shutdown();
    }
  }

  @Override
  public List<Runnable> shutdownNow() {
    List<Runnable> pending = new ArrayList<>();
    for (ExecutorService worker : workers) {
      pending.addAll(worker.shutdownNow());
    }
    return pending;
  }

  @Override
  public boolean isShutdown() {
    return workers[0].isShutdown();
  }

  @Override
  public boolean isTerminated() {
    for (ExecutorService worker : workers) {
      if (!worker.isTerminated()) {
        return false;
      }
    }
    return true;
  }

  @Override
  public boolean awaitTermination(long timeout, TimeUnit unit) throws InterruptedException {
    // One deadline for all workers, so the whole wait is bounded by the timeout rather than the
    // timeout once per worker; a worker reached after the deadline gets a negative wait and is
    // checked without waiting.
    long deadline = System.nanoTime() + unit.toNanos(timeout);
    for (ExecutorService worker : workers) {
      if (!worker.awaitTermination(deadline - System.nanoTime(), TimeUnit.NANOSECONDS)) {
        return false;
      }
    }
    return true;
  }
}
