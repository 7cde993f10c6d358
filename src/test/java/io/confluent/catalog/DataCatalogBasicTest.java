/*
 * Base class for integration tests that need many distinct JSON schemas.
 */
package io.confluent.catalog;

import io.confluent.kafka.schemaregistry.json.JsonSchema;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Schemas shared by the integration tests.
 */
public abstract class DataCatalogBasicTest {

  /**
   * num JSON object schemas in canonical form, each with one string property of a random name and
   * no title.
   */
  static List<String> getRandomJsonSchemas(int num) {
    List<String> schemas = new ArrayList<>(num);
    for (int i = 0; i < num; i++) {
      // The random name makes every schema distinct. Dropping the hyphens and prefixing f keeps
      // the name a plain identifier.
      String property = "f" + UUID.randomUUID().toString().replace("-", "");
      schemas.add(new JsonSchema("{\"type\":\"object\",\"properties\":{\"" + property
          + "\":{\"type\":\"string\"}}}").canonicalString());
    }
    return schemas;
  }
}
