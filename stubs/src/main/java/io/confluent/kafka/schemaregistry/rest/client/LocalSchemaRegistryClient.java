/*
 * Stand-in for the schema registry's client that calls a registry in the same process instead
 * of over HTTP.
 */
package io.confluent.kafka.schemaregistry.rest.client;

import io.confluent.kafka.schemaregistry.ParsedSchema;
import io.confluent.kafka.schemaregistry.SchemaProvider;
import io.confluent.kafka.schemaregistry.client.rest.entities.requests.RegisterSchemaRequest;
import io.confluent.kafka.schemaregistry.client.rest.exceptions.RestClientException;
import io.confluent.kafka.schemaregistry.exceptions.SchemaRegistryException;
import io.confluent.kafka.schemaregistry.rest.exceptions.Errors;
import io.confluent.kafka.schemaregistry.storage.KafkaSchemaRegistry;
import io.confluent.kafka.schemaregistry.storage.SchemaValue;
import io.confluent.rest.exceptions.RestNotFoundException;

import java.io.IOException;
import java.util.List;

public class LocalSchemaRegistryClient {

  private final KafkaSchemaRegistry schemaRegistry;

  /**
   * The registry parses with its own providers for the same schema types.
   */
  public LocalSchemaRegistryClient(KafkaSchemaRegistry schemaRegistry,
                                   List<SchemaProvider> providers) {
    this.schemaRegistry = schemaRegistry;
  }

  /**
   * The schema with the id, as registered under the subject.
   */
  public ParsedSchema getSchemaBySubjectAndId(String subject, int id)
      throws IOException, RestClientException {
    SchemaValue value = schemaRegistry.getById(id);
    if (value == null) {
      throw new RestNotFoundException("Schema " + id + " not found", 40403);
    }
    try {
      return schemaRegistry.parseSchema(value.toSchemaEntity());
    } catch (SchemaRegistryException e) {
      throw new RestClientException(e.getMessage(), 500, Errors.SERVER_ERROR_CODE);
    }
  }

  /**
   * Registers the schema under the subject at the given version (0 or less: the next one) and id
   * (0 or less: assigned), and gives its id.
   */
  public int register(String subject, ParsedSchema schema, int version, int id)
      throws IOException, RestClientException {
    RegisterSchemaRequest request = new RegisterSchemaRequest(schema);
    request.setVersion(version);
    request.setId(id);
    try {
      return schemaRegistry.register(subject, request).getId();
    } catch (SchemaRegistryException e) {
      throw new RestClientException(e.getMessage(), 500, Errors.SERVER_ERROR_CODE);
    }
  }
}
