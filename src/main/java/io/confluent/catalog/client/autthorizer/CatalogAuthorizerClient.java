/*
 * Defines the contract and data carriers for asking an outside service whether a caller may
 * perform operations on catalog resources. A caller builds a CatalogAuthorizerRequest from
 * CatalogAuthorizerAction values and passes it to authorize, together with the incoming request
 * context and Authorization header. It receives one CatalogAuthorizerResponse per action, each
 * carrying ALLOWED or DENIED. Because the interface extends Configurable, configure must run
 * before authorize so that an implementation can read its settings. A failure to get any answer is
 * raised as the checked CatalogAuthorizerRestClientException rather than returned as a denial, so
 * each caller decides how to treat it.
 */
package io.confluent.catalog.client.autthorizer;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import javax.ws.rs.container.ContainerRequestContext;

import org.apache.kafka.common.Configurable;

/**
 * Client of the authorization service that decides RBAC actions on catalog resources. The
 * implementation is named by catalog.rbac.authorizer.class, created with its no-argument
 * constructor and then configured with the registry's properties.
 */
public interface CatalogAuthorizerClient extends Configurable {

  /**
   * Asks for a decision on each action of the request, on behalf of the caller whose Authorization
   * header is given. The answers come in the order of the actions.
   */
  List<CatalogAuthorizerResponse> authorize(ContainerRequestContext context, String authHeader,
                                            CatalogAuthorizerRequest request)
      throws CatalogAuthorizerRestClientException;

  /**
   * The two decisions a response can carry; Jackson maps the JSON result string to these constants
   * by their exact names.
   */
  enum CatalogAuthorizeResult {
    ALLOWED,
    DENIED
  }

  /**
   * One operation on one resource. The resource name is sent as given, already URL-encoded by the
   * caller; the operation is an RbacOperations name and the type an RbacResourceTypes label.
   */
  class CatalogAuthorizerAction {
    /**
     * All three fields are final and set only by the constructor, so an action cannot change once
     * it is placed in a request; none of them is checked for null.
     */
    private final String resourceName;
    private final String operation;
    private final String resourceType;

    public CatalogAuthorizerAction(String resourceName, String operation, String resourceType) {
      this.resourceName = resourceName;
      this.operation = operation;
      this.resourceType = resourceType;
    }

    public String getResourceName() {
      return resourceName;
    }

    public String getOperation() {
      return operation;
    }

    public String getResourceType() {
      return resourceType;
    }
  }

  /**
   * The actions to decide. An empty user principal lets the service take the user from the
   * Authorization header.
   */
  class CatalogAuthorizerRequest {
    /**
     * The list is kept by reference and not copied, so changes the caller makes to it after
     * construction show through getActions.
     */
    private final String userPrincipal;
    private final List<CatalogAuthorizerAction> actions;

    public CatalogAuthorizerRequest(String userPrincipal, List<CatalogAuthorizerAction> actions) {
      this.userPrincipal = userPrincipal;
      this.actions = actions;
    }

    public String getUserPrincipal() {
      return userPrincipal;
    }

    public List<CatalogAuthorizerAction> getActions() {
      return actions;
    }
  }

  /**
   * The decision on one action, naming its resource and operation.
   */
  class CatalogAuthorizerResponse {
    private final CatalogAuthorizeResult result;
    private final String resourceName;
    private final String operation;

    @JsonCreator
    public CatalogAuthorizerResponse(@JsonProperty("result") CatalogAuthorizeResult result,
                                     @JsonProperty("resourceName") String resourceName,
                                     @JsonProperty("operation") String operation) {
      this.result = result;
      this.resourceName = resourceName;
      this.operation = operation;
    }

    public CatalogAuthorizeResult getResult() {
      return result;
    }

    public String getResourceName() {
      return resourceName;
    }

    public String getOperation() {
      return operation;
    }
  }

  /**
   * The service could not be reached or gave no usable answer.
   */
  class CatalogAuthorizerRestClientException extends Exception {
    /**
     * The cause may be null, as for a non-2xx answer, where no exception was thrown.
     */
    public CatalogAuthorizerRestClientException(String message, Throwable cause) {
      super(message, cause);
    }
  }
}
