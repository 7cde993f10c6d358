/*
 * Spring singleton that replaces the standard Atlas type-definition store. It makes
 * business-metadata definitions be stored through the catalog's own store, which is also given the
 * entity discovery service. It also adds two lookups that find a type-system vertex by name or by
 * GUID within one type category.
 */
package io.confluent.catalog.atlas.repository.store.graph.v2;

import java.util.Iterator;
import java.util.Set;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.atlas.discovery.EntityDiscoveryService;
import org.apache.atlas.listener.TypeDefChangeListener;
import org.apache.atlas.model.typedef.AtlasBusinessMetadataDef;
import org.apache.atlas.repository.Constants;
import org.apache.atlas.repository.graphdb.AtlasGraph;
import org.apache.atlas.repository.graphdb.AtlasVertex;
import org.apache.atlas.repository.store.graph.AtlasDefStore;
import org.apache.atlas.repository.store.graph.v2.AtlasTypeDefGraphStoreV2;
import org.apache.atlas.type.AtlasTypeRegistry;
import org.apache.atlas.typesystem.types.DataTypes;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Singleton
@Component
public class CfltAtlasTypeDefGraphStoreV2 extends AtlasTypeDefGraphStoreV2 {

  private static final Logger LOG = LoggerFactory.getLogger(CfltAtlasTypeDefGraphStoreV2.class);
  /**
   * Set once by the constructor and handed to every business-metadata store that is created.
   */
  private EntityDiscoveryService entityDiscoveryService;

  @Inject
  public CfltAtlasTypeDefGraphStoreV2(AtlasTypeRegistry typeRegistry,
                                      Set<TypeDefChangeListener> typeDefChangeListeners,
                                      AtlasGraph atlasGraph, EntityDiscoveryService entityDiscoveryService) {
    super(typeRegistry, typeDefChangeListeners, atlasGraph);
    this.entityDiscoveryService = entityDiscoveryService;
  }

  @Override
  protected AtlasDefStore<AtlasBusinessMetadataDef> getBusinessMetadataDefStore(AtlasTypeRegistry typeRegistry) {

    // A new store is built on each call, sharing this type store, the registry and the discovery
    // service.
    return new CfltAtlasBusinessMetadataDefStoreV2(this, typeRegistry, entityDiscoveryService);
  }

  public AtlasVertex findTypeVertexByNameAndCategory(String typeName, DataTypes.TypeCategory category) {

    // All three conditions must match: the vertex is a type-system vertex, the type name is equal,
    // and the category is equal.
    Iterator results = atlasGraph.query().has(Constants.VERTEX_TYPE_PROPERTY_KEY,
                                                                  "typeSystem")
            .has(Constants.TYPENAME_PROPERTY_KEY, typeName)
            .has(Constants.TYPE_CATEGORY_PROPERTY_KEY, category)
            .vertices().iterator();
    // Returns the first match, or null when nothing matches. If several vertices match, which one
    // is returned depends on the backend's iteration order.
    return results != null && results.hasNext() ? (AtlasVertex) results.next() : null;
  }


  public AtlasVertex findTypeVertexByGuidAndCategory(String typeGuid, DataTypes.TypeCategory category) {

    // Same filter as the name lookup, except that the vertex is matched on its GUID property
    // instead of its type name.
    Iterator<AtlasVertex> vertices = atlasGraph.query().has(Constants.VERTEX_TYPE_PROPERTY_KEY,
                                                            "typeSystem")
            .has(Constants.GUID_PROPERTY_KEY, typeGuid)
            .has(Constants.TYPE_CATEGORY_PROPERTY_KEY, category)
            .vertices().iterator();
    // Null when the query returns no iterator or no vertex; otherwise the first vertex found.
    return vertices != null && vertices.hasNext() ? vertices.next() : null;
  }
}
