/*
 * Turns Kafka Streams records carrying CloudEvents into catalog entities for topics, cluster
 * links, logical Kafka clusters, connectors, pipelines and environments, and writes them through
 * MetadataRegistry. process(Record) checks the record, reads the tenant from a header and the
 * event time, decodes a MetadataChange, sorts its events by metadata case and dispatches on the
 * operation: create, update and snapshot upsert entities, while delete and purge remove them or
 * mark them deprecated. Every handler shares entityTimeCache, which holds the last event second
 * per qualified name so that an older event for the same entity is skipped. Snapshot records can
 * also run paged reconciliation, tracked in reconciliationCache, which marks catalog topics or
 * clusters missing from a complete snapshot as deprecated. Referenced entities not yet in the
 * catalog are first created as placeholders so that relationships have a target.
 */
package io.confluent.catalog.ingestion.event;

import static io.confluent.catalog.model.ModelConstants.ENTITY_CF_ENVIRONMENT;
import static io.confluent.catalog.model.ModelConstants.ENTITY_CN_CONNECTOR;
import static io.confluent.catalog.model.ModelConstants.ENTITY_KAFKA_CLUSTER_LINK;
import static io.confluent.catalog.model.ModelConstants.ENTITY_KAFKA_LOGICAL_CLUSTER;
import static io.confluent.catalog.model.ModelConstants.ENTITY_KAFKA_TOPIC;
import static io.confluent.catalog.model.ModelConstants.ENTITY_KSQL_LOGICAL_CLUSTER;
import static io.confluent.catalog.model.ModelConstants.ENTITY_KSQL_QUERY;
import static io.confluent.catalog.model.ModelConstants.ENTITY_KSQL_STREAM;
import static io.confluent.catalog.model.ModelConstants.ENTITY_KSQL_TABLE;
import static io.confluent.catalog.model.ModelConstants.ENTITY_PL_PIPELINE;
import static io.confluent.catalog.model.ModelConstants.UNIX_ZERO_EPOCH;
import static io.confluent.catalog.storage.MetadataRegistry.toRelatedObjectIdWithUniqAttr;

import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;

import com.google.protobuf.util.Timestamps;

import io.cloudevents.CloudEvent;
import io.cloudevents.CloudEventData;
import io.confluent.catalog.DataCatalogConfig;
import io.confluent.catalog.ingestion.ReconciliationCache;
import io.confluent.catalog.ingestion.ReconciliationCache.ReconciliationCacheKey;
import io.confluent.catalog.metrics.MetricsManager;
import io.confluent.catalog.storage.MetadataRegistry;
import io.confluent.catalog.util.QualifiedNameGenerator;
import io.confluent.protobuf.events.catalog.v1.ClusterLinkMetadata;
import io.confluent.protobuf.events.catalog.v1.ConnectMetadata;
import io.confluent.protobuf.events.catalog.v1.EnvironmentMetadata;
import io.confluent.protobuf.events.catalog.v1.LogicalClusterMetadata;
import io.confluent.protobuf.events.catalog.v1.MetadataChange;
import io.confluent.protobuf.events.catalog.v1.MetadataEvent;
import io.confluent.protobuf.events.catalog.v1.OpType;
import io.confluent.protobuf.events.catalog.v1.PipelineMetadata;
import io.confluent.protobuf.events.catalog.v1.TopicMetadata;
import io.confluent.rest.RestConfigException;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.atlas.RequestContext;
import org.apache.atlas.exception.AtlasBaseException;
import org.apache.atlas.model.instance.AtlasEntity;
import org.apache.atlas.model.instance.AtlasEntityHeader;
import org.apache.kafka.common.header.Header;
import org.apache.kafka.common.header.Headers;
import org.apache.kafka.streams.processor.api.Record;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * All catalog writes go through metadataRegistry, and metricsManager counts successes and errors
 * per entity kind. The only state kept between records is the two caches.
 */
public class EventProcessor {

  private static final Logger log = LoggerFactory.getLogger(EventProcessor.class);

  /**
   * Header whose UTF-8 value becomes the tenant of every entity written from the record. A record
   * without it is counted as a transform error and dropped.
   */
  public static final String LSRC_HEADER = "_lsrc";

  /**
   * Header holding a boolean string that asks for reconciliation. The page headers below are read
   * only when it parses as true and the matching feature flag is on.
   */
  public static final String RECONCILIATION_HEADER = "ce_reconciliation";
  /**
   * Page headers hold decimal integers read with Integer.parseInt. Pages are numbered from zero,
   * so with a total of 3 the last page is number 2.
   */
  public static final String PAGE_NUMBER_HEADER = "ce_page";
  public static final String TOTAL_PAGE_HEADER = "ce_total";
  /**
   * Boolean alternative to the total. Topic reconciliation accepts either this header or the total
   * page header, while cluster reconciliation requires the total.
   */
  public static final String LAST_PAGE_HEADER = "ce_lastpage";

  /**
   * Feature flags read once at construction. With a flag off, the reconciliation header is ignored
   * for that entity kind even when it is true.
   */
  private final boolean isReconciliationClusterEnabled;
  private final boolean isReconciliationTopicEnabled;

  private final MetadataRegistry metadataRegistry;
  private final MetricsManager metricsManager;
  /**
   * Turns the CloudEvent payload bytes into a MetadataChange.
   */
  private final EventDeserializer eventDeserializer = new EventDeserializer();
  /**
   * Last event time per qualified name, in epoch seconds. Entries are evicted by size or once the
   * configured TTL has passed since their last write, so an out-of-order event is caught only
   * while the newer time is still cached.
   */
  private final Cache<String, Long> entityTimeCache;

  /**
   * For each snapshot key, holds the page numbers and entity names collected so far. The entry is
   * invalidated once the last page is handled or a page number repeats.
   */
  private final ReconciliationCache reconciliationCache;

  /**
   * Reads all cache sizes, TTLs and reconciliation flags from the registry's configuration, so the
   * caches are bounded and timed as that configuration says.
   */
  public EventProcessor(MetadataRegistry metadataRegistry, MetricsManager metricsManager) {
    try {
      this.metadataRegistry = metadataRegistry;
      this.metricsManager = metricsManager;
      // Settings are rebuilt from the registry's original properties, so the processor reads its
      // ingestion and reconciliation options from the same source as the registry.
      DataCatalogConfig dataCatalogConfig
          = new DataCatalogConfig(metadataRegistry.config().originalProperties());
      this.isReconciliationClusterEnabled = dataCatalogConfig.isCatalogReconciliationClusterEnabled();
      this.isReconciliationTopicEnabled = dataCatalogConfig.isCatalogReconciliationTopicEnabled();
      // Bounded by entry count and expired by time since write. A looked-up time can therefore
      // disappear, and an event arriving after that is never treated as stale.
      this.entityTimeCache = Caffeine.newBuilder()
          .maximumSize(dataCatalogConfig.getCatalogIngestorCacheMaxSize())
          .expireAfterWrite(Duration.ofSeconds(dataCatalogConfig.getCatalogIngestorCacheTtlSec())).build();
      // Reconciliation state has its own size and TTL, so a snapshot whose pages arrive too far
      // apart can lose earlier pages before the last page is checked.
      this.reconciliationCache = new ReconciliationCache(
          dataCatalogConfig.getCatalogReconciliationCacheMaxSize(),
          dataCatalogConfig.getCatalogReconciliationCacheTtlSec()
      );
    } catch (RestConfigException e) {
      // A bad configuration value becomes an unchecked exception, so construction fails and no
      // processor is left with unset final fields.
      throw new IllegalArgumentException("Could not instantiate EventProcessor", e);
    }
  }

  /**
   * Entry point for one record. The steps run in order: wait for the registry, reject a missing
   * payload, record pipeline latency, decode, resolve the tenant, dispatch. A check failure counts
   * one transform error and returns without throwing, so the stream keeps running. Exceptions from
   * dispatch are caught and counted the same way.
   */
  public void process(Record<String, CloudEvent> record) {
    try {
      // Blocks until the registry has finished initialising, so no entity is written before it is
      // ready. An interrupt only ends the wait, and processing then carries on.
      metadataRegistry.waitForInit();
    } catch (InterruptedException e) {
      // do nothing
    }
    final String id = record.key();
    final CloudEvent cloudEvent = record.value();
    final CloudEventData data = cloudEvent.getData();
    if (data == null) {
      metricsManager.recordIngestionTransformError(1);
      log.error("Missing data in cloud event");
      return;
    }

    // newTime is the CloudEvent time in epoch seconds, or null when the event has no time. It is
    // passed to every handler for the staleness check.
    Long newTime = getTimestamp(cloudEvent);
    // Latency is the number of whole seconds between the event time and now. For example, an event
    // at second 1,000,000 handled at 1,000,012 records 12. A time of zero is treated as unset and
    // skipped.
    if (newTime != null && newTime != 0) {
      long currentTime = System.currentTimeMillis()/1000;
      metricsManager.recordIngestionEventsPipelineTime(currentTime - newTime);
    }

    Headers headers = record.headers();

    // The payload is decoded before the tenant header is checked, so a record missing that header
    // is still decoded.
    final MetadataChange metadataEntry = eventDeserializer.deserialize(null, data.toBytes());
    final Header lsrcHeader = headers.lastHeader(LSRC_HEADER);
    if (lsrcHeader == null) {
      metricsManager.recordIngestionTransformError(1);
      log.error("Could not find lsrc for record with key " + id);
      return;
    }
    // Header bytes are decoded as UTF-8. lastHeader picks the newest value if the header repeats.
    final String tenant = new String(lsrcHeader.value(), StandardCharsets.UTF_8);

    // source is passed on as the cluster id: topic and cluster-link handlers put it into qualified
    // names, and topic reconciliation uses it as the cluster whose topics are compared.
    final String source = metadataEntry.getSource();
    final OpType op = metadataEntry.getOp();

    List<MetadataEvent> events = metadataEntry.getEventsList();

    try {
      process(tenant, source, op, newTime, events, headers);
    } catch (Exception e) {
      metricsManager.recordIngestionTransformError(1);
      log.error("Error during event processing", e);
    } finally {
      // Cleared in finally so that request state from this record is not seen by the next one,
      // whether dispatch succeeded or threw.
      RequestContext.clear();
    }
  }

  /**
   * Dispatches by operation. CREATE and UPDATE share one upsert path, and DELETE and PURGE share
   * one removal path. An unrecognised operation is only logged, and the record is otherwise
   * ignored.
   */
  private void process(String tenant, String source, OpType opType, Long newTime,
                       List<MetadataEvent> events, Headers headers) {

    // Events are sorted once, so each handler takes its own kind by case number without scanning
    // the event list again.
    List<List<MetadataEvent>> eventsList = getEventsList(events);

    switch (opType) {
      case CREATE:
      case UPDATE:
        createOrUpdateMetadata(tenant, source, eventsList, newTime);
        break;
      case SNAPSHOT:
        processSnapshot(tenant, source, eventsList, newTime, headers);
        break;
      case DELETE:
      case PURGE:
        deleteMetadata(tenant, source, eventsList, newTime);
        break;
      default:
        log.warn("Unrecognized opType {}", opType);
    }
  }

  /**
   * Returns one list per MetadataCase value, indexed by the case's proto number; a topic event,
   * for example, lands at index TOPIC_METADATA.getNumber(). This needs every case number to be
   * below the count of cases. An event with no metadata set goes to its own bucket, which no
   * handler reads.
   */
  private List<List<MetadataEvent>> getEventsList(List<MetadataEvent> events) {
    List<List<MetadataEvent>> eventsList = new ArrayList<>();
    for (MetadataEvent.MetadataCase metadataCase : MetadataEvent.MetadataCase.values()) {
      eventsList.add(new ArrayList<>());
    }

    for (MetadataEvent e : events) {
      int metadataType = e.getMetadataCase().getNumber();
      eventsList.get(metadataType).add(e);
    }

    return eventsList;
  }

  /**
   * True only when cluster reconciliation is enabled in configuration and the record's
   * reconciliation header parses as true. Boolean.parseBoolean treats any value other than a
   * case-insensitive "true" as false.
   */
  private boolean isReconciliationCluster(Headers headers) {

    if (!isReconciliationClusterEnabled) {
      return false;
    }

    Header isReconciliationHeader = headers.lastHeader(RECONCILIATION_HEADER);
    return (isReconciliationHeader != null)
        && Boolean.parseBoolean(new String(isReconciliationHeader.value(), StandardCharsets.UTF_8));
  }

  /**
   * Same header test as isReconciliationCluster but gated by the topic flag, so the two kinds can
   * be switched on independently.
   */
  private boolean isReconciliationTopic(Headers headers) {

    if (!isReconciliationTopicEnabled) {
      return false;
    }

    Header isReconciliationHeader = headers.lastHeader(RECONCILIATION_HEADER);
    return (isReconciliationHeader != null)
        && Boolean.parseBoolean(new String(isReconciliationHeader.value(), StandardCharsets.UTF_8));
  }

