/*
 * Rewrites catalog response bodies just before serialization, so that tenant-specific prefixes are
 * hidden from the caller. Unless the URI is unauthenticated according to MultiTenantAuthChecker,
 * aroundWriteTo resolves the tenant, builds two prefixes from it, and dispatches on the resource
 * class and Java method name to a handler. The result is then set as the entity before writing
 * proceeds. The tag, business-metadata and definition handlers return new copies. The entity and
 * search handlers modify the original objects in place, and search hits belonging to other tenants
 * are scrubbed.
 */
package io.confluent.catalog.web.filters;

import io.confluent.catalog.model.typedef.TagDef;
import io.confluent.catalog.util.CatalogTenantUtils;
import io.confluent.catalog.web.rest.entities.BusinessMetadataDefResponse;
import io.confluent.catalog.web.rest.entities.BusinessMetadataResponse;
import io.confluent.catalog.web.rest.entities.SchemaTagsResponse;
import io.confluent.catalog.web.rest.entities.SearchResult;
import io.confluent.catalog.web.rest.entities.TagDefResponse;
import io.confluent.catalog.web.rest.entities.TagResponse;
import io.confluent.catalog.web.rest.resources.EntityResource;
import io.confluent.catalog.web.rest.resources.SearchResource;
import io.confluent.catalog.web.rest.resources.TypesResource;
import io.confluent.kafka.schemaregistry.storage.SchemaRegistry;
import io.confluent.rest.entities.ErrorMessage;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.container.ResourceInfo;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.UriInfo;
import javax.ws.rs.ext.WriterInterceptor;
import javax.ws.rs.ext.WriterInterceptorContext;

import org.apache.atlas.model.instance.AtlasClassification;
import org.apache.atlas.model.instance.AtlasEntity;
import org.apache.atlas.model.instance.AtlasEntityHeader;
import org.apache.atlas.model.typedef.AtlasBusinessMetadataDef;

public class CatalogResponseWriter implements WriterInterceptor {
  /**
   * Injected per request; the resource class and method drive the handler choice.
   */
  @Context
  ResourceInfo resourceInfo;
  /**
   * Injected per request; its path decides whether rewriting happens.
   */
  @Context
  UriInfo uriInfo;

  /**
   * Supplies the fallback tenant when the request carries no "tenant-name" property.
   */
  private final SchemaRegistry schemaRegistry;
  private final MultiTenantAuthChecker multiTenantAuthChecker;

  public CatalogResponseWriter(SchemaRegistry schemaRegistry, MultiTenantAuthChecker multiTenantAuthChecker) {
    this.schemaRegistry = schemaRegistry;
    this.multiTenantAuthChecker = multiTenantAuthChecker;
  }

  /**
   * The entity is reset even when unchanged, and proceed must run last so the chosen body is the
   * one written. Example: tenant "t1" gives tenantPrefix "t1_", while typeTenantPrefix is
   * CatalogTenantUtils' escaped form of "t1" followed by "__".
   */
  @Override
  public void aroundWriteTo(WriterInterceptorContext context)
      throws IOException, WebApplicationException {
    Object response = context.getEntity();
    Object modifiedResponse = response;
    if (shouldModifyResponse()) {
      String tenant = (String)context.getProperty("tenant-name");
      if (tenant == null) {
        tenant = schemaRegistry.tenant();
      }

      String tenantPrefix = tenant + "_";
      String typeTenantPrefix = CatalogTenantUtils.tenantToEscaped(tenant) + "__";
      Class resourceClass = resourceInfo.getResourceClass();
      Method method = resourceInfo.getResourceMethod();
      String resourceMethod = method != null ? method.getName() : null;

      // Error bodies are rewritten for any resource class. Other bodies are rewritten only for the
      // three resource classes below, and a null body is left as is.
      if ( response instanceof ErrorMessage) {
        modifiedResponse = handleErrorMessage(typeTenantPrefix, (ErrorMessage) response);
      } else if (resourceClass != null && response != null) {
        if (resourceClass.equals(EntityResource.class)) {
          modifiedResponse = handleEntityResourceResponse(tenantPrefix, typeTenantPrefix, resourceMethod, response);
        } else if (resourceClass.equals(SearchResource.class)) {
          modifiedResponse = handleSearchResourceResponse(tenant, tenantPrefix, typeTenantPrefix, resourceMethod, response);
        } else if (resourceClass.equals(TypesResource.class)) {
          modifiedResponse = handleTypesResourceResponse(tenantPrefix, typeTenantPrefix, resourceMethod, response);
        }
      }
    }

    context.setEntity(modifiedResponse);
    context.proceed();
  }

