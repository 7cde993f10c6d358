package io.confluent.catalog.web.util;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.apache.atlas.model.typedef.AtlasBusinessMetadataDef;
import org.apache.atlas.model.typedef.AtlasStructDef;
import org.apache.atlas.utils.AtlasJson;

public class Types {
  /**
   * Kept as a string because option values are stored as strings.
   */
  private static final String DEFAULT_MAX_STR_LENGTH = "5000";

  //Internal attributes have names that start with "__".
  public static final String INTERNAL_BM_NAME = "__bmName";



  /**
   * Sets the default value for the maxStrLength parameter of string attributes.
   *
   * @param attrDef the attribute definition whose option must be set. If the attribute definition
   *                has no maxStrLength option, the default value is assigned.
   *                If the caller presets the option then the option is not changed.
   *
   */
  public static void setDefaultMaxStrLength(AtlasStructDef.AtlasAttributeDef attrDef) {
    // Only attributes of type "string" get a length limit; a null definition is ignored.
    if (attrDef == null || !Objects.equals(attrDef.getTypeName(), "string")) {
      return;
    }

    // Makes sure an options map exists, so the containsKey check below has a map to read.
    Map<String, String> options = attrDef.getOptions();
    if (options == null) {
      options = new HashMap<>();
      attrDef.setOptions(options);
    }

    if (!attrDef.getOptions().containsKey("maxStrLength")) {
      attrDef.setOption("maxStrLength", DEFAULT_MAX_STR_LENGTH);
    }
  }

  /**
   * If no entities are specified, assign the "cf_entity" type by default.
   *
   * @param attrDef the attribute definition whose option must be set
   *                If the value for the applicableEntityTypes option is
   *                missing or is an empty set, we assign the
   *                default value, else no-op. In other words, caller-specified values
   *                will not be overwritten.
   *
   */
  public static void setDefaultApplicableEntityTypes(AtlasStructDef.AtlasAttributeDef attrDef) {
    if (attrDef == null) {
      return;
    }

    Map<String, String> options = attrDef.getOptions();
    if (options == null) {
      options = new HashMap<>();
      attrDef.setOptions(options);
    }

    final String key = "applicableEntityTypes";
    // The option is parsed as a JSON set. If it parses to null or an empty set such as "[]", it
    // becomes ["cf_entity"]. A non-empty set such as ["x"] is kept.
    Set<String> applicableTypes = AtlasJson.fromJson(attrDef.getOption(key), Set.class);
    if (applicableTypes == null || applicableTypes.isEmpty()) {
      attrDef.setOption(key, "[\"cf_entity\"]");
    }
  }

  /**
   * Checks whether the specified business metadata object contains a string index type.
   *
   * @param bmDef The business metadata object.
   * @return true if the business metadata object contains a string index type; false otherwise.
   */
  public static boolean containsStringIndexType(AtlasBusinessMetadataDef bmDef) {
    // bmDef must not be null; only its attribute list is checked.
    List<AtlasStructDef.AtlasAttributeDef> attrDefs = bmDef.getAttributeDefs();
    if (attrDefs == null || attrDefs.isEmpty()) {
      return false;
    }

    for (AtlasStructDef.AtlasAttributeDef attrDef : attrDefs) {
      // Returns on the first STRING-indexed attribute; other index types are ignored.
      if (attrDef.getIndexType() == AtlasStructDef.AtlasAttributeDef.IndexType.STRING) {
        return true;
      }
    }

    return false;
  }

  public static AtlasStructDef.AtlasAttributeDef createInternalBMNameAttribute() {
    AtlasStructDef.AtlasAttributeDef nameAttributeDef = new AtlasStructDef.AtlasAttributeDef(INTERNAL_BM_NAME,
            "string",
            AtlasStructDef.AtlasAttributeDef.Cardinality.SINGLE,
            false,
            true);
    nameAttributeDef.setIsOptional(false);
    nameAttributeDef.setIndexType(AtlasStructDef.AtlasAttributeDef.IndexType.DEFAULT);

    // Same value as DEFAULT_MAX_STR_LENGTH but written separately, so changing one leaves the
    // other as it is.
    nameAttributeDef.setOption("maxStrLength", "5000");
    nameAttributeDef.setOption("applicableEntityTypes", "[\"cf_entity\"]");
    return nameAttributeDef;
  }
}
