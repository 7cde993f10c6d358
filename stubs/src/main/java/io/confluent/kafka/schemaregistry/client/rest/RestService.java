/*
 * Stand-in for the schema registry's REST client: sends each request over HttpURLConnection with
 * the given headers, reads the JSON answer with Jackson, and turns an error answer
 * ({"error_code": N, "message": "..."}) into a RestClientException.
 */
package io.confluent.kafka.schemaregistry.client.rest;

import com.fasterxml.jackson.core.type.TypeReference;

import io.confluent.kafka.schemaregistry.client.rest.entities.Schema;
import io.confluent.kafka.schemaregistry.client.rest.entities.SchemaReference;
import io.confluent.kafka.schemaregistry.client.rest.entities.SchemaString;
import io.confluent.kafka.schemaregistry.client.rest.entities.requests.ConfigUpdateRequest;
import io.confluent.kafka.schemaregistry.client.rest.entities.requests.ModeUpdateRequest;
import io.confluent.kafka.schemaregistry.client.rest.entities.requests.RegisterSchemaRequest;
import io.confluent.kafka.schemaregistry.client.rest.entities.requests.RegisterSchemaResponse;
import io.confluent.kafka.schemaregistry.client.rest.entities.requests.TagSchemaRequest;
import io.confluent.kafka.schemaregistry.client.rest.exceptions.RestClientException;
import io.confluent.kafka.schemaregistry.client.rest.utils.UrlList;
import io.confluent.kafka.schemaregistry.utils.JacksonMapper;
import io.confluent.rest.entities.ErrorMessage;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.ws.rs.core.UriBuilder;

public class RestService {

  public static final Map<String, String> DEFAULT_REQUEST_PROPERTIES =
      Collections.singletonMap("Content-Type", "application/vnd.schemaregistry.v1+json");

  private static final TypeReference<RegisterSchemaResponse> REGISTER_RESPONSE_TYPE =
      new TypeReference<RegisterSchemaResponse>() {
      };
  private static final TypeReference<SchemaString> SCHEMA_STRING_TYPE =
      new TypeReference<SchemaString>() {
      };
  private static final TypeReference<Schema> SCHEMA_TYPE =
      new TypeReference<Schema>() {
      };
  private static final TypeReference<List<Schema>> SCHEMAS_TYPE =
      new TypeReference<List<Schema>>() {
      };
  private static final TypeReference<List<Integer>> VERSIONS_TYPE =
      new TypeReference<List<Integer>>() {
      };
  private static final TypeReference<List<String>> SUBJECTS_TYPE =
      new TypeReference<List<String>>() {
      };
  private static final TypeReference<Integer> INTEGER_TYPE =
      new TypeReference<Integer>() {
      };
  private static final TypeReference<ConfigUpdateRequest> CONFIG_TYPE =
      new TypeReference<ConfigUpdateRequest>() {
      };
  private static final TypeReference<ModeUpdateRequest> MODE_TYPE =
      new TypeReference<ModeUpdateRequest>() {
      };

  private final UrlList baseUrls;

  public RestService(UrlList baseUrls) {
    this.baseUrls = baseUrls;
  }

  public RestService(List<String> baseUrls) {
    this(new UrlList(baseUrls));
  }

  public RestService(String baseUrlConfig) {
    this(new UrlList(baseUrlConfig));
  }

  /**
   * This client takes no settings.
   */
  public void configure(Map<String, ?> configs) {
  }

  public UrlList getBaseUrls() {
    return baseUrls;
  }