  /**
   * Paths reported as unauthenticated are written unchanged; the second argument is passed as
   * null.
   */
  private boolean shouldModifyResponse() {
    return !multiTenantAuthChecker.isUnauthenticatedUri(uriInfo.getPath(), null);
  }

  /**
   * Dispatch relies on each listed Java method returning the type it is cast to; bodies from
   * unlisted method names are returned untouched.
   */
  private Object handleEntityResourceResponse(String tenantPrefix, String typeTenantPrefix, String resourceMethod, Object response) {
    Object modifiedResponse = response;
    switch (resourceMethod) {
      case "getByUniqueAttributes":
        modifiedResponse = handleEntityResponse(tenantPrefix, typeTenantPrefix, (AtlasEntity.AtlasEntityWithExtInfo) response);
        break;
      case "createTags":
      case "getTags":
      case "updateTags":
        modifiedResponse = handleTagsResponse(tenantPrefix, typeTenantPrefix, (List<TagResponse>) response);
        break;
      case "createBusinessMetadata":
      case "getBusinessMetadata":
      case "updateBusinessMetadata":
        modifiedResponse = handleBMsResponse(tenantPrefix, typeTenantPrefix, (List<BusinessMetadataResponse>) response);
        break;
      case "updateSchemaTags":
        modifiedResponse = handleSchemaTagsResponse(tenantPrefix, typeTenantPrefix, (List<SchemaTagsResponse>) response);
        break;
    }

    return modifiedResponse;
  }

  /**
   * Works in place. replaceFirst treats the prefix as a regular expression and removes only the
   * first match, not necessarily at the start; e.g. with prefix "abc__", "abc__PII" becomes "PII"
   * and "PII" stays.
   */
  private AtlasEntity.AtlasEntityWithExtInfo handleEntityResponse(String tenantPrefix, String typeTenantPrefix,
                                                      AtlasEntity.AtlasEntityWithExtInfo response) {
    if (response.getEntity() != null && response.getEntity().getClassifications() != null) {
      for (AtlasClassification classification : response.getEntity().getClassifications()) {
        String typeName = classification.getTypeName();
        classification.setTypeName(typeName.replaceFirst(typeTenantPrefix, ""));
      }
    }

    if (response.getEntity() != null && response.getEntity().getBusinessAttributes() != null
        && !response.getEntity().getBusinessAttributes().isEmpty()) {

      // If two keys become equal after stripping, Collectors.toMap throws IllegalStateException.
      response.getEntity().setBusinessAttributes(response.getEntity().getBusinessAttributes().entrySet().stream().collect(
          Collectors
              .toMap(e -> e.getKey()
                      .replaceFirst(typeTenantPrefix, ""),
                  Map.Entry::getValue)));
    }

    return response;
  }

  /**
   * Each element is rebuilt from a copied tag, and its error is rewritten separately, so the
   * caller's list elements are not changed.
   */
  private List<TagResponse> handleTagsResponse(String tenantPrefix, String typeTenantPrefix, List<TagResponse> response) {
    return response.stream().map(tag -> {
      TagResponse ret = new TagResponse(handleTagResponse(tenantPrefix, typeTenantPrefix, tag));
      ret.setError(handleErrorMessage(typeTenantPrefix, tag.getError()));
      return ret;
    })
    .collect(Collectors.toList());
  }

