/*
 * Builds key/value events for a per-tenant metadata registry: Kafka cluster and topic entities,
 * and tag and business-metadata definitions and instances, as creates, deletes and updates. Each
 * method pairs a MetadataRegistryKey, which holds tenant, operation, kind and naming fields, with
 * a value whose first two constructor arguments carry the payload. Create methods pass null then
 * the object, delete methods pass the object then null, and update methods pass old then new. Type
 * names are the tenant joined to the name with "__", and qualified names join their parts with
 * ":". The resulting KeyValue pairs can be given to KafkaUtils.sendRecords as a collection.
 */
package io.confluent.catalog.util;

import io.confluent.catalog.model.instance.BusinessMetadata;
import io.confluent.catalog.model.instance.Tag;
import io.confluent.catalog.model.typedef.TagDef;
import io.confluent.catalog.storage.BusinessMetadataDefValue;
import io.confluent.catalog.storage.BusinessMetadataValue;
import io.confluent.catalog.storage.EntityValue;
import io.confluent.catalog.storage.MetadataRegistryKey;
import io.confluent.catalog.storage.MetadataRegistryKind;
import io.confluent.catalog.storage.MetadataRegistryOp;
import io.confluent.catalog.storage.MetadataRegistryValue;
import io.confluent.catalog.storage.TagDefValue;
import io.confluent.catalog.storage.TagValue;
import io.confluent.catalog.web.util.Types;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.atlas.model.instance.AtlasClassification;
import org.apache.atlas.model.instance.AtlasEntity;
import org.apache.atlas.model.instance.AtlasObjectId;
import org.apache.atlas.model.instance.AtlasRelatedObjectId;
import org.apache.atlas.model.instance.AtlasStruct;
import org.apache.atlas.model.typedef.AtlasBusinessMetadataDef;
import org.apache.atlas.model.typedef.AtlasStructDef;
import org.apache.kafka.streams.KeyValue;

public class CatalogEventUtils {

  /**
   * Shared by every call in the JVM. Only the two entity builders draw from it, and the tag and
   * business-metadata builders pass -1 instead. The generator's test shows that next() still
   * increases when the clock stalls.
   */
  private static final AtomicTimestampGenerator tsGenerator = new AtomicTimestampGenerator(new JavaClock());

  /**
   * The qualified name is tenant and name joined by a colon; for example tenant "t1" and name "c1"
   * give "t1:c1". The same string goes into the key and into the entity's qualifiedName attribute.
   */
  public static KeyValue<MetadataRegistryKey, MetadataRegistryValue<?>> createCluster(String tenant, String name) {
    MetadataRegistryKey key = new MetadataRegistryKey(
        tenant,
        MetadataRegistryOp.CREATE,
        MetadataRegistryKind.ENTITY,
        "kafka_logical_cluster",
        null,
        tenant + ":" + name,
        null,
        null
    );
    AtlasEntity entity = new AtlasEntity("kafka_logical_cluster");
    entity.setAttribute("tenant", tenant);
    entity.setAttribute("qualifiedName", tenant + ":" + name);
    entity.setAttribute("name", name);
    // Locale.ROOT keeps the lowercasing the same whatever the JVM's default locale is.
    entity.setAttribute("nameLower", name.toLowerCase(Locale.ROOT));
    // createTime is a fixed literal, not the current time, so every cluster built here carries the
    // same value.
    entity.setAttribute("createTime", 1667986446000L);
    entity.setAttribute("id", name);
    AtlasEntity.AtlasEntityWithExtInfo entityWithExtInfo = new AtlasEntity.AtlasEntityWithExtInfo(entity);
    EntityValue value = new EntityValue(null, entityWithExtInfo, true, false, tsGenerator.next());
    return new KeyValue<>(key, value);
  }

