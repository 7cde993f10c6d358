/*
 * Authorizes catalog REST calls in two phases around a JAX-RS resource method. The request phase
 * stores the Authorization header as a Spring authentication token, records the method's
 * documented name, and publishes the request context to CatalogRequestContextHolder. For listed
 * resource classes, it then asks the resource instance from the injector which permissions the
 * request needs, and aborts with 403 or 503 on denial or failure. The response phase repeats the
 * check with the resource's response-side permission entity and, instead of aborting, overwrites
 * the already produced status and body. Both phases build a single authorizer request per entity
 * and pass only if every returned result is ALLOWED.
 */
package io.confluent.catalog.web.filters;

import com.netflix.governator.LifecycleInjector;

import io.confluent.catalog.client.autthorizer.CatalogAuthorizerClient;
import io.confluent.catalog.client.autthorizer.CatalogAuthorizerClient.CatalogAuthorizerAction;
import io.confluent.catalog.client.autthorizer.CatalogAuthorizerClient.CatalogAuthorizerRequest;
import io.confluent.catalog.client.autthorizer.CatalogAuthorizerClient.CatalogAuthorizerResponse;
import io.confluent.catalog.client.autthorizer.CatalogAuthorizerClient.CatalogAuthorizerRestClientException;
import io.confluent.catalog.web.rest.resources.EntityResource;
import io.confluent.catalog.web.rest.resources.SchemaRegistryResource;
import io.confluent.catalog.web.rest.resources.SchemaRegistryResource.RbacPermissionAction;
import io.confluent.catalog.web.rest.resources.SchemaRegistryResource.RbacPermissionEntity;
import io.confluent.catalog.web.rest.resources.TypesResource;
import io.confluent.kafka.schemaregistry.rest.resources.DocumentedName;
import io.confluent.rest.entities.ErrorMessage;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;

import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerRequestFilter;
import javax.ws.rs.container.ContainerResponseContext;
import javax.ws.rs.container.ContainerResponseFilter;
import javax.ws.rs.container.ResourceInfo;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.annotation.Order;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Component;

