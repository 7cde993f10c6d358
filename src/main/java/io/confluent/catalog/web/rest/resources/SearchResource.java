/*
 * Serves two GET search endpoints under catalog/v1/search that turn query parameters into an Atlas
 * SearchParameters request and wrap the discovery service's answer in a SearchResult. Each public
 * endpoint checks parameter lengths, lets the comma-separated form of types and attributes replace
 * the list form, and falls back to the cf_entity type. It then hands off to a private builder. The
 * builder adds fixed return attributes and ANDs together a name or attribute prefix filter, a
 * tenant equality filter, an optional time range from createTimeRangeFilter, and a non-deprecated
 * group, then calls search. The only shared state is the injected discovery service and two length
 * limits read at construction; the tenant is read from the schema registry on each call.
 */
package io.confluent.catalog.web.rest.resources;

import io.confluent.catalog.util.QualifiedNameGenerator;
import io.confluent.catalog.web.rest.entities.SearchParams;
import io.confluent.catalog.web.rest.entities.SearchResult;
import io.confluent.catalog.web.rest.entities.TimeRangeType;
import io.confluent.catalog.web.util.Servlets;
import io.confluent.kafka.schemaregistry.storage.SchemaRegistry;
import io.confluent.rest.annotations.PerformanceMetric;
import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.inject.Inject;
import javax.inject.Singleton;
import javax.ws.rs.Consumes;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerResponseContext;

import org.apache.atlas.AtlasErrorCode;
import org.apache.atlas.SortOrder;
import org.apache.atlas.discovery.AtlasDiscoveryService;
import org.apache.atlas.exception.AtlasBaseException;
import org.apache.atlas.model.discovery.AtlasSearchResult;
import org.apache.atlas.model.discovery.SearchParameters;
import org.apache.atlas.model.instance.AtlasEntityHeader;
import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.configuration.Configuration;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Path("catalog/v1/search")
@Singleton
@Service
@Produces({"application/vnd.schemaregistry.v1+json",
        "application/vnd.schemaregistry+json; qs=0.9",
        "application/json; qs=0.5"})
@Consumes({"application/vnd.schemaregistry.v1+json",
        "application/vnd.schemaregistry+json",
        "application/json"})
public class SearchResource extends SchemaRegistryResource {

  private static final Logger LOG = LoggerFactory.getLogger(SearchResource.class);

  // Runs every search for this resource, reached only through search(), so error mapping for
  // backend failures happens in one place.
  private final AtlasDiscoveryService discoveryService;
  // Upper bound on the basic endpoint's full-text query, read once from configuration with a
  // default of 4096 characters.
  private final int maxFullTextQueryLength;
  private final int maxDslQueryLength;

  // Both limits are read into final fields here, so for this singleton they stay fixed for its
  // lifetime even if the configuration changes later.
  @Inject
  public SearchResource(SchemaRegistry schemaRegistry, AtlasDiscoveryService discoveryService,
      Configuration config) {
    super(schemaRegistry);
    this.discoveryService = discoveryService;
    this.maxFullTextQueryLength = config.getInt("atlas.graph.fulltext-max-query-str-length", 4096);
    this.maxDslQueryLength = config.getInt("atlas.graph.dsl-max-query-str-length", 4096);
  }