  /**
   * Handles a SNAPSHOT record. Each kind is upserted exactly as CREATE does it, and reconciliation
   * runs afterwards when requested. Upserts come first so that the entities on this page are
   * present and current before the catalog is compared with the snapshot.
   */
  private void processSnapshot(String tenant, String source, List<List<MetadataEvent>> events,
                               Long newTime, Headers headers) {

    List<TopicMetadata> topicMetadataList =
        events.get(MetadataEvent.MetadataCase.TOPIC_METADATA.getNumber()).stream()
            .map(MetadataEvent::getTopicMetadata)
            .collect(Collectors.toList());
    if (topicMetadataList.size() > 0) {
      createOrUpdateTopicMetadata(tenant, source, topicMetadataList, newTime);
    }

    List<ClusterLinkMetadata> clusterLinkMetadataList =
        events.get(MetadataEvent.MetadataCase.CLUSTER_LINK_METADATA.getNumber()).stream()
            .map(MetadataEvent::getClusterLinkMetadata)
            .collect(Collectors.toList());
    if (clusterLinkMetadataList.size() > 0) {
      createOrUpdateClusterLinkMetadata(tenant, source, clusterLinkMetadataList, newTime);
    }

    List<LogicalClusterMetadata> logicalClusterMetadataList =
        events.get(MetadataEvent.MetadataCase.LOGICAL_CLUSTER_METADATA.getNumber()).stream()
            .map(MetadataEvent::getLogicalClusterMetadata)
            .collect(Collectors.toList());
    if (logicalClusterMetadataList.size() > 0) {
      createOrUpdateLogicalClusterMetadata(tenant, logicalClusterMetadataList, newTime);

      // Cluster reconciliation sits inside the non-empty cluster check, so a snapshot page with no
      // logical clusters never adds to the cluster page count.
      if (isReconciliationCluster(headers)) {
        reconcileLogicalClusterMetadata(tenant, logicalClusterMetadataList, newTime, headers);
      }
    }

    List<ConnectMetadata> connectMetadataList =
        events.get(MetadataEvent.MetadataCase.CONNECT_METADATA.getNumber()).stream()
            .map(MetadataEvent::getConnectMetadata)
            .collect(Collectors.toList());
    if (connectMetadataList.size() > 0) {
      createOrUpdateConnectMetadata(tenant, connectMetadataList, newTime);
    }

    List<PipelineMetadata> pipelineMetadataList =
        events.get(MetadataEvent.MetadataCase.PIPELINE_METADATA.getNumber()).stream()
            .map(MetadataEvent::getPipelineMetadata)
            .collect(Collectors.toList());
    if (pipelineMetadataList.size() > 0) {
      createOrUpdatePipelineMetadata(tenant, pipelineMetadataList, newTime);
    }

    List<EnvironmentMetadata> environmentMetadataList =
        events.get(MetadataEvent.MetadataCase.ENVIRONMENT_METADATA.getNumber()).stream()
            .map(MetadataEvent::getEnvironmentMetadata)
            .collect(Collectors.toList());
    if (environmentMetadataList.size() > 0) {
      createOrUpdateEnvironmentMetadata(tenant, environmentMetadataList, newTime);
    }

    // Topic reconciliation also runs for a page that holds only cluster links. Such a page records
    // its page number but adds no topic names, which keeps the page count complete.
    if ((topicMetadataList.size() > 0 || clusterLinkMetadataList.size() > 0)
        && isReconciliationTopic(headers)) {
      reconcileTopicMetadata(tenant, source, topicMetadataList, newTime, headers);
    }
  }

  /**
   * Adds one page of a topic snapshot for a tenant and cluster and, on the last page, deprecates
   * catalog topics missing from the snapshot. The order matters: the page number is recorded
   * first, a duplicate aborts the whole snapshot, names are added next, and last-page detection
   * then decides whether the collected set is complete.
   */
  private void reconcileTopicMetadata(String tenant, String logicalKafkaClusterId,
      List<TopicMetadata> topicMetadataList, Long newTime, Headers headers) {

    Header totalPageHeader = headers.lastHeader(TOTAL_PAGE_HEADER);
    Header pageNumberHeader = headers.lastHeader(PAGE_NUMBER_HEADER);
    Header isLastPageHeader = headers.lastHeader(LAST_PAGE_HEADER);

    // A page needs its page number plus either the last-page flag or the total. Without them the
    // page cannot be placed, so it is dropped and the cache is left untouched.
    if ((isLastPageHeader == null && totalPageHeader == null) || pageNumberHeader == null) {
      log.error(String.format(
          "Reconcile topic metadata, headers missing, tenant %s", tenant));
      return;
    }

    // A non-numeric header throws NumberFormatException, which reaches process and is counted as a
    // transform error.
    int pageNumber =
        Integer.parseInt(new String(pageNumberHeader.value(), StandardCharsets.UTF_8));

    ReconciliationCacheKey cacheKey = new ReconciliationCacheKey(
        tenant, logicalKafkaClusterId, ENTITY_KAFKA_TOPIC);
    Set<Integer> pageNumberSet = reconciliationCache.getOrDefault(cacheKey).getPageNumbers();
    // A repeated page number means the snapshot overlaps or is being resent. The collected state
    // is discarded and this page ignored, so the next snapshot starts from an empty entry.
    if (!pageNumberSet.add(pageNumber)) {
      log.warn(String.format(
          "Reconcile topic metadata, receive same page numbers %d from %s", pageNumber, cacheKey));
      reconciliationCache.invalidate(cacheKey);
      return;
    }
    Set<String> allTopicsInSnapshot = reconciliationCache.getOrDefault(cacheKey).getEntities();
    for (TopicMetadata topicMetadata : topicMetadataList) {
      allTopicsInSnapshot.add(topicMetadata.getTopicName());
    }

    // An explicit flag wins when present. Otherwise the page is last when its number equals the
    // total minus one; a total of 3, for example, makes page 2 the last.
    boolean isLastPage = false;
    if (isLastPageHeader != null) {
      isLastPage = Boolean.parseBoolean(
          new String(isLastPageHeader.value(), StandardCharsets.UTF_8));
    } else {
      int totalPage = Integer.parseInt(new String(totalPageHeader.value(), StandardCharsets.UTF_8));
      isLastPage = (totalPage - 1) == pageNumber;
    }

    if (isLastPage) {
      // Pages start at zero and duplicates were rejected, so on last page n exactly n+1 distinct
      // pages means none went missing. Pages 0, 1 and 2 give a size of 3 on page 2, and
      // reconciliation runs. If page 1 never arrived, the size is 2 and only a warning is logged.
      if (pageNumberSet.size() != (pageNumber + 1)) {
        log.warn(String.format(
            "Reconcile topic metadata, do not receive all pages" + "from %s", cacheKey));
      } else {
        searchAndDeprecateExtraTopics(tenant, logicalKafkaClusterId, allTopicsInSnapshot, newTime);
      }
      // Cleared whether or not reconciliation ran, so a partial snapshot never carries over into
      // the next one.
      reconciliationCache.invalidate(cacheKey);
    }
  }

  /**
   * Deprecates topics stored under the tenant and cluster prefix whose names are not in the
   * snapshot. A topic is skipped if it is in the snapshot, if a newer event for it is cached, or
   * if it is already deprecated. A failed or null search ends the run with a log entry and records
   * no timing metric.
   */
  private void searchAndDeprecateExtraTopics(String tenant, String logicalKafkaClusterId,
      Set<String> allTopicsInSnapshot, Long newTime) {
    Long startTimeMs = System.currentTimeMillis();
    // Only these attributes are fetched for each hit. name is matched against the snapshot, and
    // deprecatedTime shows whether the topic is already deprecated.
    final Set<String> attributes = new HashSet<>();
    attributes.add("tenant");
    attributes.add("name");
    attributes.add("deprecatedTime");
    String qualifiedNamePrefix = QualifiedNameGenerator.getQualifiedName(
        tenant, logicalKafkaClusterId);

    List<AtlasEntityHeader> result = null;
    try {
      result = metadataRegistry.searchEntityByQualifiedNamePrefix(
          ENTITY_KAFKA_TOPIC, qualifiedNamePrefix, attributes
      );
    } catch (AtlasBaseException e) {
      log.error(String.format(
          "Reconcile topic metadata, error searching, qualifiedNamePrefix %s", qualifiedNamePrefix),
          e);
    }
    if (result == null) {
      log.warn(String.format("Reconcile topic metadata, search topics return null, "
          + "qualifiedNamePrefix %s", qualifiedNamePrefix));
      return;
    }

    int count = 0;
    for (AtlasEntityHeader topicHeader : result) {
      // Matching uses the exact topic name, so names that differ only in case count as different
      // topics.
      String topicName = topicHeader.getAttribute("name").toString();
      if (allTopicsInSnapshot.contains(topicName)) {
        continue;
      }

      final String topicQualifiedName = QualifiedNameGenerator.getQualifiedName(
          tenant, logicalKafkaClusterId, topicName
      );

      // Same staleness rule as ingestion: the snapshot time must not be older than the last event
      // applied to the topic. A topic created by an event at second 1,700 is therefore kept when
      // the snapshot is from second 1,699.
      final Long oldTime = entityTimeCache.getIfPresent(topicQualifiedName);
      if (oldTime != null && newTime != null && newTime < oldTime) {
        final Instant instant = Instant.ofEpochSecond(newTime);
        log.warn(String.format(
            "Reconcile topic metadata, discarding event with time %s", instant
        ));
        continue;
      }

      final Object oldDeprecatedTimeObj = topicHeader.getAttribute("deprecatedTime");
      if (oldDeprecatedTimeObj != null) {
        Date oldDeprecatedTime = metadataRegistry.getDeprecatedTime(oldDeprecatedTimeObj);
        // UNIX_ZERO_EPOCH marks an active entity. Any other stored date means the topic is already
        // deprecated, and that date is kept.
        if (oldDeprecatedTime != null && !oldDeprecatedTime.equals(UNIX_ZERO_EPOCH)) {
          log.debug("Reconcile topic metadata, topic was already deprecated");
          continue;
        }
      }
      // count includes topics whose update later fails, so it counts candidates, while the
      // reconciliation metric below counts only successful updates.
      count++;

      try {
        final AtlasEntity newEntity = new AtlasEntity(ENTITY_KAFKA_TOPIC);
        // The deprecation time is the current wall clock cut to whole seconds, not the snapshot
        // time.
        final Date deprecatedTime = new Date(Instant.now().getEpochSecond() * 1000);

        newEntity.setAttribute("qualifiedName", topicQualifiedName);
        newEntity.setAttribute("deprecatedTime", deprecatedTime);

        // The entity passed to the partial update carries only qualifiedName and deprecatedTime.
        metadataRegistry.partiallyUpdateEntity(tenant, new AtlasEntity.AtlasEntityWithExtInfo(newEntity));
        metricsManager.recordReconciliationTopic(1);
      } catch (AtlasBaseException e) {
        log.error(String.format(
            "Reconcile topic metadata, error deprecating topic entity, qualifiedNamePrefix %s",
            qualifiedNamePrefix), e);
        metricsManager.recordReconciliationTopicError(1);
      }

      // The time is cached even when the update failed, so older events for this topic are
      // discarded afterwards.
      if (newTime != null) {
        entityTimeCache.put(topicQualifiedName, newTime);
      }
    }
    log.info(String.format("Reconcile topic metadata, time cost %d ms, topic number in catalog %d, "
            + "in snapshot %d, extra number %d, qualifiedNamePrefix %s",
        System.currentTimeMillis() - startTimeMs, result.size(), allTopicsInSnapshot.size(),
        count, qualifiedNamePrefix));
    metricsManager.recordReconciliationTopicTime(System.currentTimeMillis() - startTimeMs);
  }

  /**
   * Cluster counterpart of reconcileTopicMetadata, covering all of a tenant's logical clusters. It
   * needs both the total and the page number header and has no last-page flag. Otherwise the
   * duplicate and completeness rules are the same: with a total of 2, pages 0 and 1 trigger
   * searchAndDeprecateExtraClusters when page 1 arrives.
   */
  private void reconcileLogicalClusterMetadata(String tenant,
      List<LogicalClusterMetadata> logicalClusterMetadataList, Long newTime, Headers headers) {

    Header totalPageHeader = headers.lastHeader(TOTAL_PAGE_HEADER);
    Header pageNumberHeader = headers.lastHeader(PAGE_NUMBER_HEADER);

    if (totalPageHeader == null || pageNumberHeader == null) {
      log.error(String.format(
          "Reconcile cluster metadata, headers missing, tenant %s", tenant));
      return;
    }

    int pageNumber =
        Integer.parseInt(new String(pageNumberHeader.value(), StandardCharsets.UTF_8));

    // Keyed by tenant and the logical-cluster entity type, because clusters are reconciled across
    // the whole tenant rather than per source cluster.
    ReconciliationCacheKey cacheKey = new ReconciliationCacheKey(
        tenant, "", ENTITY_KAFKA_LOGICAL_CLUSTER);
    Set<Integer> pageNumberSet = reconciliationCache.getOrDefault(cacheKey).getPageNumbers();
    if (!pageNumberSet.add(pageNumber)) {
      log.warn(String.format(
          "Reconcile cluster metadata, receive same page numbers %d from %s",
          pageNumber, cacheKey));
      reconciliationCache.invalidate(cacheKey);
      return;
    }
    Set<String> allClustersInSnapshot = reconciliationCache.getOrDefault(cacheKey).getEntities();
    for (LogicalClusterMetadata logicalClusterMetadata : logicalClusterMetadataList) {
      // Clusters are compared by cluster id, which matches the id attribute read back from the
      // catalog.
      allClustersInSnapshot.add(logicalClusterMetadata.getClusterId());
    }

    int totalPage = Integer.parseInt(new String(totalPageHeader.value(), StandardCharsets.UTF_8));

    if ((totalPage - 1) == pageNumber) {
      if (pageNumberSet.size() != (pageNumber + 1)) {
        log.warn(String.format(
            "Reconcile cluster metadata, do not receive all pages"
                + " from %s", cacheKey));
      } else {
        searchAndDeprecateExtraClusters(tenant, allClustersInSnapshot, newTime);
      }
      reconciliationCache.invalidate(cacheKey);
    }
  }

