/*
 * Business-metadata def store whose deletes check for use first: deleteByName and deleteByGuid
 * load the def, run checkNoReferences, and call the inherited delete only if that returns. The
 * check runs one single-result search per attribute and applicable entity type through the
 * injected EntityDiscoveryService and throws TYPE_HAS_REFERENCES on the first hit, leaving the def
 * in place.
 */
package io.confluent.catalog.atlas.repository.store.graph.v2;

import java.util.Set;

import org.apache.atlas.AtlasErrorCode;
import org.apache.atlas.discovery.EntityDiscoveryService;
import org.apache.atlas.exception.AtlasBaseException;
import org.apache.atlas.model.discovery.AtlasSearchResult;
import org.apache.atlas.model.discovery.SearchParameters;
import org.apache.atlas.model.typedef.AtlasBusinessMetadataDef;
import org.apache.atlas.model.typedef.AtlasStructDef.AtlasAttributeDef;
import org.apache.atlas.repository.graphdb.AtlasVertex;
import org.apache.atlas.repository.store.graph.v2.AtlasBusinessMetadataDefStoreV2;
import org.apache.atlas.type.AtlasType;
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
  public void deleteByName(String name, AtlasVertex preDeleteResult) throws AtlasBaseException {
    // The check runs before super, so a def still in use is never deleted.
    checkNoReferences(getByName(name));
    super.deleteByName(name, preDeleteResult);
  }

  @Override
  public void deleteByGuid(String guid, AtlasVertex preDeleteResult) throws AtlasBaseException {
    checkNoReferences(getByGuid(guid));
    super.deleteByGuid(guid, preDeleteResult);
  }

  /**
   * Searches each entity type an attribute applies to for an active entity with a value for it.
   * The def is read from the graph, as the registry given to this store has it removed already.
   */
  private void checkNoReferences(AtlasBusinessMetadataDef def) throws AtlasBaseException {
    for (AtlasAttributeDef attributeDef : def.getAttributeDefs()) {
      SearchParameters.FilterCriteria filter = new SearchParameters.FilterCriteria();
      // Business attributes are filtered by the qualified name def.attribute, e.g. a def named pii
      // with attribute level gives pii.level.
      filter.setAttributeName(def.getName() + "." + attributeDef.getName());
      filter.setOperator(SearchParameters.Operator.NOT_NULL);
      // The applicable-types option is stored as JSON text and parsed into a set of type names;
      // each name gets its own search below.
      Set<String> entityTypes = AtlasType.fromJson(
          attributeDef.getOption(AtlasBusinessMetadataDef.ATTR_OPTION_APPLICABLE_ENTITY_TYPES),
          Set.class);
      for (String entityType : entityTypes) {
        SearchParameters params = new SearchParameters();
        params.setTypeName(entityType);
        // Deleted entities are ignored, so values left only on deleted entities do not block the
        // delete.
        params.setExcludeDeletedEntities(true);
        params.setEntityFilters(filter);
        // One match is enough to refuse, so each search asks for a single result.
        params.setLimit(1);
        AtlasSearchResult result = entityDiscoveryService.searchWithParameters(params);
        // At most one search per attribute per type, e.g. 3 attributes on 2 types each means up to
        // 6 searches, stopping at the first hit.
        if (CollectionUtils.isNotEmpty(result.getEntities())) {
          throw new AtlasBaseException(AtlasErrorCode.TYPE_HAS_REFERENCES, def.getName());
        }
      }
    }
  }
}