  // Prefix search on entity names. It validates and normalises the parameters, builds and runs the
  // search through searchWithParameters, then copies entities and referred entities into a
  // SearchResult that echoes the paging settings and resolved types.
  @GET
  @Path("/basic")
  @PerformanceMetric("catalog.search.basic")
  @Operation(summary = "Retrieve data for the specified fulltext query.",
      description = "Retrieve data for the specified fulltext query.",
      responses = {
          @ApiResponse(responseCode = "200",
              description = "On successful fulltext query with some results, "
                  + "might return an empty list "
                  + "if execution succeeded without any results",
              content = @Content(schema = @Schema(implementation = SearchResult.class))),
          @ApiResponse(responseCode = "400",
              description = "Invalid fulltext or query parameters"),
          @ApiResponse(responseCode = "429",
              description = "Rate Limit Error"),
          @ApiResponse(responseCode = "500",
              description = "Internal Server Error"),
      })
  @io.confluent.kafka.schemaregistry.rest.resources.DocumentedName(
      "searchCatalogUsingBasicQuery")
  public SearchResult searchUsingBasic(
      @Parameter(description = "The full-text query")
      @QueryParam("query") String query,
      @Parameter(description = "Limit the result to only entities of specified types")
      @QueryParam("type") List<String> types,
      // comma-separated form of the types
      @QueryParam("types") String oldTypes,
      @Parameter(description = "One of more additional attributes to return in the response")
      @QueryParam("attr") List<String> attrs,
      // comma-separated form of the attributes
      @QueryParam("attrs") String oldAttrs,
      @Parameter(description = "Limit the result to only entities with the given tag")
      @QueryParam("tag") List<String> tags,
      @Parameter(description = "The type of time range search, default is CUSTOM")
      @QueryParam("timeRangeType") TimeRangeType timeRangeType,
      @Parameter(description = "The attribute for a time range search")
      @QueryParam("timeRangeAttr") String timeRangeAttr,
      @Parameter(description = "The start for a custom time range search in ms since the epoch")
      @QueryParam("timeRangeStart") long timeRangeStart,
      @Parameter(description = "The end for a custom time range search in ms since the epoch")
      @QueryParam("timeRangeEnd") long timeRangeEnd,
      @Parameter(description = "An attribute to sort by")
      @DefaultValue("qualifiedName") @QueryParam("sortBy") String sortByAttribute,
      @Parameter(description = "Sort order, either ASCENDING (default) or DESCENDING")
      @DefaultValue("ASCENDING") @QueryParam("sortOrder") SortOrder sortOrder,
      @Parameter(description = "Whether to include deleted entities")
      @QueryParam("deleted") boolean includeDeleted,
      @Parameter(description = "Limit the result set to only include the specified number of "
          + "entries")
      @QueryParam("limit") int limit,
      @Parameter(description = "Start offset of the result set (useful for pagination)")
      @QueryParam("offset") int offset) throws AtlasBaseException {

    // validate query parameter lengths
    Servlets.validateQueryParamLength("query", query);
    // Only the comma-separated forms get a length check here; the repeated type and attr list
    // values are passed on without one.
    Servlets.validateQueryParamLength("types", oldTypes);
    Servlets.validateQueryParamLength("attrs", oldAttrs);
    Servlets.validateQueryParamLength("sortBy", sortByAttribute);

    // Empty or absent queries skip this check. With the default limit, a 5000-character query
    // fails with INVALID_QUERY_LENGTH, and the configuration key name is the message argument.
    if (StringUtils.isNotEmpty(query) && query.length() > maxFullTextQueryLength) {
      throw new AtlasBaseException(AtlasErrorCode.INVALID_QUERY_LENGTH,
          new String[]{"atlas.graph.fulltext-max-query-str-length"});
    }

    // When the comma form is present it wins outright: attrs=a,b together with attr=c yields [a,
    // b]. An empty attrs value splits into a single empty string rather than an empty list.
    List<String> allAttrs = oldAttrs != null ? Arrays.asList(oldAttrs.split(","))
        : attrs;

    List<String> allTypes = oldTypes != null ? Arrays.asList(oldTypes.split(","))
        : types;
    // Falls back only when the list is truly empty; types= with an empty value gives [""], which
    // is not empty, so no cf_entity fallback happens.
    if (allTypes.isEmpty()) {
      allTypes = Collections.singletonList("cf_entity");
    }

    LOG.info(
        "Search basic: query {}, types {}, attrs {}, tag {}, sortBy {}, sortOrder {}, deleted "
            + "{}, limit {}, offset {}",
        query, allTypes, allAttrs, tags, sortByAttribute, sortOrder,
        includeDeleted, limit, offset
    );

    // Fresh collections mean a null entity list or referred map from Atlas becomes an empty list
    // and an empty map in the response.
    List<AtlasEntityHeader> entities = new ArrayList<>();
    Map<String, AtlasEntityHeader> referredEntities = new HashMap<>();

    AtlasSearchResult result = searchWithParameters(allTypes, tags, query, allAttrs, timeRangeType,
        timeRangeAttr, timeRangeStart, timeRangeEnd, sortByAttribute, sortOrder,
        includeDeleted, limit, offset);
    if (result.getEntities() != null) {
      entities.addAll(result.getEntities());
    }
    if (result.getReferredEntities() != null) {
      referredEntities.putAll(result.getReferredEntities());
    }

    // The response repeats the caller's deleted flag, limit and offset so a client can page by
    // advancing the offset.
    SearchParams sp = new SearchParams();
    sp.setIncludeDeleted(includeDeleted);
    sp.setLimit(limit);
    sp.setOffset(offset);
    SearchResult sr = new SearchResult(sp);
    sr.setTypes(allTypes);
    sr.setEntities(entities);
    // Referred entities are attached only when at least one exists; otherwise the SearchResult
    // keeps whatever default it was built with.
    if (referredEntities.size() > 0) {
      sr.setReferredEntities(referredEntities);
    }

    LOG.info("Search basic result: entities {}, referredEntities {}", entities.size(),
        referredEntities.size()
    );

    return sr;
  }

