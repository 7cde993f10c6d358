/*
 * Turns the filter arguments of a GraphQL field into Atlas FilterCriteria trees and runs the paged
 * Atlas search behind each root field. getAttrCriteria merges where (through the recursive
 * toCriteria) and business_metadata into one criteria. search adds the tenant and not-deprecated
 * conditions, fetches every page of matches, then drops entities by tags and sorts them in memory.
 * The and helper folds any list of criteria into null, a single criteria or an AND group, so empty
 * argument sets never reach Atlas as empty groups. The tenant is read from the GraphQL context
 * under the key "tenant".
 */
package io.confluent.catalog.web.graphql.schema;

import graphql.GraphQLContext;
import graphql.schema.DataFetchingEnvironment;
import graphql.schema.SelectedField;

import io.confluent.catalog.util.QualifiedNameGenerator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.atlas.AtlasConfiguration;
import org.apache.atlas.SortOrder;
import org.apache.atlas.discovery.AtlasDiscoveryService;
import org.apache.atlas.exception.AtlasBaseException;
import org.apache.atlas.model.discovery.AtlasSearchResult;
import org.apache.atlas.model.discovery.SearchParameters;
import org.apache.atlas.model.discovery.SearchParameters.FilterCriteria;
import org.apache.atlas.model.instance.AtlasEntityHeader;
import org.apache.atlas.type.AtlasEntityType;
import org.apache.atlas.type.AtlasTypeRegistry;

/**
 * Reads the filter arguments of a field (where, business_metadata, tags, order_by, deleted) and
 * runs the Atlas search behind each root field.
 */
public class GraphQLQueryFactory {
  public static final String WHERE = "where";
  public static final String AND = "_and";
  public static final String OR = "_or";
  public static final String BUSINESS_METADATA = "business_metadata";
  public static final String TAGS = "tags";
  public static final String ORDER_BY = "order_by";
  public static final String DELETED = "deleted";
  public static final String LIMIT = "limit";
  public static final String OFFSET = "offset";

  private final AtlasTypeRegistry typeRegistry;
  private final AtlasDiscoveryService discoveryService;

  public GraphQLQueryFactory(AtlasTypeRegistry typeRegistry,
                             AtlasDiscoveryService discoveryService) {
    this.typeRegistry = typeRegistry;
    this.discoveryService = discoveryService;
  }

  /**
   * The where and business_metadata arguments of the field as one criteria, all ANDed; null when
   * the field has neither.
   */
  @SuppressWarnings("unchecked")
  public static FilterCriteria getAttrCriteria(DataFetchingEnvironment env, String tenant) {
    // Each argument adds zero or more criteria here, and and() at the end decides whether a
    // wrapping AND group is needed.
    List<FilterCriteria> criteria = new ArrayList<>();
    Map<String, Object> where = env.getArgument(WHERE);
    if (where != null) {
      // toCriteria returns null when every entry of where is null or an empty _and/_or, so an
      // all-empty where adds nothing.
      FilterCriteria whereCriteria = toCriteria(env, where);
      if (whereCriteria != null) {
        criteria.add(whereCriteria);
      }
    }
    List<Map<String, Object>> businessMetadata = env.getArgument(BUSINESS_METADATA);
    if (businessMetadata != null) {
      for (Map<String, Object> bm : businessMetadata) {
        // business attributes are named "<tenant>__<bm name>.<attr name>" in Atlas
        String name = QualifiedNameGenerator.ensureTypeTenantPrefix(tenant, (String) bm.get("name"));
        Object value = bm.get("value");
        Object valuePrefix = bm.get("valuePrefix");
        // value and valuePrefix are independent: giving both adds an EQ and a STARTS_WITH on the
        // same attribute, both ANDed. Values are stringified, so {name: "x.level", value: 3}
        // yields EQ "3".
        if (value != null) {
          criteria.add(criterion(name, SearchParameters.Operator.EQ, String.valueOf(value)));
        }
        if (valuePrefix != null) {
          criteria.add(criterion(name, SearchParameters.Operator.STARTS_WITH,
              String.valueOf(valuePrefix)));
        }
        // With neither value nor valuePrefix, the entry only asks that the attribute be set.
        if (value == null && valuePrefix == null) {
          criteria.add(criterion(name, SearchParameters.Operator.NOT_NULL, null));
        }
      }
    }
    return and(criteria);
  }

  /**
   * The tags argument of the field as Atlas classification names of the tenant; null when absent.
   */
  public static List<String> getTags(DataFetchingEnvironment env, String tenant) {
    List<String> tags = env.getArgument(TAGS);
    // An empty list stays empty rather than null; search treats both as no tag filter.
    return tags == null ? null : tags.stream()
        .map(tag -> QualifiedNameGenerator.ensureTypeTenantPrefix(tenant, tag))
        .collect(Collectors.toList());
  }

