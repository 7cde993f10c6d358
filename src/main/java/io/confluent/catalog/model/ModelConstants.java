/*
 * Holds the string keys shared across the catalog model: entity type names, attribute names,
 * relationship names, and the prefixes used in entity, relationship and logical cluster names.
 * EntityTypes maps each enum constant to its lowercase name and back. The ENTITY_* constants are
 * read from those names, so renaming an enum constant changes the matching entity string too.
 * hasValidPrefix checks a name by the text up to and including its first underscore against
 * ALL_PREFIXES.
 */
package io.confluent.catalog.model;

import com.google.common.collect.EnumHashBiMap;
import com.google.common.collect.ImmutableSet;

import java.util.Date;
import java.util.Set;

/**
 * Has no state or instances in use; every member is a static constant, a static check, or the
 * nested enum.
 */
public class ModelConstants {

  /**
   * List of the Entity types available in the DataCatalog.
   */
  public enum EntityTypes {

    CN_CONNECTOR,
    CF_ENVIRONMENT,
    KAFKA_CLUSTER_LINK,
    KAFKA_LOGICAL_CLUSTER,
    KAFKA_TOPIC,
    KSQL_LOGICAL_CLUSTER,
    KSQL_STREAM,
    KSQL_TABLE,
    KSQL_QUERY,
    PL_PIPELINE;

    /**
     * Set once in the constructor; getName and toString both return it.
     */
    private final String symbol;

    // Reverse-lookup map for getting an EntityTypes value from its string representation
    private static final EnumHashBiMap<EntityTypes, String> lookup =
        EnumHashBiMap.create(EntityTypes.class);

    EntityTypes() {
      this.symbol = name().toLowerCase();
    }

    static {
      // Walks every constant, so the lookup covers the whole enum with no manual registration.
      for (EntityTypes type : EntityTypes.values()) {
        lookup.put(type, type.getName());
      }
    }

    public String getName() {
      return symbol;
    }

    /**
     * Matching is exact and case-sensitive: get("kafka_topic") returns KAFKA_TOPIC, but
     * get("KAFKA_TOPIC") or an unknown string returns null through the inverse map.
     */
    public static EntityTypes get(String symbol) {
      return lookup.inverse().get(symbol);
    }

    /**
     * Returns the lowercase symbol rather than the enum name, so string concatenation and logging
     * produce "ksql_stream" rather than "KSQL_STREAM".
     */
    @Override
    public String toString() {
      return getName();
    }
  }

  /**
   * A Date of zero milliseconds since the Unix epoch.
   */
  public static final Date UNIX_ZERO_EPOCH = new Date(0);

  // common attributes
  public static final String ATTR_CREATE_TIME = "createTime";
  public static final String ATTR_ID = "id";
  public static final String ATTR_NAME = "name";
  public static final String ATTR_NAME_LOWER = "nameLower";
  public static final String ATTR_OWNER = "owner";
  public static final String ATTR_OWNER_EMAIL = "ownerEmail";
  public static final String ATTR_QUALIFIED_NAME = "qualifiedName";
  public static final String ATTR_TENANT = "tenant";
  public static final String ATTR_UPDATE_TIME = "updateTime";
  public static final String ATTR_DESCRIPTION = "description";

  // common tag attributes
  public static final String ATTR_METHOD = "method";
  public static final String ATTR_EMBEDDED_TAGS = "embeddedTags";
  public static final String ATTR_DEPRECATED_TIME =  "deprecatedTime";

  public static final String ATTR_CONTEXT = "context";
  public static final String ATTR_CLUSTER_ID = "clusterId";

  // Entities
  public static final String ENTITY_CN_CONNECTOR = EntityTypes.CN_CONNECTOR.getName();
  public static final String ENTITY_CF_ENVIRONMENT =  EntityTypes.CF_ENVIRONMENT.getName();
  public static final String ENTITY_KSQL_LOGICAL_CLUSTER =
      EntityTypes.KSQL_LOGICAL_CLUSTER.getName();
  public static final String ENTITY_KSQL_STREAM = EntityTypes.KSQL_STREAM.getName();
  public static final String ENTITY_KSQL_TABLE = EntityTypes.KSQL_TABLE.getName();
  public static final String ENTITY_KSQL_QUERY = EntityTypes.KSQL_QUERY.getName();
  /**
   * A relationship name, written as a literal, whose text matches ENTITY_KSQL_LOGICAL_CLUSTER.
   */
  public static final String RELN_KSQL_LOGICAL_CLUSTER = "ksql_logical_cluster";

  public static final String ENTITY_PL_PIPELINE = EntityTypes.PL_PIPELINE.getName();