  private io.confluent.catalog.model.instance.Tag handleTagResponse(String tenantPrefix, String typeTenantPrefix, io.confluent.catalog.model.instance.Tag response) {
    io.confluent.catalog.model.instance.Tag newTag = new io.confluent.catalog.model.instance.Tag(response);
    if (response.getTypeName() != null) {
      newTag.setTypeName(response.getTypeName().replaceFirst(typeTenantPrefix, ""));
    }
    // The copy drops its entity GUID.
    newTag.setEntityGuid(null);
    return newTag;
  }

  private List<BusinessMetadataResponse> handleBMsResponse(String tenantPrefix, String typeTenantPrefix, List<BusinessMetadataResponse> response) {
    return response.stream().map(bm -> {
      BusinessMetadataResponse ret = new BusinessMetadataResponse(handleBMResponse(tenantPrefix, typeTenantPrefix, bm));
      ret.setError(handleErrorMessage(typeTenantPrefix, bm.getError()));
      return ret;
    })
    .collect(Collectors.toList());
  }

  private io.confluent.catalog.model.instance.BusinessMetadata handleBMResponse(String tenantPrefix, String typeTenantPrefix, io.confluent.catalog.model.instance.BusinessMetadata response) {
    io.confluent.catalog.model.instance.BusinessMetadata newBM = new io.confluent.catalog.model.instance.BusinessMetadata(response);
    if (response.getTypeName() != null) {
      newBM.setTypeName(response.getTypeName().replaceFirst(typeTenantPrefix, ""));
    }
    // Drops the "__bmName" attribute from the copy.
    newBM.removeAttribute("__bmName");
    return newBM;
  }

  /**
   * The rebuilt element carries only subject, id and the rewritten error; no other field of the
   * original is copied.
   */
  private List<SchemaTagsResponse> handleSchemaTagsResponse(String tenantPrefix, String typeTenantPrefix, List<SchemaTagsResponse> response) {
   return response.stream().map(schemaTag -> {
      SchemaTagsResponse ret = new SchemaTagsResponse(schemaTag.getSubject(), schemaTag.getId());
      ret.setErrorMessage(handleErrorMessage(typeTenantPrefix, schemaTag.getErrorMessage()));
      return ret;
    })
    .collect(Collectors.toList());
  }

  /**
   * Only SearchResult bodies are rewritten; resourceMethod is not consulted.
   */
  private Object handleSearchResourceResponse(String tenant, String tenantPrefix, String typeTenantPrefix, String resourceMethod, Object response) {
    Object modifiedResponse = response;
    if (response instanceof SearchResult) {
      modifiedResponse = handleSearchResponse(tenant, tenantPrefix, typeTenantPrefix, (SearchResult)response);
    }
    return modifiedResponse;
  }

  /**
   * Same dispatch rule as the entity handler: each case assumes the method's return type, and
   * other names pass through.
   */
  private Object handleTypesResourceResponse(String tenantPrefix, String typeTenantPrefix, String resourceMethod, Object response) {
    Object modifiedResponse = response;
    switch (resourceMethod) {
      case "createTagDefs":
      case "getAllTagDefs":
      case "updateTagDefs":
        modifiedResponse = handleTagDefsResponse(tenantPrefix, typeTenantPrefix, (List<TagDefResponse>)response);
        break;
      case "getTagDefByName":
        modifiedResponse = handleTagDefResponse(tenantPrefix, typeTenantPrefix, (TagDef)response);
        break;
      case "createBusinessMetadataDefs":
      case "getAllBusinessMetadataDefs":
      case "updateBusinessMetadataDefs":
        modifiedResponse = handleBMDefsResponse(tenantPrefix, typeTenantPrefix, (List<BusinessMetadataDefResponse>)response);
        break;
      case "getBusinessMetadataDefByName":
        modifiedResponse = handleBMDefResponse(tenantPrefix, typeTenantPrefix, (AtlasBusinessMetadataDef)response);
        break;
    }

    return modifiedResponse;
  }

