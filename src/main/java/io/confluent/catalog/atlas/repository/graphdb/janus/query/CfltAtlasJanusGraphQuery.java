/*
 * Provides the query builder that the catalog's JanusGraph wrapper returns. It reuses the generic
 * Tinkerpop query logic and supplies its own factory. Child queries stay of this type. Native
 * queries are built as the catalog's Janus-specific query.
 */
package io.confluent.catalog.atlas.repository.graphdb.janus.query;

import org.apache.atlas.repository.graphdb.AtlasGraphQuery;
import org.apache.atlas.repository.graphdb.janus.AtlasJanusEdge;
import org.apache.atlas.repository.graphdb.janus.AtlasJanusGraph;
import org.apache.atlas.repository.graphdb.janus.AtlasJanusVertex;
import org.apache.atlas.repository.graphdb.tinkerpop.query.NativeTinkerpopGraphQuery;
import org.apache.atlas.repository.graphdb.tinkerpop.query.NativeTinkerpopQueryFactory;
import org.apache.atlas.repository.graphdb.tinkerpop.query.TinkerpopGraphQuery;

public class CfltAtlasJanusGraphQuery extends TinkerpopGraphQuery<AtlasJanusVertex,AtlasJanusEdge>
        implements NativeTinkerpopQueryFactory<AtlasJanusVertex,AtlasJanusEdge> {

    public CfltAtlasJanusGraphQuery(AtlasJanusGraph graph, boolean isChildQuery) {
        super(graph, isChildQuery);
    }

    public CfltAtlasJanusGraphQuery(AtlasJanusGraph graph) {
        super(graph);
    }

    @Override
    public AtlasGraphQuery<AtlasJanusVertex, AtlasJanusEdge> createChildQuery() {
        // The child shares the parent's graph and is flagged as a child. The cast holds because
        // both constructors accept only an AtlasJanusGraph.
        return new CfltAtlasJanusGraphQuery((AtlasJanusGraph) this.graph, true);
    }

    @Override
    protected NativeTinkerpopQueryFactory<AtlasJanusVertex, AtlasJanusEdge> getQueryFactory() {
        // The query acts as its own factory, so the generic query code obtains child and native
        // queries from the two methods here.
        return this;
    }

    @Override
    public NativeTinkerpopGraphQuery<AtlasJanusVertex, AtlasJanusEdge> createNativeTinkerpopQuery() {
        // A new native query is created for each request, bound to the same graph as this query.
        return new CfltNativeJanusGraphQuery((AtlasJanusGraph) this.graph);
    }

}
