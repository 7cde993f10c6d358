/*
 * Holds one schema registry record while it is turned into Atlas changes: its key, new and old
 * value, source partition, offset and timestamp. Tenant, context and short subject name are worked
 * out once, in the constructor. Builders share the entities map to reuse an entity already made
 * for a qualified name, and the deleted set to see what the record removed. They queue changes in
 * the create-or-update list and the partial-update, delete and purge collections. The getters hand
 * out those live collections, which are then read back to send the notifications.
 */
package io.confluent.catalog.hook;

import io.confluent.catalog.util.QualifiedNameGenerator;
import io.confluent.kafka.schemaregistry.storage.KafkaSchemaRegistry;
import io.confluent.kafka.schemaregistry.storage.SchemaRegistryValue;
import io.confluent.kafka.schemaregistry.storage.SubjectKey;
import io.confluent.kafka.schemaregistry.utils.QualifiedSubject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.atlas.model.instance.AtlasEntity;
import org.apache.atlas.model.instance.AtlasObjectId;
import org.apache.kafka.common.TopicPartition;

/**
 * One registry record being turned into Atlas notifications: the record itself, where it was read
 * from, the subject split into tenant, context and name, and the entities queued for upsert,
 * partial update, delete and purge. Entities built so far are kept by qualified name, so each is
 * built once per record.
 */
public class SchemaOperationContext {
  private final SubjectKey key;
  private final SchemaRegistryValue value;
  private final SchemaRegistryValue oldValue;
  private final TopicPartition topicPartition;
  private final long offset;
  private final long timestamp;
  private final String tenant;
  private final String context;
  private final String subject;

  /**
   * Keyed by qualified name; a second addEntity for the same name replaces the first.
   */
  private final Map<String, AtlasEntity> entities = new HashMap<>();
  /**
   * Qualified names only, kept apart from entitiesToDelete, which holds object ids.
   */
  private final Set<String> deleted = new HashSet<>();
  /**
   * A list, so an entity queued twice is sent twice, in call order.
   */
  private final List<AtlasEntity> entitiesToCreateOrUpdate = new ArrayList<>();
  /**
   * Filled only through the live map from getEntitiesToPartiallyUpdate; a second put for the same
   * id replaces the entity but keeps its first position.
   */
  private final Map<AtlasObjectId, AtlasEntity> entitiesToPartiallyUpdate = new LinkedHashMap<>();
  /**
   * Linked sets drop a repeated id and keep the order ids were first added.
   */
  private final Set<AtlasObjectId> entitiesToDelete = new LinkedHashSet<>();
  private final Set<AtlasObjectId> entitiesToPurge = new LinkedHashSet<>();
  private Set<String> embeddedTags = Collections.emptySet();
  /**
   * Stays null until setNewVersion is called.
   */
  private Integer newVersion;

  /**
   * The tenant is the registry's current tenant. A subject named ":ctx:name" (after the tenant
   * prefix, if any) is in context "ctx"; any other subject is in the default context ".".
   */
  public SchemaOperationContext(KafkaSchemaRegistry schemaRegistry,
                                SubjectKey key,
                                SchemaRegistryValue value,
                                SchemaRegistryValue oldValue,
                                TopicPartition topicPartition,
                                long offset,
                                long timestamp) {
    this.key = key;
    this.value = value;
    this.oldValue = oldValue;
    this.topicPartition = topicPartition;
    this.offset = offset;
    this.timestamp = timestamp;
    // The tenant must be set first: getSubject(String) reads this.tenant to strip the prefix.
    this.tenant = schemaRegistry.tenant();
    this.context = QualifiedSubject.contextFor(tenant, key.getSubject());
    this.subject = getSubject(key.getSubject());
  }

  public SubjectKey getKey() {
    return key;
  }

  public SchemaRegistryValue getValue() {
    return value;
  }

  public SchemaRegistryValue getOldValue() {
    return oldValue;
  }

