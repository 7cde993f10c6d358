package io.confluent.catalog.web.rest.resources;

import io.confluent.catalog.util.RbacConstants;
import io.confluent.kafka.schemaregistry.storage.SchemaRegistry;

import java.util.List;

import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerResponseContext;

/**
 * Base for REST resources. Each subclass supplies the RBAC entities for its requests and
 * responses.
 */
public abstract class SchemaRegistryResource {

  /**
   * Set once in the constructor. There is no setter.
   */
  private SchemaRegistry schemaRegistry;

  public SchemaRegistryResource(SchemaRegistry schemaRegistry) {
    this.schemaRegistry = schemaRegistry;
  }

  // get Rbac permission entity based on incoming request,
  // should be override in specific resources as needed.
  public abstract RbacPermissionEntity getRequestRbacPermissionEntity(
      ContainerRequestContext requestContext) throws Exception;

  // get Rbac permission entity based on outgoing response and incoming request,
  // should be override in specific resources as needed.
  public abstract RbacPermissionEntity getResponseRbacPermissionEntity(
      ContainerRequestContext requestContext,
      ContainerResponseContext responseContext,
      String resourceMethod) throws Exception;

  public SchemaRegistry getSchemaRegistry() {
    return schemaRegistry;
  }

  /**
   * Matching ignores case, e.g. "post" maps to Write. PUT and POST both map to Write. Any other
   * method, such as HEAD or PATCH, throws. A null method throws NullPointerException.
   */
  protected static RbacConstants.RbacOperations getRbacOperation(String httpMethod) {
    switch (httpMethod.toUpperCase()) {
      case "GET":
        return RbacConstants.RbacOperations.Read;
      case "DELETE":
        return RbacConstants.RbacOperations.Delete;
      case "PUT":
      case "POST":
        return RbacConstants.RbacOperations.Write;
      default:
        throw new RuntimeException("Invalid http Method for RBAC operation mapping");
    }
  }

  // defines the Rbac permission model for a resource
  public static class RbacPermissionEntity {

    /**
     * Public mutable fields. The constructor stores the given list itself, so later changes to
     * that list show through.
     */
    public List<RbacPermissionAction> resourceList;
    public String cluster;

    public RbacPermissionEntity(List<RbacPermissionAction> resourceList, String cluster) {
      this.resourceList = resourceList;
      this.cluster = cluster;
    }
  }

  // defines one Rbac Permission Action for a given resource
  public static class RbacPermissionAction {
    public String resourceName;
    public RbacConstants.RbacResourceTypes resourceType;
    public RbacConstants.RbacOperations operation;

    public RbacPermissionAction(String resourceName, RbacConstants.RbacResourceTypes resourceType,
        RbacConstants.RbacOperations operation) {
      this.resourceName = resourceName;
      this.resourceType = resourceType;
      this.operation = operation;
    }
  }

}
