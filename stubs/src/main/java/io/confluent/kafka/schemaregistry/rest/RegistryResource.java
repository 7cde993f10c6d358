/*
 * Stand-in for the schema registry's own REST routes: register a schema, read it by id or by
 * subject and version, list subjects and versions, delete a version, config and mode.
 */
package io.confluent.kafka.schemaregistry.rest;

import io.confluent.kafka.schemaregistry.avro.AvroSchema;
import io.confluent.kafka.schemaregistry.client.rest.entities.Schema;
import io.confluent.kafka.schemaregistry.client.rest.entities.SchemaString;
import io.confluent.kafka.schemaregistry.client.rest.entities.requests.ConfigUpdateRequest;
import io.confluent.kafka.schemaregistry.client.rest.entities.requests.ModeUpdateRequest;
import io.confluent.kafka.schemaregistry.client.rest.entities.requests.RegisterSchemaRequest;
import io.confluent.kafka.schemaregistry.client.rest.entities.requests.RegisterSchemaResponse;
import io.confluent.kafka.schemaregistry.exceptions.SchemaRegistryException;
import io.confluent.kafka.schemaregistry.rest.exceptions.Errors;
import io.confluent.kafka.schemaregistry.storage.KafkaSchemaRegistry;
import io.confluent.kafka.schemaregistry.storage.SchemaValue;
import io.confluent.rest.exceptions.RestNotFoundException;

import java.util.ArrayList;
import java.util.List;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;

@Path("/")
@Produces({"application/vnd.schemaregistry.v1+json", "application/json"})
@Consumes({"application/vnd.schemaregistry.v1+json", "application/json",
    "application/octet-stream"})
public class RegistryResource {

  private final KafkaSchemaRegistry schemaRegistry;

  public RegistryResource(KafkaSchemaRegistry schemaRegistry) {
    this.schemaRegistry = schemaRegistry;
  }

  @POST
  @Path("subjects/{subject}/versions")
  public RegisterSchemaResponse register(@PathParam("subject") String subject,
                                         RegisterSchemaRequest request) {
    try {
      return new RegisterSchemaResponse(schemaRegistry.register(subject, request).getId(), null);
    } catch (SchemaRegistryException e) {
      throw Errors.schemaRegistryException("Error while registering schema", e);
    }
  }

  @GET
  @Path("schemas/ids/{id}")
  public SchemaString getSchema(@PathParam("id") int id) {
    SchemaValue value = schemaRegistry.getById(id);
    if (value == null) {
      throw new RestNotFoundException("Schema " + id + " not found", 40403);
    }
    String type = AvroSchema.TYPE.equals(value.getSchemaType()) ? null : value.getSchemaType();
    return new SchemaString(type, value.getSchema(), value.getReferences());
  }

  @GET
  @Path("schemas")
  public List<Schema> getSchemas(@QueryParam("subjectPrefix") @DefaultValue("") String prefix,
                                 @QueryParam("deleted") boolean lookupDeleted,
                                 @QueryParam("latestOnly") boolean latestOnly) {
    return schemaRegistry.getSchemas(prefix, lookupDeleted, latestOnly);
  }

  @GET
  @Path("subjects")
  public List<String> listSubjects(@QueryParam("deleted") boolean lookupDeleted) {
    return new ArrayList<>(schemaRegistry.getLookupCache().subjects("", lookupDeleted));
  }

  @GET
  @Path("subjects/{subject}/versions")
  public List<Integer> listVersions(@PathParam("subject") String subject,
                                    @QueryParam("deleted") boolean lookupDeleted) {
    return schemaRegistry.listVersions(subject, lookupDeleted);
  }

  @GET
  @Path("subjects/{subject}/versions/{version}")
  public Schema getVersion(@PathParam("subject") String subject,
                           @PathParam("version") String version,
                           @QueryParam("deleted") boolean lookupDeleted) {
    return schemaRegistry.getVersion(subject, version, lookupDeleted).toSchemaEntity();
  }

  @DELETE
  @Path("subjects/{subject}/versions/{version}")
  public int deleteVersion(@PathParam("subject") String subject,
                           @PathParam("version") String version,
                           @QueryParam("permanent") boolean permanent) {
    try {
      return schemaRegistry.deleteVersion(subject, version, permanent);
    } catch (SchemaRegistryException e) {
      throw Errors.schemaRegistryException("Error while deleting schema version", e);
    }
  }

  @GET
  @Path("config")
  public ConfigUpdateRequest getConfig() {
    return getConfig(null);
  }

  @PUT
  @Path("config")
  public ConfigUpdateRequest updateConfig(ConfigUpdateRequest request) {
    return schemaRegistry.updateConfig(null, request);
  }

  @GET
  @Path("config/{subject}")
  public ConfigUpdateRequest getConfig(@PathParam("subject") String subject) {
    // A subject with no config of its own gets an empty config here, whereas the registry answers
    // 404 with error code 40408 unless defaultToGlobal is asked for.
    ConfigUpdateRequest config = schemaRegistry.getConfig(subject);
    return config != null ? config : new ConfigUpdateRequest();
  }

  @PUT
  @Path("config/{subject}")
  public ConfigUpdateRequest updateConfig(@PathParam("subject") String subject,
                                          ConfigUpdateRequest request) {
    return schemaRegistry.updateConfig(subject, request);
  }

  @GET
  @Path("mode")
  public ModeUpdateRequest getMode() {
    return getMode(null);
  }

  @PUT
  @Path("mode")
  public ModeUpdateRequest setMode(ModeUpdateRequest request) {
    return setMode(null, request);
  }

  @GET
  @Path("mode/{subject}")
  public ModeUpdateRequest getMode(@PathParam("subject") String subject) {
    ModeUpdateRequest mode = new ModeUpdateRequest();
    mode.setMode(schemaRegistry.getMode(subject));
    return mode;
  }

  @PUT
  @Path("mode/{subject}")
  public ModeUpdateRequest setMode(@PathParam("subject") String subject,
                                   ModeUpdateRequest request) {
    schemaRegistry.setMode(subject, request.getMode());
    return request;
  }
}
