package io.confluent.catalog.web.filters;

import io.confluent.catalog.client.autthorizer.CatalogAuthorizerClient;
import io.confluent.catalog.util.QualifiedNameGenerator;
import io.confluent.catalog.util.RbacConstants;
import io.confluent.catalog.util.RbacUtils;
import io.confluent.catalog.util.TenantUtils;
import io.confluent.kafka.schemaregistry.exceptions.SchemaRegistryException;
import io.confluent.kafka.schemaregistry.storage.KafkaSchemaRegistry;
import io.confluent.kafka.schemaregistry.utils.QualifiedSubject;

import java.io.UnsupportedEncodingException;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;

import org.apache.atlas.authorize.AtlasAdminAccessRequest;
import org.apache.atlas.authorize.AtlasAuthorizationException;
import org.apache.atlas.authorize.AtlasAuthorizer;
import org.apache.atlas.authorize.AtlasEntityAccessRequest;
import org.apache.atlas.authorize.AtlasRelationshipAccessRequest;
import org.apache.atlas.authorize.AtlasSearchResultScrubRequest;
import org.apache.atlas.authorize.AtlasTypeAccessRequest;
import org.apache.atlas.model.discovery.AtlasSearchResult;
import org.apache.atlas.model.instance.AtlasEntity;
import org.apache.atlas.model.instance.AtlasEntityHeader;
import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Admin access is always denied, while entity, type and relationship access is always allowed.
 * Read access is enforced only by scrubbing search results, and only after setRbacEnabled(true).
 */
public class CatalogRbacAuthorizationFilter implements AtlasAuthorizer {
  private boolean isRbacEnabled;
  private Map<String, Object> authorizationConfig;
  private static final Logger LOG =
      LoggerFactory.getLogger(CatalogRbacAuthorizationFilter.class);
  private CatalogAuthorizerClient authorizerRestClient;
  private KafkaSchemaRegistry schemaRegistry;

  @Override
  public void init() {
    /*
    ** RBAC stays disabled until it is enabled explicitly, so search results
    ** are not scrubbed until then
     */
    this.isRbacEnabled = false;
    LOG.debug("Initialized CatalogRbacAuthorizationFilter. RBAC not enabled yet");
  }


  @Override
  public void cleanUp() {
  }

  @Override
  public boolean isAccessAllowed(final AtlasAdminAccessRequest request)
      throws AtlasAuthorizationException {
    /*
     * Reject all atlas admin actions. Admin access is only meant for
     * system level operations, e.g. bulk reindex/stats.
     */

    return false;
  }

  @Override
  public boolean isAccessAllowed(AtlasEntityAccessRequest request)
      throws AtlasAuthorizationException {
    /*
     * All entity access requests are allowed.
     */

    return true;
  }

  @Override
  public boolean isAccessAllowed(AtlasTypeAccessRequest request)
      throws AtlasAuthorizationException {
    /*
     * All type access requests are allowed.
    */
    return true;
  }

  /**
   * Relationship access is always allowed.
   *
   * @param request the access request
   * @return true
   * @throws AtlasAuthorizationException
   */
  @Override
  public boolean isAccessAllowed(AtlasRelationshipAccessRequest request)
      throws AtlasAuthorizationException {
    return true;
  }


