/*
 * A classification that also records the type and qualified name of the entity that carries it, so
 * both names can be moved into a tenant's namespace together. It is built from a tenant and a tag
 * def name, from an existing classification plus its entity, or by copying another tag.
 * ensureTenantPrefix then rewrites the type name and the entity name for one tenant.
 */
package io.confluent.catalog.model.instance;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import io.confluent.catalog.util.QualifiedNameGenerator;

import org.apache.atlas.model.instance.AtlasClassification;

/**
 * A tag (a classification) together with the type and qualified name of the entity it is on.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class Tag extends AtlasClassification {

  private String entityType;
  private String entityName;

  /**
   * Used to dynamically assign values when deserializing
   */
  public Tag() {
  }

  /**
   * A tag of the given tag def, named without the tenant prefix, on no entity yet.
   */
  public Tag(String tenant, String tagName) {
    // Only the type name is set here; entityType and entityName stay null, and entityName can be
    // filled later with setEntityName.
    super(QualifiedNameGenerator.ensureTypeTenantPrefix(tenant, tagName));
  }

  public Tag(AtlasClassification classification, String entityType, String entityName) {
    super(classification);
    this.entityType = entityType;
    this.entityName = entityName;
  }

  public Tag(Tag other) {
    // Copies the classification part through AtlasClassification's copy constructor and keeps the
    // same entity type and name.
    this(other, other.getEntityType(), other.getEntityName());
  }

  public String getEntityType() {
    return entityType;
  }

  public String getEntityName() {
    return entityName;
  }

  public void setEntityName(String entityName) {
    this.entityName = entityName;
  }

  /**
   * Adds the tenant prefix to the tag's type name and to the entity's qualified name, unless they
   * already carry it.
   */
  public void ensureTenantPrefix(String tenant) {
    setTypeName(QualifiedNameGenerator.ensureTypeTenantPrefix(tenant, getTypeName()));
    setEntityName(QualifiedNameGenerator.ensureEntityTenantPrefix(tenant, entityType, entityName));
  }
}