  /**
   * Deprecates the tenant's logical clusters that are absent from a complete snapshot, using the
   * same skip rules as topics. Each deprecated cluster also has all its topics deprecated with the
   * same timestamp, so the cluster and its topics share one deprecation time.
   */
  private void searchAndDeprecateExtraClusters(String tenant,
      Set<String> allClustersInSnapshot, Long newTime) {

    Long startTimeMs = System.currentTimeMillis();
    final Set<String> attributes = new HashSet<>();
    attributes.add("tenant");
    attributes.add("id");
    attributes.add("deprecatedTime");
    // The prefix is the tenant alone, so every logical cluster of the tenant is a candidate.
    String qualifiedNamePrefix = QualifiedNameGenerator.getQualifiedName(tenant);

    List<AtlasEntityHeader> result = null;
    try {
      result = metadataRegistry.searchEntityByQualifiedNamePrefix(
          ENTITY_KAFKA_LOGICAL_CLUSTER, qualifiedNamePrefix, attributes
      );
    } catch (AtlasBaseException e) {
      log.error(String.format(
          "Reconcile cluster metadata, error searching, qualifiedNamePrefix %s", qualifiedNamePrefix),
          e);
    }
    if (result == null) {
      log.warn(String.format("Reconcile cluster metadata, search return null, "
          + "qualifiedNamePrefix %s", qualifiedNamePrefix));
      return;
    }

    int count = 0;
    for (AtlasEntityHeader clusterHeader : result) {
      String clusterId = clusterHeader.getAttribute("id").toString();
      if (allClustersInSnapshot.contains(clusterId)) {
        continue;
      }

      final String clusterQualifiedName = QualifiedNameGenerator.getQualifiedName(
          tenant, clusterId
      );

      final Long oldTime = entityTimeCache.getIfPresent(clusterQualifiedName);
      if (oldTime != null && newTime != null && newTime < oldTime) {
        final Instant instant = Instant.ofEpochSecond(newTime);
        log.warn("Reconcile cluster metadata, discarding event with time {}", instant);
        continue;
      }

      final Object oldDeprecatedTimeObj = clusterHeader.getAttribute("deprecatedTime");
      if (oldDeprecatedTimeObj != null) {
        Date oldDeprecatedTime = metadataRegistry.getDeprecatedTime(oldDeprecatedTimeObj);
        if (oldDeprecatedTime != null && !oldDeprecatedTime.equals(UNIX_ZERO_EPOCH)) {
          log.info(String.format("Reconcile cluster metadata, cluster %s was already deprecated",
              clusterId));
          continue;
        }
      }
      count++;

      try {
        final AtlasEntity newEntity = new AtlasEntity(ENTITY_KAFKA_LOGICAL_CLUSTER);
        final Date deprecatedTime = new Date(Instant.now().getEpochSecond() * 1000);

        newEntity.setAttribute("qualifiedName", clusterQualifiedName);
        newEntity.setAttribute("deprecatedTime", deprecatedTime);

        metadataRegistry.partiallyUpdateEntity(tenant, new AtlasEntity.AtlasEntityWithExtInfo(newEntity));
        // Runs only after the cluster update succeeded. deprecateAllTopics logs its own failures
        // and does not throw, so the cluster metric below is still recorded.
        deprecateAllTopics(tenant, clusterId, deprecatedTime);
        metricsManager.recordReconciliationCluster(1);
      } catch (AtlasBaseException e) {
        log.error(String.format(
            "Reconcile cluster metadata, error deprecating entity with clusterQualifiedName %s",
            clusterQualifiedName), e);
        metricsManager.recordReconciliationClusterError(1);
      }

      if (newTime != null) {
        entityTimeCache.put(clusterQualifiedName, newTime);
      }
    }
    log.info(String.format("Reconcile cluster metadata, time cost %d ms,"
            + " clusters number in catalog %d, in snapshot %d, extra number %d,"
            + " qualifiedNamePrefix %s",
        System.currentTimeMillis() - startTimeMs, result.size(), allClustersInSnapshot.size(),
        count, qualifiedNamePrefix));
    metricsManager.recordReconciliationClusterTime(System.currentTimeMillis() - startTimeMs);
  }

  /**
   * Marks every topic under the tenant and cluster prefix as deprecated at the given time, in one
   * batch. Each entity carries only qualifiedName and deprecatedTime, and newEntityHasChanges is
   * passed as the change test. Under that test a stored topic whose deprecatedTime already equals
   * the new one shows no change. Search and write failures are logged and never thrown.
   */
  private void deprecateAllTopics(String tenant, String clusterId, Date deprecatedTime) {
    final Set<String> attributes = new HashSet<>();
    attributes.add("tenant");
    attributes.add("name");

    String qualifiedNamePrefix = QualifiedNameGenerator.getQualifiedName(tenant, clusterId);

    List<AtlasEntityHeader> result = null;
    try {
      result =
          metadataRegistry.searchEntityByQualifiedNamePrefix(
              ENTITY_KAFKA_TOPIC, qualifiedNamePrefix, attributes
          );
    } catch (AtlasBaseException e) {
      log.error(
          String.format(
              "Error search topics in catalog with qualifiedNamePrefix %s",
              qualifiedNamePrefix
          ), e
      );
    }
    // A cluster with no topics is expected and only logged.
    if (result == null || result.size() == 0) {
      log.info(
          String.format(
              "No topics found when deprecating the lkc %s, tenant %s", clusterId, tenant
          )
      );
      return;
    }
    log.info(String.format("Deprecate topics, total number %d from lkc %s, tenant %s",
        result.size(), clusterId, tenant));

    List<AtlasEntity.AtlasEntityWithExtInfo> entities = new ArrayList<>();
    for (AtlasEntityHeader topicHeader : result) {
      String topicName = topicHeader.getAttribute("name").toString();
      String topicQualifiedName =
          QualifiedNameGenerator.getQualifiedName(
              tenant, clusterId, topicName
          );
      AtlasEntity newEntity = new AtlasEntity(ENTITY_KAFKA_TOPIC);
      newEntity.setAttribute("qualifiedName", topicQualifiedName);
      newEntity.setAttribute("deprecatedTime", deprecatedTime);
      entities.add(new AtlasEntity.AtlasEntityWithExtInfo(newEntity));
    }

    try {
      metadataRegistry.createOrUpdateEntities(tenant, entities, this::newEntityHasChanges);
    } catch (AtlasBaseException e) {
      log.error(String.format(
          "Cannot deprecate topics with lkc %s, tenant %s", clusterId, tenant
      ), e);
    }
  }

  /**
   * Reverse of deprecateAllTopics: sets deprecatedTime back to UNIX_ZERO_EPOCH, the active marker,
   * for every topic of the cluster. It is called when a deprecated cluster is seen again, so the
   * cluster's topics return with it.
   */
  private void activateAllTopics(String tenant, String clusterId) {
    final Set<String> attributes = new HashSet<>();
    attributes.add("tenant");
    attributes.add("name");

    String qualifiedNamePrefix = QualifiedNameGenerator.getQualifiedName(tenant, clusterId);

    List<AtlasEntityHeader> result = null;
    try {
      result =
          metadataRegistry.searchEntityByQualifiedNamePrefix(
              ENTITY_KAFKA_TOPIC, qualifiedNamePrefix, attributes
          );
    } catch (AtlasBaseException e) {
      log.error(
          String.format(
              "Error search topics in catalog with qualifiedNamePrefix %s",
              qualifiedNamePrefix
          ), e
      );
    }
    if (result == null || result.size() == 0) {
      log.info(
          String.format(
              "No topics found when activating the lkc %s, tenant %s", clusterId, tenant
          )
      );
      return;
    }

    log.info(String.format("Activate topics, total number %d from lkc %s, tenant %s",
        result.size(), clusterId, tenant));

    List<AtlasEntity.AtlasEntityWithExtInfo> entities = new ArrayList<>();
    for (AtlasEntityHeader topicHeader : result) {
      String topicName = topicHeader.getAttribute("name").toString();
      String topicQualifiedName =
          QualifiedNameGenerator.getQualifiedName(
              tenant, clusterId, topicName
          );
      AtlasEntity newEntity = new AtlasEntity(ENTITY_KAFKA_TOPIC);
      newEntity.setAttribute("qualifiedName", topicQualifiedName);
      newEntity.setAttribute("deprecatedTime", UNIX_ZERO_EPOCH);
      entities.add(new AtlasEntity.AtlasEntityWithExtInfo(newEntity));
    }

    try {
      metadataRegistry.createOrUpdateEntities(tenant, entities, this::newEntityHasChanges);
    } catch (AtlasBaseException e) {
      log.error(String.format(
          "Cannot activate topics with lkc %s, tenant %s", clusterId, tenant
      ), e);
    }
  }

  /**
   * Returns the event time in whole epoch seconds, counting the offset and dropping fractions of a
   * second, or null when the event has no time.
   */
  private Long getTimestamp(CloudEvent cloudEvent) {
    final OffsetDateTime time = cloudEvent.getTime();
    return time != null ? time.toEpochSecond() : null;
  }

  /**
   * Upsert path for CREATE and UPDATE. Each kind is handled only when its bucket is non-empty, in
   * a fixed order: topics, cluster links, logical clusters, connectors, pipelines, environments.
   * The topic and cluster-link handlers take source as the cluster id, while the others read
   * cluster ids from the metadata itself.
   */
  private void createOrUpdateMetadata(String tenant, String source, List<List<MetadataEvent>> events, Long newTime) {
    List<TopicMetadata> topicMetadataList =
        events.get(MetadataEvent.MetadataCase.TOPIC_METADATA.getNumber()).stream()
        .map(MetadataEvent::getTopicMetadata)
        .collect(Collectors.toList());
    if (topicMetadataList.size() > 0) {
      createOrUpdateTopicMetadata(tenant, source, topicMetadataList, newTime);
    }

    List<ClusterLinkMetadata> clusterLinkMetadataList =
        events.get(MetadataEvent.MetadataCase.CLUSTER_LINK_METADATA.getNumber()).stream()
        .map(MetadataEvent::getClusterLinkMetadata)
        .collect(Collectors.toList());
    if (clusterLinkMetadataList.size() > 0) {
      createOrUpdateClusterLinkMetadata(tenant, source, clusterLinkMetadataList, newTime);
    }

    List<LogicalClusterMetadata> logicalClusterMetadataList =
        events.get(MetadataEvent.MetadataCase.LOGICAL_CLUSTER_METADATA.getNumber()).stream()
        .map(MetadataEvent::getLogicalClusterMetadata)
        .collect(Collectors.toList());
    if (logicalClusterMetadataList.size() > 0) {
      createOrUpdateLogicalClusterMetadata(tenant, logicalClusterMetadataList, newTime);
    }

    List<ConnectMetadata> connectMetadataList =
        events.get(MetadataEvent.MetadataCase.CONNECT_METADATA.getNumber()).stream()
        .map(MetadataEvent::getConnectMetadata)
        .collect(Collectors.toList());
    if (connectMetadataList.size() > 0) {
      createOrUpdateConnectMetadata(tenant, connectMetadataList, newTime);
    }

    List<PipelineMetadata> pipelineMetadataList =
        events.get(MetadataEvent.MetadataCase.PIPELINE_METADATA.getNumber()).stream()
        .map(MetadataEvent::getPipelineMetadata)
        .collect(Collectors.toList());
    if (pipelineMetadataList.size() > 0) {
      createOrUpdatePipelineMetadata(tenant, pipelineMetadataList, newTime);
    }

    List<EnvironmentMetadata> environmentMetadataList =
        events.get(MetadataEvent.MetadataCase.ENVIRONMENT_METADATA.getNumber()).stream()
        .map(MetadataEvent::getEnvironmentMetadata)
        .collect(Collectors.toList());
    if (environmentMetadataList.size() > 0) {
      createOrUpdateEnvironmentMetadata(tenant, environmentMetadataList, newTime);
    }
  }

  /**
   * Removal path for DELETE and PURGE, in the same kind order as the upsert path. Topics, cluster
   * links, connectors, pipelines and environments are deleted and then purged. Logical clusters
   * are only deprecated, together with their topics.
   */
  private void deleteMetadata(String tenant, String source, List<List<MetadataEvent>> events, Long newTime) {
    List<TopicMetadata> topicMetadataList =
        events.get(MetadataEvent.MetadataCase.TOPIC_METADATA.getNumber()).stream()
            .map(MetadataEvent::getTopicMetadata)
            .collect(Collectors.toList());
    if (topicMetadataList.size() > 0) {
      deleteTopicMetadata(tenant, source, topicMetadataList, newTime);
    }

    List<ClusterLinkMetadata> clusterLinkMetadataList =
        events.get(MetadataEvent.MetadataCase.CLUSTER_LINK_METADATA.getNumber()).stream()
            .map(MetadataEvent::getClusterLinkMetadata)
            .collect(Collectors.toList());
    if (clusterLinkMetadataList.size() > 0) {
      deleteClusterLinkMetadata(tenant, source, clusterLinkMetadataList, newTime);
    }

    List<LogicalClusterMetadata> logicalClusterMetadataList =
        events.get(MetadataEvent.MetadataCase.LOGICAL_CLUSTER_METADATA.getNumber()).stream()
            .map(MetadataEvent::getLogicalClusterMetadata)
            .collect(Collectors.toList());
    if (logicalClusterMetadataList.size() > 0) {
      deleteLogicalClusterMetadata(tenant, logicalClusterMetadataList, newTime);
    }

    List<ConnectMetadata> connectMetadataList =
        events.get(MetadataEvent.MetadataCase.CONNECT_METADATA.getNumber()).stream()
            .map(MetadataEvent::getConnectMetadata)
            .collect(Collectors.toList());
    if (connectMetadataList.size() > 0) {
      deleteConnectMetadata(tenant, connectMetadataList, newTime);
    }

    List<PipelineMetadata> pipelineMetadataList =
        events.get(MetadataEvent.MetadataCase.PIPELINE_METADATA.getNumber()).stream()
            .map(MetadataEvent::getPipelineMetadata)
            .collect(Collectors.toList());
    if (pipelineMetadataList.size() > 0) {
      deletePipelineMetadata(tenant, pipelineMetadataList, newTime);
    }

    List<EnvironmentMetadata> environmentMetadataList =
        events.get(MetadataEvent.MetadataCase.ENVIRONMENT_METADATA.getNumber()).stream()
            .map(MetadataEvent::getEnvironmentMetadata)
            .collect(Collectors.toList());
    if (environmentMetadataList.size() > 0) {
      deleteEnvironmentMetadata(tenant, environmentMetadataList, newTime);
    }
  }

