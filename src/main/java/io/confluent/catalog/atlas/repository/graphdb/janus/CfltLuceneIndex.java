/*
 * JanusGraph index backend on top of Lucene. Every store name passed into register, mutate,
 * restore, both query forms and totals is stripped to letters and digits before LuceneIndex sees
 * it, and the stripped-to-original pair is remembered in storeNames. The IndexRetriever handed
 * down is wrapped so lookups by stripped name are translated back to the name JanusGraph
 * registered, and single-valued string keys come out with a sortable mapping.
 */
package io.confluent.catalog.atlas.repository.graphdb.janus;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ObjectArrays;

import org.janusgraph.core.Cardinality;
import org.janusgraph.core.schema.Mapping;
import org.janusgraph.diskstorage.BackendException;
import org.janusgraph.diskstorage.BaseTransaction;
import org.janusgraph.diskstorage.configuration.Configuration;
import org.janusgraph.diskstorage.indexing.IndexEntry;
import org.janusgraph.diskstorage.indexing.IndexMutation;
import org.janusgraph.diskstorage.indexing.IndexQuery;
import org.janusgraph.diskstorage.indexing.KeyInformation;
import org.janusgraph.diskstorage.indexing.RawQuery;
import org.janusgraph.diskstorage.indexing.StandardKeyInformation;
import org.janusgraph.diskstorage.lucene.LuceneIndex;

/**
 * Lucene index backend, named by class in {@code atlas.graph.index.search.backend}. JanusGraph's
 * LuceneIndex accepts only alphanumeric store names, while Atlas names its indexes vertex_index,
 * edge_index and fulltext_index; this drops the other characters from store names on the way in,
 * and maps them back for key lookups. Key lookups also make single-valued strings sortable (see
 * {@link #sortable}). Everything else is LuceneIndex's.
 */
public class CfltLuceneIndex extends LuceneIndex {

  // Lucene store name -> Atlas store name
  private final Map<String, String> storeNames = new ConcurrentHashMap<>();

  public CfltLuceneIndex(Configuration config) {
    super(config);
  }

  private String toLucene(String store) {
    // For example vertex_index becomes vertexindex; two names differing only in stripped
    // characters map to the same Lucene name, and the later one wins in storeNames.
    String name = store.replaceAll("[^a-zA-Z0-9]", "");
    // Recorded on every call, so the reverse lookup knows any name that has passed through here at
    // least once.
    storeNames.put(name, store);
    return name;
  }

  private KeyInformation.IndexRetriever toAtlas(KeyInformation.IndexRetriever retriever) {
    return new KeyInformation.IndexRetriever() {
      @Override
      public KeyInformation get(String store, String key) {
        // Names never seen by toLucene are passed through unchanged.
        return sortable(retriever.get(storeNames.getOrDefault(store, store), key));
      }

      @Override
      public KeyInformation.StoreRetriever get(String store) {
        KeyInformation.StoreRetriever keys = retriever.get(storeNames.getOrDefault(store, store));
        // The store's retriever is looked up once; each key lookup then goes through sortable.
        return key -> sortable(keys.get(key));
      }
    };
  }

  /**
   * Lucene sorts only on fields with doc values, which LuceneIndex writes for single-valued
   * strings mapped STRING or TEXTSTRING, not for the default (tokenized) mapping Atlas gives its
   * attributes. Such keys are reported as TEXTSTRING: searches still use the tokenized field, and
   * an untokenized copy with doc values serves sorting (Atlas search sorts by qualifiedName).
   */
  private static KeyInformation sortable(KeyInformation info) {
    // Only a non-null single-valued String key with the DEFAULT mapping is changed; a
    // SET-cardinality string or one already mapped STRING is returned as it is.
    if (info == null || info.getDataType() != String.class
        || info.getCardinality() != Cardinality.SINGLE
        || Mapping.getMapping(info) != Mapping.DEFAULT) {
      return info;
    }
    // A DEFAULT key carries no mapping parameter, so the added TEXTSTRING parameter becomes its
    // mapping while its other parameters are kept.
    return new StandardKeyInformation(info.getDataType(), info.getCardinality(),
        ObjectArrays.concat(Mapping.TEXTSTRING.asParameter(), info.getParameters()));
  }

  private <T> Map<String, T> toLucene(Map<String, T> byStore) {
    // A new map keyed by Lucene names; the inner maps and lists are passed on as they are.
    Map<String, T> ret = new HashMap<>();
    byStore.forEach((store, value) -> ret.put(toLucene(store), value));
    return ret;
  }

  @Override
  public void register(String store, String key, KeyInformation information, BaseTransaction tx)
      throws BackendException {
    super.register(toLucene(store), key, information, tx);
  }

  @Override
  public void mutate(Map<String, Map<String, IndexMutation>> mutations,
                     KeyInformation.IndexRetriever information, BaseTransaction tx)
      throws BackendException {
    super.mutate(toLucene(mutations), toAtlas(information), tx);
  }

  @Override
  public void restore(Map<String, Map<String, List<IndexEntry>>> documents,
                      KeyInformation.IndexRetriever information, BaseTransaction tx)
      throws BackendException {
    super.restore(toLucene(documents), toAtlas(information), tx);
  }

  @Override
  public Stream<String> query(IndexQuery query, KeyInformation.IndexRetriever information,
                              BaseTransaction tx) throws BackendException {
    // Rebuilt with the renamed store and the same condition, order and limit, since the query
    // object carries the store name LuceneIndex uses.
    IndexQuery renamed = new IndexQuery(toLucene(query.getStore()), query.getCondition(),
        ImmutableList.copyOf(query.getOrder()), query.getLimit());
    return super.query(renamed, toAtlas(information), tx);
  }

  @Override
  public Stream<RawQuery.Result<String>> query(RawQuery query,
                                               KeyInformation.IndexRetriever information,
                                               BaseTransaction tx) throws BackendException {
    return super.query(toLucene(query), toAtlas(information), tx);
  }

  @Override
  public Long totals(RawQuery query, KeyInformation.IndexRetriever information, BaseTransaction tx)
      throws BackendException {
    return super.totals(toLucene(query), toAtlas(information), tx);
  }

  private RawQuery toLucene(RawQuery query) {
    // The offset is always copied; the limit only when set, so an unlimited query stays unlimited.
    RawQuery renamed = new RawQuery(toLucene(query.getStore()), query.getQuery(),
        query.getOrders(), query.getParameters());
    renamed.setOffset(query.getOffset());
    if (query.hasLimit()) {
      renamed.setLimit(query.getLimit());
    }
    return renamed;
  }
}
