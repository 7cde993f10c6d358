/*
 * Builds Apache Commons Collections predicates over AtlasVertex from Atlas FilterCriteria and tag
 * lists. toInMemoryPredicate hands each criteria tree to toPredicate, which recurses through
 * groups. At each leaf, toPredicate looks up the attribute, picks a SearchPredicateUtil generator
 * through generator, and converts the string value to the attribute's Java class with
 * attributeClass and parse. All parts are combined with allPredicate, so every part must hold.
 */
package io.confluent.catalog.web.graphql.schema.util;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.atlas.AtlasErrorCode;
import org.apache.atlas.exception.AtlasBaseException;
import org.apache.atlas.model.discovery.SearchParameters;
import org.apache.atlas.model.discovery.SearchParameters.FilterCriteria;
import org.apache.atlas.repository.graph.GraphHelper;
import org.apache.atlas.repository.graphdb.AtlasVertex;
import org.apache.atlas.type.AtlasEntityType;
import org.apache.atlas.type.AtlasStructType.AtlasAttribute;
import org.apache.atlas.type.AtlasTypeRegistry;
import org.apache.atlas.util.SearchPredicateUtil;
import org.apache.atlas.util.SearchPredicateUtil.VertexAttributePredicateGenerator;
import org.apache.commons.collections.Predicate;
import org.apache.commons.collections.PredicateUtils;

/**
 * Turns the filter criteria and tags of a GraphQL field into a predicate on entity vertices, for
 * filtering related entities in memory the way Atlas's search filters entities in the graph.
 */
public class SearchPredicates {

  /**
   * Returns null when there is neither a criterion nor a tag. Tags match when the vertex carries
   * any of them. Without an entity type, each vertex's attributes are looked up on its own type.
   */
  public static Predicate toInMemoryPredicate(AtlasTypeRegistry typeRegistry,
                                              AtlasEntityType entityType,
                                              FilterCriteria criteria,
                                              List<String> tags) throws AtlasBaseException {
    // The parts collected here are ANDed at the end, and allPredicate evaluates them in this
    // order.
    List<Predicate> predicates = new ArrayList<>();
    if (criteria != null) {
      if (entityType != null) {
        predicates.add(toPredicate(entityType, criteria));
      } else {
        // With no fixed type, the criteria are rebuilt into a predicate for every vertex
        // evaluated, using that vertex's own type name.
        predicates.add(v -> {
          AtlasVertex vertex = (AtlasVertex) v;
          try {
            return toPredicate(typeRegistry.getEntityTypeByName(GraphHelper.getTypeName(vertex)),
                criteria).evaluate(vertex);
          } catch (AtlasBaseException e) {
            // Predicate.evaluate cannot throw checked exceptions. An AtlasBaseException for an
            // unknown attribute or operator therefore surfaces as a RuntimeException when a vertex
            // is evaluated, not when the predicate is built.
            throw new RuntimeException(e);
          }
        });
      }
    }
    if (tags != null && !tags.isEmpty()) {
      // Matches when the vertex's trait names and the requested tags share at least one name. For
      // example, tags [PII, Sensitive] match a vertex tagged only Sensitive.
      predicates.add(v -> !Collections.disjoint(
          GraphHelper.getAllTraitNames((AtlasVertex) v), tags));
    }
    return predicates.isEmpty() ? null : PredicateUtils.allPredicate(predicates);
  }