  /**
   * Every entity of the type (and its subtypes) in the tenant that matches the field's arguments,
   * sorted by order_by and then by qualifiedName; null when none. Deprecated entities are left
   * out, deleted ones too unless deleted is true. Limit and offset are applied later, once nested
   * filters have dropped their entities.
   */
  @SuppressWarnings("unchecked")
  public List<AtlasEntityHeader> search(DataFetchingEnvironment env, String typeName)
      throws AtlasBaseException {
    AtlasEntityType entityType = typeRegistry.getEntityTypeByName(typeName);
    GraphQLContext context = env.getGraphQlContext();
    // The tenant from the context scopes the search and is used to prefix tag and business
    // attribute names.
    String tenant = context.get("tenant");

    List<FilterCriteria> criteria = new ArrayList<>();
    FilterCriteria attrCriteria = getAttrCriteria(env, tenant);
    if (attrCriteria != null) {
      criteria.add(attrCriteria);
    }
    // Only types that declare a tenant attribute get a tenant condition.
    if (entityType.getAttribute("tenant") != null) {
      criteria.add(criterion("tenant", SearchParameters.Operator.EQ, tenant));
    }
    // An entity counts as not deprecated when deprecatedTime is 0 or unset; the two tests are ORed
    // in one group that then joins the outer AND.
    if (entityType.getAttribute("deprecatedTime") != null) {
      FilterCriteria notDeprecated = new FilterCriteria();
      notDeprecated.setCondition(FilterCriteria.Condition.OR);
      notDeprecated.setCriterion(Arrays.asList(
          criterion("deprecatedTime", SearchParameters.Operator.EQ, "0"),
          criterion("deprecatedTime", SearchParameters.Operator.IS_NULL, null)));
      criteria.add(notDeprecated);
    }

    List<Map<String, Object>> orderBy = env.getArgument(ORDER_BY);
    Set<String> attrs = new HashSet<>();
    // qualifiedName is always fetched because it is the final sort key; context and id are the
    // attributes GraphQLSchemaBuilder requires before it adds the schema field.
    attrs.add("qualifiedName");
    attrs.add("context");
    attrs.add("id");
    for (SelectedField field : env.getSelectionSet().getImmediateFields()) {
      // Selected field names are unaliased so Atlas is asked for its own attribute names.
      attrs.add(GraphQLSchemaBuilder.unalias(field.getName()));
      if (field.getName().equals(BUSINESS_METADATA)) {
        // Selecting business_metadata requests every business attribute of the type as
        // "<bm>.<attr>", since the selection does not say which ones are wanted.
        entityType.getBusinessAttributes().forEach((bm, bmAttrs) ->
            bmAttrs.keySet().forEach(attr -> attrs.add(bm + "." + attr)));
      }
    }
    if (orderBy != null) {
      // Sort attributes must be fetched too, or the in-memory sort would only see nulls for them.
      orderBy.forEach(o -> o.keySet().forEach(attr -> attrs.add(GraphQLSchemaBuilder.unalias(attr))));
    }

    SearchParameters searchParams = new SearchParameters();
    searchParams.setTypeName(entityType.getTypeName());
    searchParams.setAttributes(attrs);
    searchParams.setEntityFilters(and(criteria));
    // deleted absent or false excludes deleted entities; only an explicit true includes them.
    searchParams.setExcludeDeletedEntities(!Boolean.TRUE.equals(env.getArgument(DELETED)));

    List<AtlasEntityHeader> entities = new ArrayList<>();
    int limit = AtlasConfiguration.SEARCH_MAX_LIMIT.getInt();
    // Pages through Atlas until a short or missing page. With a limit of 100 and 237 matches,
    // offsets 0, 100 and 200 return 100, 100 and 37, and the loop stops on 37 < 100; with exactly
    // 200 matches a third request is needed to see the end.
    for (int offset = 0; ; offset += limit) {
      searchParams.setOffset(offset);
      searchParams.setLimit(limit);
      AtlasSearchResult result = discoveryService.searchWithParameters(searchParams);
      if (result == null || result.getEntities() == null) {
        break;
      }
      entities.addAll(result.getEntities());
      if (result.getEntities().size() < limit) {
        break;
      }
    }

    // An entity matches when it carries any of the tags
    List<String> tags = getTags(env, tenant);
    if (tags != null && !tags.isEmpty()) {
      // Tags are checked after all pages are gathered; an entity with no classification names
      // never passes a tag filter.
      entities.removeIf(e -> e.getClassificationNames() == null
          || Collections.disjoint(e.getClassificationNames(), tags));
    }

    // qualifiedName ascending is the default order and the last tie-breaker.
    Comparator<AtlasEntityHeader> comparator = byAttribute("qualifiedName", SortOrder.ASCENDING);
    if (orderBy != null) {
      Comparator<AtlasEntityHeader> ordering = null;
      // Keys are chained in list order and, within one map, in its entry order: order_by [{name:
      // desc}, {createTime: asc}] sorts by name descending, then createTime ascending, then
      // qualifiedName.
      for (Map<String, Object> o : orderBy) {
        for (Map.Entry<String, Object> e : o.entrySet()) {
          Comparator<AtlasEntityHeader> c =
              byAttribute(GraphQLSchemaBuilder.unalias(e.getKey()), (SortOrder) e.getValue());
          ordering = ordering == null ? c : ordering.thenComparing(c);
        }
      }
      if (ordering != null) {
        comparator = ordering.thenComparing(comparator);
      }
    }
    entities.sort(comparator);
    // An empty result becomes null rather than an empty list.
    return entities.isEmpty() ? null : entities;
  }

