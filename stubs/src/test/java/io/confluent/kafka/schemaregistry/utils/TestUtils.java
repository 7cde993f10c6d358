/*
 * Stand-in for the schema registry's test helpers.
 */
package io.confluent.kafka.schemaregistry.utils;

import static org.junit.Assert.assertEquals;

import io.confluent.kafka.schemaregistry.avro.AvroSchema;
import io.confluent.kafka.schemaregistry.client.rest.RestService;
import io.confluent.kafka.schemaregistry.client.rest.exceptions.RestClientException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

public class TestUtils {

  /**
   * num canonical Avro records, each with one string field of a random name, so schemas from
   * different calls differ too.
   */
  public static List<String> getRandomCanonicalAvroString(int num) {
    List<String> schemas = new ArrayList<>(num);
    for (int i = 0; i < num; i++) {
      String field = "f" + UUID.randomUUID().toString().replace("-", "");
      String schema = "{\"type\":\"record\",\"name\":\"myrecord\",\"fields\":"
          + "[{\"type\":\"string\",\"name\":\"" + field + "\"}]}";
      schemas.add(new AvroSchema(schema).canonicalString());
    }
    return schemas;
  }

  /**
   * Registers the schema as Avro and checks that it gets the expected id and reads back the same.
   */
  public static void registerAndVerifySchema(RestService restService, String schemaString,
                                             int expectedId, String subject)
      throws IOException, RestClientException {
    int registeredId = restService.registerSchema(schemaString, AvroSchema.TYPE,
        Collections.emptyList(), subject).getId();
    assertEquals("Registering a new schema should succeed", expectedId, registeredId);
    assertEquals("Registered schema should be found", schemaString,
        restService.getId(expectedId).getSchemaString());
  }
}