  // Builds the basic search. Criteria are ANDed: a nameLower prefix (only for a non-empty query),
  // tenant equality, an optional time range, and the OR group excluding deprecated entities. The
  // result of search() is returned as is.
  private AtlasSearchResult searchWithParameters(
      List<String> types, List<String> tags, String query,
      List<String> attrs, TimeRangeType timeRangeType, String timeRangeAttr, long timeRangeStart,
      long timeRangeEnd, String sortByAttribute, SortOrder sortOrder, boolean includeDeleted,
      int limit, int offset) throws AtlasBaseException {

    // Each tag is run through ensureTypeTenantPrefix with the current tenant before being sent as
    // a classification. The rewritten list is also the one that later decides the wildcard check.
    if (!tags.isEmpty()) {
      tags = tags
          .stream()
          .map((tag) -> QualifiedNameGenerator.ensureTypeTenantPrefix(
              getSchemaRegistry().tenant(),
              tag
          ))
          .collect(Collectors.toList());
    }

    SearchParameters searchParams = new SearchParameters();
    // A set drops duplicates, so a caller asking for name again adds nothing. The four fixed
    // attributes are always requested on top of the caller's.
    Set<String> attributes = new HashSet<>(attrs);
    // always return tenant attribute
    attributes.add("tenant");
    attributes.add("name");
    attributes.add("nameLower");
    attributes.add("qualifiedName");
    // context and id are added only when every type starts with sr_. For example, [sr_subject,
    // sr_schema] adds them, but [sr_subject, cf_entity] does not. Callers always pass at least one
    // type because of the cf_entity fallback.
    if (types.stream()
        .allMatch(s -> s.startsWith("sr_"))
    ) {
      attributes.add("context");
      attributes.add("id");
    }
    searchParams.setAttributes(attributes);

    List<SearchParameters.FilterCriteria> criteria = new ArrayList<>();
    // Matching is case-insensitive by lowercasing with Locale.ROOT against nameLower. For example,
    // query "Ord" becomes the prefix "ord".
    if (query != null && !query.isEmpty()) {
      SearchParameters.FilterCriteria attrFilter = new SearchParameters.FilterCriteria();
      attrFilter.setAttributeName("nameLower");
      attrFilter.setOperator(SearchParameters.Operator.STARTS_WITH);
      attrFilter.setAttributeValue(query.toLowerCase(Locale.ROOT));
      criteria.add(attrFilter);
    }

    // ensure we limit the search to the current tenant
    SearchParameters.FilterCriteria tenantFilter = new SearchParameters.FilterCriteria();
    tenantFilter.setAttributeName("tenant");
    // Equality on the tenant attribute is added on every call, so results never span tenants
    // whatever the other parameters say.
    tenantFilter.setOperator(SearchParameters.Operator.EQ);
    tenantFilter.setAttributeValue(getSchemaRegistry().tenant());
    criteria.add(tenantFilter);

    SearchParameters.FilterCriteria timeRangeFilter = createTimeRangeFilter(timeRangeType,
        timeRangeAttr, timeRangeStart, timeRangeEnd
    );
    // A null return means no time range was requested, so nothing is added and only the other
    // criteria apply.
    if (timeRangeFilter != null) {
      criteria.add(timeRangeFilter);
    }

    // exclude deprecated entities - deprecated time is either missing or set to 0
    List<SearchParameters.FilterCriteria> deprecatedTimeCriteria = new ArrayList<>();
    // An entity passes this group if deprecatedTime equals "0" or is absent. Any other value, such
    // as a real timestamp, excludes it.
    SearchParameters.FilterCriteria deprecatedTimeFilterZero = new SearchParameters.FilterCriteria();
    deprecatedTimeFilterZero.setAttributeName("deprecatedTime");
    deprecatedTimeFilterZero.setOperator(SearchParameters.Operator.EQ);
    deprecatedTimeFilterZero.setAttributeValue("0");
    deprecatedTimeCriteria.add(deprecatedTimeFilterZero);
    SearchParameters.FilterCriteria deprecatedTimeFilterNull = new SearchParameters.FilterCriteria();
    deprecatedTimeFilterNull.setAttributeName("deprecatedTime");
    deprecatedTimeFilterNull.setOperator(SearchParameters.Operator.IS_NULL);
    deprecatedTimeCriteria.add(deprecatedTimeFilterNull);
    SearchParameters.FilterCriteria deprecatedTimeFilters = new SearchParameters.FilterCriteria();
    deprecatedTimeFilters.setCondition(SearchParameters.FilterCriteria.Condition.OR);
    deprecatedTimeFilters.setCriterion(deprecatedTimeCriteria);
    criteria.add(deprecatedTimeFilters);

    // The top-level AND holds between two and four criteria. For example, a query with no time
    // range gives the prefix, the tenant filter and the deprecated group.
    SearchParameters.FilterCriteria filters = new SearchParameters.FilterCriteria();
    filters.setCondition(SearchParameters.FilterCriteria.Condition.AND);
    filters.setCriterion(criteria);

    // Types and tags go to Atlas as comma-joined strings. No tags gives an empty classification
    // string.
    searchParams.setTypeName(String.join(",", types));
    searchParams.setClassification(String.join(",", tags));
    searchParams.setEntityFilters(filters);
    // The request flag is inverted because Atlas takes an exclude flag while the endpoint takes an
    // include flag.
    searchParams.setExcludeDeletedEntities(!includeDeleted);
    searchParams.setOffset(offset);
    searchParams.setLimit(limit);

    // Sorting is left unset whenever any tag holds a '*', so sortBy and sortOrder are ignored for
    // wildcard tag searches.
    if (!isWildCardSearch(tags)) {
      searchParams.setSortBy(sortByAttribute);
      searchParams.setSortOrder(sortOrder);
    }

    return search(searchParams);
  }