  /**
   * Hits from another tenant stay in the list but are scrubbed, so the result count is unchanged.
   * Only the classification names of the tenant's own hits are stripped.
   */
  private SearchResult handleSearchResponse(String tenant, String tenantPrefix, String typeTenantPrefix, SearchResult response) {
    for (AtlasEntityHeader entity : response.getEntities()) {
      // entities that do not belong to the requesting tenant are scrubbed
      String tenantValue = (String)entity.getAttribute("tenant");
      if (!tenantValue.equals(tenant)) {
        scrubEntityHeader(entity);
        continue;
      }

      List<String> tagNames = entity.getClassificationNames().stream()
                                                             .map(s -> s.replaceFirst(typeTenantPrefix, ""))
                                                             .collect(Collectors.toList());
      entity.setClassificationNames(tagNames);
    }
    return response;
  }

  private List<TagDefResponse> handleTagDefsResponse(String tenantPrefix, String typeTenantPrefix, List<TagDefResponse> response) {
    return response.stream().map(tagDef -> {
      TagDefResponse ret = new TagDefResponse(handleTagDefResponse(tenantPrefix, typeTenantPrefix, tagDef));
      ret.setError(handleErrorMessage(typeTenantPrefix, tagDef.getError()));
      return ret;
    })
    .collect(Collectors.toList());
  }

  /**
   * Strips the first prefix match from both name and description of a copy; null fields stay null.
   */
  private TagDef handleTagDefResponse(String tenantPrefix, String typeTenantPrefix, TagDef response) {
    TagDef newTagDef = new TagDef(response);
    if (response.getName() != null) {
      newTagDef.setName(response.getName().replaceFirst(typeTenantPrefix, ""));
    }
    if (response.getDescription() != null) {
      newTagDef.setDescription(response.getDescription().replaceFirst(typeTenantPrefix, ""));
    }
    return newTagDef;
  }

  private List<BusinessMetadataDefResponse> handleBMDefsResponse(String tenantPrefix, String typeTenantPrefix, List<BusinessMetadataDefResponse> response) {
    return response.stream().map(bmDef -> {
      BusinessMetadataDefResponse ret = new BusinessMetadataDefResponse(handleBMDefResponse(tenantPrefix, typeTenantPrefix, bmDef));
      ret.setError(handleErrorMessage(typeTenantPrefix, bmDef.getError()));
      return ret;
    })
    .collect(Collectors.toList());
  }

  /**
   * Besides stripping name and description, the copy loses its "__bmName" attribute and its GUID.
   */
  private AtlasBusinessMetadataDef handleBMDefResponse(String tenantPrefix, String typeTenantPrefix, AtlasBusinessMetadataDef response) {
    AtlasBusinessMetadataDef newBMDef = new AtlasBusinessMetadataDef(response);
    if (response.getName() != null) {
      newBMDef.setName(response.getName().replaceFirst(typeTenantPrefix, ""));
    }
    if (response.getDescription() != null) {
      newBMDef.setDescription(response.getDescription().replaceFirst(typeTenantPrefix, ""));
    }
    newBMDef.removeAttribute("__bmName");
    newBMDef.setGuid(null);
    return newBMDef;
  }

  /**
   * Null passes through. Unlike the handlers above, replace is literal and removes every
   * occurrence, so a message naming two prefixed types loses both prefixes.
   */
  private ErrorMessage handleErrorMessage(String typeTenantPrefix, ErrorMessage response) {
    if (response == null)
      return null;
    String message = response.getMessage().replace(typeTenantPrefix, "");
    return new ErrorMessage(response.getErrorCode(), message);
  }

  /**
   * Clears the header's collections in place and sets the GUID to "-1"; fields not listed here,
   * such as the type name, are kept.
   */
  private void scrubEntityHeader(AtlasEntityHeader entity) {
    entity.setGuid("-1");
    if (entity.getAttributes() != null) {
      entity.getAttributes().clear();
    }
    if (entity.getClassifications() != null) {
      entity.getClassifications().clear();
    }
    if (entity.getClassificationNames() != null) {
      entity.getClassificationNames().clear();
    }
    if (entity.getMeanings() != null) {
      entity.getMeanings().clear();
    }
    if (entity.getMeaningNames() != null) {
      entity.getMeaningNames().clear();
    }
  }

}