  /**
   * The qualified name has three parts; for example tenant "t1", cluster "c1" and name "orders"
   * give "t1:c1:orders".
   */
  public static KeyValue<MetadataRegistryKey, MetadataRegistryValue<?>> createTopic(String tenant, String name, String cluster) {
    MetadataRegistryKey key = new MetadataRegistryKey(
        tenant,
        MetadataRegistryOp.CREATE,
        MetadataRegistryKind.ENTITY,
        "kafka_topic",
        null,
        tenant + ":" + cluster + ":" + name,
        null,
        null
    );
    AtlasEntity entity = new AtlasEntity("kafka_topic");
    entity.setAttribute("tenant", tenant);
    entity.setAttribute("qualifiedName", tenant + ":" + cluster + ":" + name);
    entity.setAttribute("name", name);
    entity.setAttribute("nameLower", name.toLowerCase(Locale.ROOT));
    entity.setAttribute("createTime", 1667986446001L);
    // Refers to the cluster by its unique qualifiedName "tenant:cluster" rather than by a guid.
    // That is the same string createCluster builds for the same tenant and cluster name, so the
    // two events line up.
    AtlasRelatedObjectId relatedObject = new AtlasRelatedObjectId(
        new AtlasObjectId(
            "kafka_logical_cluster",
            "qualifiedName",
            tenant + ":" + cluster));
    entity.setRelationshipAttribute("logical_cluster", relatedObject);
    AtlasEntity.AtlasEntityWithExtInfo entityWithExtInfo = new AtlasEntity.AtlasEntityWithExtInfo(entity);
    EntityValue value = new EntityValue(null, entityWithExtInfo, true, true, tsGenerator.next());
    return new KeyValue<>(key, value);
  }

  /**
   * Pairs a create-entity key for kafka_topic with a null value, so any consumer of this pair must
   * cope with a missing value.
   */
  public static KeyValue<MetadataRegistryKey, MetadataRegistryValue<?>> dummy(String tenant) {
    MetadataRegistryKey key = new MetadataRegistryKey(
        tenant,
        MetadataRegistryOp.CREATE,
        MetadataRegistryKind.ENTITY,
        "kafka_topic",
        null,
        "",
        null,
        null
    );
    return new KeyValue<>(key, null);
  }

  /**
   * Type name and key name are both "tenant__name", and the key holds version "1.0". The value
   * gets -1 instead of a generated timestamp.
   */
  public static KeyValue<MetadataRegistryKey, MetadataRegistryValue<?>> createTagDef(String tenant, String name) {
    MetadataRegistryKey key = new MetadataRegistryKey(
        tenant,
        MetadataRegistryOp.CREATE,
        MetadataRegistryKind.TAG_DEF,
        tenant + "__" + name,
        "1.0",
        null,
        null,
        null
    );
    TagDef tagDef = new TagDef(tenant + "__" + name);

    TagDefValue value = new TagDefValue(null, tagDef, false, false, -1);
    return new KeyValue<>(key, value);
  }

  /**
   * Changes the caller's attribute definitions in place before attaching them. Each one gets the
   * default max string length and applicable entity types and is made indexable.
   */
  public static KeyValue<MetadataRegistryKey, MetadataRegistryValue<?>> createBmDef(String tenant,
                                                                                    String name,
                                                                                    List<AtlasStructDef.AtlasAttributeDef> attributeDefs) {
    MetadataRegistryKey key = new MetadataRegistryKey(
        tenant,
        MetadataRegistryOp.CREATE,
        MetadataRegistryKind.BUSINESS_METADATA_DEF,
        tenant + "__" + name,
        "1.0",
        null,
        null,
        null
    );
    AtlasBusinessMetadataDef bmDef = new AtlasBusinessMetadataDef(tenant + "__" + name, "des");
    for (AtlasStructDef.AtlasAttributeDef attrDef : attributeDefs) {
      Types.setDefaultMaxStrLength(attrDef);
      Types.setDefaultApplicableEntityTypes(attrDef);
      attrDef.setIsIndexable(true);
    }
    bmDef.setAttributeDefs(attributeDefs);
    // The internal business-metadata-name attribute is added after the caller's definitions have
    // been attached.
    bmDef.addAttribute(Types.createInternalBMNameAttribute());

    BusinessMetadataDefValue value = new BusinessMetadataDefValue(null, bmDef, false, false, -1);
    return new KeyValue<>(key, value);
  }

  /**
   * The last two key fields name the target entity: type kafka_topic and qualified name
   * "tenant:relName". To reach a topic built by createTopic, relName must be "cluster:topic"; for
   * example "c1:orders" gives "t1:c1:orders".
   */
  public static KeyValue<MetadataRegistryKey, MetadataRegistryValue<?>> createBm(String tenant,
                                                                                 String type,
                                                                                 String relName,
                                                                                 Map<String, Object> attrs) {
    MetadataRegistryKey key = new MetadataRegistryKey(
        tenant,
        MetadataRegistryOp.CREATE,
        MetadataRegistryKind.BUSINESS_METADATA,
        tenant + "__" + type,
        null,
        null,
        "kafka_topic",
        tenant + ":" + relName
    );
    // attrs is copied before it is handed to the struct, so the __bmName entry set next goes into
    // the copy rather than the caller's map. A null attrs throws here.
    AtlasStruct struct = new AtlasStruct(tenant + "__" + type, new HashMap<>(attrs));
    // __bmName holds the bare type, while the struct's type name is prefixed; for example tenant
    // "t1" and type "pii" give type "t1__pii" with __bmName "pii".
    struct.setAttribute("__bmName", type);
    BusinessMetadata bm = new BusinessMetadata(struct, "kafka_topic", tenant + ":" + relName);

    BusinessMetadataValue value = new BusinessMetadataValue(null, bm, false, false, -1);
    return new KeyValue<>(key, value);
  }

