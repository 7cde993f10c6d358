/*
 * Extends the Atlas entity header with a separate map of relationship values, which counts in
 * equality and hashing. Each constructor passes straight to the superclass; relationships start as
 * an empty HashMap.
 */
package io.confluent.catalog.notification;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.apache.atlas.model.instance.AtlasEntity;
import org.apache.atlas.model.instance.AtlasEntityHeader;
import org.apache.atlas.model.typedef.AtlasEntityDef;

public class CatalogEntityHeader extends AtlasEntityHeader {

  /**
   * May become null only through setRelationships(null). The other accessors allow for that.
   */
  private Map<String, Object> relationships = new HashMap<>();

  public CatalogEntityHeader(final AtlasEntityDef entityDef) {
    super(entityDef);
  }

  public CatalogEntityHeader(final String typeName, final Map<String, Object> attributes) {
    super(typeName, attributes);
  }

  public CatalogEntityHeader(
      final String typeName, final String guid,
      final Map<String, Object> attributes
  ) {
    super(typeName, guid, attributes);
  }

  public CatalogEntityHeader(final AtlasEntityHeader other) {
    super(other);
  }

  public CatalogEntityHeader(final AtlasEntity entity) {
    super(entity);
  }

  public Map<String, Object> getRelationships() {
    return relationships;
  }

  /**
   * Stores the caller's map itself, so later changes through either reference are seen by both.
   */
  public void setRelationships(Map<String, Object> relationships) {
    this.relationships = relationships;
  }

  public Object getRelationship(String name) {
    return relationships != null ? relationships.get(name) : null;
  }

  /**
   * If the map was set to null, a new HashMap is made here, so adding an entry never fails on a
   * null map.
   */
  public void setRelationship(String name, Object value) {
    if (relationships != null) {
      relationships.put(name, value);
    } else {
      relationships = new HashMap<>();
      relationships.put(name, value);
    }
  }

  public Object removeRelationship(String name) {
    return relationships != null ? relationships.remove(name) : null;
  }

  @Override
  public boolean equals(final Object o) {
    if (this == o) {
      return true;
    }
    // Compares exact runtime classes, so a plain AtlasEntityHeader never equals a
    // CatalogEntityHeader, even with identical fields.
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    if (!super.equals(o)) {
      return false;
    }
    final CatalogEntityHeader that = (CatalogEntityHeader) o;
    return Objects.equals(relationships, that.relationships);
  }

  @Override
  public int hashCode() {
    // Combines the superclass hash with the relationships map, which keeps it consistent with
    // equals.
    return Objects.hash(super.hashCode(), relationships);
  }

}
