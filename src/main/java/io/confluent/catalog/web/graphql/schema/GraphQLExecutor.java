/*
 * Executes GraphQL queries against a schema that is built lazily and shared across calls. Each
 * call builds a GraphQL instance with complexity, depth and timeout instrumentation. The timeout
 * instrumentation gets an executor that runs work on a shared fixed pool under the caller's
 * security and request contexts. A custom execution strategy post-processes every list result,
 * dropping entities whose nested filters matched nothing. On root fields it then applies offset
 * and limit, or turns the list into a single count row.
 */
package io.confluent.catalog.web.graphql.schema;

import graphql.ExecutionInput;
import graphql.ExecutionResult;
import graphql.ExecutionResultImpl;
import graphql.GraphQL;
import graphql.analysis.MaxQueryComplexityInstrumentation;
import graphql.analysis.MaxQueryDepthInstrumentation;
import graphql.execution.AsyncExecutionStrategy;
import graphql.execution.DataFetcherResult;
import graphql.execution.ExecutionContext;
import graphql.execution.ExecutionStepInfo;
import graphql.execution.ExecutionStrategyParameters;
import graphql.execution.FieldValueInfo;
import graphql.execution.instrumentation.ChainedInstrumentation;
import graphql.language.Field;
import graphql.schema.GraphQLSchema;

import io.confluent.catalog.DataCatalogConfig;
import io.confluent.catalog.web.filters.CatalogRequestContextHolder;
import io.confluent.catalog.web.graphql.schema.timeout.MaxQueryTimeoutInstrumentation;
import io.confluent.catalog.web.graphql.schema.util.BidirectionalContext;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.inject.Inject;
import javax.inject.Singleton;
import javax.ws.rs.container.ContainerRequestContext;

import org.apache.atlas.GraphTransactionInterceptor;
import org.apache.atlas.RequestContext;
import org.apache.atlas.discovery.AtlasDiscoveryService;
import org.apache.atlas.model.instance.AtlasEntityHeader;
import org.apache.atlas.repository.graphdb.AtlasGraph;
import org.apache.atlas.repository.store.graph.v2.EntityGraphRetriever;
import org.apache.atlas.type.AtlasTypeRegistry;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.core.context.SecurityContext;
import org.springframework.security.core.context.SecurityContextHolder;

/**
 * Runs GraphQL queries against the schema built from the Atlas entity types, within the limits
 * set by catalog.graphql.max.complexity, max.depth and timeout.ms. Fields are fetched on a pool of
 * catalog.graphql.num.threads threads. The schema is rebuilt when the entity, relationship or
 * enum definitions change.
 */
@Singleton
public class GraphQLExecutor {
  private static final Logger LOG = LoggerFactory.getLogger(GraphQLExecutor.class);

  private final AtlasTypeRegistry typeRegistry;
  private final AtlasGraph graph;
  private final EntityGraphRetriever entityRetriever;
  private final GraphQLQueryFactory queryFactory;
  private final int maxComplexity;
  private final int maxDepth;
  private final int timeoutMs;
  private final ThreadPoolExecutor pool;
  private String schemaKey;
  private GraphQLSchema schema;

  @Inject
  public GraphQLExecutor(DataCatalogConfig config,
                         AtlasTypeRegistry typeRegistry,
                         AtlasGraph graph,
                         EntityGraphRetriever entityRetriever,
                         AtlasDiscoveryService discoveryService) {
    this.typeRegistry = typeRegistry;
    this.graph = graph;
    this.entityRetriever = entityRetriever;
    this.queryFactory = new GraphQLQueryFactory(typeRegistry, discoveryService);
    this.maxComplexity = config.catalogGraphQLMaxComplexity();
    this.maxDepth = config.catalogGraphQLMaxDepth();
    this.timeoutMs = config.catalogGraphQLTimeoutMs();
    int numThreads = config.catalogGraphQLNumThreads();
    // Core and maximum sizes are equal and the queue is unbounded, so extra tasks wait instead of
    // being rejected. Daemon threads do not keep the JVM alive.
    this.pool = new ThreadPoolExecutor(numThreads, numThreads, 60, TimeUnit.SECONDS,
        new LinkedBlockingQueue<>(), r -> {
          Thread thread = new Thread(r, "catalog-graphql");
          thread.setDaemon(true);
          return thread;
        });
    // Core threads also exit after 60 seconds idle, so an idle pool holds no threads.
    this.pool.allowCoreThreadTimeOut(true);
  }

