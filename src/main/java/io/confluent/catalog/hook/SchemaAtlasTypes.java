/*
 * Lists the Atlas entity types used for schema registry entities, each identified by its lowercase
 * name, which get maps back to the constant.
 */
package io.confluent.catalog.hook;

import com.google.common.collect.EnumHashBiMap;

public enum SchemaAtlasTypes {
  SR_SUBJECT_VERSION,
  SR_SCHEMA,
  SR_SCHEMA_PROPERTY,
  SR_TYPE,
  SR_RECORD,
  SR_FIELD,
  SR_ENUM,
  SR_ARRAY,
  SR_MAP,
  SR_COMBINED,
  SR_FIXED,
  SR_PRIMITIVE,
  SR_PATH,
  SR_RULE,
  SR_RULE_PARAMETER,
  SR_RULE_TAG;

  /**
   * Filled in the static block, which runs after every constant's constructor, so every symbol is
   * present.
   */
  private static final EnumHashBiMap<SchemaAtlasTypes, String> lookup =
      EnumHashBiMap.create(SchemaAtlasTypes.class);

  private final String symbol;

  static {
    for (SchemaAtlasTypes type : SchemaAtlasTypes.values()) {
      lookup.put(type, type.getName());
    }
  }

  private SchemaAtlasTypes() {
    // The symbol is the constant's name in lowercase, e.g. SR_FIELD becomes "sr_field".
    this.symbol = name().toLowerCase();
  }

  public String getName() {
    return this.symbol;
  }

  /**
   * Looks up by exact lowercase symbol and returns null for any other string, including uppercase
   * names.
   */
  public static SchemaAtlasTypes get(String symbol) {
    return lookup.inverse().get(symbol);
  }

  @Override
  public String toString() {
    return getName();
  }
}
