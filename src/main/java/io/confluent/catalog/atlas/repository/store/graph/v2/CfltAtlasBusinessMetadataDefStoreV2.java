package io.confluent.catalog.atlas.repository.store.graph.v2;

import org.apache.atlas.AtlasErrorCode;
import org.apache.atlas.discovery.EntityDiscoveryService;
import org.apache.atlas.exception.AtlasBaseException;
import org.apache.atlas.model.discovery.AtlasSearchResult;
import org.apache.atlas.model.discovery.SearchParameters;
import org.apache.atlas.model.typedef.AtlasBusinessMetadataDef;
import org.apache.atlas.repository.graphdb.AtlasVertex;
import org.apache.atlas.repository.store.graph.v2.AtlasBusinessMetadataDefStoreV2;
import org.apache.atlas.type.AtlasBusinessMetadataType;
import org.apache.atlas.type.AtlasBusinessMetadataType.AtlasBusinessAttribute;
import org.apache.atlas.type.AtlasEntityType;
import org.apache.atlas.type.AtlasStructType.AtlasAttribute;
import org.apache.atlas.type.AtlasTypeRegistry;
import org.apache.commons.collections.CollectionUtils;

/**
 * Business-metadata def store that refuses to delete a definition while any active entity still
 * has a value for one of its attributes.
 */
public class CfltAtlasBusinessMetadataDefStoreV2 extends AtlasBusinessMetadataDefStoreV2 {

  private final EntityDiscoveryService entityDiscoveryService;

  public CfltAtlasBusinessMetadataDefStoreV2(CfltAtlasTypeDefGraphStoreV2 typeDefStore,
                                             AtlasTypeRegistry typeRegistry,
                                             EntityDiscoveryService entityDiscoveryService) {
    super(typeDefStore, typeRegistry);
    this.entityDiscoveryService = entityDiscoveryService;
  }

  @Override
  public AtlasVertex preDeleteByName(String name) throws AtlasBaseException {
    checkNoReferences(name);
    return super.preDeleteByName(name);
  }

  @Override
  public AtlasVertex preDeleteByGuid(String guid) throws AtlasBaseException {
    AtlasBusinessMetadataDef def = typeRegistry.getBusinessMetadataDefByGuid(guid);
    if (def != null) {
      checkNoReferences(def.getName());
    }
    return super.preDeleteByGuid(guid);
  }

  /**
   * Searches each entity type an attribute applies to for an active entity with a value for it.
   */
  private void checkNoReferences(String name) throws AtlasBaseException {
    AtlasBusinessMetadataType bmType = typeRegistry.getBusinessMetadataTypeByName(name);
    if (bmType == null) {
      return;
    }
    for (AtlasAttribute attribute : bmType.getAllAttributes().values()) {
      SearchParameters.FilterCriteria filter = new SearchParameters.FilterCriteria();
      filter.setAttributeName(attribute.getQualifiedName());
      filter.setOperator(SearchParameters.Operator.NOT_NULL);
      for (AtlasEntityType entityType : ((AtlasBusinessAttribute) attribute).getApplicableEntityTypes()) {
        SearchParameters params = new SearchParameters();
        params.setTypeName(entityType.getTypeName());
        params.setExcludeDeletedEntities(true);
        params.setEntityFilters(filter);
        params.setLimit(1);
        AtlasSearchResult result = entityDiscoveryService.searchWithParameters(params);
        if (CollectionUtils.isNotEmpty(result.getEntities())) {
          throw new AtlasBaseException(AtlasErrorCode.TYPE_HAS_REFERENCES, name);
        }
      }
    }
  }
}