  @Override
  public void scrubSearchResults(final AtlasSearchResultScrubRequest request)
      throws AtlasAuthorizationException {
    /*
    ** Scrub entities, fullTextResult entities and referredEntities of the search result.
    ** Entities without read access are scrubbed and then removed from the result.
     */
    if (!isRbacEnabled) {
      return;
    }
    AtlasSearchResult result = request.getSearchResult();
    if (CollectionUtils.isNotEmpty(result.getEntities())) {
      scrubEntities(request.getUser(), result.getEntities());

      // Post authorization, remove any empty entity headers.
      ListIterator<AtlasEntityHeader> iter = result.getEntities().listIterator();
      while (iter.hasNext()) {
        AtlasEntityHeader entity = iter.next();
        if (entity.getGuid().equals("-1")) {
          iter.remove();
        }
      }
    }

    if (CollectionUtils.isNotEmpty(result.getFullTextResult())) {
      // Extract the header entities of the fullTextResult objects so they can be scrubbed
      // with scrubEntities
      List<AtlasEntityHeader> entities = new LinkedList<>();
      for(AtlasSearchResult.AtlasFullTextResult fullTextResult : result.getFullTextResult()) {
        // Null full-text results are skipped here and are also left in place by the removal pass
        // below.
        if (fullTextResult != null) {
          entities.add(fullTextResult.getEntity());
        }
      }

      scrubEntities(request.getUser(), entities);

      // Post authorization, remove any empty entity headers.
      ListIterator<AtlasSearchResult.AtlasFullTextResult> iter =
          result.getFullTextResult().listIterator();
      while (iter.hasNext()) {
        AtlasSearchResult.AtlasFullTextResult fullTextResult = iter.next();
        if (fullTextResult != null && fullTextResult.getEntity().getGuid().equals("-1")) {
          iter.remove();
        }
      }
    }

    if (MapUtils.isNotEmpty(result.getReferredEntities())) {
      // Collect the referred entities into a list so they can be scrubbed with scrubEntities
      List<AtlasEntityHeader> entities = new LinkedList<>();
      for(AtlasEntityHeader referredEntity : result.getReferredEntities().values()) {
        entities.add(referredEntity);
      }

      scrubEntities(request.getUser(), entities);

      // Post authorization, remove any empty entity headers.
      Iterator<AtlasEntityHeader> iter = result.getReferredEntities().values().iterator();

      while (iter.hasNext()) {
        AtlasEntityHeader entity = iter.next();
        if (entity != null && entity.getGuid().equals("-1")) {
          iter.remove();
        }
      }
    }
  }

  @Override
  public void scrubEntityHeader(AtlasEntityHeader entity) {
    /**
     * Scrub this entity header so it is not shared with the requesting user.
     * Scrubbed headers are removed from the search result by scrubSearchResults.
     */

    AtlasAuthorizer.super.scrubEntityHeader(entity);
    // The display text is set after the default scrub, so a hidden entity reads as not authorized
    // rather than blank.
    entity.setDisplayText("Not Authorized");
  }

  /**
   * set the RBAC enabled config
   * @param rbacEnabled the value for the configurable
   */
  public void setRbacEnabled(boolean rbacEnabled) {
    this.isRbacEnabled = rbacEnabled;
    LOG.debug("RBAC Enabled = {}", rbacEnabled);
  }

  /**
   * set the schema registry instance
   * @param schemaRegistry the schema registry instance
   */
  public void setSchemaRegistry(KafkaSchemaRegistry schemaRegistry) {
    this.schemaRegistry = schemaRegistry;
  }

  /**
   *Setting the client used for authorizing requests
   *@param client the authorizer client to use
   */
  public void setAuthorizerRestClient(CatalogAuthorizerClient client) {
    this.authorizerRestClient = client;
    LOG.debug("Set Authorizer rest client");
  }

