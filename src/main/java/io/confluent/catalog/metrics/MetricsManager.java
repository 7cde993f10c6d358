/*
 * Collects data catalog metrics into the schema registry's Kafka Metrics registry, in two scopes:
 * process-wide sensors fed by the record* methods, and per-tenant sensors keyed by tenant and an
 * optional tag. Every sensor is built lazily on first use from the MetricDescriptor enum, which
 * maps a sensor prefix to the stats that share that sensor (rate, cumulative sum, average, 99th
 * percentile, last value or count). Per-tenant gauges are refreshed by update(), which queues a
 * MetricsUpdateTask on a striped executor keyed by tenant. That task pulls an AtlasMetrics
 * snapshot from TenantMetricsService and writes its counts into Value stats and into a local
 * counter that the get*Count methods read. init() schedules that refresh for every known tenant,
 * and close() stops the executor before it closes the shared Metrics registry.
 */
package io.confluent.catalog.metrics;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ListMultimap;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import io.confluent.catalog.DataCatalogConfig;
import io.confluent.catalog.util.StripedExecutorService;
import io.confluent.catalog.util.StripedRunnable;
import io.confluent.kafka.schemaregistry.storage.KafkaSchemaRegistry;
import io.confluent.kafka.schemaregistry.storage.SchemaRegistry;
import io.confluent.rest.RestConfigException;

import java.io.Closeable;
import java.util.Collections;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Supplier;

