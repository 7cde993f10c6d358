/*
 * Converts Atlas exceptions into REST error messages whose numeric code combines the HTTP status
 * and the Atlas error number, keeping the exception's message text.
 */
package io.confluent.catalog.web.errors;

import io.confluent.rest.entities.ErrorMessage;

import org.apache.atlas.AtlasErrorCode;
import org.apache.atlas.exception.AtlasBaseException;

public class ExceptionMapperUtil {

  private ExceptionMapperUtil() {
  }

  /**
   * The error code is the HTTP status times 10000 plus the last part of the Atlas code read as
   * hexadecimal: ATLAS-404-00-001 gives 4040001 and ATLAS-400-00-027 gives 4000039.
   */
  public static ErrorMessage toErrorMessage(AtlasBaseException e) {
    AtlasErrorCode atlasErrorCode = e.getAtlasErrorCode();
    String code = atlasErrorCode.getErrorCode();
    // Only the text after the last dash is parsed; a part that is not hexadecimal would throw
    // NumberFormatException.
    int detail = Integer.parseInt(code.substring(code.lastIndexOf('-') + 1), 16);
    int errorCode = atlasErrorCode.getHttpCode().getStatusCode() * 10000 + detail;
    return new ErrorMessage(errorCode, e.getMessage());
  }
}