  /**
   * Returns the result in the GraphQL response format, with "errors" always present (empty when
   * the query succeeded).
   */
  public Map<String, Object> execute(String tenant, String requestId, String query,
                                     String operationName, Map<String, Object> variables) {
    // A new GraphQL instance is built per call because requestExecutor captures the calling
    // thread's contexts, while the schema itself is shared.
    GraphQL graphQL = GraphQL.newGraphQL(getSchema())
        .queryExecutionStrategy(new FilteringExecutionStrategy())
        .instrumentation(new ChainedInstrumentation(
            new MaxQueryComplexityInstrumentation(maxComplexity),
            new MaxQueryDepthInstrumentation(maxDepth),
            new MaxQueryTimeoutInstrumentation(timeoutMs, requestExecutor())))
        .build();
    ExecutionInput input = ExecutionInput.newExecutionInput()
        .query(query)
        .operationName(operationName)
        .variables(variables != null ? variables : Collections.emptyMap())
        .graphQLContext(Collections.singletonMap("tenant", tenant))
        .build();
    ExecutionResult result = graphQL.execute(input);
    if (!result.getErrors().isEmpty()) {
      LOG.info("GraphQL request {} of tenant {} failed: {}", requestId, tenant, result.getErrors());
    }
    // The result is copied into a mutable map so "errors" can be added when the specification form
    // leaves it out.
    Map<String, Object> response = new LinkedHashMap<>(result.toSpecification());
    response.putIfAbsent("errors", Collections.emptyList());
    return response;
  }

  /**
   * Runs fetches on the pool as the requesting user, with the request's context for RBAC, and
   * leaves no Atlas request state, cached vertex or graph transaction behind on the pool thread.
   */
  private Executor requestExecutor() {
    // Both contexts are captured on the calling thread, because pool threads do not carry them and
    // each task sets them before it runs.
    SecurityContext securityContext = SecurityContextHolder.getContext();
    ContainerRequestContext requestContext = CatalogRequestContextHolder.getRequestContext();
    return task -> pool.execute(() -> {
      SecurityContextHolder.setContext(securityContext);
      CatalogRequestContextHolder.setRequestContext(requestContext);
      try {
        task.run();
      } finally {
        // The cleanup runs in finally, so it also happens when the task throws. The graph
        // transaction is rolled back before the contexts are cleared.
        graph.rollback();
        GraphTransactionInterceptor.clearCache();
        RequestContext.clear();
        CatalogRequestContextHolder.clearRequestContext();
        SecurityContextHolder.clearContext();
      }
    });
  }

  /**
   * Synchronized, so concurrent requests share one check and at most one rebuild at a time.
   */
  private synchronized GraphQLSchema getSchema() {
    // The key is every entity, relationship and enum def as "name:version", sorted and
    // comma-joined, e.g. "sr_field:1,sr_record:2". Adding or removing a def, or changing its
    // version, changes the key and rebuilds the schema, and sorting makes the key independent of
    // registry order.
    String key = Arrays.asList(typeRegistry.getAllEntityDefs(),
            typeRegistry.getAllRelationshipDefs(), typeRegistry.getAllEnumDefs()).stream()
        .flatMap(defs -> defs.stream().map(d -> d.getName() + ":" + d.getVersion()))
        .sorted()
        .collect(Collectors.joining(","));
    if (!key.equals(schemaKey)) {
      schema = new GraphQLSchemaBuilder(typeRegistry, graph, entityRetriever, queryFactory).build();
      schemaKey = key;
    }
    return schema;
  }

