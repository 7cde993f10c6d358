/*
 * Stand-in for the REST framework's exception mapper: answers a RestException with its HTTP
 * status and an ErrorMessage body.
 */
package io.confluent.rest.exceptions;

import io.confluent.rest.entities.ErrorMessage;

import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;
import javax.ws.rs.ext.Provider;

@Provider
public class RestExceptionMapper implements ExceptionMapper<RestException> {

  @Override
  public Response toResponse(RestException e) {
    return Response.status(e.getStatus())
        .entity(new ErrorMessage(e.getErrorCode(), e.getMessage()))
        .type(MediaType.APPLICATION_JSON_TYPE)
        .build();
  }
}