  /**
   * Upserts a batch of topics of one cluster. The cluster is looked up, or created as a
   * placeholder, first so that every topic links to it and inherits its deprecation. Topics
   * failing the staleness check are left out, and the rest go in one createOrUpdateEntities call
   * with newEntityHasChanges as the change test. A failure in that call counts one transform error
   * and one creation error for the whole batch.
   */
  private void createOrUpdateTopicMetadata(String tenant, String clusterId,
                                           List<TopicMetadata> topicMetadataList, Long newTime) {
    try {
      final AtlasEntity.AtlasEntityWithExtInfo cluster = maybeCreateDummyKafkaCluster(tenant, clusterId);
      List<AtlasEntity.AtlasEntityWithExtInfo> topics = new ArrayList<>();

      for (TopicMetadata topicMetadata : topicMetadataList) {
        final String topicQualifiedName =
            QualifiedNameGenerator.getQualifiedName(
                tenant, clusterId, topicMetadata.getTopicName()
            );
        // Skip rule shared by all handlers: an event strictly older than the cached time for the
        // same qualified name is dropped, while equal times pass. With 1,700 cached, an event at
        // 1,699 is dropped and one at 1,700 is applied.
        final Long oldTime = entityTimeCache.getIfPresent(topicQualifiedName);
        if (oldTime != null && newTime != null && newTime < oldTime) {
          final Instant instant = Instant.ofEpochSecond(newTime);
          log.warn("Discarding event with time {}", instant);
          continue;
        }
        AtlasEntity.AtlasEntityWithExtInfo topic =
            newTopic(
                tenant, clusterId, topicMetadata.getTopicName(),
                topicQualifiedName, topicMetadata, cluster.getEntity()
            );
        topics.add(topic);

        // Cached before the batch write, so the new time stands even if the write throws.
        if (newTime != null) {
          entityTimeCache.put(topicQualifiedName, newTime);
        }
      }
      metadataRegistry.createOrUpdateEntities(tenant, topics, this::newEntityHasChanges);
      metricsManager.recordIngestionTransform(1);
      // Counts the topics sent, including any the registry may find unchanged.
      metricsManager.recordIngestionTopicCreation(topics.size());
    } catch (AtlasBaseException e) {
      metricsManager.recordIngestionTransformError(1);
      metricsManager.recordIngestionTopicCreationError(1);
      log.error(String.format(
          "Could not process topic creation metadata, cluster id %s", clusterId), e);
    }
  }

  /**
   * Returns a topic entity to use as a relationship target, creating a minimal topic only when
   * none with that qualified name is found. An existing topic is left untouched, and the newly
   * built entity is returned rather than the stored one. A lookup error is treated as not found; a
   * create error is logged, and the built entity is still returned.
   */
  private AtlasEntity.AtlasEntityWithExtInfo maybeCreateDummyTopic(
      String tenant,
      String kafkaClusterId,
      String topicName,
      AtlasEntity.AtlasEntityWithExtInfo cluster
  ) {
    final String topicQualifiedName = QualifiedNameGenerator.getQualifiedName(
        tenant, kafkaClusterId, topicName);
    // Built without metadata, so it carries only the identity attributes, the default createTime,
    // and the cluster link and deprecation.
    final AtlasEntity.AtlasEntityWithExtInfo topicEntity =
        newTopic(tenant, kafkaClusterId, topicName, topicQualifiedName, null, cluster.getEntity());
    String oldTopicGuid = null;
    try {
      oldTopicGuid = metadataRegistry.getGuid(tenant, ENTITY_KAFKA_TOPIC, topicQualifiedName);
    } catch (AtlasBaseException e) {
      // create topic below
    }
    if (oldTopicGuid == null) {
      try {
        metadataRegistry.createOrUpdateEntity(tenant, topicEntity);
      } catch (AtlasBaseException e) {
        log.error(String.format("Could not create topic, cluster id %s", kafkaClusterId), e);
      }
    }
    return topicEntity;
  }

  /**
   * Builds a topic entity without writing it. With topicMetadata null, only identity attributes,
   * the createTime default and the cluster link are set. With metadata, strings are copied only
   * when non-empty and timestamps only when their seconds are non-zero, while numeric and boolean
   * settings are always copied. Mirror metadata can create a placeholder cluster link and a
   * placeholder source topic as a side effect.
   */
  private AtlasEntity.AtlasEntityWithExtInfo newTopic(
      String tenant,
      String kafkaClusterId,
      String topic,
      String qualifiedName,
      TopicMetadata topicMetadata,
      AtlasEntity cluster
  ) {
    AtlasEntity entity = new AtlasEntity(ENTITY_KAFKA_TOPIC);

    entity.setAttribute("tenant", tenant);
    entity.setAttribute("qualifiedName", qualifiedName);
    entity.setAttribute("name", topic);
    entity.setAttribute("nameLower", topic.toLowerCase(Locale.ROOT));
    // Default used when no create time is known. It is replaced below when the metadata has one.
    entity.setAttribute("createTime", UNIX_ZERO_EPOCH);
    // A leading underscore marks the topic as internal.
    entity.setAttribute("isInternal", topic.startsWith("_"));

    if (topicMetadata != null) {
      if (!topicMetadata.getOwner().isEmpty()) {
        entity.setAttribute("owner", topicMetadata.getOwner());
      }
      if (!topicMetadata.getTopicId().isEmpty()) {
        entity.setAttribute("id", topicMetadata.getTopicId());
      }
      if (!topicMetadata.getFollowerReplicationThrottledReplicasList().isEmpty()) {
        // Copied into an ArrayList so the attribute holds a plain list rather than the list owned
        // by the protobuf message.
        entity.setAttribute("followerReplicationThrottledReplicas",
            new ArrayList<>(topicMetadata.getFollowerReplicationThrottledReplicasList()));
      }
      if (!topicMetadata.getLeaderReplicationThrottledReplicasList().isEmpty()) {
        entity.setAttribute("leaderReplicationThrottledReplicas",
            new ArrayList<>(topicMetadata.getLeaderReplicationThrottledReplicasList()));
      }
      if (!topicMetadata.getMessageFormatVersion().isEmpty()) {
        entity.setAttribute("messageFormatVersion", topicMetadata.getMessageFormatVersion());
      }
      if (!topicMetadata.getMessageTimestampType().isEmpty()) {
        entity.setAttribute("messageTimestampType", topicMetadata.getMessageTimestampType());
      }

      // Proto timestamps are kept to the millisecond. Zero seconds means unset.
      if (topicMetadata.getCreateTime().getSeconds() != 0) {
        entity.setAttribute("createTime", new Date(Timestamps.toMillis(topicMetadata.getCreateTime())));
      }
      if (topicMetadata.getUpdateTime().getSeconds() != 0) {
        entity.setAttribute("updateTime", new Date(Timestamps.toMillis(topicMetadata.getUpdateTime())));
      }
      // From here on every numeric and boolean setting is written unconditionally, so an unset
      // proto field is sent as zero or false.
      entity.setAttribute("retentionMs", topicMetadata.getRetentionMs());
      entity.setAttribute("retentionBytes", topicMetadata.getRetentionBytes());
      entity.setAttribute("replicationFactor", topicMetadata.getReplicationFactor());
      entity.setAttribute("partitionsCount", topicMetadata.getPartitionsCount());
      // Unspecified policies are mapped to a fixed label by getCleanupPolicy, so the attribute is
      // never empty.
      entity.setAttribute("cleanupPolicy", getCleanupPolicy(topicMetadata.getCleanupPolicy()));
      entity.setAttribute("keySchemaValidation", topicMetadata.getKeySchemaValidation());
      entity.setAttribute("valueSchemaValidation", topicMetadata.getValueSchemaValidation());
      entity.setAttribute("compressionType", getCompressionType(topicMetadata.getCompressionType()));
      entity.setAttribute("fileDeleteDelayMs", topicMetadata.getFileDeleteDelayMs());
      entity.setAttribute("flushMessages", topicMetadata.getFlushMessages());
      entity.setAttribute("flushMs", topicMetadata.getFlushMs());
      entity.setAttribute("indexIntervalBytes", topicMetadata.getIndexIntervalBytes());
      entity.setAttribute("maxCompactionLagMs", topicMetadata.getMaxCompactionLagMs());
      entity.setAttribute("maxMessageBytes", topicMetadata.getMaxMessageBytes());
      entity.setAttribute("messageDownconversionEnable", topicMetadata.getMessageDownconversionEnable());
      entity.setAttribute("messageTimestampDifferenceMaxMs", topicMetadata.getMessageTimestampDifferenceMaxMs());
      entity.setAttribute("minCleanableDirtyRatio", topicMetadata.getMinCleanableDirtyRatio());
      entity.setAttribute("minCompactionLagMs", topicMetadata.getMinCompactionLagMs());
      entity.setAttribute("minInsyncReplicas", topicMetadata.getMinInsyncReplicas());
      entity.setAttribute("preallocate", topicMetadata.getPreallocate());
      entity.setAttribute("segmentBytes", topicMetadata.getSegmentBytes());
      entity.setAttribute("segmentIndexBytes", topicMetadata.getSegmentIndexBytes());
      entity.setAttribute("segmentJitterMs", topicMetadata.getSegmentJitterMs());
      entity.setAttribute("segmentMs", topicMetadata.getSegmentMs());
      entity.setAttribute("uncleanLeaderElectionEnable", topicMetadata.getUncleanLeaderElectionEnable());
      entity.setAttribute("deleteRetentionMs", topicMetadata.getDeleteRetentionMs());

      // A non-empty link id means this is a mirror topic. The link is ensured under the local
      // cluster id and referenced from the topic.
      if (!topicMetadata.getMirrorTopicMetadata().getLinkId().isEmpty()) {
        final String clusterLinkId = topicMetadata.getMirrorTopicMetadata().getLinkId();
        final String clusterLinkName = topicMetadata.getMirrorTopicMetadata().getLinkName();
        final AtlasEntity.AtlasEntityWithExtInfo clusterLinkEntity =
            maybeCreateDummyClusterLink(tenant, kafkaClusterId, clusterLinkId, clusterLinkName);
        entity.setRelationshipAttribute("cluster_link",
            toRelatedObjectIdWithUniqAttr(clusterLinkEntity.getEntity()));
      }

      final String sourceTopicName = topicMetadata.getMirrorTopicMetadata().getSourceTopicName();

      // The remote cluster decides how the source is recorded. If the catalog has that cluster,
      // the source topic becomes a related placeholder under it. If not, the source name and id
      // are kept as plain external attributes.
      if (!topicMetadata.getMirrorTopicMetadata().getRemoteClusterId().isEmpty()) {
        final String remoteKafkaClusterId = topicMetadata.getMirrorTopicMetadata().getRemoteClusterId();
        final String remoteKafkaClusterQualifiedName =
            QualifiedNameGenerator.getQualifiedName(tenant, remoteKafkaClusterId);
        AtlasEntity.AtlasEntityWithExtInfo oldRemoteClusterEntity = null;
        try {
          oldRemoteClusterEntity = metadataRegistry.getEntity(
              tenant, ENTITY_KAFKA_LOGICAL_CLUSTER, remoteKafkaClusterQualifiedName, true, true
          );
        } catch (AtlasBaseException e) { /* not found */ }

        if (oldRemoteClusterEntity != null) {
          if (!sourceTopicName.isEmpty()) {
            final AtlasEntity.AtlasEntityWithExtInfo sourceTopicEntity =
                maybeCreateDummyTopic(tenant, remoteKafkaClusterId, sourceTopicName, oldRemoteClusterEntity);
            entity.setRelationshipAttribute("source_topic",
                toRelatedObjectIdWithUniqAttr(sourceTopicEntity.getEntity()));
          }
        } else {
          if (!sourceTopicName.isEmpty()) {
            entity.setAttribute("externalSourceTopicName", sourceTopicName);
          }
          if (!topicMetadata.getMirrorTopicMetadata().getSourceTopicId().isEmpty()) {
            entity.setAttribute("externalSourceTopicId",
                topicMetadata.getMirrorTopicMetadata().getSourceTopicId());
          }
        }
      } else {
        if (!sourceTopicName.isEmpty()) {
          entity.setAttribute("externalSourceTopicName", sourceTopicName);
        }
        if (!topicMetadata.getMirrorTopicMetadata().getSourceTopicId().isEmpty()) {
          entity.setAttribute("externalSourceTopicId",
              topicMetadata.getMirrorTopicMetadata().getSourceTopicId());
        }
      }

      if (!topicMetadata.getMirrorTopicMetadata().getMirrorTopicState().isEmpty()) {
        entity.setAttribute("mirrorTopicState",
            topicMetadata.getMirrorTopicMetadata().getMirrorTopicState());
      }
      if (topicMetadata.getMirrorTopicMetadata().getUpdateTime().getSeconds() != 0) {
        entity.setAttribute("mirrorTopicUpdateTime",
            new Date(Timestamps.toMillis(topicMetadata.getMirrorTopicMetadata().getUpdateTime())));
      }
    }

    // A topic under a deprecated cluster is written with the cluster's deprecation date, so new or
    // updated topics of that cluster stay deprecated. With an active cluster, no deprecatedTime is
    // set here.
    if (cluster != null) {
      final Object deprecatedTime = cluster.getAttribute("deprecatedTime");
      if (deprecatedTime != null) {
        Date clusterDeprecatedTime = metadataRegistry.getDeprecatedTime(deprecatedTime);
        if (clusterDeprecatedTime != null && !clusterDeprecatedTime.equals(UNIX_ZERO_EPOCH)) {
          entity.setAttribute("deprecatedTime", clusterDeprecatedTime);
        }
      }
      entity.setRelationshipAttribute("logical_cluster", toRelatedObjectIdWithUniqAttr(cluster));
    }

    return new AtlasEntity.AtlasEntityWithExtInfo(entity);
  }

