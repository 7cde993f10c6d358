/*
 * Stand-in for the schema registry's builder of the headers a request is forwarded with.
 */
package io.confluent.kafka.schemaregistry.rest.resources;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.ws.rs.core.HttpHeaders;

public class RequestHeaderBuilder {

  static final String X_FORWARD_HEADER = "X-Forward";

  /**
   * Copies Content-Type, Accept, Authorization and every whitelisted header that the request
   * carries, and marks the result as forwarded (X-Forward: true), so the leader that receives it
   * handles it itself rather than forwarding it again.
   */
  public Map<String, String> buildRequestHeaders(HttpHeaders headers, List<String> whitelist) {
    Map<String, String> result = new HashMap<>();
    copy(headers, HttpHeaders.CONTENT_TYPE, result);
    copy(headers, HttpHeaders.ACCEPT, result);
    copy(headers, HttpHeaders.AUTHORIZATION, result);
    for (String name : whitelist) {
      copy(headers, name, result);
    }
    result.put(X_FORWARD_HEADER, "true");
    return result;
  }

  private static void copy(HttpHeaders headers, String name, Map<String, String> result) {
    String value = headers.getHeaderString(name);
    if (value != null) {
      result.put(name, value);
    }
  }
}
