/*
 * Holds one attribute filter: an attribute name, a value and a comparison identified by a suffix
 * symbol such as _eq or _in. toFilterCriteria converts it into an Atlas search FilterCriteria,
 * either with a plain operator and a string value or, for time ranges, through TimeRangeType.
 */
package io.confluent.catalog.web.graphql.schema;

import com.google.common.collect.EnumHashBiMap;

import graphql.GraphQLContext;
import graphql.schema.DataFetchingEnvironment;

import io.confluent.catalog.util.QualifiedNameGenerator;
import io.confluent.catalog.web.rest.entities.TimeRangeType;

import java.util.Collection;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.atlas.model.discovery.SearchParameters;

@SuppressWarnings("ALL")
class PredicateFilter implements Comparable<PredicateFilter> {
  private final String field;
  private final Object typedValue;
  private final Criteria criteria;

  public enum Criteria  {
    LT("_lt"),
    GT("_gt"),
    LTE("_lte"),
    GTE("_gte"),
    EQ("_eq"),
    STARTS_WITH("_starts_with"),
    IN("_in"),
    BETWEEN("_between"),
    SINCE("_since");

    /**
     * Bidirectional map between constants and their symbols, filled once when the enum loads, so
     * get can find a constant by its symbol.
     */
    private final static EnumHashBiMap<Criteria, String> lookup =
        EnumHashBiMap.create(Criteria.class);
    static {
      for (Criteria type : Criteria.values()) {
        lookup.put(type, type.symbol());
      }
    }

    private final String symbol;

    Criteria(String symbol) {
      this.symbol = symbol;
    }

    public String symbol() {
      return symbol;
    }

    /**
     * Returns null for a symbol no constant uses, e.g. "_ne".
     */
    public static Criteria get(String symbol) {
      return lookup.inverse().get(symbol);
    }

    /**
     * The inverse map's key set, holding all nine symbols.
     */
    public static Set<String> symbols() {
      return lookup.inverse().keySet();
    }

    @Override
    public String toString() {
      return this.symbol();
    }
  }

  public PredicateFilter(String field, Object value, Criteria criteria) {
    this.field = field;
    this.typedValue = value;
    this.criteria = criteria;
  }

  public String getField() {
    return field;
  }

  public Object getValue() {
    return typedValue;
  }

  public Criteria getCriteria() {
    return criteria;
  }

  /**
   * Orders by field name only, so two filters on the same field compare as 0 even when value or
   * criteria differ, unlike equals.
   */
  @Override
  public int compareTo(PredicateFilter o) {
    return getField().compareTo(o.getField());
  }

  /**
   * The first seven criteria map one to one onto Atlas operators and continue to the value
   * conversion below; BETWEEN and SINCE return complete criteria from TimeRangeType straight away.
   */
  public SearchParameters.FilterCriteria toFilterCriteria(DataFetchingEnvironment environment) {

    SearchParameters.FilterCriteria attrCriteria = new SearchParameters.FilterCriteria();
    attrCriteria.setAttributeName(field);
    switch (criteria) {
      case LT:
        attrCriteria.setOperator(SearchParameters.Operator.LT);
        break;
      case GT:
        attrCriteria.setOperator(SearchParameters.Operator.GT);
        break;
      case LTE:
        attrCriteria.setOperator(SearchParameters.Operator.LTE);
        break;
      case GTE:
        attrCriteria.setOperator(SearchParameters.Operator.GTE);
        break;
      case EQ:
        attrCriteria.setOperator(SearchParameters.Operator.EQ);
        break;
      case STARTS_WITH:
        attrCriteria.setOperator(SearchParameters.Operator.STARTS_WITH);
        break;
      case IN:
        attrCriteria.setOperator(SearchParameters.Operator.IN);
        break;
      // The value must be a map holding Date values under "start" and "end", compared as epoch
      // millis.
      case BETWEEN:
        Map<String, Object> map = (Map<String, Object>) typedValue;
        Date start = (Date) map.get("start");
        Date end = (Date) map.get("end");
        return TimeRangeType.toCriteria(field, start.getTime(), end.getTime());
      // The value's string form, uppercased, names the time range.
      case SINCE:
        // A value naming no TimeRangeType constant makes valueOf throw IllegalArgumentException.
        return TimeRangeType.valueOf(typedValue.toString().toUpperCase(Locale.ROOT))
            .toCriteria(field);
    }

    if (attrCriteria.getAttributeValue() == null) {
      String value = getValueAsString();
      // A qualifiedName value is passed through ensurePrefix with the tenant from the GraphQL
      // context and NAME_DELIMITER, so it can be compared with the stored tenant-qualified names.
      if ("qualifiedName".equals(field)) {
        GraphQLContext context = environment.getGraphQlContext();
        String tenant = context.get("tenant");
        value = QualifiedNameGenerator.ensurePrefix(tenant, QualifiedNameGenerator.NAME_DELIMITER, value);
      }
      attrCriteria.setAttributeValue(value);
    }
    return attrCriteria;
  }

  private String getValueAsString() {
    return getValueAsString(typedValue);
  }

  /**
   * Renders values for Atlas: strings unchanged, numbers via toString, dates as epoch millis, and
   * collections element by element joined with single spaces, so ["a", 5] becomes "a 5" for an IN
   * filter.
   */
  private static String getValueAsString(Object typedValue) {
    if (typedValue instanceof String) {
      return (String) typedValue;
    } else if (typedValue instanceof Number) {
      return typedValue.toString();
    } else if (typedValue instanceof Date) {
      return String.valueOf(((Date) typedValue).getTime());
    } else if (typedValue instanceof Collection) {
      return ((Collection<Object>) typedValue)
          .stream()
          .map(PredicateFilter::getValueAsString)
          .collect(Collectors.joining(" "));
    } else {
      return typedValue.toString();
    }
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    PredicateFilter that = (PredicateFilter) o;
    return Objects.equals(field, that.field) &&
        Objects.equals(typedValue, that.typedValue) &&
        criteria == that.criteria;
  }

  @Override
  public int hashCode() {
    return Objects.hash(field, typedValue, criteria);
  }
}