  // Builds the optional time-range criterion shared by both endpoints, or returns null when the
  // request carries no time range.
  private SearchParameters.FilterCriteria createTimeRangeFilter(TimeRangeType timeRangeType,
                                                                String timeRangeAttr,
                                                                long timeRangeStart,
                                                                long timeRangeEnd) {
    // A time range needs timeRangeAttr plus at least one of a type, start or end. Start=5 with no
    // attribute returns null, and the bounds are silently ignored.
    if (timeRangeAttr != null && (timeRangeType != null
        || timeRangeStart != 0L || timeRangeEnd != 0L)) {
      // Named range types are turned into their bounds. CUSTOM, or no type with a start or end
      // set, takes the explicit start and end in milliseconds.
      if (timeRangeType != null && timeRangeType != TimeRangeType.CUSTOM) {
        // Named types get their bounds from TimeRangeType itself. Any start and end in the request
        // are then ignored.
        return timeRangeType.toCriteria(timeRangeAttr);
      } else {
        // A primitive long query parameter is 0 when absent, so an end of 0 means an open-ended
        // range. For example, start=1000 and end=0 give 1000 to 9223372036854775807. A start of 0
        // likewise means from the epoch.
        if (timeRangeEnd == 0L) {
          timeRangeEnd = Long.MAX_VALUE;
        }
        return TimeRangeType.toCriteria(timeRangeAttr, timeRangeStart, timeRangeEnd);
      }
    }
    // Reached when there is no attribute or no type, start or end. Both endpoints treat null as
    // "no time filter".
    return null;
  }