  /**
   * Checks whether the new entity changes any attribute of the old one.
   * @param oldEntity the entity we already have
   * @param newEntity the entity that potentially updates the old one
   * @return true if there is change
   */
  private boolean newEntityHasChanges(AtlasEntity.AtlasEntityWithExtInfo oldEntity,
                                      AtlasEntity.AtlasEntityWithExtInfo newEntity) {
    // For example, old {name: a, owner: x} and new {name: a, owner: y} give true, while new {name:
    // a} alone gives false. New values that are absent or null are ignored, and so are attributes
    // found only in the new entity. A missing new entity means nothing to write, and a missing old
    // one means everything is new.
    final boolean isOldNull = oldEntity == null || oldEntity.getEntity() == null;
    final boolean isNewNull = newEntity == null || newEntity.getEntity() == null;
    if (isNewNull) { return false; }
    if (isOldNull) { return true; }

    final Map<String, Object> oldAttrs = oldEntity.getEntity().getAttributes();
    final Map<String, Object> newAttrs = newEntity.getEntity().getAttributes();
    for (Map.Entry<String, Object> entry : oldAttrs.entrySet()) {
      String attrName = entry.getKey();
      Object oldAttrValue = entry.getValue();
      Object newAttrValue = newAttrs.get(attrName);
      if (newAttrValue != null && !newAttrValue.equals(oldAttrValue)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Deletes topics one at a time using the staleness rule. Each topic has its own error handling,
   * so one failure does not stop the rest.
   */
  private void deleteTopicMetadata(String tenant, String clusterId, List<TopicMetadata> topicMetadataList, Long newTime) {
    for (TopicMetadata topicMetadata : topicMetadataList) {
      final String topicQualifiedName =
          QualifiedNameGenerator.getQualifiedName(
              tenant, clusterId, topicMetadata.getTopicName()
          );
      final Long oldTime = entityTimeCache.getIfPresent(topicQualifiedName);
      if (oldTime != null && newTime != null && newTime < oldTime) {
        final Instant instant = Instant.ofEpochSecond(newTime);
        log.warn("Discarding event with time {}", instant);
        continue;
      }
      deleteTopicMetadata(tenant, clusterId, topicMetadata);
      if (newTime != null) {
        entityTimeCache.put(topicQualifiedName, newTime);
      }
    }
  }

  private void deleteTopicMetadata(String tenant, String clusterId, TopicMetadata topicMetadata) {
    try {
      final String topicQualifiedName =
          QualifiedNameGenerator.getQualifiedName(
              tenant, clusterId, topicMetadata.getTopicName()
          );
      // Delete is followed by purge for the same qualified name. An AtlasBaseException from either
      // call is counted as a deletion error for this topic only.
      metadataRegistry.deleteEntity(tenant, ENTITY_KAFKA_TOPIC, topicQualifiedName);
      metadataRegistry.purgeEntity(tenant, ENTITY_KAFKA_TOPIC, topicQualifiedName);
      metricsManager.recordIngestionTransform(1);
      metricsManager.recordIngestionTopicDeletion(1);
    } catch (AtlasBaseException e) {
      metricsManager.recordIngestionTransformError(1);
      metricsManager.recordIngestionTopicDeletionError(1);
      log.error(String.format(
          "Could not process topic deletion metadata, cluster id %s", clusterId), e);
    }
  }

  /**
   * Upserts cluster links, qualified under the source cluster. The local cluster is looked up or
   * created as a placeholder. The remote cluster is only looked up, since an absent one becomes an
   * external attribute. The loop sits inside one try, so the first registry failure stops the
   * remaining links and counts a single error.
   */
  private void createOrUpdateClusterLinkMetadata(String tenant, String source,
      List<ClusterLinkMetadata> clusterLinkMetadatas, Long newTime) {
    try {
      for (ClusterLinkMetadata clusterLinkMetadata : clusterLinkMetadatas) {
        final String clusterLinkQualifiedName =
            QualifiedNameGenerator.getQualifiedName(
                tenant, source, clusterLinkMetadata.getClusterLinkId());
        final Long oldTime = entityTimeCache.getIfPresent(clusterLinkQualifiedName);
        if (oldTime != null && newTime != null && newTime < oldTime) {
          final Instant instant = Instant.ofEpochSecond(newTime);
          log.warn("Discarding cluster link creation event with time {}", instant);
          continue;
        }

        // The local cluster may not be pulled yet, so create a dummy one.
        final String localKafkaClusterId = clusterLinkMetadata.getLocalClusterId();
        final AtlasEntity.AtlasEntityWithExtInfo localClusterEntity =
            maybeCreateDummyKafkaCluster(tenant, localKafkaClusterId);

        final String remoteKafkaClusterId = clusterLinkMetadata.getRemoteClusterId();
        final String remoteKafkaClusterQualifiedName =
            QualifiedNameGenerator.getQualifiedName(tenant, remoteKafkaClusterId);
        AtlasEntity.AtlasEntityWithExtInfo oldRemoteClusterEntity = null;
        try {
          oldRemoteClusterEntity = metadataRegistry.getEntity(
              tenant, ENTITY_KAFKA_LOGICAL_CLUSTER, remoteKafkaClusterQualifiedName, true, true
          );
        } catch (AtlasBaseException e) { /* not found */ }

        AtlasEntity.AtlasEntityWithExtInfo clusterLink =
            newClusterLink(tenant,
                clusterLinkMetadata.getClusterLinkId(),
                clusterLinkMetadata.getClusterLinkName(),
                clusterLinkQualifiedName,
                clusterLinkMetadata,
                localClusterEntity,
                oldRemoteClusterEntity);

        // Cached before the write, as with topics, so the time stands even if the write fails.
        if (newTime != null) {
          entityTimeCache.put(clusterLinkQualifiedName, newTime);
        }
        // Unlike topics, each link is written on its own and without a change test.
        metadataRegistry.createOrUpdateEntity(tenant, clusterLink);
        metricsManager.recordIngestionClusterLinkCreation(1);
      }
      metricsManager.recordIngestionTransform(1);
    } catch (AtlasBaseException e) {
      metricsManager.recordIngestionTransformError(1);
      metricsManager.recordIngestionClusterLinkCreationError(1);
      log.error("Could not process cluster link creation metadata", e);
    }
  }

  /**
   * Called from newTopic for mirror topics. Returns a minimal link under the topic's cluster,
   * created only when no link with that qualified name is found. A failed create is logged as a
   * warning, and the built entity is returned anyway.
   */
  private AtlasEntity.AtlasEntityWithExtInfo maybeCreateDummyClusterLink(
      String tenant, String kafkaClusterId, String clusterLinkId, String clusterLinkName) {

    final String clusterLinkQualifiedName =
        QualifiedNameGenerator.getQualifiedName(tenant, kafkaClusterId, clusterLinkId);
    AtlasEntity.AtlasEntityWithExtInfo clusterLinkEntity =
        newClusterLink(tenant, clusterLinkId, clusterLinkName,
            clusterLinkQualifiedName, null, null, null);

    String oldClusterLinkGuid = null;
    try {
      oldClusterLinkGuid =
          metadataRegistry.getGuid(tenant, ENTITY_KAFKA_CLUSTER_LINK, clusterLinkQualifiedName);
    } catch (AtlasBaseException e) {
      // create cluster link below
    }
    if (oldClusterLinkGuid == null) {
      try {
        metadataRegistry.createOrUpdateEntity(tenant, clusterLinkEntity);
      } catch (AtlasBaseException e) {
        log.warn("Could not create cluster link {}", clusterLinkEntity);
      }
    }
    return clusterLinkEntity;
  }

  /**
   * Builds a cluster link entity. With metadata, the local cluster becomes destination_cluster and
   * the remote one becomes source_cluster, or externalSourceCluster when the remote cluster is
   * unknown. Without metadata, only id, name and defaults are set, with no relationships.
   */
  private AtlasEntity.AtlasEntityWithExtInfo newClusterLink(
      String tenant,
      String clusterLinkId,
      String clusterLinkName,
      String qualifiedName,
      ClusterLinkMetadata clusterLinkMetadata,
      AtlasEntity.AtlasEntityWithExtInfo localCluster,
      AtlasEntity.AtlasEntityWithExtInfo remoteCluster
  ) {
    AtlasEntity entity = new AtlasEntity(ENTITY_KAFKA_CLUSTER_LINK);

    entity.setAttribute("tenant", tenant);
    entity.setAttribute("qualifiedName", qualifiedName);
    entity.setAttribute("name", clusterLinkName);
    entity.setAttribute("nameLower", clusterLinkName.toLowerCase(Locale.ROOT));
    entity.setAttribute("createTime", UNIX_ZERO_EPOCH);

    if (clusterLinkMetadata != null) {
      if (!clusterLinkMetadata.getClusterLinkId().isEmpty()) {
        entity.setAttribute("id", clusterLinkMetadata.getClusterLinkId());
      }
      if (!clusterLinkMetadata.getLinkMode().isEmpty()) {
        entity.setAttribute("linkMode", clusterLinkMetadata.getLinkMode());
      }
      if (!clusterLinkMetadata.getConnectionMode().isEmpty()) {
        entity.setAttribute("connectionMode", clusterLinkMetadata.getConnectionMode());
      }
      if (clusterLinkMetadata.getCreateTime().getSeconds() != 0) {
        entity.setAttribute("createTime",
            new Date(Timestamps.toMillis(clusterLinkMetadata.getCreateTime())));
      }
      if (clusterLinkMetadata.getUpdateTime().getSeconds() != 0) {
        entity.setAttribute("updateTime",
            new Date(Timestamps.toMillis(clusterLinkMetadata.getUpdateTime())));
      }

      if (localCluster != null) {
        entity.setRelationshipAttribute("destination_cluster",
            toRelatedObjectIdWithUniqAttr(localCluster.getEntity()));
      } else {
        log.warn("Local kafka cluster entity doesn't exist "
            + "when creating cluster link {}", qualifiedName);
      }

      if (remoteCluster != null) {
        entity.setRelationshipAttribute("source_cluster",
            toRelatedObjectIdWithUniqAttr(remoteCluster.getEntity()));
      } else {
        entity.setAttribute("externalSourceCluster", clusterLinkMetadata.getRemoteClusterId());
      }
    } else {
      if (clusterLinkId != null) {
        entity.setAttribute("id", clusterLinkId);
      }
    }

    return new AtlasEntity.AtlasEntityWithExtInfo(entity);
  }

  private void deleteClusterLinkMetadata(String tenant, String kafkaClusterId,
      List<ClusterLinkMetadata> clusterLinkMetadatas, Long newTime) {
    // Deletes links one at a time using the staleness rule. The qualified name uses the record's
    // source cluster, the same key that upserts use.
    for (ClusterLinkMetadata clusterLinkMetadata : clusterLinkMetadatas) {
      final String clusterLinkQualifiedName =
          QualifiedNameGenerator.getQualifiedName(tenant, kafkaClusterId,
              clusterLinkMetadata.getClusterLinkId());
      final Long oldTime = entityTimeCache.getIfPresent(clusterLinkQualifiedName);
      if (oldTime != null && newTime != null && newTime < oldTime) {
        final Instant instant = Instant.ofEpochSecond(newTime);
        log.warn("Discarding cluster link deletion event with time {}", instant);
        continue;
      }
      deleteClusterLinkMetadata(tenant, kafkaClusterId, clusterLinkMetadata);
      if (newTime != null) {
        entityTimeCache.put(clusterLinkQualifiedName, newTime);
      }
    }
  }

  private void deleteClusterLinkMetadata(String tenant, String kafkaClusterId, ClusterLinkMetadata clusterLinkMetadata) {
    try {
      final String clusterLinkQualifiedName =
          QualifiedNameGenerator.getQualifiedName(tenant, kafkaClusterId,
              clusterLinkMetadata.getClusterLinkId()
          );
      // Delete and then purge. A failure counts errors for this link only, and the caller carries
      // on with the next one.
      metadataRegistry.deleteEntity(
          tenant, ENTITY_KAFKA_CLUSTER_LINK, clusterLinkQualifiedName);
      metadataRegistry.purgeEntity(
          tenant, ENTITY_KAFKA_CLUSTER_LINK, clusterLinkQualifiedName);
      metricsManager.recordIngestionTransform(1);
      metricsManager.recordIngestionClusterLinkDeletion(1);
    } catch (AtlasBaseException e) {
      metricsManager.recordIngestionTransformError(1);
      metricsManager.recordIngestionClusterLinkDeletionError(1);
      log.error("Could not process cluster link deletion metadata" + clusterLinkMetadata, e);
    }
  }

  /**
   * Upserts logical clusters one at a time, each inside its own try, so one failure does not stop
   * the others. A cluster stored as deprecated is reactivated: the new entity carries the active
   * marker, and once it is written all its topics are activated. A cluster deprecated by
   * reconciliation that reappears in a later event therefore has its topics reset to
   * UNIX_ZERO_EPOCH.
   */
  private void createOrUpdateLogicalClusterMetadata(
      String tenant, List<LogicalClusterMetadata> logicalClusterMetadataList, Long newTime) {
    for (LogicalClusterMetadata logicalClusterMetadata : logicalClusterMetadataList) {
      final String logicalClusterQualifiedName =
          QualifiedNameGenerator.getQualifiedName(
              tenant, logicalClusterMetadata.getClusterId()
          );
      final Long oldTime = entityTimeCache.getIfPresent(logicalClusterQualifiedName);
      if (oldTime != null && newTime != null && newTime < oldTime) {
        final Instant instant = Instant.ofEpochSecond(newTime);
        log.warn("Discarding logical cluster creation event with time {}", instant);
        continue;
      }

      AtlasEntity.AtlasEntityWithExtInfo oldCluster = null;
      boolean doActivation = false;
      try {
        oldCluster = metadataRegistry.getEntity(
            tenant, ENTITY_KAFKA_LOGICAL_CLUSTER, logicalClusterQualifiedName, true, true
        );
      } catch (AtlasBaseException e) { /* not found */ }
      // Only a stored deprecatedTime other than UNIX_ZERO_EPOCH triggers activation. A new
      // cluster, or one already active, leaves its topics alone.
      if (oldCluster != null) {
        final Object deprecatedTime = oldCluster.getEntity().getAttribute("deprecatedTime");
        if (deprecatedTime != null) {
          Date clusterDeprecatedTime = metadataRegistry.getDeprecatedTime(deprecatedTime);
          if (clusterDeprecatedTime != null && !clusterDeprecatedTime.equals(UNIX_ZERO_EPOCH)) {
            doActivation = true;
          }
        }
      }

      try {
        final AtlasEntity.AtlasEntityWithExtInfo logicalCluster =
            newKafkaCluster(
                tenant,
                logicalClusterMetadata.getClusterId(),
                logicalClusterMetadata.getName(),
                logicalClusterQualifiedName,
                logicalClusterMetadata
            );
        metadataRegistry.createOrUpdateEntity(tenant, logicalCluster);
        metricsManager.recordIngestionClusterCreation(1);
        // Topics are activated only after the cluster write succeeded, so a failed write leaves
        // them deprecated.
        if (doActivation) {
          activateAllTopics(tenant, logicalClusterMetadata.getClusterId());
        }
      } catch (AtlasBaseException e) {
        metricsManager.recordIngestionTransformError(1);
        metricsManager.recordIngestionClusterCreationError(1);
        log.error(String.format(
            "Could not process logical cluster creation event %s", logicalClusterQualifiedName), e);
      }

      if (newTime != null) {
        entityTimeCache.put(logicalClusterQualifiedName, newTime);
      }
    }
    // Counted once per batch, even when some clusters failed.
    metricsManager.recordIngestionTransform(1);
  }

  /**
   * Returns the stored cluster when found, so callers can read attributes such as deprecatedTime.
   * Otherwise it builds and writes a placeholder with an empty name, the given id and the active
   * marker. A failed write is logged and the placeholder is still returned, so callers always get
   * an entity.
   */
  private AtlasEntity.AtlasEntityWithExtInfo maybeCreateDummyKafkaCluster(
      String tenant, String kafkaClusterId) {
    final String clusterQualifiedName =
        QualifiedNameGenerator.getQualifiedName(tenant, kafkaClusterId);
    AtlasEntity.AtlasEntityWithExtInfo oldCluster = null;
    try {
      oldCluster = metadataRegistry.getEntity(
          tenant, ENTITY_KAFKA_LOGICAL_CLUSTER, clusterQualifiedName, true, true
      );
    } catch (AtlasBaseException e) { /* not found */ }
    if (oldCluster != null) {
      return oldCluster;
    }

    // create cluster if not exists
    final AtlasEntity.AtlasEntityWithExtInfo cluster =
        newKafkaCluster(tenant, kafkaClusterId, "", clusterQualifiedName, null);
    try {
      metadataRegistry.createOrUpdateEntity(tenant, cluster);
    } catch (AtlasBaseException e) {
      log.error(String.format(
          "Could not create kafka logical cluster %s", clusterQualifiedName), e);
    }
    return cluster;
  }

  /**
   * Builds a logical cluster entity. deprecatedTime is always set to the active marker, so writing
   * this entity reactivates a deprecated cluster. Enum fields are stored by name, and timestamps
   * only when their seconds are non-zero. Without metadata, only the given id is added.
   */
  private AtlasEntity.AtlasEntityWithExtInfo newKafkaCluster(
      String tenant,
      String clusterId,
      String clusterName,
      String qualifiedName,
      LogicalClusterMetadata logicalClusterMetadata
  ) {
    AtlasEntity entity = new AtlasEntity(ENTITY_KAFKA_LOGICAL_CLUSTER);

    entity.setAttribute("tenant", tenant);
    entity.setAttribute("qualifiedName", qualifiedName);
    entity.setAttribute("name", clusterName);
    entity.setAttribute("nameLower", clusterName.toLowerCase(Locale.ROOT));
    entity.setAttribute("createTime", UNIX_ZERO_EPOCH);
    entity.setAttribute("deprecatedTime", UNIX_ZERO_EPOCH); // indicating active

    if (logicalClusterMetadata != null) {
      if (!logicalClusterMetadata.getClusterId().isEmpty()) {
        entity.setAttribute("id", logicalClusterMetadata.getClusterId());
      }
      entity.setAttribute("status", logicalClusterMetadata.getClusterStatus().name());
      entity.setAttribute("sku", logicalClusterMetadata.getSku().name());
      entity.setAttribute("provider", logicalClusterMetadata.getCloud().name());
      if (!logicalClusterMetadata.getRegion().isEmpty()) {
        entity.setAttribute("region", logicalClusterMetadata.getRegion());
      }
      entity.setAttribute("availability", logicalClusterMetadata.getAvailability().name());
      entity.setAttribute("cku", logicalClusterMetadata.getCku());
      if (!logicalClusterMetadata.getSelectedNetworkType().isEmpty()) {
        entity.setAttribute("network", logicalClusterMetadata.getSelectedNetworkType());
      }

      if (logicalClusterMetadata.getCreated().getSeconds() != 0) {
        entity.setAttribute("createTime",
            new Date(Timestamps.toMillis(logicalClusterMetadata.getCreated())));
      }
      if (logicalClusterMetadata.getModified().getSeconds() != 0) {
        entity.setAttribute("updateTime",
            new Date(Timestamps.toMillis(logicalClusterMetadata.getModified())));
      }
      if (logicalClusterMetadata.getDeactivated().getSeconds() != 0) {
        entity.setAttribute("deactivateTime",
            new Date(Timestamps.toMillis(logicalClusterMetadata.getDeactivated())));
      }
    } else {
      entity.setAttribute("id", clusterId);
    }

    return new AtlasEntity.AtlasEntityWithExtInfo(entity);
  }

  private void deleteLogicalClusterMetadata(
      String tenant, List<LogicalClusterMetadata> logicalClusterMetadataList, Long newTime) {
    // Deprecates instead of deleting, one cluster at a time, using the same staleness rule as the
    // other handlers.
    for (LogicalClusterMetadata logicalClusterMetadata : logicalClusterMetadataList) {
      final String logicalClusterQualifiedName =
          QualifiedNameGenerator.getQualifiedName(
              tenant, logicalClusterMetadata.getClusterId()
          );
      final Long oldTime = entityTimeCache.getIfPresent(logicalClusterQualifiedName);
      if (oldTime != null && newTime != null && newTime < oldTime) {
        final Instant instant = Instant.ofEpochSecond(newTime);
        log.warn("Discarding event with time {}", instant);
        continue;
      }
      deprecateKafkaClusterMetadata(tenant, logicalClusterMetadata);
      if (newTime != null) {
        entityTimeCache.put(logicalClusterQualifiedName, newTime);
      }
    }
  }

  /**
   * Sets a current deprecatedTime on the cluster and on all its topics. A missing cluster is only
   * logged. An already deprecated cluster keeps its original date, and its topics are not touched
   * again.
   */
  private void deprecateKafkaClusterMetadata(String tenant, LogicalClusterMetadata logicalClusterMetadata) {
    final String logicalClusterQualifiedName =
        QualifiedNameGenerator.getQualifiedName(
            tenant, logicalClusterMetadata.getClusterId()
        );
    AtlasEntity.AtlasEntityWithExtInfo oldCluster = null;
    try {
      oldCluster = metadataRegistry.getEntity(
          tenant, ENTITY_KAFKA_LOGICAL_CLUSTER, logicalClusterQualifiedName, true, true
      );
    } catch (AtlasBaseException e) { /* not found */ }
    if (oldCluster == null) {
      log.info(
          String.format("Logical kafka cluster %s not found", logicalClusterQualifiedName));
      return;
    }
    final Object oldDeprecatedTime = oldCluster.getEntity().getAttribute("deprecatedTime");
    if (oldDeprecatedTime != null) {
      Date clusterDeprecatedTime = metadataRegistry.getDeprecatedTime(oldDeprecatedTime);
      if (clusterDeprecatedTime != null && !clusterDeprecatedTime.equals(UNIX_ZERO_EPOCH)) {
        return;
      }
    }

    log.info(
        String.format("Deprecate logical kafka cluster %s", logicalClusterQualifiedName));
    try {
      AtlasEntity newEntity = new AtlasEntity(ENTITY_KAFKA_LOGICAL_CLUSTER);
      // Cut to whole seconds and reused for the topics, so the cluster and its topics carry the
      // same date.
      final Date newDeprecatedTime = new Date(Instant.now().getEpochSecond() * 1000);

      newEntity.setAttribute("qualifiedName", logicalClusterQualifiedName);
      newEntity.setAttribute("deprecatedTime", newDeprecatedTime);
      metadataRegistry.partiallyUpdateEntity(tenant, new AtlasEntity.AtlasEntityWithExtInfo(newEntity));
      deprecateAllTopics(tenant, logicalClusterMetadata.getClusterId(), newDeprecatedTime);
      metricsManager.recordIngestionTransform(1);
      metricsManager.recordIngestionClusterDeletion(1);
    } catch (AtlasBaseException e) {
      log.error(String.format(
          "Error when deprecating kafka cluster metadata in catalog with logicalClusterQualifiedName %s",
          logicalClusterQualifiedName), e);
      metricsManager.recordIngestionTransformError(1);
      metricsManager.recordIngestionClusterDeletionError(1);
    }
  }

  /**
   * Upserts connectors keyed by tenant and connector cluster id. For each one, the Kafka cluster
   * and every listed topic are ensured as placeholders so that the topics relationship resolves.
   * One try covers the loop, so the first failure ends the batch.
   */
  private void createOrUpdateConnectMetadata(String tenant, List<ConnectMetadata> connectMetadatas, Long newTime) {
    try {
      for (ConnectMetadata connectMetadata : connectMetadatas) {
        final String connectorQualifiedName =
            QualifiedNameGenerator.getQualifiedName(
                tenant, connectMetadata.getClusterId()
            );
        final Long oldTime = entityTimeCache.getIfPresent(connectorQualifiedName);
        if (oldTime != null && newTime != null && newTime < oldTime) {
          final Instant instant = Instant.ofEpochSecond(newTime);
          log.warn("Discarding event with time {}", instant);
          continue;
        }

        String kafkaClusterId = connectMetadata.getKafkaClusterId();
        final AtlasEntity.AtlasEntityWithExtInfo kafkaCluster =
            maybeCreateDummyKafkaCluster(tenant, kafkaClusterId);

        List<AtlasEntity> topics = new ArrayList<>();
        for (String topic : connectMetadata.getTopicsList()) {
          final AtlasEntity.AtlasEntityWithExtInfo topicEntity =
              maybeCreateDummyTopic(tenant, kafkaClusterId, topic, kafkaCluster);
          topics.add(topicEntity.getEntity());
        }

        AtlasEntity.AtlasEntityWithExtInfo connector =
            newConnector(
                tenant,
                connectMetadata.getClusterId(),
                connectMetadata.getName(),
                connectorQualifiedName,
                connectMetadata,
                topics
            );
        if (newTime != null) {
          entityTimeCache.put(connectorQualifiedName, newTime);
        }
        metadataRegistry.createOrUpdateEntity(tenant, connector);
        metricsManager.recordIngestionConnectorCreation(1);
      }
      metricsManager.recordIngestionTransform(1);
    } catch (AtlasBaseException e) {
      metricsManager.recordIngestionTransformError(1);
      metricsManager.recordIngestionConnectorCreationError(1);
      log.error("Could not process connector creation metadata", e);
    }
  }

  /**
   * Used for a pipeline's activated connectors. Builds a minimal connector with only clusterId and
   * defaults, and writes it only when no connector with that qualified name is found.
   */
  private AtlasEntity.AtlasEntityWithExtInfo maybeCreateDummyConnector(
      String tenant, String connectorClusterId) {

    final String connectorQualifiedName = QualifiedNameGenerator.getQualifiedName(
        tenant, connectorClusterId);

    AtlasEntity.AtlasEntityWithExtInfo connectorEntity =
        newConnector(tenant, connectorClusterId, "",
            connectorQualifiedName, null, null);

    String oldConnectorGuid = null;
    try {
      oldConnectorGuid =
          metadataRegistry.getGuid(tenant, ENTITY_CN_CONNECTOR, connectorQualifiedName);
    } catch (AtlasBaseException e) {
      // create connector below
    }
    if (oldConnectorGuid == null) {
      try {
        metadataRegistry.createOrUpdateEntity(tenant, connectorEntity);
      } catch (AtlasBaseException e) {
        log.warn("Could not create connector {}", connectorQualifiedName);
      }
    }
    return connectorEntity;
  }

  /**
   * Builds a connector entity. With metadata, strings and timestamps follow the same non-empty and
   * non-zero rules as topics, while type, tasksMax and kafkaAuthMode are always written. Without
   * metadata, only clusterId is added.
   */
  private AtlasEntity.AtlasEntityWithExtInfo newConnector(
      String tenant,
      String connectorClusterId,
      String connectorName,
      String qualifiedName,
      ConnectMetadata connectMetadata,
      List<AtlasEntity> topics
  ) {
    AtlasEntity entity = new AtlasEntity(ENTITY_CN_CONNECTOR);

    entity.setAttribute("tenant", tenant);
    entity.setAttribute("qualifiedName", qualifiedName);
    entity.setAttribute("name", connectorName);
    entity.setAttribute("nameLower", connectorName.toLowerCase(Locale.ROOT));
    entity.setAttribute("createTime", UNIX_ZERO_EPOCH);

    if (connectMetadata != null) {
      if (!connectMetadata.getClusterId().isEmpty()) {
        entity.setAttribute("clusterId", connectMetadata.getClusterId());
      }
      if (!connectMetadata.getClass_().isEmpty()) {
        entity.setAttribute("class", connectMetadata.getClass_());
      }
      if (!connectMetadata.getOwner().isEmpty()) {
        entity.setAttribute("owner", connectMetadata.getOwner());
      }
      if (connectMetadata.getCreateTime().getSeconds() != 0) {
        entity.setAttribute("createTime",
            new Date(Timestamps.toMillis(connectMetadata.getCreateTime())));
      }
      if (connectMetadata.getUpdateTime().getSeconds() != 0) {
        entity.setAttribute("updateTime",
            new Date(Timestamps.toMillis(connectMetadata.getUpdateTime())));
      }

      entity.setAttribute("type", connectMetadata.getType().name());
      entity.setAttribute("tasksMax", connectMetadata.getTasksMax());
      entity.setAttribute("kafkaAuthMode", connectMetadata.getKafkaAuthMode().name());
      if (!connectMetadata.getKafkaServiceAccountId().isEmpty()) {
        entity.setAttribute("kafkaServiceAccountId", connectMetadata.getKafkaServiceAccountId());
      }
      if (!connectMetadata.getKafkaApiKey().isEmpty()) {
        entity.setAttribute("kafkaApiKey", connectMetadata.getKafkaApiKey());
      }

      if (!connectMetadata.getDlqTopic().isEmpty()) {
        entity.setAttribute("dlqTopic", connectMetadata.getDlqTopic());
      }
      if (!connectMetadata.getInputFormat().isEmpty()) {
        entity.setAttribute("inputFormat", connectMetadata.getInputFormat());
      }
      if (!connectMetadata.getOutputFormat().isEmpty()) {
        entity.setAttribute("outputFormat", connectMetadata.getOutputFormat());
      }
      if (!connectMetadata.getSourceSchema().isEmpty()) {
        entity.setAttribute("sourceSchema", connectMetadata.getSourceSchema());
      }
      if (!connectMetadata.getSourceEndpoint().isEmpty()) {
        entity.setAttribute("sourceEndpoint", connectMetadata.getSourceEndpoint());
      }
    } else {
      if (connectorClusterId != null) {
        entity.setAttribute("clusterId", connectorClusterId);
      }
    }

    // topics is null for placeholders, which leaves the relationship unset. An empty list sets it
    // to an empty list.
    if (topics != null) {
      entity.setRelationshipAttribute("topics",
          topics.stream().map(MetadataRegistry::toRelatedObjectIdWithUniqAttr).collect(Collectors.toList()));
    }

    return new AtlasEntity.AtlasEntityWithExtInfo(entity);
  }

  private void deleteConnectMetadata(String tenant, List<ConnectMetadata> connectMetadatas, Long newTime) {
    // Deletes connectors one at a time using the staleness rule, each with its own error handling.
    for (ConnectMetadata connectMetadata : connectMetadatas) {
      final String connectorQualifiedName =
          QualifiedNameGenerator.getQualifiedName(
              tenant, connectMetadata.getClusterId()
          );
      final Long oldTime = entityTimeCache.getIfPresent(connectorQualifiedName);
      if (oldTime != null && newTime != null && newTime < oldTime) {
        final Instant instant = Instant.ofEpochSecond(newTime);
        log.warn("Discarding event with time {}", instant);
        continue;
      }
      deleteConnectMetadata(tenant, connectMetadata);
      if (newTime != null) {
        entityTimeCache.put(connectorQualifiedName, newTime);
      }
    }
  }

  private void deleteConnectMetadata(String tenant, ConnectMetadata connectMetadata) {
    try {
      final String connectorQualifiedName =
          QualifiedNameGenerator.getQualifiedName(
              tenant, connectMetadata.getClusterId()
          );
      // Delete and then purge by tenant and connector cluster id. A failure counts errors for this
      // connector only.
      metadataRegistry.deleteEntity(tenant, ENTITY_CN_CONNECTOR, connectorQualifiedName);
      metadataRegistry.purgeEntity(tenant, ENTITY_CN_CONNECTOR, connectorQualifiedName);
      metricsManager.recordIngestionTransform(1);
      metricsManager.recordIngestionConnectorDeletion(1);
    } catch (AtlasBaseException e) {
      metricsManager.recordIngestionTransformError(1);
      metricsManager.recordIngestionConnectorDeletionError(1);
      log.error("Could not process connector deletion metadata" + connectMetadata, e);
    }
  }

  /**
   * Unlike the Kafka cluster helper, this returns the built entity even when one is already
   * stored, because callers need it only as a relationship target. It is written only when the
   * lookup finds nothing.
   */
  private AtlasEntity.AtlasEntityWithExtInfo maybeCreateKsqlCluster(String tenant, String ksqlClusterId) {
    final String clusterQualifiedName =
        QualifiedNameGenerator.getQualifiedName(tenant, ksqlClusterId);
    AtlasEntity.AtlasEntityWithExtInfo cluster =
        newKsqlCluster(tenant, ksqlClusterId, clusterQualifiedName);

    String oldClusterGuid = null;
    try {
      oldClusterGuid = metadataRegistry.getGuid(tenant, ENTITY_KSQL_LOGICAL_CLUSTER, clusterQualifiedName);
    } catch (AtlasBaseException e) {
      // create cluster below
    }
    if (oldClusterGuid == null) {
      try {
        metadataRegistry.createOrUpdateEntity(tenant, cluster);
      } catch (AtlasBaseException e) {
        log.warn("Could not create ksql logical cluster {}", clusterQualifiedName);
      }
    }
    return cluster;
  }

  /**
   * The id doubles as the name, so a ksql cluster has no separate display name.
   */
  private AtlasEntity.AtlasEntityWithExtInfo newKsqlCluster(
      String tenant,
      String cluster,
      String qualifiedName
  ) {
    AtlasEntity entity = new AtlasEntity(ENTITY_KSQL_LOGICAL_CLUSTER);

    entity.setAttribute("tenant", tenant);
    entity.setAttribute("qualifiedName", qualifiedName);
    entity.setAttribute("name", cluster);
    entity.setAttribute("nameLower", cluster.toLowerCase(Locale.ROOT));
    entity.setAttribute("createTime", UNIX_ZERO_EPOCH);
    entity.setAttribute("id", cluster);

    return new AtlasEntity.AtlasEntityWithExtInfo(entity);
  }

  /**
   * Stream placeholder qualified under the ksql cluster id and linked to that cluster. It is
   * written only when no stream with the name is found.
   */
  private AtlasEntity.AtlasEntityWithExtInfo maybeCreateDummyStream(
      String tenant,
      String ksqlClusterId,
      String streamName,
      AtlasEntity.AtlasEntityWithExtInfo ksqlCluster
  ) {
    final String streamQualifiedName =
        QualifiedNameGenerator.getQualifiedName(tenant, ksqlClusterId, streamName);
    AtlasEntity.AtlasEntityWithExtInfo streamEntity =
        newStream(tenant, streamName, streamQualifiedName, ksqlCluster.getEntity());

    String oldStreamGuid = null;
    try {
      oldStreamGuid =
          metadataRegistry.getGuid(tenant, ENTITY_KSQL_STREAM, streamQualifiedName);
    } catch (AtlasBaseException e) {
      // create stream below
    }
    if (oldStreamGuid == null) {
      try {
        metadataRegistry.createOrUpdateEntity(tenant, streamEntity);
      } catch (AtlasBaseException e) {
        log.warn("Could not create ksql stream {}", streamQualifiedName);
      }
    }
    return streamEntity;
  }

  private AtlasEntity.AtlasEntityWithExtInfo newStream(
      String tenant,
      String streamName,
      String qualifiedName,
      AtlasEntity cluster
  ) {
    AtlasEntity entity = new AtlasEntity(ENTITY_KSQL_STREAM);

    entity.setAttribute("tenant", tenant);
    entity.setAttribute("qualifiedName", qualifiedName);
    entity.setAttribute("name", streamName);
    entity.setAttribute("nameLower", streamName.toLowerCase(Locale.ROOT));
    entity.setAttribute("createTime", UNIX_ZERO_EPOCH);

    entity.setRelationshipAttribute("logical_cluster", toRelatedObjectIdWithUniqAttr(cluster));

    return new AtlasEntity.AtlasEntityWithExtInfo(entity);
  }

  /**
   * Table placeholder following the same rules as maybeCreateDummyStream, but for ksql tables.
   */
  private AtlasEntity.AtlasEntityWithExtInfo maybeCreateDummyTable(
      String tenant,
      String ksqlClusterId,
      String tableName,
      AtlasEntity.AtlasEntityWithExtInfo ksqlCluster
  ) {
    final String tableQualifiedName =
        QualifiedNameGenerator.getQualifiedName(tenant, ksqlClusterId, tableName);
    AtlasEntity.AtlasEntityWithExtInfo tableEntity =
        newTable(tenant, tableName, tableQualifiedName, ksqlCluster.getEntity());

    String oldTableGuid = null;
    try {
      oldTableGuid =
          metadataRegistry.getGuid(tenant, ENTITY_KSQL_TABLE, tableQualifiedName);
    } catch (AtlasBaseException e) {
      // create table below
    }
    if (oldTableGuid == null) {
      try {
        metadataRegistry.createOrUpdateEntity(tenant, tableEntity);
      } catch (AtlasBaseException e) {
        log.warn("Could not create ksql table {}", tableQualifiedName);
      }
    }
    return tableEntity;
  }

  private AtlasEntity.AtlasEntityWithExtInfo newTable(
      String tenant,
      String tableName,
      String qualifiedName,
      AtlasEntity cluster
  ) {
    AtlasEntity entity = new AtlasEntity(ENTITY_KSQL_TABLE);

    entity.setAttribute("tenant", tenant);
    entity.setAttribute("qualifiedName", qualifiedName);
    entity.setAttribute("name", tableName);
    entity.setAttribute("nameLower", tableName.toLowerCase(Locale.ROOT));
    entity.setAttribute("createTime", UNIX_ZERO_EPOCH);

    entity.setRelationshipAttribute("logical_cluster", toRelatedObjectIdWithUniqAttr(cluster));

    return new AtlasEntity.AtlasEntityWithExtInfo(entity);
  }

  private AtlasEntity.AtlasEntityWithExtInfo newQuery(
      String tenant,
      String queryName,
      String qualifiedName,
      AtlasEntity cluster
  ) {
    AtlasEntity entity = new AtlasEntity(ENTITY_KSQL_QUERY);

    entity.setAttribute("tenant", tenant);
    entity.setAttribute("qualifiedName", qualifiedName);
    entity.setAttribute("name", queryName);
    entity.setAttribute("nameLower", queryName.toLowerCase(Locale.ROOT));
    entity.setAttribute("createTime", UNIX_ZERO_EPOCH);

    entity.setRelationshipAttribute("logical_cluster", toRelatedObjectIdWithUniqAttr(cluster));

    return new AtlasEntity.AtlasEntityWithExtInfo(entity);
  }

  /**
   * Upserts pipelines keyed by pipeline id. Before building each one, it ensures the Kafka
   * cluster, the ksql cluster, and placeholders for input, output and activated topics, activated
   * connectors, streams and tables, so every relationship points at an existing entity. Topics go
   * under the pipeline's Kafka cluster id, and streams and tables under its ksql cluster id. One
   * try covers the whole batch.
   */
  private void createOrUpdatePipelineMetadata(String tenant, List<PipelineMetadata> pipelineMetadatas, Long newTime) {
    try {
      for (PipelineMetadata pipelineMetadata : pipelineMetadatas) {
        final String pipelineQualifiedName =
            QualifiedNameGenerator.getQualifiedName(tenant, pipelineMetadata.getId());
        final Long oldTime = entityTimeCache.getIfPresent(pipelineQualifiedName);
        if (oldTime != null && newTime != null && newTime < oldTime) {
          final Instant instant = Instant.ofEpochSecond(newTime);
          log.warn("Discarding event with time {}", instant);
          continue;
        }

        String kafkaClusterId = pipelineMetadata.getKafkaClusterId();
        final AtlasEntity.AtlasEntityWithExtInfo kafkaCluster =
            maybeCreateDummyKafkaCluster(tenant, kafkaClusterId);

        String ksqlClusterId = pipelineMetadata.getKsqlClusterId();
        final AtlasEntity.AtlasEntityWithExtInfo ksqlCluster =
            maybeCreateKsqlCluster(tenant, ksqlClusterId);

        List<AtlasEntity> inputTopics = new ArrayList<>();
        for (String topic : pipelineMetadata.getInputTopicNamesList()) {
          final AtlasEntity.AtlasEntityWithExtInfo topicEntity =
              maybeCreateDummyTopic(tenant, kafkaClusterId, topic, kafkaCluster);
          inputTopics.add(topicEntity.getEntity());
        }

        List<AtlasEntity> outputTopics = new ArrayList<>();
        for (String topic : pipelineMetadata.getOutputTopicNamesList()) {
          final AtlasEntity.AtlasEntityWithExtInfo topicEntity =
              maybeCreateDummyTopic(tenant, kafkaClusterId, topic, kafkaCluster);
          outputTopics.add(topicEntity.getEntity());
        }

        List<AtlasEntity> activatedTopics = new ArrayList<>();
        for (String topic : pipelineMetadata.getActivatedResources().getTopicNamesList()) {
          final AtlasEntity.AtlasEntityWithExtInfo topicEntity =
              maybeCreateDummyTopic(tenant, kafkaClusterId, topic, kafkaCluster);
          activatedTopics.add(topicEntity.getEntity());
        }

        List<AtlasEntity> activatedConnectors = new ArrayList<>();
        for (String connectorId : pipelineMetadata.getActivatedResources().getConnectorIdsList()) {
          final AtlasEntity.AtlasEntityWithExtInfo connectorEntity =
              maybeCreateDummyConnector(tenant, connectorId);
          activatedConnectors.add(connectorEntity.getEntity());
        }

        List<AtlasEntity> activatedStreams = new ArrayList<>();
        for (String streamName : pipelineMetadata.getActivatedResources().getStreamNamesList()) {
          final AtlasEntity.AtlasEntityWithExtInfo streamEntity =
              maybeCreateDummyStream(tenant, ksqlClusterId, streamName, ksqlCluster);
          activatedStreams.add(streamEntity.getEntity());
        }

        List<AtlasEntity> activatedTables = new ArrayList<>();
        for (String tableName : pipelineMetadata.getActivatedResources().getTableNamesList()) {
          final AtlasEntity.AtlasEntityWithExtInfo tableEntity =
              maybeCreateDummyTable(tenant, ksqlClusterId, tableName, ksqlCluster);
          activatedTables.add(tableEntity.getEntity());
        }

        AtlasEntity.AtlasEntityWithExtInfo pipeline =
            newPipeline(
                tenant,
                pipelineMetadata.getName(),
                pipelineQualifiedName,
                pipelineMetadata,
                kafkaCluster.getEntity(),
                ksqlCluster.getEntity(),
                inputTopics, outputTopics,
                activatedTopics, activatedConnectors, activatedStreams, activatedTables
            );
        // Cached before the write, so the time stands even if the write fails.
        if (newTime != null) {
          entityTimeCache.put(pipelineQualifiedName, newTime);
        }
        metadataRegistry.createOrUpdateEntity(tenant, pipeline);
        metricsManager.recordIngestionPipelineCreation(1);
      }
      metricsManager.recordIngestionTransform(1);
    } catch (AtlasBaseException e) {
      metricsManager.recordIngestionTransformError(1);
      metricsManager.recordIngestionPipelineCreationError(1);
      log.error("Could not process pipeline creation metadata", e);
    }
  }

  /**
   * Builds a pipeline entity. status is the name of the nested status state. Counts are always
   * written, as zero when unset. Both cluster relationships are always set, while each list
   * relationship is set only when its list is non-null.
   */
  private AtlasEntity.AtlasEntityWithExtInfo newPipeline(
      String tenant,
      String pipelineName,
      String qualifiedName,
      PipelineMetadata pipelineMetadata,
      AtlasEntity kafkaCluster,
      AtlasEntity ksqlCluster,
      List<AtlasEntity> inputTopics,
      List<AtlasEntity> outputTopics,
      List<AtlasEntity> activatedTopics,
      List<AtlasEntity> activatedConnectors,
      List<AtlasEntity> activatedStreams,
      List<AtlasEntity> activatedTables
  ) {
    AtlasEntity entity = new AtlasEntity(ENTITY_PL_PIPELINE);

    entity.setAttribute("tenant", tenant);
    entity.setAttribute("qualifiedName", qualifiedName);
    entity.setAttribute("name", pipelineName);
    entity.setAttribute("nameLower", pipelineName.toLowerCase(Locale.ROOT));
    entity.setAttribute("createTime", UNIX_ZERO_EPOCH);

    if (pipelineMetadata != null) {
      if (!pipelineMetadata.getId().isEmpty()) {
        entity.setAttribute("id", pipelineMetadata.getId());
      }
      if (!pipelineMetadata.getDescription().isEmpty()) {
        entity.setAttribute("description", pipelineMetadata.getDescription());
      }

      entity.setAttribute("method", pipelineMetadata.getMethodName().name());

      entity.setAttribute("status", pipelineMetadata.getStatus().getState().name());
      if (pipelineMetadata.getStatus().getCreateTime().getSeconds() != 0) {
        entity.setAttribute("createTime",
            new Date(Timestamps.toMillis(pipelineMetadata.getStatus().getCreateTime())));
      }
      if (!pipelineMetadata.getStatus().getCreatedBy().isEmpty()) {
        entity.setAttribute("createdBy", pipelineMetadata.getStatus().getCreatedBy());
      }
      if (pipelineMetadata.getStatus().getUpdateTime().getSeconds() != 0) {
        entity.setAttribute("updateTime",
            new Date(Timestamps.toMillis(pipelineMetadata.getStatus().getUpdateTime())));
      }
      if (!pipelineMetadata.getStatus().getUpdatedBy().isEmpty()) {
        entity.setAttribute("updatedBy", pipelineMetadata.getStatus().getUpdatedBy());
      }
      if (pipelineMetadata.getStatus().getActivateTime().getSeconds() != 0) {
        entity.setAttribute("activateTime",
            new Date(Timestamps.toMillis(pipelineMetadata.getStatus().getActivateTime())));
      }
      if (!pipelineMetadata.getStatus().getActivatedBy().isEmpty()) {
        entity.setAttribute("activatedBy", pipelineMetadata.getStatus().getActivatedBy());
      }
      entity.setAttribute("topicCount", pipelineMetadata.getStatus().getTopicCount());
      entity.setAttribute("connectorCount", pipelineMetadata.getStatus().getConnectorCount());
      entity.setAttribute("streamCount", pipelineMetadata.getStatus().getStreamCount());
      entity.setAttribute("tableCount", pipelineMetadata.getStatus().getTableCount());
      entity.setAttribute("queryCount", pipelineMetadata.getStatus().getQueryCount());
    }

    entity.setRelationshipAttribute("kafka_logical_cluster", toRelatedObjectIdWithUniqAttr(kafkaCluster));
    entity.setRelationshipAttribute("ksql_logical_cluster", toRelatedObjectIdWithUniqAttr(ksqlCluster));

    if (inputTopics != null) {
      entity.setRelationshipAttribute("input_topics",
          inputTopics.stream().map(MetadataRegistry::toRelatedObjectIdWithUniqAttr).collect(Collectors.toList()));
    }

    if (outputTopics != null) {
      entity.setRelationshipAttribute("output_topics",
          outputTopics.stream().map(MetadataRegistry::toRelatedObjectIdWithUniqAttr).collect(Collectors.toList()));
    }

    if (activatedTopics != null) {
      entity.setRelationshipAttribute("activated_topics",
          activatedTopics.stream().map(MetadataRegistry::toRelatedObjectIdWithUniqAttr).collect(Collectors.toList()));
    }

    if (activatedConnectors != null) {
      entity.setRelationshipAttribute("activated_connectors",
          activatedConnectors.stream().map(MetadataRegistry::toRelatedObjectIdWithUniqAttr).collect(Collectors.toList()));
    }

    if (activatedStreams != null) {
      entity.setRelationshipAttribute("activated_streams",
          activatedStreams.stream().map(MetadataRegistry::toRelatedObjectIdWithUniqAttr).collect(Collectors.toList()));
    }

    if (activatedTables != null) {
      entity.setRelationshipAttribute("activated_tables",
          activatedTables.stream().map(MetadataRegistry::toRelatedObjectIdWithUniqAttr).collect(Collectors.toList()));
    }

    return new AtlasEntity.AtlasEntityWithExtInfo(entity);
  }

  private void deletePipelineMetadata(String tenant, List<PipelineMetadata> pipelineMetadatas, Long newTime) {
    // Deletes pipelines one at a time using the staleness rule, each with its own error handling.
    for (PipelineMetadata pipelineMetadata : pipelineMetadatas) {
      final String pipelineQualifiedName =
          QualifiedNameGenerator.getQualifiedName(tenant, pipelineMetadata.getId());
      final Long oldTime = entityTimeCache.getIfPresent(pipelineQualifiedName);
      if (oldTime != null && newTime != null && newTime < oldTime) {
        final Instant instant = Instant.ofEpochSecond(newTime);
        log.warn("Discarding event with time {}", instant);
        continue;
      }
      deletePipelineMetadata(tenant, pipelineMetadata);
      if (newTime != null) {
        entityTimeCache.put(pipelineQualifiedName, newTime);
      }
    }
  }

  private void deletePipelineMetadata(String tenant, PipelineMetadata pipelineMetadata) {
    try {
      final String pipelineQualifiedName =
          QualifiedNameGenerator.getQualifiedName(tenant, pipelineMetadata.getId());
      // Delete and then purge by pipeline id. A failure counts errors for this pipeline only.
      metadataRegistry.deleteEntity(tenant, ENTITY_PL_PIPELINE, pipelineQualifiedName);
      metadataRegistry.purgeEntity(tenant, ENTITY_PL_PIPELINE, pipelineQualifiedName);
      metricsManager.recordIngestionTransform(1);
      metricsManager.recordIngestionPipelineDeletion(1);
    } catch (AtlasBaseException e) {
      metricsManager.recordIngestionTransformError(1);
      metricsManager.recordIngestionPipelineDeletionError(1);
      log.error("Could not process pipeline deletion metadata" + pipelineMetadata, e);
    }
  }

  /**
   * Upserts environments keyed by environment id. They have no dependencies, so no placeholders
   * are needed. One try covers the loop, and the first failure ends the batch.
   */
  private void createOrUpdateEnvironmentMetadata(String tenant, List<EnvironmentMetadata> environmentMetadatas, Long newTime) {
    try {
      for (EnvironmentMetadata environmentMetadata : environmentMetadatas) {
        final String environmentQualifiedName =
            QualifiedNameGenerator.getQualifiedName(
                tenant, environmentMetadata.getEnvironmentId());
        final Long oldTime = entityTimeCache.getIfPresent(environmentQualifiedName);
        if (oldTime != null && newTime != null && newTime < oldTime) {
          final Instant instant = Instant.ofEpochSecond(newTime);
          log.warn("Discarding create environment event with time {}", instant);
          continue;
        }

        final AtlasEntity.AtlasEntityWithExtInfo environmentEntity =
            newEnvironment(
                tenant,
                environmentMetadata.getEnvironmentId(),
                environmentMetadata.getEnvironmentName(),
                environmentQualifiedName,
                environmentMetadata
            );
        if (newTime != null) {
          entityTimeCache.put(environmentQualifiedName, newTime);
        }
        metadataRegistry.createOrUpdateEntity(tenant, environmentEntity);
        metricsManager.recordIngestionEnvironmentCreation(1);
      }
      metricsManager.recordIngestionTransform(1);
    } catch (AtlasBaseException e) {
      metricsManager.recordIngestionTransformError(1);
      metricsManager.recordIngestionEnvironmentCreationError(1);
      log.error("Could not process environment creation metadata", e);
    }
  }

  /**
   * Builds an environment entity. With metadata, id and timestamps are set only when present.
   * Without metadata, only the given id is added.
   */
  private AtlasEntity.AtlasEntityWithExtInfo newEnvironment(
      String tenant,
      String environmentId,
      String environmentName,
      String qualifiedName,
      EnvironmentMetadata environmentMetadata
  ) {
    AtlasEntity entity = new AtlasEntity(ENTITY_CF_ENVIRONMENT);

    entity.setAttribute("tenant", tenant);
    entity.setAttribute("qualifiedName", qualifiedName);
    entity.setAttribute("name", environmentName);
    entity.setAttribute("nameLower", environmentName.toLowerCase(Locale.ROOT));
    entity.setAttribute("createTime", UNIX_ZERO_EPOCH);

    if (environmentMetadata != null) {
      if (!environmentMetadata.getEnvironmentId().isEmpty()) {
        entity.setAttribute("id", environmentMetadata.getEnvironmentId());
      }
      if (environmentMetadata.getCreateTime().getSeconds() != 0) {
        entity.setAttribute("createTime",
            new Date(Timestamps.toMillis(environmentMetadata.getCreateTime())));
      }
      if (environmentMetadata.getUpdateTime().getSeconds() != 0) {
        entity.setAttribute("updateTime",
            new Date(Timestamps.toMillis(environmentMetadata.getUpdateTime())));
      }
    } else {
      if (environmentId != null) {
        entity.setAttribute("id", environmentId);
      }
    }

    return new AtlasEntity.AtlasEntityWithExtInfo(entity);
  }

  private AtlasEntity.AtlasEntityWithExtInfo maybeCreateDummyEnvironment(
      String tenant, String environmentId) {

    final String environmentQualifiedName = QualifiedNameGenerator.getQualifiedName(
        tenant, environmentId);

    AtlasEntity.AtlasEntityWithExtInfo environmentEntity =
        newEnvironment(tenant, environmentId, "",
            environmentQualifiedName, null);

    String oldEnvGuid = null;
    try {
      oldEnvGuid =
          metadataRegistry.getGuid(tenant, ENTITY_CF_ENVIRONMENT, environmentQualifiedName);
    } catch (AtlasBaseException e) {
      // create env below
    }
    if (oldEnvGuid == null) {
      try {
        metadataRegistry.createOrUpdateEntity(tenant, environmentEntity);
      } catch (AtlasBaseException e) {
        log.warn("Could not create dummy environment {}", environmentQualifiedName);
      }
    }
    return environmentEntity;
  }

  private void deleteEnvironmentMetadata(String tenant, List<EnvironmentMetadata> environmentMetadatas, Long newTime) {
    // Deletes environments one at a time using the staleness rule. The qualified name computed
    // here is passed on rather than rebuilt.
    for (EnvironmentMetadata environmentMetadata : environmentMetadatas) {
      final String environmentQualifiedName = QualifiedNameGenerator.getQualifiedName(
          tenant, environmentMetadata.getEnvironmentId());
      final Long oldTime = entityTimeCache.getIfPresent(environmentQualifiedName);
      if (oldTime != null && newTime != null && newTime < oldTime) {
        final Instant instant = Instant.ofEpochSecond(newTime);
        log.warn("Discarding delete environment event with time {}", instant);
        continue;
      }
      deleteEnvironmentMetadata(tenant, environmentMetadata, environmentQualifiedName);
      if (newTime != null) {
        entityTimeCache.put(environmentQualifiedName, newTime);
      }
    }
  }

  private void deleteEnvironmentMetadata(String tenant, EnvironmentMetadata environmentMetadata,
                                         String environmentQualifiedName) {
    try {
      // Delete and then purge. A failure counts errors for this environment only.
      metadataRegistry.deleteEntity(tenant, ENTITY_CF_ENVIRONMENT, environmentQualifiedName);
      metadataRegistry.purgeEntity(tenant, ENTITY_CF_ENVIRONMENT, environmentQualifiedName);
      metricsManager.recordIngestionTransform(1);
      metricsManager.recordIngestionEnvironmentDeletion(1);
    } catch (AtlasBaseException e) {
      metricsManager.recordIngestionTransformError(1);
      metricsManager.recordIngestionEnvironmentDeletionError(1);
      log.error("Could not process environment deletion metadata" + environmentMetadata, e);
    }
  }
  //
  // Helpers
  //

  private String getCleanupPolicy(final TopicMetadata.CleanupPolicy policy) {
    // Null and UNSPECIFIED are stored as "NONE", and any other policy by its enum name.
    if (policy == null || policy == TopicMetadata.CleanupPolicy.UNSPECIFIED) {
      return "NONE";
    }
    return policy.name();
  }

  private String getCompressionType(final TopicMetadata.CompressionType compressionType) {
    // Null and COMPRESSION_UNSPECIFIED are stored as "UNSPECIFIED", and any other type by its enum
    // name.
    if (compressionType == null || compressionType == TopicMetadata.CompressionType.COMPRESSION_UNSPECIFIED) {
      return "UNSPECIFIED";
    }
    return compressionType.name();
  }
}
