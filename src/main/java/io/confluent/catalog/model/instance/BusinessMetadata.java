/*
 * Carries a business metadata struct and the entity it applies to, and can rewrite both names into
 * tenant-prefixed form. The no-argument constructor serves Jackson; the other two copy the
 * struct's type name and attributes from the given struct.
 */
package io.confluent.catalog.model.instance;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import io.confluent.catalog.util.QualifiedNameGenerator;

import org.apache.atlas.model.instance.AtlasStruct;

/**
 * The values of one business metadata def (a struct) together with the type and qualified name of
 * the entity they are on.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class BusinessMetadata extends AtlasStruct {

  private String entityType;
  private String entityName;

  /**
   * Used to dynamically assign values when deserializing
   */
  public BusinessMetadata() {
  }

  public BusinessMetadata(AtlasStruct struct, String entityType, String entityName) {
    super(struct);
    this.entityType = entityType;
    this.entityName = entityName;
  }

  public BusinessMetadata(BusinessMetadata other) {
    // The other object serves as the struct too, so its type name and attributes are copied along
    // with the entity fields.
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
   * Adds the tenant prefix to the def's type name and to the entity's qualified name, unless they
   * already carry it.
   */
  public void ensureTenantPrefix(String tenant) {
    setTypeName(QualifiedNameGenerator.ensureTypeTenantPrefix(tenant, getTypeName()));
    // The entity's type is passed with its name to the prefix helper; entityType itself is never
    // rewritten.
    setEntityName(QualifiedNameGenerator.ensureEntityTenantPrefix(tenant, entityType, entityName));
  }
}