  // Prefix search on named attributes. It runs the same normalisation as the basic endpoint and
  // the same response assembly, but delegates to searchTypeUsingAttribute with parallel attrName
  // and attrValuePrefix lists.
  @GET
  @Path("/attribute")
  @PerformanceMetric("catalog.search.attribute")
  @Operation(summary = "Retrieve data for the specified attribute search query.",
      description = "Retrieve data for the specified attribute search query.",
      responses = {
          @ApiResponse(responseCode = "200",
              description = "On successful search query with some results, "
                  + "might return an empty list "
                  + "if execution succeeded without any results",
              content = @Content(schema = @Schema(implementation = SearchResult.class))),
          @ApiResponse(responseCode = "400",
              description = "Invalid wildcard or query parameters"),
          @ApiResponse(responseCode = "429",
              description = "Rate Limit Error"),
          @ApiResponse(responseCode = "500",
              description = "Internal Server Error"),
      })
  @io.confluent.kafka.schemaregistry.rest.resources.DocumentedName(
      "searchCatalogUsingAttributes")
  public SearchResult searchUsingAttribute(
      @Parameter(description = "Limit the result to only entities of specified types")
      @QueryParam("type") List<String> types,
      // comma-separated form of the types
      @QueryParam("types") String oldTypes,
      @Parameter(description = "One of more additional attributes to return in the response")
      @QueryParam("attr") List<String> attrs,
      // comma-separated form of the attributes
      @QueryParam("attrs") String oldAttrs,
      @Parameter(description = "The attribute to search")
      @QueryParam("attrName") List<String> attrNames,
      @Parameter(description = "The prefix for the attribute value to search")
      @QueryParam("attrValuePrefix") List<String> attrValuePrefixes,
      @Parameter(description = "Limit the result to only entities tagged with the given tag")
      @QueryParam("tag") List<String> tags,
      @Parameter(description = "The type of time range search, default is CUSTOM")
      @QueryParam("timeRangeType") TimeRangeType timeRangeType,
      @Parameter(description = "The attribute for a time range search")
      @QueryParam("timeRangeAttr") String timeRangeAttr,
      @Parameter(description = "The start for a custom time range search in ms since the epoch")
      @QueryParam("timeRangeStart") long timeRangeStart,
      @Parameter(description = "The end for a custom time range search in ms since the epoch")
      @QueryParam("timeRangeEnd") long timeRangeEnd,
      @Parameter(description = "An attribute to sort by")
      @DefaultValue("qualifiedName") @QueryParam("sortBy") String sortByAttribute,
      @Parameter(description = "Sort order, either ASCENDING (default) or DESCENDING")
      @DefaultValue("ASCENDING") @QueryParam("sortOrder") SortOrder sortOrder,
      @Parameter(description = "Whether to include deleted entities")
      @QueryParam("deleted") boolean includeDeleted,
      @Parameter(description = "Limit the result set to only include the specified number of "
          + "entries")
      @QueryParam("limit") int limit,
      @Parameter(description = "Start offset of the result set (useful for pagination)")
      @QueryParam("offset") int offset) throws AtlasBaseException {

    // validate query parameter lengths
    Servlets.validateQueryParamLength("types", oldTypes);
    Servlets.validateQueryParamLength("attrs", oldAttrs);
    Servlets.validateQueryParamLength("sortBy", sortByAttribute);

    // Same precedence as the basic endpoint: a present attrs string replaces any attr values.
    List<String> allAttrs = oldAttrs != null ? Arrays.asList(oldAttrs.split(",")) : attrs;

    List<String> allTypes = oldTypes != null ? Arrays.asList(oldTypes.split(",")) : types;
    // Same fallback rule as the basic endpoint: only a truly empty list becomes [cf_entity].
    if (allTypes.isEmpty()) {
      allTypes = Collections.singletonList("cf_entity");
    }

    LOG.info(
        "Search by attribute: types {}, attrs {}, attrName {}, attrValuePrefix {}, tag {} sortBy "
            + "{}, sortOrder {}, deleted {}, limit {}, offset {}",
        allTypes, allAttrs, attrNames, attrValuePrefixes, tags, sortByAttribute, sortOrder,
        includeDeleted, limit, offset
    );

    List<AtlasEntityHeader> entities = new ArrayList<>();
    Map<String, AtlasEntityHeader> referredEntities = new HashMap<>();

    // The attribute lists pass through unchanged. Their count check and per-value length checks
    // happen inside the builder.
    AtlasSearchResult result = searchTypeUsingAttribute(allTypes, allAttrs,
        attrNames, attrValuePrefixes, tags, timeRangeType, timeRangeAttr, timeRangeStart,
        timeRangeEnd, sortByAttribute, sortOrder, includeDeleted, limit, offset
    );
    if (result.getEntities() != null) {
      entities.addAll(result.getEntities());
    }
    if (result.getReferredEntities() != null) {
      referredEntities.putAll(result.getReferredEntities());
    }

    SearchParams sp = new SearchParams();
    sp.setIncludeDeleted(includeDeleted);
    sp.setLimit(limit);
    sp.setOffset(offset);
    SearchResult sr = new SearchResult(sp);
    sr.setTypes(allTypes);
    sr.setEntities(entities);
    if (referredEntities.size() > 0) {
      sr.setReferredEntities(referredEntities);
    }

    LOG.info("Search by attribute result: entities {}, referredEntities {}", entities.size(),
        referredEntities.size()
    );

    return sr;
  }

