/*
 * Identifies one metadata registry record by tenant, operation, kind, type, version, name and an
 * optional related type and name, and maps to JSON. equals, hashCode and compareTo all read the
 * same eight fields, so compareTo returns 0 exactly when equals is true, and sorted keys group by
 * tenant first, then op, then kind. Since setters change these fields, a key must not be changed
 * while held in a hashed or sorted collection.
 */
package io.confluent.catalog.storage;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class MetadataRegistryKey implements Comparable<MetadataRegistryKey> {

  //identity
  private String tenant;
  private MetadataRegistryOp op;
  private MetadataRegistryKind kind;
  private String type;
  private String version;
  private String name;
  private String relatedType;
  private String relatedName;

  /**
   * Jackson builds keys through this constructor, reading relatedType and relatedName from the
   * properties relType and relName; any argument may be null, and null fields are left out on
   * write because of the NON_NULL rule.
   */
  public MetadataRegistryKey(
      @JsonProperty("tenant") String tenant,
      @JsonProperty("op") MetadataRegistryOp op,
      @JsonProperty("kind") MetadataRegistryKind kind,
      @JsonProperty("type") String type,
      @JsonProperty("version") String version,
      @JsonProperty("name") String name,
      @JsonProperty("relType") String relatedType,
      @JsonProperty("relName") String relatedName) {
    this.tenant = tenant;
    this.op = op;
    this.kind = kind;
    this.type = type;
    this.version = version;
    this.name = name;
    this.relatedType = relatedType;
    this.relatedName = relatedName;
  }

  @JsonProperty("tenant")
  public String getTenant() {
    return tenant;
  }

  @JsonProperty("tenant")
  public void setTenant(String tenant) {
    this.tenant = tenant;
  }

  @JsonProperty("op")
  public MetadataRegistryOp getOp() {
    return op;
  }

  @JsonProperty("op")
  public void setOp(MetadataRegistryOp op) {
    this.op = op;
  }

  @JsonProperty("kind")
  public MetadataRegistryKind getKind() {
    return kind;
  }

  @JsonProperty("kind")
  public void setKind(MetadataRegistryKind kind) {
    this.kind = kind;
  }

  @JsonProperty("type")
  public String getType() {
    return type;
  }

  @JsonProperty("type")
  public void setType(String type) {
    this.type = type;
  }

  @JsonProperty("version")
  public String getVersion() {
    return version;
  }

  @JsonProperty("version")
  public void setVersion(String version) {
    this.version = version;
  }

  @JsonProperty("name")
  public String getName() {
    return name;
  }

  @JsonProperty("name")
  public void setName(String name) {
    this.name = name;
  }

  @JsonProperty("relType")
  public String getRelatedType() {
    return relatedType;
  }

  @JsonProperty("relType")
  public void setRelatedType(String relatedType) {
    this.relatedType = relatedType;
  }

  @JsonProperty("relName")
  public String getRelatedName() {
    return relatedName;
  }

  @JsonProperty("relName")
  public void setRelatedName(String relatedName) {
    this.relatedName = relatedName;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    // Uses getClass rather than instanceof, so a subclass instance never equals a plain
    // MetadataRegistryKey even with identical fields.
    if (o == null || getClass() != o.getClass()) return false;
    MetadataRegistryKey that = (MetadataRegistryKey) o;
    return Objects.equals(tenant, that.tenant) &&
        op == that.op &&
        kind == that.kind &&
        Objects.equals(type, that.type) &&
        Objects.equals(version, that.version) &&
        Objects.equals(name, that.name) &&
        Objects.equals(relatedType, that.relatedType) &&
        Objects.equals(relatedName, that.relatedName);
  }

  @Override
  public int hashCode() {
    // Hashes the same fields that equals compares, so equal keys always hash alike.
    return Objects.hash(tenant, op, kind, type, version, name, relatedType, relatedName);
  }

  // Compares field by field in declaration order; a null field sorts before a non-null one.
  @Override
  public int compareTo(MetadataRegistryKey that) {

    // The block is skipped when both tenants are null, so two null tenants count as equal and
    // comparison moves on to op; tenants "a" and "b" give -1.
    if (tenant != null || that.tenant != null) {
      if (tenant == null) {
        return -1;
      }
      if (that.tenant == null) {
        return 1;
      }
      int result = tenant.compareTo(that.tenant);
      if (result != 0) {
        // A non-zero result is reduced to -1 or 1, so callers see only the sign, not the character
        // difference.
        return result < 0 ? -1 : 1;
      }
    }

    if (op != null || that.op != null) {
      if (op == null) {
        return -1;
      }
      if (that.op == null) {
        return 1;
      }
      // Enum compareTo follows declaration position in MetadataRegistryOp, so CREATE sorts before
      // UPDATE, DELETE and PURGE; reordering the constants changes key order.
      int result = op.compareTo(that.op);
      if (result != 0) {
        return result < 0 ? -1 : 1;
      }
    }

    if (kind != null || that.kind != null) {
      if (kind == null) {
        return -1;
      }
      if (that.kind == null) {
        return 1;
      }
      // Kinds likewise order by position in MetadataRegistryKind, e.g. BUSINESS_METADATA before
      // ENTITY.
      int result = kind.compareTo(that.kind);
      if (result != 0) {
        return result < 0 ? -1 : 1;
      }
    }

    if (type != null || that.type != null) {
      if (type == null) {
        return -1;
      }
      if (that.type == null) {
        return 1;
      }
      int result = type.compareTo(that.type);
      if (result != 0) {
        return result < 0 ? -1 : 1;
      }
    }

    if (version != null || that.version != null) {
      if (version == null) {
        return -1;
      }
      if (that.version == null) {
        return 1;
      }
      // Versions compare as strings, not numbers: "10" sorts before "9" because '1' is less than
      // '9'.
      int result = version.compareTo(that.version);
      if (result != 0) {
        return result < 0 ? -1 : 1;
      }
    }

    if (name != null || that.name != null) {
      if (name == null) {
        return -1;
      }
      if (that.name == null) {
        return 1;
      }
      int result = name.compareTo(that.name);

      if (result != 0) {
        return result < 0 ? -1 : 1;
      }
    }

    if (relatedType != null || that.relatedType != null) {
      if (relatedType == null) {
        return -1;
      }
      if (that.relatedType == null) {
        return 1;
      }
      int result = relatedType.compareTo(that.relatedType);
      if (result != 0) {
        return result < 0 ? -1 : 1;
      }
    }

    // Reached only once every earlier field has matched or been null on both sides.
    if (relatedName == null && that.relatedName == null) {
      return 0;
    }
    if (relatedName == null) {
      return -1;
    }
    if (that.relatedName == null) {
      return 1;
    }
    // Unlike earlier fields, this returns the raw String.compareTo value: "b" against "a" gives 1,
    // but "c" against "a" gives 2.
    return relatedName.compareTo(that.relatedName);
  }

  @Override
  public String toString() {
    // Null strings print as 'null' inside the quotes, so a null and the text "null" look the same
    // here.
    return "MetadataRegistryKey{" +
        "tenant='" + tenant + '\'' +
        ", op=" + op +
        ", kind=" + kind +
        ", type='" + type + '\'' +
        ", version='" + version + '\'' +
        ", name='" + name + '\'' +
        ", relatedType='" + relatedType + '\'' +
        ", relatedName='" + relatedName + '\'' +
        '}';
  }
}