import org.apache.atlas.exception.AtlasBaseException;
import org.apache.atlas.model.metrics.AtlasMetrics;
import org.apache.kafka.common.MetricName;
import org.apache.kafka.common.metrics.MeasurableStat;
import org.apache.kafka.common.metrics.Metrics;
import org.apache.kafka.common.metrics.Sensor;
import org.apache.kafka.common.metrics.stats.Avg;
import org.apache.kafka.common.metrics.stats.CumulativeCount;
import org.apache.kafka.common.metrics.stats.CumulativeSum;
import org.apache.kafka.common.metrics.stats.Percentile;
import org.apache.kafka.common.metrics.stats.Percentiles;
import org.apache.kafka.common.metrics.stats.Rate;
import org.apache.kafka.common.metrics.stats.Value;
import org.apache.kafka.common.metrics.stats.WindowedCount;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public class MetricsManager implements Closeable {
  private static final Logger LOG = LoggerFactory.getLogger(
          MetricsManager.class);
  /**
   * Bucket count for the 99th-percentile stats. MetricSensor turns it into 200 * 4 = 800 bytes for
   * Percentiles and pairs it with the 0 to 10000 ms range below.
   */
  private static final int PERCENTILE_NUM_BUCKETS = 200;
  // maximum latency for percentile measurement: 10s
  private static final double PERCENTILE_MAX_LATENCY_IN_MS = TimeUnit.SECONDS.toMillis(10);
  /**
   * Kafka metric group passed by every descriptor in the enum, so all catalog metrics are reported
   * under data_catalog.
   */
  static final String METRIC_GROUP = "data_catalog";
  /**
   * Tag keys. TENANT_TAG is added to every per-tenant metric. The other three are the tagKey
   * values doUpdate passes to label per-type, per-tag and per-business-metadata gauges.
   */
  static final String TENANT_TAG = "tenant";
  static final String ENTITY_TAG = "entity";
  static final String TAG_TAG = "tag";
  static final String BM_TAG = "business_metadata";

  /**
   * Sensor prefixes for process-wide counters. Each is the key MetricDescriptor.get() uses to find
   * its rate and total stats, so a string here must equal a descriptor's sensorPrefix exactly and
   * stay lowercase, because get() lowercases its argument before the lookup.
   */
  static final String INGESTION_XFORM_ENTITIES = "ingestion-xform-entities";
  static final String INGESTION_XFORM_ERROR_ENTITIES =
          "ingestion-xform-error-entities";
  static final String INGESTION_TOPIC_CREATION =
          "ingestion-topic-creation";
  static final String INGESTION_TOPIC_DELETION =
          "ingestion-topic-deletion";
  static final String INGESTION_TOPIC_CREATION_ERROR =
          "ingestion-topic-creation-error";
  static final String INGESTION_TOPIC_DELETION_ERROR =
          "ingestion-topic-deletion-error";
  static final String INGESTION_CONNECTOR_CREATION =
          "ingestion-connector-creation";
  static final String INGESTION_CONNECTOR_DELETION =
          "ingestion-connector-deletion";
  static final String INGESTION_CONNECTOR_CREATION_ERROR =
          "ingestion-connector-creation-error";
  static final String INGESTION_CONNECTOR_DELETION_ERROR =
          "ingestion-connector-deletion-error";
  static final String INGESTION_PIPELINE_CREATION =
          "ingestion-pipeline-creation";
  static final String INGESTION_PIPELINE_DELETION =
          "ingestion-pipeline-deletion";
  static final String INGESTION_PIPELINE_CREATION_ERROR =
          "ingestion-pipeline-creation-error";
  static final String INGESTION_PIPELINE_DELETION_ERROR =
          "ingestion-pipeline-deletion-error";
  static final String INGESTION_CLUSTER_CREATION =
          "ingestion-cluster-creation";
  static final String INGESTION_CLUSTER_DELETION =
          "ingestion-cluster-deletion";
  static final String INGESTION_CLUSTER_CREATION_ERROR =
          "ingestion-cluster-creation-error";
  static final String INGESTION_CLUSTER_DELETION_ERROR =
          "ingestion-cluster-deletion-error";
  static final String INGESTION_CLUSTER_LINK_CREATION =
          "ingestion-cluster-link-creation";
  static final String INGESTION_CLUSTER_LINK_DELETION =
          "ingestion-cluster-link-deletion";
  static final String INGESTION_CLUSTER_LINK_CREATION_ERROR =
          "ingestion-cluster-link-creation-error";
  static final String INGESTION_CLUSTER_LINK_DELETION_ERROR =
          "ingestion-cluster-link-deletion-error";
  static final String INGESTION_ENVIRONMENT_CREATION =
          "ingestion-environment-creation";
  static final String INGESTION_ENVIRONMENT_DELETION =
          "ingestion-environment-deletion";
  static final String INGESTION_ENVIRONMENT_CREATION_ERROR =
          "ingestion-environment-creation-error";
  static final String INGESTION_ENVIRONMENT_DELETION_ERROR =
          "ingestion-environment-deletion-error";
  static final String INGESTION_INDEX_ENTITIES =
          "ingestion-index-entities";
  static final String INGESTION_INDEX_ERROR_ENTITIES =
          "ingestion-index-error-entities";
  static final String INGESTION_EVENTS_PIPELINE_TIME =
          "ingestion-events-pipeline-time";
  static final String RECONCILIATION_CLUSTER =
          "reconciliation-cluster";
  static final String RECONCILIATION_CLUSTER_ERROR =
          "reconciliation-cluster-error";
  static final String RECONCILIATION_TOPIC =
          "reconciliation-topic";
  static final String RECONCILIATION_TOPIC_ERROR =
          "reconciliation-topic-error";
  static final String RECONCILIATION_CLUSTER_TIME =
          "reconciliation-cluster-time";
  static final String RECONCILIATION_TOPIC_TIME =
          "reconciliation-topic-time";
  static final String ENTITY_PARTIAL_UPDATES =
          "entity-partial-updates";
  /**
   * Prefixes for the per-tenant gauges that doUpdate fills. Each has a single Value descriptor,
   * and TenantMetrics addresses it by descriptor rather than through the prefix lookup.
   */
  static final String NUM_ENTITIES =
          "num_entities";
  static final String NUM_TAG_DEFS =
          "num_tag_defs";
  static final String NUM_BM_DEFS =
          "num_business_metadata_defs";
  static final String NUM_ACTIVE_ENTITIES_PER_TYPE =
          "num_active_entities_by_type";
  static final String NUM_DELETED_ENTITIES_PER_TYPE =
          "num_deleted_entities_by_type";
  static final String NUM_TAGS_PER_TYPE =
          "num_tags_by_type";
  static final String NUM_ENTITIES_PER_TAG =
          "num_entities_by_tag";
  static final String NUM_BM_PER_TYPE =
          "num_business_metadata_by_type";
  static final String NUM_ENTITIES_PER_BM =
          "num_entities_by_business_metadata";
  static final String NUM_ATTRS_PER_BM =
          "num_attrs_by_business_metadata";
  /**
   * Global count of rejected requests. recordServiceUnavailable records 1 per call into a
   * CumulativeCount stat.
   */
  static final String SERVICE_UNAVAILABLE_COUNT =
          "service-unavailable-count";
  /**
   * Global gauge holding the latest lag passed to recordCatalogEventProcessingLag, kept in a Value
   * stat.
   */
  static final String CATALOG_EVENT_PROCESSING_LAG =
          "catalog-event-processing-lag";
  /**
   * Suffixes appended to a latency prefix to form metric names. For example,
   * atlas-find-by-unique-attributes plus -latency-avg gives
   * atlas-find-by-unique-attributes-latency-avg. The bare prefix stays the sensor name, so both
   * the average and the p99 stat hang off one sensor.
   */
  static final String LATENCY_AVG =
          "-latency-avg";
  static final String LATENCY_P99 =
          "-latency-99";
  /**
   * Prefixes for graph lookup timings. Each maps to an Avg descriptor and a 99th-percentile
   * descriptor, so a single record call updates both metrics.
   */
  static final String ATLAS_FIND_BY_TYPE_AND_UNIQUE_PROPERTY_NAME =
          "atlas-find-by-type-and-unique-property-name";
  static final String ATLAS_FIND_BY_SUPER_TYPE_AND_UNIQUE_PROPERTY_NAME =
          "atlas-find-by-super-type-and-unique-property-name";
  static final String ATLAS_FIND_BY_TYPE_AND_PROPERTY_NAME =
          "atlas-find-by-type-and-property-name";
  static final String ATLAS_FIND_BY_SUPER_TYPE_AND_PROPERTY_NAME =
          "atlas-find-by-super-type-and-property-name";
  static final String ATLAS_FIND_BY_UNIQUE_ATTRIBUTES =
          "atlas-find-by-unique-attributes";
  static final String ATLAS_GET_VERTEX_FROM_INDEX_QUERY =
          "atlas-get-vertex-from-index-query";
  static final String ATLAS_GET_GUID_BY_UNIQUE_ATTRIBUTES =
          "atlas-get-guid-by-unique-attributes";
  static final String ATLAS_GET_GUID_BY_UNIQUE_ATTRIBUTES_AND_STATUS =
          "atlas-get-guid-by-unique-attributes-and-status";
  static final String ATLAS_GET_BY_UNIQUE_ATTRIBUTES =
          "atlas-get-by-unique-attributes";

  /**
   * Process-wide sensors, shared across all tenants and keyed by sensor prefix.
   */
  private final GlobalMetrics globalMetrics = new GlobalMetrics();
  /**
   * Per-tenant sensor holders, created on first use by getOrCreateTenantMetrics. The concurrent
   * map lets request threads and update tasks look up tenants at the same time.
   */
  private final Map<String, TenantMetrics> tenantMetrics =
          new ConcurrentHashMap<>();
  /**
   * Kafka registry taken from the schema registry. Every sensor and metric built here is
   * registered in it, and close() closes it.
   */
  private final Metrics metrics;
  /**
   * Supplies the tenant list for init(), creates a tenant the first time it is seen, and returns
   * the AtlasMetrics snapshot each update task reads.
   */
  private final TenantMetricsService metricsService;
  /**
   * Runs MetricsUpdateTask instances keyed by tenant. update() reads its per-tenant queue size to
   * drop duplicate refresh requests.
   */
  private final StripedExecutorService stripedExecutor;

  /**
   * Guice constructor. The registry must be a KafkaSchemaRegistry, because both the Metrics
   * container and the configuration are read from it.
   */
  @Inject
  public MetricsManager(
          SchemaRegistry schemaRegistry,
          TenantMetricsService metricsService
  ) {
    try {
      // Cast is needed because getMetricsContainer is reached through KafkaSchemaRegistry; any
      // other SchemaRegistry implementation throws ClassCastException here.
      this.metrics = ((KafkaSchemaRegistry)
              schemaRegistry).getMetricsContainer().getMetrics();
      this.metricsService = metricsService;
      // Catalog settings are parsed from the registry's original properties, so they come from the
      // same configuration the registry was started with.
      final DataCatalogConfig dataCatalogConfig =
              new DataCatalogConfig(schemaRegistry.config().originalProperties());
      // Update executor sized by catalogMetricsNumThreads from that catalog configuration.
      this.stripedExecutor = new StripedExecutorService(
              dataCatalogConfig.catalogMetricsNumThreads()
      );
    } catch (RestConfigException e) {
      // A configuration error surfaces as an unchecked exception, so injection fails instead of
      // producing a half-built manager.
      throw new IllegalArgumentException("Could not instantiate MetricsManager", e);
    }
  }

  /**
   * Queues one gauge refresh per tenant the service reports. The refreshes run asynchronously, so
   * getEntityCount and the other counters can still return 0 when init() returns.
   */
  public void init() {
    // schedule a metrics update for every known tenant
    List<String> tenants = metricsService.getTenants();
    LOG.info("MetricsManager.init(): updating {} tenants", tenants.size());
    for (String tenant : tenants) {
      update(tenant);
    }
  }

  // ingestion events pipeline time metric
  public void recordIngestionEventsPipelineTime(long delta) {
    // One sample goes to both the average and the 99th-percentile stat that share the
    // pipeline-time sensor.
    globalMetrics.record(INGESTION_EVENTS_PIPELINE_TIME, delta);
  }

  // ingestion metrics
  public void recordIngestionTransform(int entityCount) {
    // Each ingestion recorder adds its count as one sample to a sensor carrying a Rate and a
    // CumulativeSum stat. Recording 5 entities raises the -total metric by 5 and adds 5 to the
    // windowed per-second rate.
    globalMetrics.record(INGESTION_XFORM_ENTITIES, entityCount);
  }

  public void recordIngestionIndex(int entityCount) {
    globalMetrics.record(INGESTION_INDEX_ENTITIES, entityCount);
  }

  public void recordIngestionTransformError(int entityCount) {
    globalMetrics.record(INGESTION_XFORM_ERROR_ENTITIES, entityCount);
  }

  public void recordIngestionIndexError(int entityCount) {
    globalMetrics.record(INGESTION_INDEX_ERROR_ENTITIES, entityCount);
  }

  /**
   * The topic, connector, pipeline, cluster, cluster link and environment recorders below follow
   * the same pattern. Each operation has a success prefix and a separate -error prefix, and each
   * prefix has its own rate and total.
   */
  public void recordIngestionTopicCreation(int topicCount) {
    globalMetrics.record(INGESTION_TOPIC_CREATION, topicCount);
  }

  public void recordIngestionTopicDeletion(int topicCount) {
    globalMetrics.record(INGESTION_TOPIC_DELETION, topicCount);
  }

  public void recordIngestionTopicCreationError(int topicCount) {
    globalMetrics.record(INGESTION_TOPIC_CREATION_ERROR, topicCount);
  }

  public void recordIngestionTopicDeletionError(int topicCount) {
    globalMetrics.record(INGESTION_TOPIC_DELETION_ERROR, topicCount);
  }

  public void recordIngestionConnectorCreation(int entityCount) {
    globalMetrics.record(INGESTION_CONNECTOR_CREATION, entityCount);
  }

  public void recordIngestionConnectorDeletion(int entityCount) {
    globalMetrics.record(INGESTION_CONNECTOR_DELETION, entityCount);
  }

  public void recordIngestionConnectorCreationError(int entityCount) {
    globalMetrics.record(INGESTION_CONNECTOR_CREATION_ERROR, entityCount);
  }

  public void recordIngestionConnectorDeletionError(int entityCount) {
    globalMetrics.record(INGESTION_CONNECTOR_DELETION_ERROR, entityCount);
  }

  public void recordIngestionPipelineCreation(int entityCount) {
    globalMetrics.record(INGESTION_PIPELINE_CREATION, entityCount);
  }

  public void recordIngestionPipelineDeletion(int entityCount) {
    globalMetrics.record(INGESTION_PIPELINE_DELETION, entityCount);
  }

  public void recordIngestionPipelineCreationError(int entityCount) {
    globalMetrics.record(INGESTION_PIPELINE_CREATION_ERROR, entityCount);
  }

  public void recordIngestionPipelineDeletionError(int entityCount) {
    globalMetrics.record(INGESTION_PIPELINE_DELETION_ERROR, entityCount);
  }

  public void recordIngestionClusterCreation(int entityCount) {
    globalMetrics.record(INGESTION_CLUSTER_CREATION, entityCount);
  }

  public void recordIngestionClusterDeletion(int entityCount) {
    globalMetrics.record(INGESTION_CLUSTER_DELETION, entityCount);
  }

  public void recordIngestionClusterCreationError(int entityCount) {
    globalMetrics.record(INGESTION_CLUSTER_CREATION_ERROR, entityCount);
  }

  public void recordIngestionClusterDeletionError(int entityCount) {
    globalMetrics.record(INGESTION_CLUSTER_DELETION_ERROR, entityCount);
  }

  public void recordIngestionClusterLinkCreation(int entityCount) {
    globalMetrics.record(INGESTION_CLUSTER_LINK_CREATION, entityCount);
  }

  public void recordIngestionClusterLinkDeletion(int entityCount) {
    globalMetrics.record(INGESTION_CLUSTER_LINK_DELETION, entityCount);
  }

  public void recordIngestionClusterLinkCreationError(int entityCount) {
    globalMetrics.record(INGESTION_CLUSTER_LINK_CREATION_ERROR, entityCount);
  }

  public void recordIngestionClusterLinkDeletionError(int entityCount) {
    globalMetrics.record(INGESTION_CLUSTER_LINK_DELETION_ERROR, entityCount);
  }

  public void recordIngestionEnvironmentCreation(int entityCount) {
    globalMetrics.record(INGESTION_ENVIRONMENT_CREATION, entityCount);
  }

  public void recordIngestionEnvironmentDeletion(int entityCount) {
    globalMetrics.record(INGESTION_ENVIRONMENT_DELETION, entityCount);
  }

  public void recordIngestionEnvironmentCreationError(int entityCount) {
    globalMetrics.record(INGESTION_ENVIRONMENT_CREATION_ERROR, entityCount);
  }

  public void recordIngestionEnvironmentDeletionError(int entityCount) {
    globalMetrics.record(INGESTION_ENVIRONMENT_DELETION_ERROR, entityCount);
  }

  /**
   * Reconciliation counts use the same rate-plus-total pair as the ingestion recorders.
   */
  public void recordReconciliationCluster(int entityCount) {
    globalMetrics.record(RECONCILIATION_CLUSTER, entityCount);
  }

  public void recordReconciliationClusterError(int entityCount) {
    globalMetrics.record(RECONCILIATION_CLUSTER_ERROR, entityCount);
  }

  public void recordReconciliationTopic(int entityCount) {
    globalMetrics.record(RECONCILIATION_TOPIC, entityCount);
  }

  public void recordReconciliationTopicError(int entityCount) {
    globalMetrics.record(RECONCILIATION_TOPIC_ERROR, entityCount);
  }



  // Reconciliation latency metrics
  public void recordReconciliationClusterTime(long ms) {
    // Reconciliation durations go to an Avg and a p99 stat on one sensor. The descriptors describe
    // these values in milliseconds, which matches the 0 to 10000 ms range of the percentile
    // buckets.
    globalMetrics.record(RECONCILIATION_CLUSTER_TIME, ms);
  }

  public void recordReconciliationTopicTime(long ms) {
    globalMetrics.record(RECONCILIATION_TOPIC_TIME, ms);
  }


  // entity partial update metrics
  public void recordEntityPartialUpdate(String tenant, int numUpdates) {
    // Unlike the other recorders, this one is per tenant. The first call for a tenant creates its
    // TenantMetrics and asks the service to create the tenant. The sensor is named
    // entity-partial-updates.<tenant> and carries a tenant tag.
    TenantMetrics tenantMetrics = getOrCreateTenantMetrics(tenant);
    // Null tag key and value select the untagged tenant sensor. Its stat is a WindowedCount, which
    // counts recordings within the window rather than summing numUpdates, matching the
    // descriptor's count of requests.
    tenantMetrics.getSensor(MetricDescriptor.ENTITY_PARTIAL_UPDATES_COUNT_MD,
            null, null).record(numUpdates);
  }

  // counts data catalog requests rejected because the metadata registry is uninitialized
  public void recordServiceUnavailable() {
    // Uses getSensor and record(1) directly. The CumulativeCount adds one per recording, whatever
    // value is recorded.
    globalMetrics.getSensor(SERVICE_UNAVAILABLE_COUNT).record(1);
  }

  public void recordCatalogEventProcessingLag(long lag) {
    // The Value stat keeps only the latest lag, so this behaves as a gauge: recording 12 and then
    // 3 reports 3.
    globalMetrics.record(CATALOG_EVENT_PROCESSING_LAG, lag);
  }

  /**
   * Each Atlas timing recorder feeds one sample into both the Avg stat and the 99th-percentile
   * stat of its sensor.
   */
  public void recordFindByTypeAndUniquePropertyName(long delta) {
    globalMetrics.record(ATLAS_FIND_BY_TYPE_AND_UNIQUE_PROPERTY_NAME, delta);
  }

  public void recordFindBySuperTypeAndUniquePropertyName(long delta) {
    globalMetrics.record(ATLAS_FIND_BY_SUPER_TYPE_AND_UNIQUE_PROPERTY_NAME, delta);
  }

  public void recordFindByTypeAndPropertyName(long delta) {
    globalMetrics.record(ATLAS_FIND_BY_TYPE_AND_PROPERTY_NAME, delta);
  }

  public void recordFindBySuperTypeAndPropertyName(long delta) {
    globalMetrics.record(ATLAS_FIND_BY_SUPER_TYPE_AND_PROPERTY_NAME, delta);
  }

  public void recordFindByUniqueAttributes(long delta) {
    globalMetrics.record(ATLAS_FIND_BY_UNIQUE_ATTRIBUTES, delta);
  }

  public void recordGetVertexFromIndexQuery(long delta) {
    globalMetrics.record(ATLAS_GET_VERTEX_FROM_INDEX_QUERY, delta);
  }

  public void recordGetGuidByUniqueAttributes(long delta) {
    globalMetrics.record(ATLAS_GET_GUID_BY_UNIQUE_ATTRIBUTES, delta);
  }

  public void recordGetGuidByUniqueAttributesAndStatus(long delta) {
    globalMetrics.record(ATLAS_GET_GUID_BY_UNIQUE_ATTRIBUTES_AND_STATUS, delta);
  }

  public void recordGetByUniqueAttributes(long delta) {
    globalMetrics.record(ATLAS_GET_BY_UNIQUE_ATTRIBUTES, delta);
  }

  /**
   * Reads the MetricSensor counter, not the Kafka stat. Only set(), called from doUpdate, writes
   * that counter, so a tenant with no completed update gets a new TenantMetrics entry and a result
   * of 0.
   */
  public long getEntityCount(String tenant) {
    TenantMetrics tenantMetrics = getOrCreateTenantMetrics(tenant);
    return tenantMetrics.getSensor(MetricDescriptor.NUM_ENTITIES_MD,
            null, null).get();
  }

  /**
   * Same counter read as getEntityCount, here for the tag-definition gauge.
   */
  public long getTagDefCount(String tenant) {
    TenantMetrics tenantMetrics = getOrCreateTenantMetrics(tenant);
    return tenantMetrics.getSensor(MetricDescriptor.NUM_TAG_DEFS_MD,
            null, null).get();
  }

  /**
   * Same counter read as getEntityCount, here for the business metadata definition gauge.
   */
  public long getBMDefCount(String tenant) {
    TenantMetrics tenantMetrics = getOrCreateTenantMetrics(tenant);
    return tenantMetrics.getSensor(MetricDescriptor.NUM_BM_DEFS_MD,
            null, null).get();
  }

  /**
   * Requests an asynchronous gauge refresh for one tenant and coalesces bursts of calls into a
   * single queued task.
   */
  public void update(String tenant) {
    // use the number of tasks in queue as the indication - if the queue
    // is non-empty then an update is already pending for the tenant
    if (stripedExecutor.getQueueSize(tenant) == 0) {
      stripedExecutor.execute(new MetricsUpdateTask(tenant));
    }
  }

  /**
   * Stops the update executor before closing the registry, so queued tasks get the shutdown window
   * to finish writing to sensors before the Metrics registry is closed.
   */
  @Override
  public void close() {
    shutdownQuietly(stripedExecutor);
    metrics.close();
  }

  private void shutdownQuietly(ExecutorService executor) {
    try {
      if (executor != null) {
        executor.shutdown();
        // Waits up to 5 s for queued and running updates. On timeout it only logs, and close()
        // goes on to close the registry.
        if (!executor.awaitTermination(5000, TimeUnit.MILLISECONDS)) {
          LOG.error("Timed out waiting for executor to shut down, exiting uncleanly");
        }
      }
    } catch (InterruptedException e) {
      // An interruption while waiting is logged and swallowed, so close() still reaches
      // metrics.close().
      LOG.error("Failure in shutting down executor");
    }
  }

  /**
   * Creates a tenant's metrics holder at most once per tenant key. computeIfAbsent runs the
   * tenant-creation call only for the caller that inserts the entry.
   */
  private TenantMetrics getOrCreateTenantMetrics(String tenant) {
    return tenantMetrics.computeIfAbsent(tenant, k -> {
      // make sure the tenant exists before creating its metrics
      try {
        metricsService.maybeCreateTenant(tenant);
      } catch (AtlasBaseException e) {
        // A failed tenant creation is only logged. The TenantMetrics is still stored, so later
        // calls for that tenant skip this block and never retry the creation.
        LOG.error("Could not create tenant", e);
      }
      return new TenantMetrics(k);
    });
  }

  /**
   * Holder for process-wide sensors. These sensors carry no tenant or tag and are named by the
   * bare sensor prefix.
   */
  private class GlobalMetrics {
    private final Map<String, MetricSensor> sensors =
            new ConcurrentHashMap<>();

    private MetricSensor getSensor(String sensorPrefix) {
      // Builds the sensor once per prefix with every descriptor sharing that prefix; for example,
      // ingestion-xform-entities gets both its -rate and its -total metric. A prefix with no
      // descriptors yields a sensor with no stats, so nothing it records is reported.
      return sensors.computeIfAbsent(sensorPrefix, k ->
              new MetricSensor(null, sensorPrefix,
                      MetricDescriptor.get(sensorPrefix), null, null));
    }

    public void record(String sensorPrefix, double delta) {
      getSensor(sensorPrefix).record(delta);
    }
  }

  /**
   * Holder for one tenant's sensors, keyed by the full sensor name so that each tag value gets its
   * own sensor.
   */
  private class TenantMetrics {
      private final String tenant;
      private final Map<String, MetricSensor> sensors =
              new ConcurrentHashMap<>();

    public TenantMetrics(String tenant) {
      this.tenant = tenant;
    }

    private MetricSensor getSensor(
            MetricDescriptor md, String tagKey, String tagValue)
    {
      // Example: NUM_ACTIVE_ENTITIES_PER_TYPE_MD with tenant t1, tagKey entity and tagValue
      // kafka_topic gives num_active_entities_by_type.t1.entity.kafka_topic. With a null tagKey
      // the name is num_active_entities_by_type.t1. This is the same name MetricSensor derives for
      // its Kafka sensor.
      String sensorName = tagKey == null
              ? md.sensorPrefix + "." + tenant
              : md.sensorPrefix + "." + tenant + "." + tagKey + "." + tagValue;
      return sensors.computeIfAbsent(
              sensorName, k -> new MetricSensor(tenant, md, tagKey, tagValue));
    }
  }

  /**
   * Wraps one Kafka Sensor together with a local counter. The counter is what the get*Count
   * methods return, while the Sensor feeds the registered stats.
   */
  private class MetricSensor {
    /**
     * Holds the last value written by set(). record() never changes it.
     */
    private final AtomicLong count = new AtomicLong(0L);
    private final Sensor sensor;

    /**
     * Single-descriptor form, used for tenant sensors.
     */
    public MetricSensor(
            String tenant,
            MetricDescriptor md,
            String tagKey,
            String tagValue)
    {
      this(
              tenant,
              md.sensorPrefix,
              Collections.singletonList(md),
              tagKey,
              tagValue
      );
    }

    /**
     * Builds the Kafka sensor name as prefix[.tenant][.tagKey.tagValue] and registers one metric
     * per descriptor, with every metric on the sensor carrying the same tags.
     */
    public MetricSensor(
            String tenant,
            String sensorPrefix,
            List<MetricDescriptor> mds,
            String tagKey,
            String tagValue
    ) {
      String sensorName = sensorPrefix;
      if (tenant != null) {
        sensorName += "." + tenant;
      }
      if (tagKey != null) {
        sensorName += "." + tagKey + "." + tagValue;
      }
      // Metrics.sensor returns the registered sensor when one with this name already exists, and
      // otherwise creates it.
      this.sensor = metrics.sensor(sensorName);
      // Insertion order keeps the tenant tag ahead of the custom tag. Global sensors end up with
      // an empty tag map.
      Map<String, String> tags = new LinkedHashMap<>();
      if (tenant != null) {
        tags.put(TENANT_TAG, tenant);
      }
      if (tagKey != null) {
        tags.put(tagKey, tagValue);
      }
      for (MetricDescriptor md : mds) {
        // The name and tags identify the metric in the registry. Metrics sharing a sensor differ
        // only by md.metricName, for example -latency-avg and -latency-99.
        MetricName metricName = new MetricName(md.metricName, md.group, md.description, tags);
        // Percentile descriptors carry a null statSupplier, so they must take this branch. A
        // percentile of 99 becomes the p99 metric over the 0 to 10000 ms histogram.
        if (md.percentile > 0) {
          // size in bytes: 4 bytes per bucket
          Percentiles percs = new Percentiles(PERCENTILE_NUM_BUCKETS * 4,
                  0,
                  PERCENTILE_MAX_LATENCY_IN_MS,
                  Percentiles.BucketSizing.LINEAR,
                  new Percentile(metricName, md.percentile));
          sensor.add(percs);
        } else {
          // Any other descriptor contributes a fresh stat from its supplier, such as Rate,
          // CumulativeSum, Avg, Value, WindowedCount or CumulativeCount.
          sensor.add(metricName, md.statSupplier.get());
        }
      }
    }

    /**
     * Returns the counter, which stays 0 until set() is called.
     */
    public long get() {
      return count.get();
    }

    public void add(long delta) {
      sensor.record(count.addAndGet(delta));
    }

    /**
     * Gauge write. It stores the absolute value for get() and records it so the Value stat reports
     * the same number.
     */
    public void set(long number) {
      count.set(number);
      sensor.record(number);
    }

    /**
     * Plain sample for rate, sum, average, percentile or count stats; the counter is left
     * unchanged.
     */
    public void record(double delta) {
      sensor.record(delta);
    }

    public void reset() {
      count.set(0);
      sensor.record(0);
    }
  }

  /**
   * Refreshes one tenant's gauges from a fresh AtlasMetrics snapshot. update() queues this task.
   */
  private class MetricsUpdateTask implements StripedRunnable {
    private final String tenant;

    public MetricsUpdateTask(String tenant) {
      this.tenant = tenant;
    }

    /**
     * The tenant id is the stripe key, the same key update() passes to getQueueSize.
     */
    @Override
    public Object getStripe() {
      return tenant;
    }

    @Override
    public void run() {
      doUpdate(tenant);
    }

    /**
     * The AtlasMetrics map values are untyped, hence the unchecked casts to Map<String, Long>.
     */
    @SuppressWarnings("unchecked")
    private void doUpdate(String tenant) {
      // Ensures the tenant holder exists, creating the tenant if needed, before any gauge is
      // written.
      TenantMetrics tenantMetrics = getOrCreateTenantMetrics(tenant);
      // The snapshot is fetched once, and every gauge below is set from this same result.
      AtlasMetrics metrics = metricsService.getMetrics(tenant);
      // populate the top-level gauge metrics (global counts)
      tenantMetrics.getSensor(MetricDescriptor.NUM_ENTITIES_MD, null, null)
              .set(metrics.getNumericMetric("general", "entityCount").longValue());
      // All three top-level gauges go through set(), so getEntityCount, getTagDefCount and
      // getBMDefCount return these values afterwards. longValue() drops any fractional part.
      tenantMetrics.getSensor(MetricDescriptor.NUM_TAG_DEFS_MD, null, null)
              .set(metrics.getNumericMetric("general", "tagCount").longValue());
      tenantMetrics.getSensor(MetricDescriptor.NUM_BM_DEFS_MD, null, null)
              .set(metrics.getNumericMetric("general", "businessMetadataCount").longValue());

      // populate all per-entity counts (active and deleted)
      Map<String, Long> counts = (Map<String, Long>)
              metrics.getMetric("entity", "entityActive");
      // One sensor per entity type, tagged entity=<type>. A type seen for the first time registers
      // a new sensor, and a type missing from a later snapshot keeps its last value, because
      // sensors are never removed from the map.
      for (Map.Entry<String, Long> entry : counts.entrySet()) {
        tenantMetrics.getSensor(
                MetricDescriptor.NUM_ACTIVE_ENTITIES_PER_TYPE_MD,
                        ENTITY_TAG, entry.getKey()).set(entry.getValue());
      }

      // The counts variable is reused for each map. Deleted counts go to a separate descriptor
      // that uses the same entity tag key.
      counts = (Map<String, Long>)
              metrics.getMetric("entity", "entityDeleted");
      for (Map.Entry<String, Long> entry : counts.entrySet()) {
        tenantMetrics.getSensor(
                MetricDescriptor.NUM_DELETED_ENTITIES_PER_TYPE_MD,
                        ENTITY_TAG, entry.getKey()).set(entry.getValue());
      }

      // populate tags counts per entity type and tag
      counts = (Map<String, Long>)
              metrics.getMetric("tag", "tagCountPerType");
      // Tag counts per entity type also use the entity tag key.
      for (Map.Entry<String, Long> entry : counts.entrySet()) {
        tenantMetrics.getSensor(
                MetricDescriptor.NUM_TAGS_PER_TYPE_MD,
                        ENTITY_TAG, entry.getKey()).set(entry.getValue());
      }

      counts = (Map<String, Long>)
              metrics.getMetric("tag", "tagEntities");
      // Entities per tag are keyed by tag name under the tag key "tag".
      for (Map.Entry<String, Long> entry : counts.entrySet()) {
        tenantMetrics.getSensor(
                MetricDescriptor.NUM_ENTITIES_PER_TAG_MD,
                        TAG_TAG, entry.getKey()).set(entry.getValue());
      }

      // populate business metadata counts per type
      counts = (Map<String, Long>)
              metrics.getMetric("businessMetadata", "businessMetadataCountPerType");
      // Business metadata counts per entity type, again tagged by entity.
      for (Map.Entry<String, Long> entry : counts.entrySet()) {
        tenantMetrics.getSensor(
                MetricDescriptor.NUM_BM_PER_TYPE_MD,
                        ENTITY_TAG, entry.getKey()).set(entry.getValue());
      }

      // populate business metadata entity and attr counts
      counts = (Map<String, Long>)
              metrics.getMetric("businessMetadata", "businessMetadataEntities");
      // Entity counts per business metadata name, tagged business_metadata.
      for (Map.Entry<String, Long> entry : counts.entrySet()) {
        tenantMetrics.getSensor(
                MetricDescriptor.NUM_ENTITIES_PER_BM_MD,
                        BM_TAG, entry.getKey()).set(entry.getValue());
      }

      counts = (Map<String, Long>)
              metrics.getMetric("businessMetadata", "businessMetadataAttrs");
      // Attribute count per business metadata definition, using the same tag key as the entity
      // counts above.
      for (Map.Entry<String, Long> entry : counts.entrySet()) {
        tenantMetrics.getSensor(
                MetricDescriptor.NUM_ATTRS_PER_BM_MD,
                        BM_TAG, entry.getKey()).set(entry.getValue());
      }
    }
  }

  /**
   * Catalog of every metric this class can register. Each constant ties a sensor prefix to a Kafka
   * metric name, a group, a description, and either a stat supplier or a percentile.
   */
  private enum MetricDescriptor {
    /**
     * Rate and total descriptors for one prefix share a sensor. Their declaration order is the
     * order in which lookup lists them and MetricSensor adds their stats.
     */
    INGESTION_XFORM_RATE_MD(
            INGESTION_XFORM_ENTITIES,
            INGESTION_XFORM_ENTITIES + "-rate",
            METRIC_GROUP,
            "Rate of entities during ingestion transformation",
                    Rate::new),
    INGESTION_INDEX_RATE_MD(
            INGESTION_INDEX_ENTITIES,
            INGESTION_INDEX_ENTITIES + "-rate",
            METRIC_GROUP,
            "Rate of entities during ingestion indexing",
            Rate::new),
    INGESTION_XFORM_TOTAL_MD(
            INGESTION_XFORM_ENTITIES,
            INGESTION_XFORM_ENTITIES + "-total",
            METRIC_GROUP,
            "Number of transformations during ingestion",
                    CumulativeSum::new),
    INGESTION_INDEX_TOTAL_MD(
            INGESTION_INDEX_ENTITIES,
            INGESTION_INDEX_ENTITIES + "-total",
            METRIC_GROUP,
            "Number of entities during ingestion indexing",
            CumulativeSum::new),
    INGESTION_XFORM_ERROR_RATE_MD(
            INGESTION_XFORM_ERROR_ENTITIES,
            INGESTION_XFORM_ERROR_ENTITIES + "-rate",
            METRIC_GROUP,
            "Rate of errored entities during ingestion transformation",
                    Rate::new),
    INGESTION_INDEX_ERROR_RATE_MD(
            INGESTION_INDEX_ERROR_ENTITIES,
            INGESTION_INDEX_ERROR_ENTITIES + "-rate",
            METRIC_GROUP,
            "Rate of errored entities during ingestion indexing",
            Rate::new),
    INGESTION_XFORM_ERROR_TOTAL_MD(
            INGESTION_XFORM_ERROR_ENTITIES,
            INGESTION_XFORM_ERROR_ENTITIES + "-total",
            METRIC_GROUP,
            "Number of errored entities during ingestion transformation",
                    CumulativeSum::new),
    INGESTION_INDEX_ERROR_TOTAL_MD(
            INGESTION_INDEX_ERROR_ENTITIES,
            INGESTION_INDEX_ERROR_ENTITIES + "-total",
            METRIC_GROUP,
            "Number of errored entities during ingestion indexing",
            CumulativeSum::new),
    /**
     * The only descriptor besides the gauges that is used per tenant: a WindowedCount over the
     * sensor's recordings.
     */
    ENTITY_PARTIAL_UPDATES_COUNT_MD(
            ENTITY_PARTIAL_UPDATES,
            ENTITY_PARTIAL_UPDATES + "-count",
            METRIC_GROUP,
            "Windowed count of requests for non-internal entity partial updates",
                    WindowedCount::new),
    /**
     * Four-argument form, where the metric name doubles as the sensor prefix. The Value gauges
     * from here through NUM_ATTRS_PER_BM_MD are written by doUpdate through set().
     */
    NUM_ENTITIES_MD(
            NUM_ENTITIES,
            METRIC_GROUP,
            "Number of entities",
          Value::new),
    NUM_TAG_DEFS_MD(
            NUM_TAG_DEFS,
            METRIC_GROUP,
            "Number of tag definitions",
          Value::new),
    NUM_BM_DEFS_MD(
            NUM_BM_DEFS,
            METRIC_GROUP,
            "Number of business metadata definitions",
          Value::new),
    NUM_ACTIVE_ENTITIES_PER_TYPE_MD(
            NUM_ACTIVE_ENTITIES_PER_TYPE,
            METRIC_GROUP,
            "Number of active entities per type",
            Value::new),
    NUM_DELETED_ENTITIES_PER_TYPE_MD(
            NUM_DELETED_ENTITIES_PER_TYPE,
            METRIC_GROUP,
            "Number of deleted entities per type",
            Value::new),
    NUM_TAGS_PER_TYPE_MD(
            NUM_TAGS_PER_TYPE,
            METRIC_GROUP,
            "Number of tags per type",
            Value::new),
    NUM_ENTITIES_PER_TAG_MD(
            NUM_ENTITIES_PER_TAG,
            METRIC_GROUP,
            "Number of entities per tag",
            Value::new),
    NUM_BM_PER_TYPE_MD(
            NUM_BM_PER_TYPE,
            METRIC_GROUP,
            "Number of business metadata per type",
            Value::new),
    NUM_ENTITIES_PER_BM_MD(
            NUM_ENTITIES_PER_BM,
            METRIC_GROUP,
            "Number of entities per business metadata",
            Value::new),
    NUM_ATTRS_PER_BM_MD(
            NUM_ATTRS_PER_BM,
            METRIC_GROUP,
            "Number of attributes per business metadata",
            Value::new),
    /**
     * CumulativeCount adds one per recording, which gives the total number of rejected requests.
     */
    SERVICE_UNAVAILABLE_COUNT_MD(
            SERVICE_UNAVAILABLE_COUNT,
            METRIC_GROUP,
            "Number of data catalog requests that"
                    + " got rejected due to uninitialized metadata registry",
                    CumulativeCount::new),
    /**
     * Value gauge for the latest recorded lag. It is global, not per tenant.
     */
    CATALOG_EVENT_PROCESSING_LAG_MD(
            CATALOG_EVENT_PROCESSING_LAG,
            METRIC_GROUP,
            "The lag in seconds in catalog event processing",
          Value::new),
    /**
     * Latency pairs start here. The Avg descriptor supplies Avg::new, while its P99 twin passes a
     * null supplier and a percentile of 99.
     */
    ATLAS_FIND_BY_TYPE_AND_UNIQUE_PROPERTY_NAME_LATENCY_AVG_MD(
            ATLAS_FIND_BY_TYPE_AND_UNIQUE_PROPERTY_NAME,
            ATLAS_FIND_BY_TYPE_AND_UNIQUE_PROPERTY_NAME + LATENCY_AVG,
            METRIC_GROUP,
            "Atlas findByTypeAndUniquePropertyName average latency in ms",
                    Avg::new),
    /**
     * Percentile 99 with a null supplier routes MetricSensor into the Percentiles branch.
     */
    ATLAS_FIND_BY_TYPE_AND_UNIQUE_PROPERTY_NAME_LATENCY_P99_MD(
            ATLAS_FIND_BY_TYPE_AND_UNIQUE_PROPERTY_NAME,
            ATLAS_FIND_BY_TYPE_AND_UNIQUE_PROPERTY_NAME + LATENCY_P99,
            METRIC_GROUP,
            "Atlas findByTypeAndUniquePropertyName 99th percentile latency in ms",
            null,
            99),
    ATLAS_FIND_BY_SUPER_TYPE_AND_UNIQUE_PROPERTY_NAME_LATENCY_AVG_MD(
            ATLAS_FIND_BY_SUPER_TYPE_AND_UNIQUE_PROPERTY_NAME,
            ATLAS_FIND_BY_SUPER_TYPE_AND_UNIQUE_PROPERTY_NAME + LATENCY_AVG,
            METRIC_GROUP,
            "Atlas findBySuperTypeAndUniquePropertyName average latency in ms",
            Avg::new),
    ATLAS_FIND_BY_SUPER_TYPE_AND_UNIQUE_PROPERTY_NAME_LATENCY_P99_MD(
            ATLAS_FIND_BY_SUPER_TYPE_AND_UNIQUE_PROPERTY_NAME,
            ATLAS_FIND_BY_SUPER_TYPE_AND_UNIQUE_PROPERTY_NAME + LATENCY_P99,
            METRIC_GROUP,
            "Atlas findBySuperTypeAndUniquePropertyName 99th percentile latency in ms",
            null,
            99),
    ATLAS_FIND_BY_TYPE_AND_PROPERTY_NAME_LATENCY_AVG_MD(
            ATLAS_FIND_BY_TYPE_AND_PROPERTY_NAME,
            ATLAS_FIND_BY_TYPE_AND_PROPERTY_NAME + LATENCY_AVG,
            METRIC_GROUP,
            "Atlas findByTypeAndPropertyName average latency in ms",
            Avg::new),
    ATLAS_FIND_BY_TYPE_AND_PROPERTY_NAME_LATENCY_P99_MD(
            ATLAS_FIND_BY_TYPE_AND_PROPERTY_NAME,
            ATLAS_FIND_BY_TYPE_AND_PROPERTY_NAME + LATENCY_P99,
            METRIC_GROUP,
            "Atlas findByTypeAndPropertyName 99th percentile latency in ms",
            null,
            99),
    ATLAS_FIND_BY_SUPER_TYPE_AND_PROPERTY_NAME_LATENCY_AVG_MD(
            ATLAS_FIND_BY_SUPER_TYPE_AND_PROPERTY_NAME,
            ATLAS_FIND_BY_SUPER_TYPE_AND_PROPERTY_NAME + LATENCY_AVG,
            METRIC_GROUP,
            "Atlas findBySuperTypeAndPropertyName average latency in ms",
            Avg::new),
    ATLAS_FIND_BY_SUPER_TYPE_AND_PROPERTY_NAME_LATENCY_P99_MD(
            ATLAS_FIND_BY_SUPER_TYPE_AND_PROPERTY_NAME,
            ATLAS_FIND_BY_SUPER_TYPE_AND_PROPERTY_NAME + LATENCY_P99,
            METRIC_GROUP,
            "Atlas findBySuperTypeAndPropertyName 99th percentile latency in ms",
            null,
            99),
    ATLAS_FIND_BY_UNIQUE_ATTRIBUTES_LATENCY_AVG_MD(
            ATLAS_FIND_BY_UNIQUE_ATTRIBUTES,
            ATLAS_FIND_BY_UNIQUE_ATTRIBUTES + LATENCY_AVG,
            METRIC_GROUP,
            "Atlas findByUniqueAttributes average latency in ms",
            Avg::new),
    ATLAS_FIND_BY_UNIQUE_ATTRIBUTES_LATENCY_P99_MD(
            ATLAS_FIND_BY_UNIQUE_ATTRIBUTES,
            ATLAS_FIND_BY_UNIQUE_ATTRIBUTES + LATENCY_P99,
            METRIC_GROUP,
            "Atlas findByUniqueAttributes 99th percentile latency in ms",
            null,
            99),
    ATLAS_GET_VERTEX_FROM_INDEX_QUERY_LATENCY_AVG_MD(
            ATLAS_GET_VERTEX_FROM_INDEX_QUERY,
            ATLAS_GET_VERTEX_FROM_INDEX_QUERY + LATENCY_AVG,
            METRIC_GROUP,
            "Atlas getVertexFromIndexQuery average latency in ms",
            Avg::new),
    ATLAS_GET_VERTEX_FROM_INDEX_QUERY_LATENCY_P99_MD(
            ATLAS_GET_VERTEX_FROM_INDEX_QUERY,
            ATLAS_GET_VERTEX_FROM_INDEX_QUERY + LATENCY_P99,
            METRIC_GROUP,
            "Atlas getVertexFromIndexQuery 99th percentile latency in ms",
            null,
            99),
    ATLAS_GET_GUID_BY_UNIQUE_ATTRIBUTES_LATENCY_AVG_MD(
            ATLAS_GET_GUID_BY_UNIQUE_ATTRIBUTES,
            ATLAS_GET_GUID_BY_UNIQUE_ATTRIBUTES + LATENCY_AVG,
            METRIC_GROUP,
            "Atlas getGuidByUniqueAttributes average latency in ms",
            Avg::new),
    ATLAS_GET_GUID_BY_UNIQUE_ATTRIBUTES_LATENCY_P99_MD(
            ATLAS_GET_GUID_BY_UNIQUE_ATTRIBUTES,
            ATLAS_GET_GUID_BY_UNIQUE_ATTRIBUTES + LATENCY_P99,
            METRIC_GROUP,
            "Atlas getGuidByUniqueAttributes 99th percentile latency in ms",
            null,
            99),
    ATLAS_GET_GUID_BY_UNIQUE_ATTRIBUTES_AND_STATUS_LATENCY_AVG_MD(
            ATLAS_GET_GUID_BY_UNIQUE_ATTRIBUTES_AND_STATUS,
            ATLAS_GET_GUID_BY_UNIQUE_ATTRIBUTES_AND_STATUS + LATENCY_AVG,
            METRIC_GROUP,
            "Atlas getGuidByUniqueAttributesAndStatus average latency in ms",
            Avg::new),
    ATLAS_GET_GUID_BY_UNIQUE_ATTRIBUTES_AND_STATUS_LATENCY_P99_MD(
            ATLAS_GET_GUID_BY_UNIQUE_ATTRIBUTES_AND_STATUS,
            ATLAS_GET_GUID_BY_UNIQUE_ATTRIBUTES_AND_STATUS + LATENCY_P99,
            METRIC_GROUP,
            "Atlas getGuidByUniqueAttributesAndStatus 99th percentile latency in ms",
            null,
            99),
    ATLAS_GET_BY_UNIQUE_ATTRIBUTES_LATENCY_AVG_MD(
            ATLAS_GET_BY_UNIQUE_ATTRIBUTES,
            ATLAS_GET_BY_UNIQUE_ATTRIBUTES + LATENCY_AVG,
            METRIC_GROUP,
            "Atlas getByUniqueAttributes average latency in ms",
            Avg::new),
    ATLAS_GET_BY_UNIQUE_ATTRIBUTES_LATENCY_P99_MD(
            ATLAS_GET_BY_UNIQUE_ATTRIBUTES,
            ATLAS_GET_BY_UNIQUE_ATTRIBUTES + LATENCY_P99,
            METRIC_GROUP,
            "Atlas getByUniqueAttributes 99th percentile latency in ms",
            null,
            99),
    /**
     * Pipeline-time pair fed by recordIngestionEventsPipelineTime. One sample updates both the
     * average and the p99.
     */
    INGESTION_EVENTS_PIPELINE_TIME_LATENCY_AVG_MD(
            INGESTION_EVENTS_PIPELINE_TIME,
            INGESTION_EVENTS_PIPELINE_TIME + LATENCY_AVG,
            METRIC_GROUP,
            "Catalog ingestion events pipeline average latency in seconds",
            Avg::new),
    INGESTION_EVENTS_PIPELINE_TIME_LATENCY_P99_MD(
            INGESTION_EVENTS_PIPELINE_TIME,
            INGESTION_EVENTS_PIPELINE_TIME + LATENCY_P99,
            METRIC_GROUP,
            "Catalog ingestion events pipeline percentile latency in seconds",
            null,
            99),
    /**
     * The topic, connector, pipeline, cluster, cluster link and environment descriptors come in
     * groups of four per operation: rate and total for the success prefix, then rate and total for
     * its -error prefix.
     */
    INGESTION_TOPIC_CREATION_RATE_MD(
            INGESTION_TOPIC_CREATION,
            INGESTION_TOPIC_CREATION + "-rate",
            METRIC_GROUP,
            "Rate of topic creation during ingestion transformation",
            Rate::new),
    INGESTION_TOPIC_CREATION_TOTAL_MD(
            INGESTION_TOPIC_CREATION,
            INGESTION_TOPIC_CREATION + "-total",
            METRIC_GROUP,
            "Number of topic creation during ingestion transformation",
            CumulativeSum::new),
    INGESTION_TOPIC_CREATION_ERROR_RATE_MD(
            INGESTION_TOPIC_CREATION_ERROR,
            INGESTION_TOPIC_CREATION_ERROR + "-rate",
            METRIC_GROUP,
            "Rate of topic creation error during ingestion transformation",
            Rate::new),
    INGESTION_TOPIC_CREATION_ERROR_TOTAL_MD(
            INGESTION_TOPIC_CREATION_ERROR,
            INGESTION_TOPIC_CREATION_ERROR + "-total",
            METRIC_GROUP,
            "Number of topic creation error during ingestion transformation",
            CumulativeSum::new),
    INGESTION_TOPIC_DELETION_RATE_MD(
            INGESTION_TOPIC_DELETION,
            INGESTION_TOPIC_DELETION + "-rate",
            METRIC_GROUP,
            "Rate of topic deletion during ingestion transformation",
            Rate::new),
    INGESTION_TOPIC_DELETION_TOTAL_MD(
            INGESTION_TOPIC_DELETION,
            INGESTION_TOPIC_DELETION + "-total",
            METRIC_GROUP,
            "Number of topic deletion during ingestion transformation",
            CumulativeSum::new),
    INGESTION_TOPIC_DELETION_ERROR_RATE_MD(
            INGESTION_TOPIC_DELETION_ERROR,
            INGESTION_TOPIC_DELETION_ERROR + "-rate",
            METRIC_GROUP,
            "Rate of topic deletion error during ingestion transformation",
            Rate::new),
    INGESTION_TOPIC_DELETION_ERROR_TOTAL_MD(
            INGESTION_TOPIC_DELETION_ERROR,
            INGESTION_TOPIC_DELETION_ERROR + "-total",
            METRIC_GROUP,
            "Number of topic deletion error during ingestion transformation",
            CumulativeSum::new),
    INGESTION_CONNECTOR_CREATION_RATE_MD(
            INGESTION_CONNECTOR_CREATION,
            INGESTION_CONNECTOR_CREATION + "-rate",
            METRIC_GROUP,
            "Rate of connector creation during ingestion transformation",
            Rate::new),
    INGESTION_CONNECTOR_CREATION_TOTAL_MD(
            INGESTION_CONNECTOR_CREATION,
            INGESTION_CONNECTOR_CREATION + "-total",
            METRIC_GROUP,
            "Number of connector creation during ingestion transformation",
            CumulativeSum::new),
    INGESTION_CONNECTOR_CREATION_ERROR_RATE_MD(
            INGESTION_CONNECTOR_CREATION_ERROR,
            INGESTION_CONNECTOR_CREATION_ERROR + "-rate",
            METRIC_GROUP,
            "Rate of connector creation error during ingestion transformation",
            Rate::new),
    INGESTION_CONNECTOR_CREATION_ERROR_TOTAL_MD(
            INGESTION_CONNECTOR_CREATION_ERROR,
            INGESTION_CONNECTOR_CREATION_ERROR + "-total",
            METRIC_GROUP,
            "Number of connector creation error during ingestion transformation",
            CumulativeSum::new),
    INGESTION_CONNECTOR_DELETION_RATE_MD(
            INGESTION_CONNECTOR_DELETION,
            INGESTION_CONNECTOR_DELETION + "-rate",
            METRIC_GROUP,
            "Rate of connector deletion during ingestion transformation",
            Rate::new),
    INGESTION_CONNECTOR_DELETION_TOTAL_MD(
            INGESTION_CONNECTOR_DELETION,
            INGESTION_CONNECTOR_DELETION + "-total",
            METRIC_GROUP,
            "Number of connector deletion during ingestion transformation",
            CumulativeSum::new),
    INGESTION_CONNECTOR_DELETION_ERROR_RATE_MD(
            INGESTION_CONNECTOR_DELETION_ERROR,
            INGESTION_CONNECTOR_DELETION_ERROR + "-rate",
            METRIC_GROUP,
            "Rate of connector deletion error during ingestion transformation",
            Rate::new),
    INGESTION_CONNECTOR_DELETION_ERROR_TOTAL_MD(
            INGESTION_CONNECTOR_DELETION_ERROR,
            INGESTION_CONNECTOR_DELETION_ERROR + "-total",
            METRIC_GROUP,
            "Number of connector deletion error during ingestion transformation",
            CumulativeSum::new),
    INGESTION_PIPELINE_CREATION_RATE_MD(
            INGESTION_PIPELINE_CREATION,
            INGESTION_PIPELINE_CREATION + "-rate",
            METRIC_GROUP,
            "Rate of pipeline creation during ingestion transformation",
            Rate::new),
    INGESTION_PIPELINE_CREATION_TOTAL_MD(
            INGESTION_PIPELINE_CREATION,
            INGESTION_PIPELINE_CREATION + "-total",
            METRIC_GROUP,
            "Number of pipeline creation during ingestion transformation",
            CumulativeSum::new),
    INGESTION_PIPELINE_CREATION_ERROR_RATE_MD(
            INGESTION_PIPELINE_CREATION_ERROR,
            INGESTION_PIPELINE_CREATION_ERROR + "-rate",
            METRIC_GROUP,
            "Rate of pipeline creation error during ingestion transformation",
            Rate::new),
    INGESTION_PIPELINE_CREATION_ERROR_TOTAL_MD(
            INGESTION_PIPELINE_CREATION_ERROR,
            INGESTION_PIPELINE_CREATION_ERROR + "-total",
            METRIC_GROUP,
            "Number of pipeline creation error during ingestion transformation",
            CumulativeSum::new),
    INGESTION_PIPELINE_DELETION_RATE_MD(
            INGESTION_PIPELINE_DELETION,
            INGESTION_PIPELINE_DELETION + "-rate",
            METRIC_GROUP,
            "Rate of pipeline deletion during ingestion transformation",
            Rate::new),
    INGESTION_PIPELINE_DELETION_TOTAL_MD(
            INGESTION_PIPELINE_DELETION,
            INGESTION_PIPELINE_DELETION + "-total",
            METRIC_GROUP,
            "Number of pipeline deletion during ingestion transformation",
            CumulativeSum::new),
    INGESTION_PIPELINE_DELETION_ERROR_RATE_MD(
            INGESTION_PIPELINE_DELETION_ERROR,
            INGESTION_PIPELINE_DELETION_ERROR + "-rate",
            METRIC_GROUP,
            "Rate of pipeline deletion error during ingestion transformation",
            Rate::new),
    INGESTION_PIPELINE_DELETION_ERROR_TOTAL_MD(
            INGESTION_PIPELINE_DELETION_ERROR,
            INGESTION_PIPELINE_DELETION_ERROR + "-total",
            METRIC_GROUP,
            "Number of pipeline deletion error during ingestion transformation",
            CumulativeSum::new),
    INGESTION_CLUSTER_CREATION_RATE_MD(
            INGESTION_CLUSTER_CREATION,
            INGESTION_CLUSTER_CREATION + "-rate",
            METRIC_GROUP,
            "Rate of cluster creation during ingestion transformation",
            Rate::new),
    INGESTION_CLUSTER_CREATION_TOTAL_MD(
            INGESTION_CLUSTER_CREATION,
            INGESTION_CLUSTER_CREATION + "-total",
            METRIC_GROUP,
            "Number of cluster creation during ingestion transformation",
            CumulativeSum::new),
    INGESTION_CLUSTER_CREATION_ERROR_RATE_MD(
            INGESTION_CLUSTER_CREATION_ERROR,
            INGESTION_CLUSTER_CREATION_ERROR + "-rate",
            METRIC_GROUP,
            "Rate of cluster creation error during ingestion transformation",
            Rate::new),
    INGESTION_CLUSTER_CREATION_ERROR_TOTAL_MD(
            INGESTION_CLUSTER_CREATION_ERROR,
            INGESTION_CLUSTER_CREATION_ERROR + "-total",
            METRIC_GROUP,
            "Number of cluster creation error during ingestion transformation",
            CumulativeSum::new),
    INGESTION_CLUSTER_DELETION_RATE_MD(
            INGESTION_CLUSTER_DELETION,
            INGESTION_CLUSTER_DELETION + "-rate",
            METRIC_GROUP,
            "Rate of cluster deletion during ingestion transformation",
            Rate::new),
    INGESTION_CLUSTER_DELETION_TOTAL_MD(
            INGESTION_CLUSTER_DELETION,
            INGESTION_CLUSTER_DELETION + "-total",
            METRIC_GROUP,
            "Number of cluster deletion during ingestion transformation",
            CumulativeSum::new),
    INGESTION_CLUSTER_DELETION_ERROR_RATE_MD(
            INGESTION_CLUSTER_DELETION_ERROR,
            INGESTION_CLUSTER_DELETION_ERROR + "-rate",
            METRIC_GROUP,
            "Rate of cluster deletion error during ingestion transformation",
            Rate::new),
    INGESTION_CLUSTER_DELETION_ERROR_TOTAL_MD(
            INGESTION_CLUSTER_DELETION_ERROR,
            INGESTION_CLUSTER_DELETION_ERROR + "-total",
            METRIC_GROUP,
            "Number of cluster deletion error during ingestion transformation",
            CumulativeSum::new),
    INGESTION_CLUSTER_LINK_CREATION_RATE_MD(
            INGESTION_CLUSTER_LINK_CREATION,
            INGESTION_CLUSTER_LINK_CREATION + "-rate",
            METRIC_GROUP,
            "Rate of cluster link creation during ingestion transformation",
            Rate::new),
    INGESTION_CLUSTER_LINK_CREATION_TOTAL_MD(
            INGESTION_CLUSTER_LINK_CREATION,
            INGESTION_CLUSTER_LINK_CREATION + "-total",
            METRIC_GROUP,
            "Number of cluster link creation during ingestion transformation",
            CumulativeSum::new),
    INGESTION_CLUSTER_LINK_CREATION_ERROR_RATE_MD(
            INGESTION_CLUSTER_LINK_CREATION_ERROR,
            INGESTION_CLUSTER_LINK_CREATION_ERROR + "-rate",
            METRIC_GROUP,
            "Rate of cluster link creation error during ingestion transformation",
            Rate::new),
    INGESTION_CLUSTER_LINK_CREATION_ERROR_TOTAL_MD(
            INGESTION_CLUSTER_LINK_CREATION_ERROR,
            INGESTION_CLUSTER_LINK_CREATION_ERROR + "-total",
            METRIC_GROUP,
            "Number of cluster link creation error during ingestion transformation",
            CumulativeSum::new),
    INGESTION_CLUSTER_LINK_DELETION_RATE_MD(
            INGESTION_CLUSTER_LINK_DELETION,
            INGESTION_CLUSTER_LINK_DELETION + "-rate",
            METRIC_GROUP,
            "Rate of cluster link deletion during ingestion transformation",
            Rate::new),
    INGESTION_CLUSTER_LINK_DELETION_TOTAL_MD(
            INGESTION_CLUSTER_LINK_DELETION,
            INGESTION_CLUSTER_LINK_DELETION + "-total",
            METRIC_GROUP,
            "Number of cluster link deletion during ingestion transformation",
            CumulativeSum::new),
    INGESTION_CLUSTER_LINK_DELETION_ERROR_RATE_MD(
            INGESTION_CLUSTER_LINK_DELETION_ERROR,
            INGESTION_CLUSTER_LINK_DELETION_ERROR + "-rate",
            METRIC_GROUP,
            "Rate of cluster link deletion error during ingestion transformation",
            Rate::new),
    INGESTION_CLUSTER_LINK_DELETION_ERROR_TOTAL_MD(
            INGESTION_CLUSTER_LINK_DELETION_ERROR,
            INGESTION_CLUSTER_LINK_DELETION_ERROR + "-total",
            METRIC_GROUP,
            "Number of cluster link deletion error during ingestion transformation",
            CumulativeSum::new),
    INGESTION_ENVIRONMENT_CREATION_RATE_MD(
            INGESTION_ENVIRONMENT_CREATION,
            INGESTION_ENVIRONMENT_CREATION + "-rate",
            METRIC_GROUP,
            "Rate of environment creation during ingestion transformation",
            Rate::new),
    INGESTION_ENVIRONMENT_CREATION_TOTAL_MD(
            INGESTION_ENVIRONMENT_CREATION,
            INGESTION_ENVIRONMENT_CREATION + "-total",
            METRIC_GROUP,
            "Number of environment creation during ingestion transformation",
            CumulativeSum::new),
    INGESTION_ENVIRONMENT_CREATION_ERROR_RATE_MD(
            INGESTION_ENVIRONMENT_CREATION_ERROR,
            INGESTION_ENVIRONMENT_CREATION_ERROR + "-rate",
            METRIC_GROUP,
            "Rate of environment creation error during ingestion transformation",
            Rate::new),
    INGESTION_ENVIRONMENT_CREATION_ERROR_TOTAL_MD(
            INGESTION_ENVIRONMENT_CREATION_ERROR,
            INGESTION_ENVIRONMENT_CREATION_ERROR + "-total",
            METRIC_GROUP,
            "Number of environment creation error during ingestion transformation",
            CumulativeSum::new),
    INGESTION_ENVIRONMENT_DELETION_RATE_MD(
            INGESTION_ENVIRONMENT_DELETION,
            INGESTION_ENVIRONMENT_DELETION + "-rate",
            METRIC_GROUP,
            "Rate of environment deletion during ingestion transformation",
            Rate::new),
    INGESTION_ENVIRONMENT_DELETION_TOTAL_MD(
            INGESTION_ENVIRONMENT_DELETION,
            INGESTION_ENVIRONMENT_DELETION + "-total",
            METRIC_GROUP,
            "Number of environment deletion during ingestion transformation",
            CumulativeSum::new),
    INGESTION_ENVIRONMENT_DELETION_ERROR_RATE_MD(
            INGESTION_ENVIRONMENT_DELETION_ERROR,
            INGESTION_ENVIRONMENT_DELETION_ERROR + "-rate",
            METRIC_GROUP,
            "Rate of environment deletion error during ingestion transformation",
            Rate::new),
    INGESTION_ENVIRONMENT_DELETION_ERROR_TOTAL_MD(
            INGESTION_ENVIRONMENT_DELETION_ERROR,
            INGESTION_ENVIRONMENT_DELETION_ERROR + "-total",
            METRIC_GROUP,
            "Number of environment deletion error during ingestion transformation",
            CumulativeSum::new),
    /**
     * Reconciliation counts: rate and total for cluster and for topic, each with an -error
     * counterpart.
     */
    RECONCILIATION_CLUSTER_RATE_MD(
            RECONCILIATION_CLUSTER,
            RECONCILIATION_CLUSTER + "-rate",
            METRIC_GROUP,
            "Rate of cluster reconciliation",
            Rate::new),
    RECONCILIATION_CLUSTER_TOTAL_MD(
            RECONCILIATION_CLUSTER,
            RECONCILIATION_CLUSTER + "-total",
            METRIC_GROUP,
            "Number of cluster reconciliation",
            CumulativeSum::new),
    RECONCILIATION_CLUSTER_ERROR_RATE_MD(
            RECONCILIATION_CLUSTER_ERROR,
            RECONCILIATION_CLUSTER_ERROR + "-rate",
            METRIC_GROUP,
            "Rate of cluster reconciliation error",
            Rate::new),
    RECONCILIATION_CLUSTER_ERROR_TOTAL_MD(
            RECONCILIATION_CLUSTER_ERROR,
            RECONCILIATION_CLUSTER_ERROR + "-total",
            METRIC_GROUP,
            "Number of cluster reconciliation error",
            CumulativeSum::new),
    RECONCILIATION_TOPIC_RATE_MD(
            RECONCILIATION_TOPIC,
            RECONCILIATION_TOPIC + "-rate",
            METRIC_GROUP,
            "Rate of topic reconciliation",
            Rate::new),
    RECONCILIATION_TOPIC_TOTAL_MD(
            RECONCILIATION_TOPIC,
            RECONCILIATION_TOPIC + "-total",
            METRIC_GROUP,
            "Number of topic reconciliation",
            CumulativeSum::new),
    RECONCILIATION_TOPIC_ERROR_RATE_MD(
            RECONCILIATION_TOPIC_ERROR,
            RECONCILIATION_TOPIC_ERROR + "-rate",
            METRIC_GROUP,
            "Rate of topic reconciliation error",
            Rate::new),
    RECONCILIATION_TOPIC_ERROR_TOTAL_MD(
            RECONCILIATION_TOPIC_ERROR,
            RECONCILIATION_TOPIC_ERROR + "-total",
            METRIC_GROUP,
            "Number of topic reconciliation error",
            CumulativeSum::new),
    /**
     * Reconciliation timing pairs, fed by recordReconciliationClusterTime and
     * recordReconciliationTopicTime.
     */
    RECONCILIATION_CLUSTER_TIME_LATENCY_AVG_MD(
            RECONCILIATION_CLUSTER_TIME,
            RECONCILIATION_CLUSTER_TIME + LATENCY_AVG,
            METRIC_GROUP,
            "Cluster reconciliation average latency in ms",
            Avg::new),
    RECONCILIATION_CLUSTER_TIME_LATENCY_P99_MD(
            RECONCILIATION_CLUSTER_TIME,
            RECONCILIATION_CLUSTER_TIME + LATENCY_P99,
            METRIC_GROUP,
            "Cluster reconciliation 99th percentile latency in ms",
            null,
            99),
    RECONCILIATION_TOPIC_TIME_LATENCY_AVG_MD(
            RECONCILIATION_TOPIC_TIME,
            RECONCILIATION_TOPIC_TIME + LATENCY_AVG,
            METRIC_GROUP,
            "Topic reconciliation average latency in ms",
            Avg::new),
    /**
     * Last constant. A descriptor added anywhere in the enum is picked up by the static lookup
     * without further registration, but it is only reached through a prefix that some recorder
     * passes.
     */
    RECONCILIATION_TOPIC_TIME_LATENCY_P99_MD(
            RECONCILIATION_TOPIC_TIME,
            RECONCILIATION_TOPIC_TIME + LATENCY_P99,
            METRIC_GROUP,
            "Topic reconciliation 99th percentile latency in ms",
            null,
            99);

    /**
     * Key under which the descriptor is grouped in lookup. Every Kafka sensor name built from the
     * descriptor starts with it.
     */
    public final String sensorPrefix;
    /**
     * Kafka metric name. It is what distinguishes descriptors that share a prefix.
     */
    public final String metricName;
    public final String group;
    public final String description;
    /**
     * Creates a new stat for each sensor, so sensors never share stat state. It is null for
     * percentile descriptors.
     */
    public final Supplier<MeasurableStat> statSupplier;
    /**
     * 0 for ordinary stats. A positive value, 99 in every case here, selects the Percentiles
     * branch in MetricSensor.
     */
    public final double percentile;

      // maps sensor prefixes to their descriptors
    private static final ListMultimap<String, MetricDescriptor> lookup;

    static {
      // Filled once at class initialization in declaration order, since EnumSet iterates by
      // ordinal. So get() returns, for example, [rate, total] for an ingestion prefix.
      lookup = ArrayListMultimap.create();
      for (MetricDescriptor md : EnumSet.allOf(MetricDescriptor.class)) {
        lookup.put(md.sensorPrefix, md);
      }
    }


    /**
     * Used for single-stat gauges and counters whose metric name is also the sensor prefix; the
     * percentile is 0.
     */
    MetricDescriptor(
            String metricName,
            String group,
            String description,
            Supplier<MeasurableStat> statSupplier
    ) {
      this.sensorPrefix = metricName;
      this.metricName = metricName;
      this.group = group;
      this.description = description;
      this.statSupplier = statSupplier;
      this.percentile = 0.0d;
    }

    /**
     * Descriptor with a separate metric name but no percentile. It delegates with a percentile of
     * 0.
     */
    MetricDescriptor(
            String sensorPrefix,
            String metricName,
            String group,
            String description,
            Supplier<MeasurableStat> statSupplier
    ) {
      this(sensorPrefix, metricName, group, description, statSupplier, 0.0d);
    }

    /**
     * Full form. The latency P99 descriptors use it with a null supplier and a percentile of 99.
     */
    MetricDescriptor(
            String sensorPrefix,
            String metricName,
            String group,
            String description,
            Supplier<MeasurableStat> statSupplier,
            double percentile
    ) {
      this.sensorPrefix = sensorPrefix;
      this.metricName = metricName;
      this.group = group;
      this.description = description;
      this.statSupplier = statSupplier;
      this.percentile = percentile;
    }

    /**
     * Returns every descriptor for a prefix, or an empty list when none match. The name is
     * lowercased with Locale.ROOT before the lookup, so only lowercase prefixes can match.
     */
    public static List<MetricDescriptor> get(String name) {
      return lookup.get(name.toLowerCase(Locale.ROOT));
    }
  }
}
