/*
 * Adds and strips tenant prefixes on type names and entity qualified names, and joins or splits
 * qualified names as one CSV row with ':' as the separator and a single quote as the quote
 * character. A type name gets the escaped tenant plus "__" in front. An entity name gets the
 * tenant plus ':', except Schema Registry entities, whose prefix is the tenant and "." joined as a
 * qualified name, as in "t1:.". Both CsvMapper and CsvSchema are built once and shared by every
 * call.
 */
package io.confluent.catalog.util;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectReader;
import com.fasterxml.jackson.databind.ObjectWriter;
import com.fasterxml.jackson.dataformat.csv.CsvGenerator;
import com.fasterxml.jackson.dataformat.csv.CsvMapper;
import com.fasterxml.jackson.dataformat.csv.CsvParser;
import com.fasterxml.jackson.dataformat.csv.CsvSchema;

import java.io.IOException;
import java.util.Iterator;

public class QualifiedNameGenerator {
  public static final String TYPE_NAME_DELIMITER = "__";
  public static final char NAME_DELIM_CHAR = ':';
  public static final char NAME_QUOTE_CHAR = '\'';
  public static final String NAME_DELIMITER = String.valueOf(NAME_DELIM_CHAR);
  private static final CsvMapper MAPPER = newMapper();
  private static final CsvSchema SCHEMA = CsvSchema.builder()
    .setColumnSeparator(NAME_DELIM_CHAR)
    .setQuoteChar(NAME_QUOTE_CHAR)
    .setLineSeparator("")
    .build();

  private static CsvMapper newMapper() {
    CsvMapper mapper = new CsvMapper();
    // Values are quoted only when they really contain the separator, the quote or similar
    // characters, so plain parts such as "t1" or "." stay bare.
    mapper.enable(CsvGenerator.Feature.STRICT_CHECK_FOR_QUOTING);
    // Lets a row be read as one String array, which parseQualifiedName depends on.
    mapper.enable(CsvParser.Feature.WRAP_AS_ARRAY);
    return mapper;
  }

  public static String ensureTypeTenantPrefix(String tenant, String typeName) {
    String escapedTenant = CatalogTenantUtils.tenantToEscaped(tenant);
    return ensurePrefix(escapedTenant, TYPE_NAME_DELIMITER, typeName);
  }

  public static String stripTypeTenantPrefix(String tenant, String typeName) {
    String escapedTenant = CatalogTenantUtils.tenantToEscaped(tenant);
    if (typeName != null && typeName.startsWith(escapedTenant + TYPE_NAME_DELIMITER)) {
      // Example: tenant "a-b" and type "a_b__Pii" give index 5, which leaves "Pii".
      int index = escapedTenant.length() + TYPE_NAME_DELIMITER.length();
      return typeName.substring(index);
    }
    return typeName;
  }

  public static String ensureEntityTenantPrefix(String tenant,
                                                String typeName,
                                                String qualifiedName) {
    // Example with tenant "t1": the SR name "orders" gets prefix "t1:." and becomes "t1:.:orders".
    // A name that already starts with ':' takes the plain tenant, so ":x" gives "t1:x".
    String prefix = qualifiedName != null && isSrEntity(typeName, qualifiedName)
      && !qualifiedName.startsWith(NAME_DELIMITER) ? getQualifiedName(tenant, ".") : tenant;
    return ensurePrefix(prefix, NAME_DELIMITER, qualifiedName);
  }

  private static boolean isSrEntity(String typeName, String qualifiedName) {
    if (typeName == null) {
      // Without a type, anything not named like a Kafka, Connect or ksqlDB cluster counts as SR
      return !qualifiedName.startsWith("lcc-") && !qualifiedName.startsWith("lkc-")
        && !qualifiedName.startsWith("lksqlc-");
    }
    return typeName.startsWith("sr_");
  }

  public static String stripEntityTenantPrefix(String tenant, String typeName, String name) {
    if (name == null) {
      return null;
    }
    String prefix = (typeName != null && !typeName.startsWith("sr_")) ? tenant
      : getQualifiedName(tenant, ".");
    // Example: tenant "t1", type "sr_subject" and name "t1:.:orders" give prefix "t1:.", and
    // removing "t1:.:" leaves "orders". A null type takes the SR prefix too.
    if (name.startsWith(prefix)) {
      return name.replaceFirst(prefix + NAME_DELIMITER, "");
    } else {
      return name;
    }
  }

  /**
   * Null stays null, and a name that already starts with the prefix is returned unchanged.
   * Otherwise the delimiter is added only when missing, so ("t1", ":", "x") and ("t1", ":", ":x")
   * both give "t1:x".
   */
  public static String ensurePrefix(String prefix, String delimiter, String name) {
    if (name != null && !name.startsWith(prefix)) {

      if (!name.startsWith(delimiter)) {
        name = delimiter + name;
      }

      name = prefix + name;
    }
    return name;
  }

  public static String getQualifiedName(Object... parts) {
    try {
      ObjectWriter writer = MAPPER.writerFor(Object[].class)
        .with(SCHEMA);
      return writer.writeValueAsString(parts);
    } catch (JsonProcessingException e) {
      // Write failures are rethrown unchecked, so callers need no throws clause.
      throw new RuntimeException(e);
    }
  }

  public static String[] parseQualifiedName(String name) {
    try {
      ObjectReader reader = MAPPER.readerFor(String[].class)
        .with(SCHEMA);

      Iterator<String[]> iter = reader.readValues(name);

      // Input with no rows, such as an empty string, gives an empty array rather than null.
      return iter.hasNext() ? iter.next() : new String[0];
    } catch (IOException e) {
      throw new RuntimeException(e);
    }
  }
}