  // Builds the attribute search. Each attrName/attrValuePrefix pair becomes a STARTS_WITH
  // criterion, and the pairs are ORed. That OR group is ANDed with tenant equality, the optional
  // time range and the non-deprecated group.
  private AtlasSearchResult searchTypeUsingAttribute(
      List<String> types, List<String> attrs,
      List<String> attrNames, List<String> attrValuePrefixes, List<String> tags,
      TimeRangeType timeRangeType, String timeRangeAttr, long timeRangeStart, long timeRangeEnd,
      String sortByAttribute, SortOrder sortOrder, boolean includeDeleted, int limit, int offset)
      throws AtlasBaseException {

    // Pairs are matched by position, so the counts must agree. Two attrName values with one
    // attrValuePrefix fail with INVALID_PARAMETERS. Both absent passes and leaves an empty OR
    // group.
    if (attrNames.size() != attrValuePrefixes.size()) {
      throw new AtlasBaseException(
          AtlasErrorCode.INVALID_PARAMETERS,
          new String[]{"Number of attrName and attrValuePrefix parameters do not match"}
      );
    }

    // Length checks run only after the count check, so a count mismatch is reported first.
    for (String attrName : attrNames) {
      Servlets.validateQueryParamLength("attrName", attrName);
    }
    for (String attrValuePrefix : attrValuePrefixes) {
      Servlets.validateQueryParamLength("attrValuePrefix", attrValuePrefix);
    }

    // Tags are prefixed the same way as in the basic search, and the result is used for both the
    // classification string and the wildcard test.
    if (!tags.isEmpty()) {
      tags = tags
          .stream()
          .map((tag) -> QualifiedNameGenerator.ensureTypeTenantPrefix(
              getSchemaRegistry().tenant(),
              tag
          ))
          .collect(Collectors.toList());
    }

    SearchParameters searchParams = new SearchParameters();
    Set<String> attributes = new HashSet<>(attrs);
    // always return tenant attribute
    attributes.add("tenant");
    attributes.add("name");
    attributes.add("nameLower");
    attributes.add("qualifiedName");
    // Same all-sr_ rule as the basic search: one non-sr_ type leaves context and id out.
    if (types.stream()
        .allMatch(s -> s.startsWith("sr_"))
    ) {
      attributes.add("context");
      attributes.add("id");
    }
    searchParams.setAttributes(attributes);

    List<SearchParameters.FilterCriteria> attrCriteria = new ArrayList<>();
    for (int i = 0; i < attrNames.size(); i++) {
      String attrName = attrNames.get(i);
      // An empty or absent name defaults to qualifiedName, so that pair then gets tenant prefixing
      // of its value below.
      if (StringUtils.isEmpty(attrName)) {
        attrName = "qualifiedName";
      }
      // Only dotted names are treated as type-qualified and go through ensureTypeTenantPrefix;
      // plain names like nameLower stay as given.
      if (attrName.contains(".")) { // attribute name is a qualified name
        attrName = QualifiedNameGenerator.ensureTypeTenantPrefix(
            getSchemaRegistry().tenant(),
            attrName
        );
      }
      String attrValuePrefix = attrValuePrefixes.get(i);
      // Only an exact qualifiedName, given or defaulted, gets its value passed through
      // ensurePrefix with the tenant and NAME_DELIMITER. Other attribute values are matched as
      // sent.
      if ("qualifiedName".equals(attrName)) {
        // attr value to search must be prefixed with tenant
        String tenant = getSchemaRegistry().tenant();
        attrValuePrefix = QualifiedNameGenerator.ensurePrefix(
            tenant,
            QualifiedNameGenerator.NAME_DELIMITER,
            attrValuePrefix
        );
      }
      SearchParameters.FilterCriteria attrFilter = new SearchParameters.FilterCriteria();
      attrFilter.setAttributeName(attrName);
      attrFilter.setOperator(SearchParameters.Operator.STARTS_WITH);
      attrFilter.setAttributeValue(attrValuePrefix);
      attrCriteria.add(attrFilter);
    }
    // The attribute OR group comes first in the AND, so an entity must match at least one pair as
    // well as every later criterion.
    List<SearchParameters.FilterCriteria> criteria = new ArrayList<>();
    SearchParameters.FilterCriteria attrFilters = new SearchParameters.FilterCriteria();
    attrFilters.setCondition(SearchParameters.FilterCriteria.Condition.OR);
    attrFilters.setCriterion(attrCriteria);
    criteria.add(attrFilters);

    // ensure we limit the search to the current tenant
    SearchParameters.FilterCriteria tenantFilter = new SearchParameters.FilterCriteria();
    // As in the basic search, tenant equality is always ANDed in.
    tenantFilter.setAttributeName("tenant");
    tenantFilter.setOperator(SearchParameters.Operator.EQ);
    tenantFilter.setAttributeValue(getSchemaRegistry().tenant());
    criteria.add(tenantFilter);

    SearchParameters.FilterCriteria timeRangeFilter = createTimeRangeFilter(timeRangeType,
        timeRangeAttr, timeRangeStart, timeRangeEnd
    );
    if (timeRangeFilter != null) {
      criteria.add(timeRangeFilter);
    }

    // exclude deprecated entities - deprecated time is either missing or set to 0
    List<SearchParameters.FilterCriteria> deprecatedTimeCriteria = new ArrayList<>();
    // Same deprecation rule as the basic search: deprecatedTime equal to "0" or absent.
    SearchParameters.FilterCriteria deprecatedTimeFilterZero = new SearchParameters.FilterCriteria();
    deprecatedTimeFilterZero.setAttributeName("deprecatedTime");
    deprecatedTimeFilterZero.setOperator(SearchParameters.Operator.EQ);
    deprecatedTimeFilterZero.setAttributeValue("0");
    deprecatedTimeCriteria.add(deprecatedTimeFilterZero);
    SearchParameters.FilterCriteria deprecatedTimeFilterNull = new SearchParameters.FilterCriteria();
    deprecatedTimeFilterNull.setAttributeName("deprecatedTime");
    deprecatedTimeFilterNull.setOperator(SearchParameters.Operator.IS_NULL);
    deprecatedTimeCriteria.add(deprecatedTimeFilterNull);
    SearchParameters.FilterCriteria deprecatedTimeFilters = new SearchParameters.FilterCriteria();
    deprecatedTimeFilters.setCondition(SearchParameters.FilterCriteria.Condition.OR);
    deprecatedTimeFilters.setCriterion(deprecatedTimeCriteria);
    criteria.add(deprecatedTimeFilters);

    SearchParameters.FilterCriteria filters = new SearchParameters.FilterCriteria();
    filters.setCondition(SearchParameters.FilterCriteria.Condition.AND);
    filters.setCriterion(criteria);

    // Request settings are copied the same way as in the basic search, with the include flag
    // inverted into the exclude flag.
    searchParams.setTypeName(String.join(",", types));
    searchParams.setClassification(String.join(",", tags));
    searchParams.setEntityFilters(filters);
    searchParams.setExcludeDeletedEntities(!includeDeleted);
    searchParams.setOffset(offset);
    searchParams.setLimit(limit);

    // A '*' in any tag again suppresses the requested sort.
    if (!isWildCardSearch(tags)) {
      searchParams.setSortBy(sortByAttribute);
      searchParams.setSortOrder(sortOrder);
    }

    return search(searchParams);
  }