  /**
   * Asks the authorizer for ReadCatalog on each header and scrubs the header unless at least one
   * action is allowed. An encoding, authorizer or schema registry failure also scrubs the header.
   * A header that yields no actions is also scrubbed.
   */
  private void scrubEntities(final String user,final List<AtlasEntityHeader> entities) {

    for (AtlasEntityHeader entity : entities) {
      try {
        /*
         The displayName attribute is not used for the authorizer check. The qualifiedName
         is decoded and the authorization checks use the name and context fields decoded out of it
        */
        String qualifiedName = (String) entity.getAttribute("qualifiedName");
        String[] parsedValues = QualifiedNameGenerator.parseQualifiedName(qualifiedName);
        // parsedValues[0] is the tenant. For schema registry types, [1] is the context and [2] is
        // the subject or schema id. For topics, [1] may be null.
        String tenant = parsedValues[0];
        /*
         Caution. This is the qualifiedName without the tenant prefix so the context
         Might or might not be present. DB qualified names do not have context for example.
         So for invoking authorizer, do not use this name.
        */
        String name = QualifiedNameGenerator.stripEntityTenantPrefix(tenant,
                entity.getTypeName(), qualifiedName);
        /*
          Collect the authorizer actions needed to read this entity
        */
        List<CatalogAuthorizerClient.CatalogAuthorizerAction> actions = new LinkedList<>();

        if (RbacUtils.isSchemaRegistryType(entity.getTypeName())) {
          String context = parsedValues[1];
          Set<String> subjectNames;
          // A subject version names its subject directly. The other schema registry types carry a
          // schema id, so they are checked against every subject that uses that id.
          if (entity.getTypeName().equals("sr_subject_version")) {
            QualifiedSubject subject = new QualifiedSubject(tenant, context, parsedValues[2]);
            subjectNames = Collections.singleton(subject.toQualifiedSubject());
          } else {
            // Authorize against every subject that uses this schema id
            int schemaId = Integer.parseInt(parsedValues[2]);
            // The last argument is true only when the entity's status is DELETED.
            subjectNames = schemaRegistry.
                listSubjectsForId(schemaId, context,
                    entity.getStatus() == AtlasEntity.Status.DELETED);
          }
          // With a null subject list no action is added, so the empty-actions check below scrubs
          // the entity.
          if (subjectNames != null) {
            for (String tenantSubject : subjectNames) {
              String resourceName = TenantUtils.subjectFor(tenant, tenantSubject);
              CatalogAuthorizerClient.CatalogAuthorizerAction encodedAction =
                  RbacUtils.getUrlEncodedAuthorizerAction(
                      RbacConstants.RbacResourceTypes.CatalogSubject.getLabel(),
                  resourceName,
                  RbacConstants.RbacOperations.ReadCatalog.name());
              actions.add(encodedAction);
            }
          } else {
            LOG.error("CatalogRbacAuthorizationFilter:scrubEntities Empty subject list for tenant {}", tenant);
          }
        } else { // For topic
          /*
            If no resource name was parsed out of the qualifiedName, use the
           * name without the tenant prefix directly
           */
          String resourceName = parsedValues[1];
          if (resourceName == null) {
            resourceName = name;
          }
          CatalogAuthorizerClient.CatalogAuthorizerAction encodedAction =
              RbacUtils.getUrlEncodedAuthorizerAction(
              RbacConstants.RbacResourceTypes.CatalogTopic.getLabel(),
              resourceName,
              RbacConstants.RbacOperations.ReadCatalog.name());
          actions.add(encodedAction);
        }
        /*
          There can be multiple subject level actions. Read access is granted
         * if any of them is allowed
        */
        if (actions.size() == 0) {
          LOG.debug("Actions empty for resource {}. Entity will be scrubbed", qualifiedName);
          scrubEntityHeader(entity); // scrub this entity
          continue;
        }
        // The request context is the thread-local one for the current request; it is cleared by
        // CatalogRequestCleanupFilter after the response.
        List<CatalogAuthorizerClient.CatalogAuthorizerResponse> responses =
            authorizerRestClient.authorize(CatalogRequestContextHolder.getRequestContext(), user,
                new CatalogAuthorizerClient.CatalogAuthorizerRequest("", actions));
        // Any single ALLOWED response grants read access. An empty response list leaves allowed
        // false, so the entity is scrubbed.
        boolean allowed = false;
        for (CatalogAuthorizerClient.CatalogAuthorizerResponse response : responses) {
          if (response.getResult() == CatalogAuthorizerClient.CatalogAuthorizeResult.ALLOWED) {
            allowed = true;
            break;
          }
        }
        if (!allowed) {
          LOG.debug("Read Authorization not allowed for resource {}. Entity will be scrubbed",
              qualifiedName);
          scrubEntityHeader(entity); // scrub this entity
        }
      } catch (UnsupportedEncodingException e) {
        LOG.error("URLEncoder exception for scrubEntities. Entity:{} EntityType:{},Exception:{}",
            entity.getAttribute("qualifiedName"),
            entity.getTypeName(),
            e.getMessage());
        scrubEntityHeader(entity); // scrub this entity
      } catch (CatalogAuthorizerClient.CatalogAuthorizerRestClientException e) {
        LOG.error("Failure in authorizing search result. Will scrub the entity in the result." +
                "Entity:{} EntityType:{} Exception:{}",
            entity.getAttribute("qualifiedName"),
            entity.getTypeName(),
            e.getMessage());
        scrubEntityHeader(entity); // scrub the entity
      } catch (SchemaRegistryException e) {
        LOG.error("Failure to get subject for Entity:{} EntityType:{} Exception:{}",
            entity.getAttribute("qualifiedName"),
            entity.getTypeName(),
            e.getMessage());
        scrubEntityHeader(entity); // scrub the entity
      }
    }
  }
}