  /**
   * Sends the request to the current base URL plus path, with every given header, and reads the
   * answer as the given type; an empty answer (such as 204) gives null. A non-2xx answer throws
   * RestClientException with the HTTP status and the error code and message of its body (the
   * status and the raw body when it is not an error message).
   */
  public <T> T httpRequest(String path, String method, byte[] requestBodyData,
                           Map<String, String> requestProperties,
                           TypeReference<T> responseFormat)
      throws IOException, RestClientException {
    // Only the current base URL is tried, and an IOException goes straight to the caller; the
    // schema registry's client instead moves on to its next URL after an I/O failure.
    HttpURLConnection connection =
        (HttpURLConnection) new URL(baseUrls.current() + path).openConnection();
    try {
      connection.setRequestMethod(method);
      connection.setUseCaches(false);
      requestProperties.forEach(connection::setRequestProperty);
      if (requestBodyData != null) {
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
          out.write(requestBodyData);
        }
      }
      int status = connection.getResponseCode();
      if (status / 100 == 2) {
        byte[] body;
        try (InputStream in = connection.getInputStream()) {
          body = in.readAllBytes();
        }
        return body.length == 0 ? null : JacksonMapper.INSTANCE.readValue(body, responseFormat);
      }
      byte[] body;
      try (InputStream in = connection.getErrorStream()) {
        body = in != null ? in.readAllBytes() : new byte[0];
      }
      ErrorMessage error;
      try {
        error = JacksonMapper.INSTANCE.readValue(body, ErrorMessage.class);
      } catch (IOException e) {
        error = null;
      }
      if (error == null || error.getMessage() == null) {
        error = new ErrorMessage(status, new String(body, StandardCharsets.UTF_8));
      }
      throw new RestClientException(error.getMessage(), status, error.getErrorCode());
    } finally {
      connection.disconnect();
    }
  }

  public RegisterSchemaResponse registerSchema(String schemaString, String schemaType,
                                               List<SchemaReference> references, String subject)
      throws IOException, RestClientException {
    RegisterSchemaRequest request = new RegisterSchemaRequest();
    request.setSchema(schemaString);
    request.setSchemaType(schemaType);
    request.setReferences(references);
    return registerSchema(request, subject, false);
  }

  public RegisterSchemaResponse registerSchema(RegisterSchemaRequest request, String subject,
                                               boolean normalize)
      throws IOException, RestClientException {
    String path = UriBuilder.fromPath("/subjects/{subject}/versions")
        .queryParam("normalize", normalize).build(subject).toString();
    return httpRequest(path, "POST", JacksonMapper.INSTANCE.writeValueAsBytes(request),
        DEFAULT_REQUEST_PROPERTIES, REGISTER_RESPONSE_TYPE);
  }

  public SchemaString getId(int id) throws IOException, RestClientException {
    String path = UriBuilder.fromPath("/schemas/ids/{id}").build(id).toString();
    return httpRequest(path, "GET", null, DEFAULT_REQUEST_PROPERTIES, SCHEMA_STRING_TYPE);
  }

  public List<String> getAllSubjects() throws IOException, RestClientException {
    return httpRequest("/subjects", "GET", null, DEFAULT_REQUEST_PROPERTIES, SUBJECTS_TYPE);
  }

  public List<Integer> getAllVersions(String subject) throws IOException, RestClientException {
    String path = UriBuilder.fromPath("/subjects/{subject}/versions").build(subject).toString();
    return httpRequest(path, "GET", null, DEFAULT_REQUEST_PROPERTIES, VERSIONS_TYPE);
  }

  public Schema getLatestVersion(String subject) throws IOException, RestClientException {
    String path = UriBuilder.fromPath("/subjects/{subject}/versions/latest")
        .build(subject).toString();
    return httpRequest(path, "GET", null, DEFAULT_REQUEST_PROPERTIES, SCHEMA_TYPE);
  }

  /**
   * The schemas of the subjects starting with subjectPrefix, with soft-deleted ones when
   * lookupDeleted, and only each subject's latest version when latestOnly.
   */
  public List<Schema> getSchemas(String subjectPrefix, boolean lookupDeleted,
                                 boolean latestOnly)
      throws IOException, RestClientException {
    String path = UriBuilder.fromPath("/schemas")
        .queryParam("subjectPrefix", subjectPrefix)
        .queryParam("deleted", lookupDeleted)
        .queryParam("latestOnly", latestOnly)
        .build().toString();
    return httpRequest(path, "GET", null, DEFAULT_REQUEST_PROPERTIES, SCHEMAS_TYPE);
  }

  public Integer deleteSchemaVersion(Map<String, String> requestProperties, String subject,
                                     String version)
      throws IOException, RestClientException {
    return deleteSchemaVersion(requestProperties, subject, version, false);
  }

  /**
   * Deletes a version ("latest" names the newest); a permanent delete removes a version that was
   * soft-deleted before. Gives the deleted version.
   */
  public Integer deleteSchemaVersion(Map<String, String> requestProperties, String subject,
                                     String version, boolean permanent)
      throws IOException, RestClientException {
    String path = UriBuilder.fromPath("/subjects/{subject}/versions/{version}")
        .queryParam("permanent", permanent).build(subject, version).toString();
    return httpRequest(path, "DELETE", null, requestProperties, INTEGER_TYPE);
  }

  /**
   * Adds and removes tags of a version (and sets its rule set), registering the result as the
   * request's new version.
   */
  public RegisterSchemaResponse modifySchemaTags(Map<String, String> requestProperties,
                                                 TagSchemaRequest request, String subject,
                                                 String version)
      throws IOException, RestClientException {
    String path = UriBuilder.fromPath("/subjects/{subject}/versions/{version}/tags")
        .build(subject, version).toString();
    return httpRequest(path, "POST", JacksonMapper.INSTANCE.writeValueAsBytes(request),
        requestProperties, REGISTER_RESPONSE_TYPE);
  }

  /**
   * Updates the config of the subject, or the global config when subject is null.
   */
  public ConfigUpdateRequest updateConfig(ConfigUpdateRequest request, String subject)
      throws IOException, RestClientException {
    String path = subject != null
        ? UriBuilder.fromPath("/config/{subject}").build(subject).toString()
        : "/config";
    return httpRequest(path, "PUT", JacksonMapper.INSTANCE.writeValueAsBytes(request),
        DEFAULT_REQUEST_PROPERTIES, CONFIG_TYPE);
  }

  public ModeUpdateRequest setMode(String mode, String subject)
      throws IOException, RestClientException {
    ModeUpdateRequest request = new ModeUpdateRequest();
    request.setMode(mode);
    // A null subject makes UriBuilder.build throw IllegalArgumentException here, whereas the
    // schema registry's client sends such a call to the global "/mode" path.
    String path = UriBuilder.fromPath("/mode/{subject}").build(subject).toString();
    return httpRequest(path, "PUT", JacksonMapper.INSTANCE.writeValueAsBytes(request),
        DEFAULT_REQUEST_PROPERTIES, MODE_TYPE);
  }
}