  /**
   * Nulls come last in ascending order.
   */
  @SuppressWarnings({"unchecked", "rawtypes"})
  private static Comparator<AtlasEntityHeader> byAttribute(String attr, SortOrder order) {
    // Values are compared in their natural order; reversed() for DESCENDING also moves nulls to
    // the front.
    Comparator<AtlasEntityHeader> c = Comparator.comparing(
        e -> (Comparable) e.getAttribute(attr), Comparator.nullsLast(Comparator.naturalOrder()));
    return order == SortOrder.DESCENDING ? c.reversed() : c;
  }

  @SuppressWarnings("unchecked")
  private static FilterCriteria toCriteria(DataFetchingEnvironment env, Map<String, Object> where) {
    List<FilterCriteria> criteria = new ArrayList<>();
    for (Map.Entry<String, Object> e : where.entrySet()) {
      // Null entries are ignored, so a field set to null in where adds no condition.
      if (e.getValue() == null) {
        continue;
      }
      // _and and _or hold lists of where maps, each turned into criteria recursively; null results
      // are dropped, and a list that leaves nothing adds no group.
      if (e.getKey().equals(AND) || e.getKey().equals(OR)) {
        List<FilterCriteria> nested = new ArrayList<>();
        for (Map<String, Object> w : (List<Map<String, Object>>) e.getValue()) {
          FilterCriteria c = toCriteria(env, w);
          if (c != null) {
            nested.add(c);
          }
        }
        if (!nested.isEmpty()) {
          FilterCriteria c = new FilterCriteria();
          c.setCondition(e.getKey().equals(OR)
              ? FilterCriteria.Condition.OR : FilterCriteria.Condition.AND);
          c.setCriterion(nested);
          criteria.add(c);
        }
        continue;
      }
      String attr = GraphQLSchemaBuilder.unalias(e.getKey());
      // Each non-null operator of a field becomes its own criteria via PredicateFilter, so a field
      // with two operators gives two criteria, ANDed with the rest of this level.
      for (Map.Entry<String, Object> op : ((Map<String, Object>) e.getValue()).entrySet()) {
        if (op.getValue() == null) {
          continue;
        }
        FilterCriteria c = new PredicateFilter(attr, op.getValue(),
            PredicateFilter.Criteria.get(op.getKey())).toFilterCriteria(env);
        // every value starts with the empty prefix
        if (c.getOperator() == SearchParameters.Operator.STARTS_WITH
            && "".equals(c.getAttributeValue())) {
          c.setOperator(SearchParameters.Operator.NOT_NULL);
          c.setAttributeValue(null);
        }
        criteria.add(c);
      }
    }
    return and(criteria);
  }

  /**
   * Folds criteria: none gives null, one is returned unwrapped, and two or more become one AND
   * group holding the given list.
   */
  private static FilterCriteria and(List<FilterCriteria> criteria) {
    if (criteria.isEmpty()) {
      return null;
    } else if (criteria.size() == 1) {
      return criteria.get(0);
    }
    FilterCriteria c = new FilterCriteria();
    c.setCondition(FilterCriteria.Condition.AND);
    c.setCriterion(criteria);
    return c;
  }

  private static FilterCriteria criterion(String attr, SearchParameters.Operator op, String value) {
    FilterCriteria c = new FilterCriteria();
    c.setAttributeName(attr);
    c.setOperator(op);
    c.setAttributeValue(value);
    return c;
  }
}
