/*
 * Static helpers for REST resources: one reads a path parameter, the other checks a query
 * parameter's length against Atlas's configured maximum.
 */
package io.confluent.catalog.web.util;

import javax.ws.rs.core.UriInfo;

import org.apache.atlas.AtlasConfiguration;
import org.apache.atlas.AtlasErrorCode;
import org.apache.atlas.exception.AtlasBaseException;

public class Servlets {

  /**
   * Private so the class is never instantiated.
   */
  private Servlets() {
  }

  /**
   * The decoded value of the named path parameter, or null when the path has none.
   */
  public static String getPathParameter(UriInfo uriInfo, String name) {
    return uriInfo.getPathParameters().getFirst(name);
  }

  /**
   * Rejects a value longer than Atlas's atlas.query.param.max.length. A null value passes.
   */
  public static void validateQueryParamLength(String paramName, String paramValue)
      throws AtlasBaseException {
    // The limit is read from configuration on every call, and a value exactly at the limit passes.
    // With a limit of 10, a 10-character value passes and an 11-character one fails.
    if (paramValue != null
        && paramValue.length() > AtlasConfiguration.QUERY_PARAM_MAX_LENGTH.getInt()) {
      throw new AtlasBaseException(AtlasErrorCode.INVALID_QUERY_PARAM_LENGTH, paramName);
    }
  }
}