  // Neither endpoint supplies a request-side RBAC permission entity.
  @Override
  public RbacPermissionEntity getRequestRbacPermissionEntity(ContainerRequestContext requestContext) {
    return null;
  }

  // No response-side RBAC permission entity is supplied either, for any resource method.
  @Override
  public RbacPermissionEntity getResponseRbacPermissionEntity(
      ContainerRequestContext requestContext,
      ContainerResponseContext responseContext,
      String resourceMethod
  ) {
    return null;
  }

  // Shared exit to the discovery service for both builders. It returns the Atlas result directly
  // or maps one known error to an empty result.
  private AtlasSearchResult search(SearchParameters searchParams) throws AtlasBaseException {
    AtlasSearchResult searchResult;
    try {
      searchResult = discoveryService.searchWithParameters(searchParams);
    } catch (AtlasBaseException e) {
      // Logging happens before the error is classified, so an unknown-tag search that still
      // returns normally also leaves an error entry in the log.
      LOG.error("Atlas search failed", e);
      // Only UNKNOWN_CLASSIFICATION is absorbed, and the empty result is built from the same
      // parameters. Every other Atlas error is rethrown to the endpoint.
      if (AtlasErrorCode.UNKNOWN_CLASSIFICATION.equals(e.getAtlasErrorCode())) {
        // an unknown tag yields an empty result
        searchResult = new AtlasSearchResult(searchParams);
      } else {
        throw e;
      }
    }
    return searchResult;
  }

  // True when any tag contains '*'. A null or empty tag list is never a wildcard search, so
  // sorting then applies.
  private static boolean isWildCardSearch(List<String> tagNames) {
    if (CollectionUtils.isNotEmpty(tagNames)) {
      return tagNames.stream().anyMatch(tag -> tag.contains("*"));
    }
    return false;
  }
}