  /**
   * Unlike createBm, attrs is passed to the classification without a copy and no __bmName
   * attribute is added.
   */
  public static KeyValue<MetadataRegistryKey, MetadataRegistryValue<?>> createTag(String tenant,
                                                                                  String type,
                                                                                  String relName,
                                                                                  Map<String, Object> attrs) {
    MetadataRegistryKey key = new MetadataRegistryKey(
        tenant,
        MetadataRegistryOp.CREATE,
        MetadataRegistryKind.TAG,
        tenant + "__" + type,
        null,
        null,
        "kafka_topic",
        tenant + ":" + relName
    );
    AtlasClassification classification = new AtlasClassification(tenant + "__" + type, attrs);
    Tag tag = new Tag(classification, "kafka_topic", tenant + ":" + relName);

    TagValue value = new TagValue(null, tag, false, false, -1);
    return new KeyValue<>(key, value);
  }

  /**
   * The tag payload is built as in createTag but placed as the value's first argument. The key's
   * version field is null here.
   */
  public static KeyValue<MetadataRegistryKey, MetadataRegistryValue<?>> deleteTag(String tenant,
                                                                                  String type,
                                                                                  String relName,
                                                                                  Map<String, Object> attrs) {
    MetadataRegistryKey key = new MetadataRegistryKey(
        tenant,
        MetadataRegistryOp.DELETE,
        MetadataRegistryKind.TAG,
        tenant + "__" + type,
        null,
        null,
        "kafka_topic",
        tenant + ":" + relName
    );
    AtlasClassification classification = new AtlasClassification(tenant + "__" + type, attrs);
    Tag tag = new Tag(classification, "kafka_topic", tenant + ":" + relName);
    // The status and both propagation flags are set explicitly on the deleted tag, whereas
    // createTag leaves them unset.
    tag.setEntityStatus(AtlasEntity.Status.ACTIVE);
    tag.setPropagate(Boolean.FALSE);
    tag.setRemovePropagationsOnEntityDelete(Boolean.FALSE);
    TagValue value = new TagValue(tag, null, false, false, -1);
    return new KeyValue<>(key, value);
  }

  /**
   * The key's version is null, while createTagDef sets "1.0".
   */
  public static KeyValue<MetadataRegistryKey, MetadataRegistryValue<?>> deleteTagDef(String tenant,
                                                                                     String name) {
    MetadataRegistryKey key = new MetadataRegistryKey(
        tenant,
        MetadataRegistryOp.DELETE,
        MetadataRegistryKind.TAG_DEF,
        tenant + "__" + name,
        null,
        null,
        null,
        null
    );
    TagDef tagDef = new TagDef(tenant + "__" + name);

    TagDefValue value = new TagDefValue(tagDef, null, false, false, -1);
    return new KeyValue<>(key, value);
  }

  /**
   * The definition carries only its prefixed name and description, with no attribute definitions,
   * not even the internal name attribute that createBmDef adds.
   */
  public static KeyValue<MetadataRegistryKey, MetadataRegistryValue<?>> deleteBmDef(String tenant,
                                                                                    String name) {
    MetadataRegistryKey key = new MetadataRegistryKey(
        tenant,
        MetadataRegistryOp.DELETE,
        MetadataRegistryKind.BUSINESS_METADATA_DEF,
        tenant + "__" + name,
        null,
        null,
        null,
        null
    );
    AtlasBusinessMetadataDef bmDef = new AtlasBusinessMetadataDef(tenant + "__" + name, "des");

    BusinessMetadataDefValue value = new BusinessMetadataDefValue(bmDef, null, false, false, -1);
    return new KeyValue<>(key, value);
  }