  public TopicPartition getTopicPartition() {
    return topicPartition;
  }

  public long getOffset() {
    return offset;
  }

  public long getTimestamp() {
    return timestamp;
  }

  public String getTenant() {
    return tenant;
  }

  public String getContext() {
    return context;
  }

  /**
   * The subject without tenant prefix and context.
   */
  public String getSubject() {
    return subject;
  }

  /**
   * The given registry subject without tenant prefix and context.
   */
  public String getSubject(String registrySubject) {
    String name = registrySubject;
    // The prefix is stripped only for a non-default tenant. Example: tenant "t1", subject
    // "t1_:ctx:orders" becomes ":ctx:orders", then the prefix ":ctx:" is cut, leaving "orders".
    if (!QualifiedSubject.DEFAULT_TENANT.equals(tenant) && name.startsWith(tenant + "_")) {
      name = name.substring(tenant.length() + 1);
    }
    String contextPrefix = ":" + QualifiedSubject.contextFor(tenant, registrySubject) + ":";
    // In the default context the prefix is ":.:", so a plain "orders" does not match and comes
    // back unchanged.
    return name.startsWith(contextPrefix) ? name.substring(contextPrefix.length()) : name;
  }

  public QualifiedSubject getQualifiedSubject() {
    // A new object is built on each call from the three stored parts.
    return new QualifiedSubject(tenant, context, subject);
  }

  /**
   * The parts joined after tenant and context, e.g. (1, "myrecord") gives "default:.:1:myrecord"
   * and ("orders", 2) gives "default:.:orders:2".
   */
  public String getQualifiedName(Object... parts) {
    // Two extra slots put tenant and context ahead of the parts, so (1, "myrecord") becomes a
    // four-element array.
    Object[] all = new Object[parts.length + 2];
    all[0] = tenant;
    all[1] = context;
    System.arraycopy(parts, 0, all, 2, parts.length);
    return QualifiedNameGenerator.getQualifiedName(all);
  }

  public AtlasEntity getEntity(String qualifiedName) {
    return entities.get(qualifiedName);
  }

  public void addEntity(String qualifiedName, AtlasEntity entity) {
    entities.put(qualifiedName, entity);
  }

  public boolean isDeleted(String qualifiedName) {
    return deleted.contains(qualifiedName);
  }

  public void addDeleted(String qualifiedName) {
    deleted.add(qualifiedName);
  }

  public void createOrUpdate(AtlasEntity entity) {
    entitiesToCreateOrUpdate.add(entity);
  }

  public void delete(AtlasObjectId entityId) {
    entitiesToDelete.add(entityId);
  }

  public void purge(AtlasObjectId entityId) {
    entitiesToPurge.add(entityId);
  }

  /**
   * Each getter returns the live collection, so what a caller adds or removes changes this
   * context.
   */
  public List<AtlasEntity> getEntitiesToCreateOrUpdate() {
    return entitiesToCreateOrUpdate;
  }

  public Map<AtlasObjectId, AtlasEntity> getEntitiesToPartiallyUpdate() {
    return entitiesToPartiallyUpdate;
  }

  public Set<AtlasObjectId> getEntitiesToDelete() {
    return entitiesToDelete;
  }

  public Set<AtlasObjectId> getEntitiesToPurge() {
    return entitiesToPurge;
  }

  /**
   * The tags embedded in the schema; empty, never null, when it has none.
   */
  public Set<String> getEmbeddedTags() {
    return embeddedTags;
  }

  public void setEmbeddedTags(Set<String> embeddedTags) {
    this.embeddedTags = embeddedTags;
  }

  /**
   * The version named by the schema's "confluent:version" metadata property, or null.
   */
  public Integer getNewVersion() {
    return newVersion;
  }

  /**
   * Takes a primitive, so once set the version cannot be cleared back to null.
   */
  public void setNewVersion(int newVersion) {
    this.newVersion = newVersion;
  }
}
