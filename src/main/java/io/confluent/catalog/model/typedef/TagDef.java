/*
 * Describes a tag type as an Atlas classification definition that Jackson reads and writes only
 * through public getters and setters, leaving out null values and skipping unknown JSON
 * properties. Each shorter constructor passes its own arguments on and fills the rest with null,
 * ending at the seven-argument constructor that hands everything to the superclass. A copy
 * constructor builds a tag from any classification definition, and ensureTenantPrefix rewrites the
 * stored name for a tenant.
 */
package io.confluent.catalog.model.typedef;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import io.confluent.catalog.util.QualifiedNameGenerator;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.atlas.model.typedef.AtlasClassificationDef;
import org.apache.atlas.model.typedef.AtlasStructDef;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Defines a taxonomic tag (a classification).
 */
@JsonAutoDetect(getterVisibility = JsonAutoDetect.Visibility.PUBLIC_ONLY,
    setterVisibility = JsonAutoDetect.Visibility.PUBLIC_ONLY,
    fieldVisibility = JsonAutoDetect.Visibility.NONE)
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class TagDef extends AtlasClassificationDef {

  private static final Logger LOG = LoggerFactory.getLogger(TagDef.class);


  /**
   * Used to dynamically assign values when deserializing
   */
  public TagDef() {
    // All six values are null, so a deserializer starts from an empty definition and fills it
    // through the public setters.
    this(null, null, null, null, null, null);
  }

  /**
   * Convenience.
   */
  public TagDef(String name) {
    this(name, null, null, null, null, null);
  }

  /**
   * Convenience.
   */
  public TagDef(String name, String description) {
    this(name, description, null, null, null, null);
  }

  /**
   * Convenience.
   */
  public TagDef(String name, String description, String typeVersion) {
    this(name, description, typeVersion, null, null, null);
  }

  /**
   * Convenience.
   */
  public TagDef(String name, String description, String typeVersion,
      List<AtlasStructDef.AtlasAttributeDef> attributeDefs) {
    this(name, description, typeVersion, attributeDefs, null, null);
  }

  /**
   * Convenience.
   */
  public TagDef(String name, String description, String typeVersion,
      List<AtlasStructDef.AtlasAttributeDef> attributeDefs, Set<String> superTypes) {
    this(name, description, typeVersion, attributeDefs, superTypes, null);
  }


  /**
   * Convenience.
   */
  public TagDef(String name, String description, String typeVersion,
      List<AtlasStructDef.AtlasAttributeDef> attributeDefs, Set<String> superTypes,
      Map<String, String> options) {
    // Entity types sit between super types and options in the full signature, so null goes in that
    // slot here and options moves one place right.
    this(name, description, typeVersion, attributeDefs, superTypes, null, options);
  }

  /**
   * Convenience.
   */
  public TagDef(String name, String description, String typeVersion,
      List<AtlasStructDef.AtlasAttributeDef> attributeDefs, Set<String> superTypes,
      Set<String> entityTypes, Map<String, String> options) {
    super(name, description, typeVersion, attributeDefs, superTypes, entityTypes, options);
  }


  public TagDef(AtlasClassificationDef other) {
    super(other);
    // Sets the source's entity types on the new tag after the superclass copy has run.
    setEntityTypes(other.getEntityTypes());
  }

  public void ensureTenantPrefix(String tenant) {
    // Swaps the current name for the one returned by ensureTypeTenantPrefix, so it only acts on a
    // name already set.
    setName(QualifiedNameGenerator.ensureTypeTenantPrefix(tenant, getName()));
  }


}
