/*
 * Extends the Atlas schema management wrapper with a way to delete a property key from the
 * JanusGraph schema. Deleting a key removes it and clears its cache. It also clears the cache of
 * the graph index named "vertex_index". Both schema vertices are added to the management system's
 * private set of updated types, so they are handled when the management session commits.
 */
package io.confluent.catalog.atlas.repository.graphdb.janus;

import java.lang.reflect.Field;
import java.util.Set;

import org.apache.atlas.repository.graphdb.janus.AtlasJanusGraph;
import org.apache.atlas.repository.graphdb.janus.AtlasJanusGraphManagement;
import org.janusgraph.core.PropertyKey;
import org.janusgraph.core.schema.JanusGraphManagement;
import org.janusgraph.graphdb.database.management.JanusGraphIndexWrapper;
import org.janusgraph.graphdb.database.management.ManagementSystem;
import org.janusgraph.graphdb.types.IndexType;
import org.janusgraph.graphdb.types.vertices.JanusGraphSchemaVertex;
import org.janusgraph.graphdb.types.vertices.RelationTypeVertex;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CfltAtlasJanusGraphManagement extends AtlasJanusGraphManagement {
    private static final Logger LOG = LoggerFactory.getLogger(CfltAtlasJanusGraphManagement.class);

    /**
     * Same management object as the one passed to the parent, kept here under its concrete type so
     * that the direct index lookup and the reflective write can use it.
     */
    private ManagementSystem management;
    private AtlasJanusGraph graph;

    public CfltAtlasJanusGraphManagement(AtlasJanusGraph graph, JanusGraphManagement managementSystem){
        super(graph, managementSystem);
        this.management = (ManagementSystem) managementSystem;
        this.graph = graph;
    }

    public void deletePropertyKey(String propertyKey)
    {
        PropertyKey janusPropertyKey = management.getPropertyKey(propertyKey);
        // A name that is not in the schema is silently ignored, so calling this twice for the same
        // key is harmless.
        if (null == janusPropertyKey) return;

        janusPropertyKey.remove();
        if (janusPropertyKey instanceof RelationTypeVertex) {
            RelationTypeVertex type = (RelationTypeVertex) janusPropertyKey;

            // Clearing the cached type definition keeps stale schema data from being served after
            // the removal.
            type.resetCache();
            addUpdatedType(type);
        }

        // add index type that we missed above.

        ManagementSystem management = this.management;

        // The index is looked up directly in the management transaction, because it holds the
        // removed key and its cached definition must also be refreshed.
        IndexType index = ManagementSystem.getGraphIndexDirect("vertex_index", management.getWrappedTx());

        index.resetCache();
        addUpdatedType(management.getSchemaVertex(new JanusGraphIndexWrapper(index)));
    }

    private void addUpdatedType(JanusGraphSchemaVertex vertex)  {
        // ManagementSystem's updatedTypes is not accessible, so we need to resort to reflection
        try {
            Field field = ManagementSystem.class.getDeclaredField("updatedTypes");
            field.setAccessible(true);
            // The reference obtained is the management system's own set, so adding to it changes
            // what the management system will process.
            Set<JanusGraphSchemaVertex> updatedTypes = (Set<JanusGraphSchemaVertex>) field.get(management);
            updatedTypes.add(vertex);
        } catch (Exception e) {
            // Any reflection failure is rethrown unchecked, which aborts the deletion after the
            // key was already removed in this session.
            throw new RuntimeException(e);
        }
    }

}