  /**
   * The struct is built exactly as in createBm, including the copied attribute map and __bmName,
   * but placed as the value's first argument.
   */
  public static KeyValue<MetadataRegistryKey, MetadataRegistryValue<?>> deleteBm(String tenant,
                                                                                 String type,
                                                                                 String relName,
                                                                                 Map<String, Object> attrs) {
    MetadataRegistryKey key = new MetadataRegistryKey(
        tenant,
        MetadataRegistryOp.DELETE,
        MetadataRegistryKind.BUSINESS_METADATA,
        tenant + "__" + type,
        null,
        null,
        "kafka_topic",
        tenant + ":" + relName
    );
    AtlasStruct struct = new AtlasStruct(tenant + "__" + type, new HashMap<>(attrs));
    struct.setAttribute("__bmName", type);
    BusinessMetadata bm = new BusinessMetadata(struct, "kafka_topic", tenant + ":" + relName);

    BusinessMetadataValue value = new BusinessMetadataValue(bm, null, false, false, -1);
    return new KeyValue<>(key, value);
  }

  /**
   * Both lists are changed in place and get the same defaults that createBmDef applies. The old
   * list is processed first so that the membership test in the second loop compares definitions
   * that carry identical defaults.
   */
  public static KeyValue<MetadataRegistryKey, MetadataRegistryValue<?>> updateBmDef(String tenant,
                                                                                    String name,
                                                                                    List<AtlasStructDef.AtlasAttributeDef> oldAttributeDefs,
                                                                                    List<AtlasStructDef.AtlasAttributeDef> newAttributeDefs) {
    MetadataRegistryKey key = new MetadataRegistryKey(
        tenant,
        MetadataRegistryOp.UPDATE,
        MetadataRegistryKind.BUSINESS_METADATA_DEF,
        tenant + "__" + name,
        "1.0",
        null,
        null,
        null
    );

    AtlasBusinessMetadataDef oldBmDef = new AtlasBusinessMetadataDef(tenant + "__" + name, "des");
    for (AtlasStructDef.AtlasAttributeDef attrDef : oldAttributeDefs) {
      Types.setDefaultMaxStrLength(attrDef);
      Types.setDefaultApplicableEntityTypes(attrDef);
      attrDef.setIsIndexable(true);
    }
    oldBmDef.setAttributeDefs(oldAttributeDefs);
    oldBmDef.addAttribute(Types.createInternalBMNameAttribute());

    AtlasBusinessMetadataDef newBmDef = new AtlasBusinessMetadataDef(tenant + "__" + name, "des");
    for (AtlasStructDef.AtlasAttributeDef attrDef : newAttributeDefs) {
      Types.setDefaultMaxStrLength(attrDef);
      Types.setDefaultApplicableEntityTypes(attrDef);
      attrDef.setIsIndexable(true);

      // only for new attributes
      if (!oldAttributeDefs.contains(attrDef)) {
        attrDef.setIsOptional(true);
      }
    }
    newBmDef.setAttributeDefs(newAttributeDefs);
    newBmDef.addAttribute(Types.createInternalBMNameAttribute());

    BusinessMetadataDefValue value = new BusinessMetadataDefValue(oldBmDef, newBmDef, false, false, -1);
    return new KeyValue<>(key, value);
  }

  public static KeyValue<MetadataRegistryKey, MetadataRegistryValue<?>> updateBm(String tenant,
                                                                                 String type,
                                                                                 String relName,
                                                                                 Map<String, Object> oldAttrs,
                                                                                 Map<String, Object> newAttrs) {
    // The key is filled in just as in createBm, but with the UPDATE operation.
    MetadataRegistryKey key = new MetadataRegistryKey(
        tenant,
        MetadataRegistryOp.UPDATE,
        MetadataRegistryKind.BUSINESS_METADATA,
        tenant + "__" + type,
        null,
        null,
        "kafka_topic",
        tenant + ":" + relName
    );
    // Both maps are copied and both structs get __bmName set to the bare type, so old and new
    // differ only in the caller's attributes.
    AtlasStruct oldStruct = new AtlasStruct(tenant + "__" + type, new HashMap<>(oldAttrs));
    oldStruct.setAttribute("__bmName", type);
    BusinessMetadata oldBm = new BusinessMetadata(oldStruct, "kafka_topic", tenant + ":" + relName);
    AtlasStruct newStruct = new AtlasStruct(tenant + "__" + type, new HashMap<>(newAttrs));
    newStruct.setAttribute("__bmName", type);
    BusinessMetadata newBm = new BusinessMetadata(newStruct, "kafka_topic", tenant + ":" + relName);

    BusinessMetadataValue value = new BusinessMetadataValue(oldBm, newBm, false, false, -1);
    return new KeyValue<>(key, value);
  }

}