  // ksqldb
  public static final String ATTR_TOPIC_COUNT = "topicCount";
  public static final String ATTR_CONNECTOR_COUNT = "connectorCount";
  public static final String ATTR_STREAM_COUNT = "streamCount";
  public static final String ATTR_TABLE_COUNT = "tableCount";
  public static final String ATTR_QUERY_COUNT = "queryCount";

  // kafka logical cluster reln
  public static final String RELN_KAFKA_LOGICAL_CLUSTER = "kafka_logical_cluster";
  // per stream query relns
  public static final String RELN_INPUT_TOPICS = "input_topics";
  public static final String RELN_OUTPUT_TOPICS = "output_topics";
  public static final String RELN_ACTIVATED_TOPICS = "activated_topics";
  public static final String RELN_ACTIVATED_CONNECTORS = "activated_connectors";
  public static final String RELN_ACTIVATED_STREAMS = "activated_streams";
  public static final String RELN_ACTIVATED_TABLES = "activated_tables";
  public static final String ATTR_CREATED_BY = "createdBy";
  public static final String ATTR_UPDATED_BY = "updatedBy";
  public static final String ATTR_ACTIVATE_TIME = "activateTime";
  public static final String ATTR_ACTIVATED_BY = "activatedBy";

  // KAFKA
  public static final String ENTITY_KAFKA_LOGICAL_CLUSTER =
      EntityTypes.KAFKA_LOGICAL_CLUSTER.getName();
  public static final String ATTR_STATUS = "status";
  public static final String ATTR_SKU = "sku";
  public static final String ATTR_TYPE = "type";
  public static final String ATTR_PROVIDER = "provider";
  public static final String ATTR_REGION = "region";
  public static final String ATTR_AVAILABILITY = "availability";
  public static final String ATTR_CKU = "cku";
  public static final String ATTR_NETWORK = "network";
  public static final String ATTR_DEACTIVATE_TIME = "deactivateTime";

  // KAFKA TOPIC
  public static final String ENTITY_KAFKA_TOPIC = EntityTypes.KAFKA_TOPIC.getName();
  public static final String RELN_LOGICAL_CLUSTER = "logical_cluster";
  public static final String RELN_TOPICS = "topics";
  public static final String RELN_CLUSTER_LINK = "cluster_link";
  
  // topic configs
  public static final String ATTR_RETENTION_MS = "retentionMs";
  public static final String ATTR_RETENTION_BYTES = "retentionBytes";
  public static final String ATTR_REPLICATION_FACTOR = "replicationFactor";
  public static final String ATTR_PARTITIONS_COUNT = "partitionsCount";
  public static final String ATTR_CLEANUP_POLICY = "cleanupPolicy";
  public static final String ATTR_KEY_SCHEMA_VALIDATION = "keySchemaValidation";
  public static final String ATTR_VALUE_SCHEMA_VALIDATION = "valueSchemaValidation";
  public static final String ATTR_IS_INTERNAL = "isInternal";

  // topic/connector tags
  public static final String ATTR_CLASS = "class";
  public static final String ATTR_TASKS_MAX = "tasksMax";
  public static final String ATTR_KAFKA_AUTH_MODE = "kafkaAuthMode";
  public static final String ATTR_KAFKA_SERVICE_ACCOUNT_ID = "kafkaServiceAccountId";
  public static final String ATTR_KAFKA_API_KEY = "kafkaApiKey";
  public static final String ATTR_DLQ_TOPIC = "dlqTopic";
  public static final String ATTR_INPUT_FORMAT = "inputFormat";
  public static final String ATTR_OUTPUT_FORMAT = "outputFormat";
  public static final String ATTR_SOURCE_SCHEMA = "sourceSchema";
  public static final String ATTR_SOURCE_ENDPOINT = "sourceEndpoint";

  // mirror topic attributes
  public static final String ATTR_MIRROR_TOPIC_STATE = "mirrorTopicState";
  public static final String ATTR_MIRROR_TOPIC_UPDATE_TIME = "mirrorTopicUpdateTime";
  public static final String ATTR_EXTERNAL_SOURCE_TOPIC_NAME = "externalSourceTopicName";
  public static final String ATTR_EXTERNAL_SOURCE_TOPIC_ID = "externalSourceTopicId";