  /**
   * Gives each entity of a list its own BidirectionalContext and drops the entities whose nested
   * fields matched nothing. Root fields then skip offset entities and keep limit of them; a
   * "_count" root field gives one row holding entity_count, the number of entities left, and
   * null for every other field (no row when none is left).
   */
  private static class FilteringExecutionStrategy extends AsyncExecutionStrategy {
    @Override
    protected FieldValueInfo completeValueForList(ExecutionContext executionContext,
                                                  ExecutionStrategyParameters parameters,
                                                  Iterable<Object> values) {
      // The contexts list runs parallel to the items and holds null for values that are not entity
      // headers, so index i of the completed data matches contexts.get(i).
      List<Object> items = new ArrayList<>();
      List<BidirectionalContext> contexts = new ArrayList<>();
      for (Object value : values) {
        BidirectionalContext context = null;
        if (value instanceof AtlasEntityHeader) {
          context = new BidirectionalContext();
          value = DataFetcherResult.newResult().data(value).localContext(context).build();
        }
        items.add(value);
        contexts.add(context);
      }
      // Filtering is chained onto the completed list, so it sees every element after its nested
      // fields were fetched.
      FieldValueInfo info = super.completeValueForList(executionContext, parameters, items);
      CompletableFuture<ExecutionResult> filtered =
          info.getFieldValue().thenApply(result -> filter(result, contexts, parameters));
      return FieldValueInfo.newFieldValueInfo(info.getCompleteValueType())
          .fieldValue(filtered)
          .fieldValueInfos(info.getFieldValueInfos())
          .build();
    }

    @SuppressWarnings("unchecked")
    private static ExecutionResult filter(ExecutionResult result,
                                          List<BidirectionalContext> contexts,
                                          ExecutionStrategyParameters parameters) {
      List<Object> data = result.getData();
      // Null data is returned unchanged.
      if (data == null) {
        return result;
      }
      List<Object> kept = new ArrayList<>();
      for (int i = 0; i < data.size(); i++) {
        if (contexts.get(i) == null || !contexts.get(i).isSkip()) {
          kept.add(data.get(i));
        }
      }
      ExecutionStepInfo stepInfo = parameters.getExecutionStepInfo();
      // Level 1 means a root field. Nested lists are only filtered, never paged or counted.
      if (parameters.getPath().getLevel() == 1) {
        if (stepInfo.getFieldDefinition().getName().endsWith(GraphQLSchemaBuilder.COUNT_SUFFIX)) {
          // With 5 entities kept and a map as the first row, the row's keys are copied with null
          // values. 5 is then put under the result key of each selected entity_count field,
          // aliases included. An empty list stays empty.
          if (!kept.isEmpty() && kept.get(0) instanceof Map) {
            int count = kept.size();
            Map<String, Object> row = new LinkedHashMap<>((Map<String, Object>) kept.get(0));
            row.replaceAll((k, v) -> null);
            parameters.getField().getSingleField().getSelectionSet()
                .getSelectionsOfType(Field.class).stream()
                .filter(f -> f.getName().equals(GraphQLSchemaBuilder.ENTITY_COUNT))
                .forEach(f -> row.put(f.getResultKey(), count));
            kept = Collections.singletonList(row);
          }
        } else {
          Integer offset = stepInfo.getArgument(GraphQLQueryFactory.OFFSET);
          Integer limit = stepInfo.getArgument(GraphQLQueryFactory.LIMIT);
          // Negative offsets and limits count as 0. Offset 1 and limit 2 over 5 kept give items 1
          // and 2, and offset 10 over 4 gives none. No limit keeps everything from the offset on.
          // The sublist is copied because subList is a view.
          int from = Math.min(offset != null ? Math.max(offset, 0) : 0, kept.size());
          int to = limit != null ? Math.min(kept.size(), from + Math.max(limit, 0)) : kept.size();
          kept = new ArrayList<>(kept.subList(from, to));
        }
      }
      // Starts from the original result and replaces only its data.
      return ExecutionResultImpl.newExecutionResult().from(result).data(kept).build();
    }
  }
}