@Component
@Order(1)
public class CatalogRequestFilter implements ContainerRequestFilter,
                                              ContainerResponseFilter {
  private static final Logger LOG = LoggerFactory.getLogger(CatalogRequestFilter.class);

  /**
   * Remote client that returns one allow/deny result per action in a request; used only by
   * authorize.
   */
  private CatalogAuthorizerClient authorizerRestClient;
  /**
   * Supplies the resource instances that decide which permissions a request or response needs.
   */
  private LifecycleInjector injector;

  private static final int OPERATION_FORBIDDEN_ERROR_CODE = 40301;
  /**
   * Resource classes whose incoming requests are checked; matched by exact class via HashSet
   * lookup, so a subclass of a listed class is not checked.
   */
  private final HashSet<Class> requestRbacEnabledResourceSet = new HashSet<>();
  /**
   * Resource classes whose outgoing responses are checked, with the same exact-class matching as
   * the request set.
   */
  private final HashSet<Class> responseRbacEnabledResourceSet = new HashSet<>();

  /**
   * Injected per request by the JAX-RS runtime; describes the resource class and Java method
   * matched for the current call.
   */
  @Context
  ResourceInfo resourceInfo;

  /**
   * Both sets get the same two classes. Any class added here must be a SchemaRegistryResource,
   * because the check methods cast the injector's instance to that type.
   */
  public CatalogRequestFilter(LifecycleInjector injector,
      CatalogAuthorizerClient authorizerRestClient) {
    this.injector = injector;
    this.authorizerRestClient = authorizerRestClient;
    requestRbacEnabledResourceSet.add(TypesResource.class);
    requestRbacEnabledResourceSet.add(EntityResource.class);
    responseRbacEnabledResourceSet.add(TypesResource.class);
    responseRbacEnabledResourceSet.add(EntityResource.class);
  }

  /**
   * The header, null when absent, becomes the principal of a token with null credentials. The
   * token and the request context are set before the RBAC check, so they are in place even for
   * resources that are not checked.
   */
  @Override
  public void filter(ContainerRequestContext containerRequestContext) throws IOException {
    String authHeader = containerRequestContext.getHeaderString(HttpHeaders.AUTHORIZATION);
    UsernamePasswordAuthenticationToken authenticationToken
        = new UsernamePasswordAuthenticationToken(authHeader, null);
    SecurityContextHolder.getContext().setAuthentication(authenticationToken);
    // Stores the documented name of the matched method so code reading the request context later
    // can identify the API being called.
    containerRequestContext.setProperty("CATALOG_API_METHOD_NAME_HEADER", getDocumentName());
    CatalogRequestContextHolder.setRequestContext(containerRequestContext);
    Class resourceClass = resourceInfo.getResourceClass();
    // Requests to resource classes outside the set pass through without any authorization call.
    if (requestRbacEnabledResourceSet.contains(resourceClass)) {
      checkRequestRbacPermissions(resourceClass, containerRequestContext, authHeader);
    }
  }


  /**
   * Runs after the resource method has produced a response. It re-reads the header from the
   * request because the request-phase value is not kept on the filter.
   */
  @Override
  public void filter(ContainerRequestContext containerRequestContext,
                     ContainerResponseContext containerResponseContext) throws IOException {
    Class resourceClass = resourceInfo.getResourceClass();
    if (responseRbacEnabledResourceSet.contains(resourceClass)) {
      String authHeader = containerRequestContext.getHeaderString(HttpHeaders.AUTHORIZATION);
      checkResponseRbacPermissions(resourceClass, containerRequestContext, containerResponseContext, authHeader);
    }
  }

  /**
   * Prefers the DocumentedName annotation's value and falls back to the Java method name with a
   * warning; for example, an unannotated method getTags yields "getTags".
   */
  private String getDocumentName() {
    String documentedName;
    if (resourceInfo.
        getResourceMethod().getAnnotation(DocumentedName.class) == null) {
      LOG.warn("Documented Name Annotation does not exist for from class "
          + resourceInfo.getResourceMethod().getDeclaringClass() + " and Method Name "
          + resourceInfo.getResourceMethod().getName());
      documentedName = resourceInfo.getResourceMethod().getName();
    } else {
      documentedName = resourceInfo.getResourceMethod().getAnnotation(DocumentedName.class).value();
    }
    return documentedName;
  }

  /**
   * A null entity from the resource means no check. Otherwise a denial calls abortWith, which
   * stops the resource method from running and sends the 403. Failures are mapped by catch order:
   * authorizer client error and encoding error give 503, and any other exception gives 403.
   */
  private void checkRequestRbacPermissions(Class resourceClass,
                                           ContainerRequestContext containerRequestContext,
                                           String authHeader) {
    // The cast and lookup sit before the try, so an exception here is not turned into a 403 by the
    // catch-all below.
    SchemaRegistryResource schemaRegistryResource = (SchemaRegistryResource)injector.getInstance(resourceClass);
    try {
      RbacPermissionEntity entity = schemaRegistryResource.getRequestRbacPermissionEntity(containerRequestContext);
      if (entity == null) {
        // if the permission entity is null, authorization is not needed on such request.
        return;
      }
      if (!authorize(containerRequestContext, entity, authHeader)) {
        LOG.info("Operation denied on resource {} for HTTP Method {}",
            containerRequestContext.getUriInfo().getPath(), containerRequestContext.getMethod());
        containerRequestContext.abortWith(
            accessDenied(String.format("User is denied operation %s on resource %s",
                containerRequestContext.getMethod(),
                containerRequestContext.getUriInfo().getPath())));
      }
    } catch (CatalogAuthorizerClient.CatalogAuthorizerRestClientException e) {
      LOG.error("Exception during authorization {}", e.getMessage());
      // if there is error while authenticating to the Catalog Authorizer, do not allow the operation
      containerRequestContext.abortWith(
          getServiceUnavailableErrorResponse(
              String.format("Failed to check authorization for operation %s on resource %s",
                  containerRequestContext.getMethod(),
                  containerRequestContext.getUriInfo().getPath())));
    } catch (UnsupportedEncodingException e) {
      LOG.error("Exception during request authorization with resource encoding {}", e.getMessage());
      // if there is error while encoding the resources, do not allow the operation
      containerRequestContext.abortWith(
          getServiceUnavailableErrorResponse(String.format("Failed to encode resource %s for operation %s",
              containerRequestContext.getUriInfo().getPath(), containerRequestContext.getMethod())));
    } catch (Exception e) {
      // The catch-all means an unexpected error in the resource's entity lookup or in authorize
      // denies the request instead of letting it through.
      LOG.error("Exception during request authorization with resource encoding {}", e.getMessage());
      // any other exception, not allowed the operation.
      containerRequestContext.abortWith(
          accessDenied(String.format("User is denied operation %s on resource %s",
              containerRequestContext.getMethod(),
              containerRequestContext.getUriInfo().getPath())));
    }
  }


  /**
   * The response has already been built, so a denial rewrites its status and entity instead of
   * aborting. The Java method name, or null if no resource method is known, lets the resource
   * choose what to check. Failure mapping: client error gives 503, encoding error gives 406, and
   * anything else gives 403.
   */
  private void checkResponseRbacPermissions(Class resourceClass,
                               ContainerRequestContext containerRequestContext,
                               ContainerResponseContext containerResponseContext,
                               String authHeader) throws IOException {
    Method method = resourceInfo.getResourceMethod();
    String resourceMethod = method != null ? method.getName() : null;
    SchemaRegistryResource schemaRegistryResource = (SchemaRegistryResource)injector.getInstance(resourceClass);
    try {
      RbacPermissionEntity entity =
          schemaRegistryResource.getResponseRbacPermissionEntity(containerRequestContext,
          containerResponseContext, resourceMethod);
      if (entity == null) {
        // if the permission entity is null, authorization is not needed on such request.
        return;
      }
      if (!authorize(containerRequestContext, entity, authHeader)) {
        LOG.info("Operation denied on resource {} for HTTP Method {}",
            containerRequestContext.getUriInfo().getPath(), containerRequestContext.getMethod());
        // Replacing the entity, not just the status, keeps the resource's original body from being
        // written out.
        containerResponseContext.setStatus(Response.Status.FORBIDDEN.getStatusCode());
        containerResponseContext.setEntity(getDeniedErrorMessage(
            String.format("User is denied operation %s on resource %s",
            containerRequestContext.getMethod(),
            containerRequestContext.getUriInfo().getPath())));
      }
    } catch (CatalogAuthorizerClient.CatalogAuthorizerRestClientException e) {
      LOG.error("Exception during authorization {}", e.getMessage());
      // if there is error while authenticating to the Catalog Authorizer, do not allow the operation
      containerResponseContext.setStatus(Response.Status.SERVICE_UNAVAILABLE.getStatusCode());
      containerResponseContext.setEntity(getServiceUnavailableErrorMessage(
      String.format("Failed to check authorization for operation %s on resource %s",
          containerRequestContext.getMethod(),
          containerRequestContext.getUriInfo().getPath())));
    } catch (UnsupportedEncodingException e) {
      LOG.error("Exception during response authorization with resource encoding {}", e.getMessage());
      // if there is error while encoding the resources, do not allow the operation
      containerResponseContext.setStatus(Response.Status.NOT_ACCEPTABLE.getStatusCode());
      containerResponseContext.setEntity(getServiceUnavailableErrorMessage(
              String.format("Failed to encode resource %s for operation %s",
              containerRequestContext.getUriInfo().getPath(), containerRequestContext.getMethod())));
    } catch (Exception e) {
      LOG.error("Exception during response authorization with resource encoding {}", e.getMessage());
      // any other exception, not allowed the operation.
      containerResponseContext.setStatus(Response.Status.FORBIDDEN.getStatusCode());
      containerResponseContext.setEntity(getDeniedErrorMessage(
              String.format("User is denied operation %s on resource %s",
                      containerRequestContext.getMethod(),
                      containerRequestContext.getUriInfo().getPath())));
    }
  }

  /**
   * Builds a complete 403 response for abortWith in the request phase.
   */
  private Response accessDenied(String msg) {
    return Response.status(Response.Status.FORBIDDEN).entity(getDeniedErrorMessage(msg)).build();
  }

  /**
   * The body's error code is the HTTP status number, 403.
   */
  private Object getDeniedErrorMessage(String msg) {
    return new ErrorMessage(Response.Status.FORBIDDEN.getStatusCode(), msg);
  }

  /**
   * Builds a complete 503 response for abortWith in the request phase.
   */
  private Response getServiceUnavailableErrorResponse(String msg) {
    return Response.status(Response.Status.SERVICE_UNAVAILABLE).entity(getServiceUnavailableErrorMessage(msg))
            .build();
  }

  /**
   * The body's error code is the HTTP status number, 503.
   */
  private Object getServiceUnavailableErrorMessage(String msg) {
    return new ErrorMessage(Response.Status.SERVICE_UNAVAILABLE.getStatusCode(), msg);
  }

  /**
   * A null resource list denies outright. If every resource is skipped for having an empty name,
   * there are zero actions and the call is allowed without contacting the authorizer. Otherwise
   * the first non-ALLOWED result denies; for example, results [ALLOWED, DENIED] return false at
   * the second. An empty result list returns true.
   */
  private boolean authorize(ContainerRequestContext context,
                         RbacPermissionEntity entity, String authHeader)
          throws CatalogAuthorizerRestClientException, UnsupportedEncodingException {
    if ( entity.resourceList == null ) {
      return false;
    }

    CatalogAuthorizerRequest request = getAuthorizeRequests(entity);
    if (request.getActions().size() == 0) {
      return true;
    }
    List<CatalogAuthorizerResponse> responses = authorizerRestClient.authorize(context, authHeader,request);
    for (CatalogAuthorizerResponse response : responses) {
      if (response.getResult()
          != CatalogAuthorizerClient.CatalogAuthorizeResult.ALLOWED) {
        LOG.info("Authorization not allowed for resource:{} operation: {}",
                response.getResourceName(), response.getOperation());
        return false;
      }
    }
    return true;
  }

  /**
   * Produces one action per resource that has a non-empty name, carrying the encoded name, the
   * operation's enum name and the resource type's label. It is protected, so a subclass can change
   * how the request is built.
   */
  protected CatalogAuthorizerRequest getAuthorizeRequests(RbacPermissionEntity entity)
          throws UnsupportedEncodingException {
    List<CatalogAuthorizerAction> authorizerActions = new LinkedList<>();
    for (RbacPermissionAction resource : entity.resourceList) {
      if (resource.resourceName == null || resource.resourceName.isEmpty()) {
        LOG.info("Empty resource Name in cluster=" + entity.cluster
                + " for resourceType=" + resource.resourceType);
        continue;
      }
      // Form URL encoding in UTF-8, so "my topic/a" is sent as "my+topic%2Fa".
      String encodedResource =
              URLEncoder.encode(resource.resourceName, StandardCharsets.UTF_8.toString());
      authorizerActions.add(new CatalogAuthorizerAction(
              encodedResource, resource.operation.name(), resource.resourceType.getLabel()));
    }

    return new CatalogAuthorizerRequest("", authorizerActions);
  }
}