  private static Predicate toPredicate(AtlasEntityType entityType, FilterCriteria criteria)
      throws AtlasBaseException {
    // A node with both a condition and child criteria is a group. Its children are built
    // recursively, and any attribute fields on the group node itself are ignored.
    if (criteria.getCondition() != null && criteria.getCriterion() != null) {
      List<Predicate> predicates = new ArrayList<>();
      for (FilterCriteria criterion : criteria.getCriterion()) {
        predicates.add(toPredicate(entityType, criterion));
      }
      // OR gives anyPredicate, and any other condition gives allPredicate.
      return criteria.getCondition() == FilterCriteria.Condition.OR
          ? PredicateUtils.anyPredicate(predicates) : PredicateUtils.allPredicate(predicates);
    }
    AtlasAttribute attribute = entityType.getAttribute(criteria.getAttributeName());
    VertexAttributePredicateGenerator generator = generator(criteria.getOperator());
    // A leaf fails at build time when entityType does not define the attribute, or when the
    // operator has no generator here, e.g. NEQ or CONTAINS.
    if (attribute == null || generator == null) {
      throw new AtlasBaseException(AtlasErrorCode.INVALID_SEARCH_PARAMS,
          criteria.getAttributeName() + " " + criteria.getOperator());
    }
    Class<?> attrClass = attributeClass(attribute);
    String value = criteria.getAttributeValue();
    Object attrValue;
    // For IN on an int attribute, " 1  2 3 " is trimmed, split on runs of whitespace and parsed
    // into the list [1, 2, 3].
    if (criteria.getOperator() == SearchParameters.Operator.IN) {
      // multiple values come joined by spaces
      attrValue = Arrays.stream(value.trim().split("\\s+"))
          .map(s -> parse(attrClass, s))
          .collect(Collectors.toList());
    } else {
      // A leaf without a value, as NOT_NULL may come, keeps a null value instead of being parsed.
      attrValue = value == null ? null : parse(attrClass, value);
    }
    // The generated predicate reads the vertex property under the attribute's vertex property
    // name, not its plain name, and compares values of attrClass.
    return generator.generatePredicate(attribute.getVertexPropertyName(), attrValue, attrClass);
  }

  /**
   * Every operator not listed returns null, which toPredicate turns into an INVALID_SEARCH_PARAMS
   * error.
   */
  private static VertexAttributePredicateGenerator generator(SearchParameters.Operator operator) {
    switch (operator) {
      case LT:
        return SearchPredicateUtil.getLTPredicateGenerator();
      case GT:
        return SearchPredicateUtil.getGTPredicateGenerator();
      case LTE:
        return SearchPredicateUtil.getLTEPredicateGenerator();
      case GTE:
        return SearchPredicateUtil.getGTEPredicateGenerator();
      case EQ:
        return SearchPredicateUtil.getEQPredicateGenerator();
      case STARTS_WITH:
        return SearchPredicateUtil.getStartsWithPredicateGenerator();
      case IN:
        return SearchPredicateUtil.getINPredicateGenerator();
      case NOT_NULL:
        return SearchPredicateUtil.getNotNullPredicateGenerator();
      default:
        return null;
    }
  }

  /**
   * The Java class a vertex keeps the attribute's value in; dates are epoch millis. Enums and
   * other types are kept as strings.
   */
  private static Class<?> attributeClass(AtlasAttribute attribute) {
    // The switch is keyed by Atlas type name, so arrays, maps, structs and entity types also fall
    // to the String default.
    switch (attribute.getAttributeType().getTypeName()) {
      case "short":
        return Short.class;
      case "int":
        return Integer.class;
      case "biginteger":
        return BigInteger.class;
      case "boolean":
        return Boolean.class;
      case "byte":
        return Byte.class;
      case "long":
      case "date":
        return Long.class;
      case "float":
        return Float.class;
      case "double":
        return Double.class;
      case "bigdecimal":
        return BigDecimal.class;
      default:
        return String.class;
    }
  }

  /**
   * Converts one value with the wrapper's valueOf or constructor, so non-numeric text for a
   * numeric class throws NumberFormatException. Boolean.valueOf never throws and gives true only
   * for "true" in any case, so "yes" is false. String attributes come back unchanged.
   */
  private static Object parse(Class<?> attrClass, String value) {
    if (attrClass == Short.class) {
      return Short.valueOf(value);
    } else if (attrClass == Integer.class) {
      return Integer.valueOf(value);
    } else if (attrClass == BigInteger.class) {
      return new BigInteger(value);
    } else if (attrClass == Boolean.class) {
      return Boolean.valueOf(value);
    } else if (attrClass == Byte.class) {
      return Byte.valueOf(value);
    } else if (attrClass == Long.class) {
      return Long.valueOf(value);
    } else if (attrClass == Float.class) {
      return Float.valueOf(value);
    } else if (attrClass == Double.class) {
      return Double.valueOf(value);
    } else if (attrClass == BigDecimal.class) {
      return new BigDecimal(value);
    }
    return value;
  }
}