  // additional topic configs
  public static final String ATTR_COMPRESSION_TYPE = "compressionType";
  public static final String ATTR_FILE_DELETE_DELAY_MS = "fileDeleteDelayMs";
  public static final String ATTR_FLUSH_MESSAGES = "flushMessages";
  public static final String ATTR_FLUSH_MS = "flushMs";
  public static final String ATTR_FOLLOWER_REPLICATION_THROTTLED_REPLICAS = "followerReplicationThrottledReplicas";
  public static final String ATTR_LEADER_REPLICATION_THROTTLED_REPLICAS =  "leaderReplicationThrottledReplicas";
  public static final String ATTR_INDEX_INTERVAL_BYTES = "indexIntervalBytes";
  public static final String ATTR_MAX_COMPACTION_LAG_MS = "maxCompactionLagMs";
  public static final String ATTR_MAX_MESSAGE_BYTES = "maxMessageBytes";
  public static final String ATTR_MESSAGE_DOWNCONVERSION_ENABLE = "messageDownconversionEnable";
  public static final String ATTR_MESSAGE_FORMAT_VERSION = "messageFormatVersion";
  public static final String ATTR_MESSAGE_TIMESTAMP_DIFFERENCE_MAX_MS =  "messageTimestampDifferenceMaxMs";
  public static final String ATTR_MESSAGE_TIMESTAMP_TYPE =  "messageTimestampType";
  public static final String ATTR_MIN_CLEANABLE_DIRTY_RATIO =  "minCleanableDirtyRatio";
  public static final String ATTR_MIN_COMPACTION_LAG_MS =  "minCompactionLagMs";
  public static final String ATTR_MIN_INSYNC_REPLICAS = "minInsyncReplicas";
  public static final String ATTR_PREALLOCATE = "preallocate";
  public static final String ATTR_SEGMENT_BYTES =  "segmentBytes";
  public static final String ATTR_SEGMENT_INDEX_BYTES =  "segmentIndexBytes";
  public static final String ATTR_SEGMENT_JITTER_MS = "segmentJitterMs";
  public static final String ATTR_SEGMENT_MS = "segmentMs";
  public static final String ATTR_UNCLEAN_LEADER_ELECTION_ENABLE =  "uncleanLeaderElectionEnable";
  public static final String ATTR_DELETE_RETENTION_MS = "deleteRetentionMs";
  public static final String RELN_SOURCE_TOPIC = "source_topic";

  // CLUSTER LINKING
  public static final String ENTITY_KAFKA_CLUSTER_LINK = EntityTypes.KAFKA_CLUSTER_LINK.getName();
  public static final String ATTR_LINK_MODE =  "linkMode";
  public static final String ATTR_CONNECTION_MODE = "connectionMode";
  public static final String ATTR_EXTERNAL_SOURCE_CLUSTER = "externalSourceCluster";
  public static final String RELN_SOURCE_CLUSTER = "source_cluster";
  public static final String RELN_DESTINATION_CLUSTER = "destination_cluster";

  // Stream Share
  public static final String ATTR_STREAM_SHARE_TOPIC_DISPLAY_NAME = "__ss_topicDisplayName";
  public static final String ATTR_STREAM_SHARE_ORG_DESCRIPTION = "__ss_orgDescription";
  public static final String ATTR_STREAM_SHARE_ORG_EMAIL = "__ss_orgEmail";
  public static final String ATTR_STREAM_SHARE_ORG_LOGO = "__ss_orgLogo";

  // prefixes used by entities and relationships
  public static final String PREFIX_CF = "cf_";
  public static final String PREFIX_CONNECT = "cn_";
  public static final String PREFIX_KAFKA = "kafka_";
  public static final String PREFIX_KSQL = "ksql_";
  public static final String PREFIX_PIPELINE = "pl_";
  public static final String PREFIX_SR = "sr_";
  public static final String PREFIX_INTERNAL = "__";

  // logical cluster ID prefixes
  public static final String CLUSTER_PREFIX_CONNECT = "lcc-";
  public static final String CLUSTER_PREFIX_KAFKA = "lkc-";
  public static final String CLUSTER_PREFIX_KSQL = "lksqlc-";
  public static final String CLUSTER_PREFIX_SR = "lsrc-";

  /**
   * Has six entries; PREFIX_INTERNAL is left out, so names that start with "__" never pass
   * hasValidPrefix. The set is immutable.
   */
  public static final Set<String> ALL_PREFIXES =
      ImmutableSet.of(
          PREFIX_CF, PREFIX_CONNECT, PREFIX_KAFKA, PREFIX_KSQL, PREFIX_PIPELINE, PREFIX_SR
      );

  /**
   * Only the first underscore counts: "kafka_logical_cluster" yields "kafka_", which is in the
   * set, so the result is true. "topic" gives index -1 and "_x" gives index 0; both return false
   * before any substring is taken.
   */
  public static boolean hasValidPrefix(final String name) {
    int index = name.indexOf("_");
    if (index <= 0) {
      return false;
    }
    // For "sr_subject", index is 2, so substring(0, 3) is "sr_", which is a member.
    String prefix = name.substring(0, index + 1); // including "_"
    return ALL_PREFIXES.contains(prefix);
  }
}
