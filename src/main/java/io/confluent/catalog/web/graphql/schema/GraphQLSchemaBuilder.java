/*
 * Builds a GraphQL schema from the Atlas type registry in one build() call, which first fixes the
 * set of entity types with usable names; the other methods look types up in that set, so they only
 * work inside build(). For each type it makes the output type, its where input, an optional
 * order_by input and two query fields that share one search fetcher. outputType registers
 * per-field AttributeFetchers and type resolvers into the shared code registry. Attribute names
 * starting with "__" are renamed through alias and mapped back by unalias. Enum and comparison
 * input types are cached by name so each GraphQL name is defined once.
 */
package io.confluent.catalog.web.graphql.schema;

import static graphql.schema.FieldCoordinates.coordinates;
import static graphql.schema.GraphQLArgument.newArgument;
import static graphql.schema.GraphQLFieldDefinition.newFieldDefinition;
import static graphql.schema.GraphQLInputObjectField.newInputObjectField;
import static graphql.schema.GraphQLTypeReference.typeRef;

import graphql.Scalars;
import graphql.schema.DataFetcher;
import graphql.schema.GraphQLArgument;
import graphql.schema.GraphQLCodeRegistry;
import graphql.schema.GraphQLEnumType;
import graphql.schema.GraphQLFieldDefinition;
import graphql.schema.GraphQLInputObjectType;
import graphql.schema.GraphQLInputType;
import graphql.schema.GraphQLInterfaceType;
import graphql.schema.GraphQLList;
import graphql.schema.GraphQLNonNull;
import graphql.schema.GraphQLObjectType;
import graphql.schema.GraphQLOutputType;
import graphql.schema.GraphQLScalarType;
import graphql.schema.GraphQLSchema;
import graphql.schema.GraphQLNamedType;

import io.confluent.catalog.hook.SchemaAtlasTypes;
import io.confluent.catalog.web.graphql.schema.PredicateFilter.Criteria;
import io.confluent.catalog.web.rest.entities.TimeRangeType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.atlas.SortOrder;
import org.apache.atlas.model.typedef.AtlasEnumDef.AtlasEnumElementDef;
import org.apache.atlas.repository.graphdb.AtlasGraph;
import org.apache.atlas.repository.store.graph.v2.EntityGraphRetriever;
import org.apache.atlas.type.AtlasArrayType;
import org.apache.atlas.type.AtlasBuiltInTypes.AtlasObjectIdType;
import org.apache.atlas.type.AtlasEntityType;
import org.apache.atlas.type.AtlasEnumType;
import org.apache.atlas.type.AtlasMapType;
import org.apache.atlas.type.AtlasStructType;
import org.apache.atlas.type.AtlasStructType.AtlasAttribute;
import org.apache.atlas.type.AtlasType;
import org.apache.atlas.type.AtlasTypeRegistry;

/**
 * Builds the GraphQL schema from the Atlas entity types. Every entity type becomes an output type
 * named like it (an interface when it has subtypes) with a field per attribute and relationship,
 * plus entity_status, tags, business_metadata and entity_count. The query type has, per entity
 * type, a list field and a "_count" list field taking where, order_by, limit, offset, deleted,
 * tags and business_metadata. Fields that lead to other entities take where and tags.
 */
public class GraphQLSchemaBuilder {
  public static final String QUERY = "Query";
  public static final String COUNT_SUFFIX = "_count";
  public static final String ENTITY_STATUS = "entity_status";
  public static final String ENTITY_COUNT = "entity_count";
  public static final String SCHEMA = "schema";
  /**
   * GraphQL reserves names starting with "__", so such attributes get this prefix.
   */
  public static final String ALIAS_PREFIX = "alias";

  /**
   * A valid GraphQL name; type names and enum values must also avoid the "__" prefix, while
   * attribute names are checked after alias.
   */
  private static final Pattern NAME = Pattern.compile("[_A-Za-z][_0-9A-Za-z]*");
  private static final String RESERVED_PREFIX = "__";
  /**
   * Names of the fields outputType always adds; attributes with these names are dropped so they
   * cannot clash.
   */
  private static final Set<String> SYNTHETIC_FIELDS = Set.of(ENTITY_STATUS, ENTITY_COUNT,
      GraphQLQueryFactory.TAGS, GraphQLQueryFactory.BUSINESS_METADATA);

  /**
   * Shared value type of every order_by input field; asc and desc carry the SortOrder values that
   * GraphQLQueryFactory casts when building its comparator.
   */
  private static final GraphQLEnumType ORDER_BY = GraphQLEnumType.newEnum()
      .name("order_by")
      .value("asc", SortOrder.ASCENDING)
      .value("desc", SortOrder.DESCENDING)
      .build();

  /**
   * Element of the business_metadata output list; value uses the object scalar so any attribute
   * type fits.
   */
  private static final GraphQLObjectType BUSINESS_ATTRIBUTE = GraphQLObjectType.newObject()
      .name("business_attribute")
      .field(newFieldDefinition().name("name").type(Scalars.GraphQLString))
      .field(newFieldDefinition().name("value").type(JavaScalars.GraphQLObjectScalar))
      .build();

  /**
   * Input of the business_metadata argument; name is required, and GraphQLQueryFactory turns value
   * into an equality, valuePrefix into a prefix match and their absence into a set check.
   */
  private static final GraphQLInputObjectType BUSINESS_METADATA_WHERE =
      GraphQLInputObjectType.newInputObject()
          .name("business_metadata_where")
          .field(newInputObjectField().name("name").type(GraphQLNonNull.nonNull(Scalars.GraphQLString)))
          .field(newInputObjectField().name("value").type(JavaScalars.GraphQLObjectScalar))
          .field(newInputObjectField().name("valuePrefix").type(Scalars.GraphQLString))
          .build();

  private final AtlasTypeRegistry typeRegistry;
  private final AtlasGraph graph;
  private final EntityGraphRetriever entityRetriever;
  private final GraphQLQueryFactory queryFactory;
  /**
   * Collects data fetchers and type resolvers across all outputType calls; built once at the end
   * of build().
   */
  private final GraphQLCodeRegistry.Builder codeRegistry = GraphQLCodeRegistry.newCodeRegistry();
  /**
   * Caches keyed by GraphQL type name, so an Atlas enum or a scalar used by many attributes yields
   * one shared type instance.
   */
  private final Map<String, GraphQLEnumType> enums = new HashMap<>();
  private final Map<String, GraphQLInputObjectType> comparisons = new HashMap<>();
  /**
   * Set by build(); relatedEntityType and outputType read it.
   */
  private Map<String, AtlasEntityType> entityTypes;

  public GraphQLSchemaBuilder(AtlasTypeRegistry typeRegistry,
                              AtlasGraph graph,
                              EntityGraphRetriever entityRetriever,
                              GraphQLQueryFactory queryFactory) {
    this.typeRegistry = typeRegistry;
    this.graph = graph;
    this.entityRetriever = entityRetriever;
    this.queryFactory = queryFactory;
  }

  /**
   * The Atlas attribute name for a GraphQL field name.
   */
  public static String unalias(String name) {
    // Example: "alias__guid" starts with "alias__" and becomes "__guid" by dropping the five
    // letters of ALIAS_PREFIX; "owner" is returned as is.
    return name.startsWith(ALIAS_PREFIX + RESERVED_PREFIX)
        ? name.substring(ALIAS_PREFIX.length()) : name;
  }

  private static String alias(String name) {
    // Inverse of unalias: "__guid" becomes "alias__guid", and other names are unchanged.
    return name.startsWith(RESERVED_PREFIX) ? ALIAS_PREFIX + name : name;
  }

  private static boolean isValidName(String name) {
    return NAME.matcher(name).matches() && !name.startsWith(RESERVED_PREFIX);
  }

  public GraphQLSchema build() {
    // Types with names GraphQL cannot take are left out entirely; fields leading to them vanish
    // because relatedEntityType then returns null.
    entityTypes = typeRegistry.getAllEntityTypes().stream()
        .filter(t -> isValidName(t.getTypeName()))
        .collect(Collectors.toMap(AtlasEntityType::getTypeName, t -> t));

    GraphQLObjectType.Builder query = GraphQLObjectType.newObject().name(QUERY);
    List<GraphQLNamedType> types = new ArrayList<>();
    for (AtlasEntityType entityType : entityTypes.values()) {
      String typeName = entityType.getTypeName();
      types.add((GraphQLNamedType) outputType(entityType));
      types.add(whereType(entityType));
      // filterArguments returns a fixed-size list, so it is copied before the root-only arguments
      // are added.
      List<GraphQLArgument> args = new ArrayList<>(filterArguments(entityType));
      GraphQLInputObjectType orderBy = orderByType(entityType);
      // Types with no sortable attribute get no order_by argument, since an input object needs at
      // least one field.
      if (orderBy != null) {
        args.add(newArgument().name(GraphQLQueryFactory.ORDER_BY)
            .type(GraphQLList.list(orderBy)).build());
      }
      args.add(newArgument().name(GraphQLQueryFactory.LIMIT).type(Scalars.GraphQLInt).build());
      args.add(newArgument().name(GraphQLQueryFactory.OFFSET).type(Scalars.GraphQLInt).build());
      args.add(newArgument().name(GraphQLQueryFactory.DELETED).type(Scalars.GraphQLBoolean).build());
      args.add(newArgument().name(GraphQLQueryFactory.BUSINESS_METADATA)
          .type(GraphQLList.list(BUSINESS_METADATA_WHERE)).build());
      DataFetcher<?> search = env -> queryFactory.search(env, typeName);
      // The plain and "_count" fields are identical in type, arguments and fetcher, so both return
      // the full sorted list.
      for (String name : Arrays.asList(typeName, typeName + COUNT_SUFFIX)) {
        query.field(newFieldDefinition().name(name)
            .type(GraphQLList.list(typeRef(typeName))).arguments(args));
        codeRegistry.dataFetcher(coordinates(QUERY, name), search);
      }
    }
    // Output and where types are reached only through type references, so they are registered as
    // additional types.
    return GraphQLSchema.newSchema()
        .query(query.build())
        .additionalTypes(new HashSet<>(types))
        .codeRegistry(codeRegistry.build())
        .build();
  }

  /**
   * An interface for a type with subtypes, resolved by EntityResolver; otherwise an object
   * implementing the interfaces of its supertypes.
   */
  private GraphQLOutputType outputType(AtlasEntityType entityType) {
    String typeName = entityType.getTypeName();
    List<GraphQLFieldDefinition> fields = new ArrayList<>();
    Map<String, DataFetcher<?>> fetchers = new LinkedHashMap<>();
    for (AtlasAttribute attribute : attributes(entityType).values()) {
      GraphQLOutputType type = outputType(attribute.getAttributeType());
      // Attributes without a GraphQL type, such as references to excluded entity types, get no
      // field.
      if (type == null) {
        continue;
      }
      String name = attribute.getName();
      AtlasEntityType relType = relatedEntityType(attribute.getAttributeType());
      GraphQLFieldDefinition.Builder field = newFieldDefinition().name(alias(name)).type(type);
      // Fields leading to entities accept the related type's where and tags arguments.
      if (relType != null) {
        field.arguments(filterArguments(relType));
      }
      fields.add(field.build());
      fetchers.put(alias(name), new AttributeFetcher(typeRegistry, graph, entityRetriever,
          typeName, name, relType));
    }
    // Schema Registry entities that name their schema only by context and id
    AtlasEntityType schemaType = entityTypes.get(SchemaAtlasTypes.SR_SCHEMA.getName());
    // The schema field is added only when a schema type exists, this is not that type, no
    // attribute already claims the name, and the type has both context and id.
    if (schemaType != null && schemaType != entityType && !fetchers.containsKey(SCHEMA)
        && entityType.getAttribute("context") != null && entityType.getAttribute("id") != null) {
      fields.add(newFieldDefinition().name(SCHEMA).type(typeRef(schemaType.getTypeName()))
          .arguments(filterArguments(schemaType)).build());
      fetchers.put(SCHEMA, new AttributeFetcher(typeRegistry, graph, entityRetriever,
          typeName, SCHEMA, schemaType));
    }
    fields.add(newFieldDefinition().name(ENTITY_STATUS).type(Scalars.GraphQLString).build());
    fields.add(newFieldDefinition().name(GraphQLQueryFactory.TAGS)
        .type(GraphQLList.list(Scalars.GraphQLString)).build());
    fields.add(newFieldDefinition().name(GraphQLQueryFactory.BUSINESS_METADATA)
        .type(GraphQLList.list(BUSINESS_ATTRIBUTE)).build());
    // entity_status, tags and business_metadata use the AttributeFetcher constructor without a
    // related type.
    for (String name : Arrays.asList(ENTITY_STATUS, GraphQLQueryFactory.TAGS,
        GraphQLQueryFactory.BUSINESS_METADATA)) {
      fetchers.put(name, new AttributeFetcher(typeRegistry, graph, entityRetriever,
          typeName, name));
    }
    fields.add(newFieldDefinition().name(ENTITY_COUNT).type(Scalars.GraphQLInt).build());
    fetchers.put(ENTITY_COUNT, new DummyCountFetcher());

    // A type becomes an interface when any of its subtypes is kept; its fetchers are then not
    // registered, and EntityResolver picks the object type at run time.
    if (entityType.getSubTypes().stream().anyMatch(entityTypes::containsKey)) {
      codeRegistry.typeResolver(typeName, new EntityResolver());
      return GraphQLInterfaceType.newInterface().name(typeName).fields(fields).build();
    }
    GraphQLObjectType.Builder object = GraphQLObjectType.newObject().name(typeName).fields(fields);
    // Kept supertypes are referenced by name as the interfaces this object implements.
    entityType.getAllSuperTypes().stream()
        .filter(entityTypes::containsKey)
        .forEach(superType -> object.withInterface(typeRef(superType)));
    fetchers.forEach((name, fetcher) ->
        codeRegistry.dataFetcher(coordinates(typeName, name), fetcher));
    return object.build();
  }

  /**
   * Attributes and relationship attributes by name, minus the synthetic fields and names GraphQL
   * cannot take.
   */
  private Map<String, AtlasAttribute> attributes(AtlasEntityType entityType) {
    // A copy, so removeIf below leaves the type's own attribute map untouched.
    Map<String, AtlasAttribute> attributes = new LinkedHashMap<>(entityType.getAllAttributes());
    // Relationship attributes map a name to one attribute per relationship type; the first is
    // taken, and putIfAbsent lets a plain attribute of the same name win.
    entityType.getRelationshipAttributes().forEach((name, byRelationship) -> {
      if (!byRelationship.isEmpty()) {
        attributes.putIfAbsent(name, byRelationship.values().iterator().next());
      }
    });
    // A name is kept when its aliased form is a valid GraphQL name, so "__guid" stays as
    // "alias__guid" while a name with a hyphen is dropped.
    attributes.keySet().removeIf(name -> SYNTHETIC_FIELDS.contains(name)
        || !NAME.matcher(alias(name)).matches());
    return attributes;
  }

  /**
   * where and tags, the arguments of every field leading to entities of the type.
   */
  private List<GraphQLArgument> filterArguments(AtlasEntityType entityType) {
    // The where type is referenced by name, so it may be defined after the fields that use it.
    return Arrays.asList(
        newArgument().name(GraphQLQueryFactory.WHERE).type(typeRef(whereTypeName(entityType))).build(),
        newArgument().name(GraphQLQueryFactory.TAGS)
            .type(GraphQLList.list(Scalars.GraphQLString)).build());
  }

  private static String whereTypeName(AtlasEntityType entityType) {
    return entityType.getTypeName() + "_where";
  }

  /**
   * The where input of the type: a comparison per scalar or enum attribute, and _and / _or of
   * nested where inputs.
   */
  private GraphQLInputObjectType whereType(AtlasEntityType entityType) {
    String name = whereTypeName(entityType);
    // _and and _or refer back to this same type, which allows nesting to any depth.
    GraphQLInputObjectType.Builder where = GraphQLInputObjectType.newInputObject().name(name)
        .field(newInputObjectField().name(GraphQLQueryFactory.AND)
            .type(GraphQLList.list(typeRef(name))))
        .field(newInputObjectField().name(GraphQLQueryFactory.OR)
            .type(GraphQLList.list(typeRef(name))));
    for (AtlasAttribute attribute : attributes(entityType).values()) {
      // Only scalar and enum attributes get a comparison; others cannot be filtered here.
      GraphQLInputObjectType comparison = comparisonType(attribute.getAttributeType());
      if (comparison != null) {
        where.field(newInputObjectField().name(alias(attribute.getName())).type(comparison));
      }
    }
    return where.build();
  }

  private GraphQLInputObjectType orderByType(AtlasEntityType entityType) {
    GraphQLInputObjectType.Builder orderBy = GraphQLInputObjectType.newInputObject()
        .name(entityType.getTypeName() + "_order_by");
    // Stays true when no attribute is sortable, so the method returns null instead of an empty
    // input type.
    boolean empty = true;
    for (AtlasAttribute attribute : attributes(entityType).values()) {
      if (comparisonType(attribute.getAttributeType()) != null) {
        orderBy.field(newInputObjectField().name(alias(attribute.getName())).type(ORDER_BY));
        empty = false;
      }
    }
    return empty ? null : orderBy.build();
  }

  /**
   * The comparison input for a scalar or enum type, e.g. {_eq: 1}; null for other types.
   */
  private GraphQLInputObjectType comparisonType(AtlasType atlasType) {
    // Lists and references are not comparable, and neither is the object scalar used for maps,
    // structs and unknown types.
    if (atlasType instanceof AtlasArrayType || relatedEntityType(atlasType) != null) {
      return null;
    }
    GraphQLOutputType type = outputType(atlasType);
    if (!(type instanceof GraphQLScalarType || type instanceof GraphQLEnumType)
        || type == JavaScalars.GraphQLObjectScalar) {
      return null;
    }
    String typeName = ((GraphQLNamedType) type).getName();
    // Built once per GraphQL type name and named "<type>_comparison", so every long attribute, for
    // example, shares one comparison type.
    return comparisons.computeIfAbsent(typeName, n -> {
      GraphQLInputType input = (GraphQLInputType) type;
      GraphQLInputObjectType.Builder comparison = GraphQLInputObjectType.newInputObject()
          .name(n + "_comparison")
          .field(newInputObjectField().name(Criteria.EQ.symbol()).type(input))
          .field(newInputObjectField().name(Criteria.IN.symbol()).type(GraphQLList.list(input)));
      // Booleans and enums only get equality and membership.
      if (type == Scalars.GraphQLBoolean || type instanceof GraphQLEnumType) {
        return comparison.build();
      }
      for (Criteria c : Arrays.asList(Criteria.LT, Criteria.GT, Criteria.LTE, Criteria.GTE)) {
        comparison.field(newInputObjectField().name(c.symbol()).type(input));
      }
      if (type == Scalars.GraphQLString) {
        comparison.field(newInputObjectField().name(Criteria.STARTS_WITH.symbol()).type(input));
      } else if (type == JavaScalars.GraphQLDate) {
        // date_range and time_range are created inside the cached date comparison, so each is
        // defined once.
        comparison.field(newInputObjectField().name(Criteria.BETWEEN.symbol())
            .type(GraphQLInputObjectType.newInputObject().name("date_range")
                .field(newInputObjectField().name("start").type(JavaScalars.GraphQLDate))
                .field(newInputObjectField().name("end").type(JavaScalars.GraphQLDate))));
        GraphQLEnumType.Builder timeRange = GraphQLEnumType.newEnum().name("time_range");
        for (TimeRangeType range : TimeRangeType.values()) {
          // Enum values are the lowercased TimeRangeType names, used both as the GraphQL name and
          // as the value handed on.
          String value = range.name().toLowerCase(Locale.ROOT);
          timeRange.value(value, value);
        }
        comparison.field(newInputObjectField().name(Criteria.SINCE.symbol()).type(timeRange.build()));
      }
      return comparison.build();
    });
  }

  /**
   * The entity type a field leads to, as one entity or a list of them; null otherwise.
   */
  private AtlasEntityType relatedEntityType(AtlasType atlasType) {
    // One level of array is unwrapped, so a list of references and a single reference lead to the
    // same type.
    if (atlasType instanceof AtlasArrayType) {
      atlasType = ((AtlasArrayType) atlasType).getElementType();
    }
    if (atlasType instanceof AtlasObjectIdType) {
      // relationship attributes
      return entityTypes.get(((AtlasObjectIdType) atlasType).getObjectType());
    }
    // Lookup in entityTypes returns null for types left out by build().
    return atlasType instanceof AtlasEntityType ? entityTypes.get(atlasType.getTypeName()) : null;
  }

  /**
   * The GraphQL type of an attribute type; null when it has none (e.g. an entity type left out).
   */
  private GraphQLOutputType outputType(AtlasType atlasType) {
    if (atlasType instanceof AtlasArrayType) {
      // Arrays become lists of their element type, or nothing when the element has no GraphQL
      // type.
      GraphQLOutputType elementType = outputType(((AtlasArrayType) atlasType).getElementType());
      return elementType == null ? null : GraphQLList.list(elementType);
    } else if (atlasType instanceof AtlasEntityType || atlasType instanceof AtlasObjectIdType) {
      AtlasEntityType entityType = relatedEntityType(atlasType);
      // A type reference, since the referenced output type may not be built yet or may point back
      // at this one.
      return entityType == null ? null : typeRef(entityType.getTypeName());
    } else if (atlasType instanceof AtlasEnumType) {
      // Enum values that are not valid GraphQL names are dropped, and each kept value maps to
      // itself.
      return enums.computeIfAbsent(atlasType.getTypeName(), n -> {
        GraphQLEnumType.Builder e = GraphQLEnumType.newEnum().name(n);
        for (AtlasEnumElementDef element : ((AtlasEnumType) atlasType).getEnumDef().getElementDefs()) {
          if (isValidName(element.getValue())) {
            e.value(element.getValue(), element.getValue());
          }
        }
        return e.build();
      });
    } else if (atlasType instanceof AtlasMapType || atlasType instanceof AtlasStructType) {
      return JavaScalars.GraphQLObjectScalar;
    }
    // Atlas primitive names map to GraphQL scalars: byte and short widen to Int, long uses
    // GraphQLLong, and unknown names fall back to the object scalar.
    switch (atlasType.getTypeName()) {
      case "string":
        return Scalars.GraphQLString;
      case "boolean":
        return Scalars.GraphQLBoolean;
      case "byte":
      case "short":
      case "int":
        return Scalars.GraphQLInt;
      case "long":
        return JavaScalars.GraphQLLong;
      case "float":
      case "double":
        return Scalars.GraphQLFloat;
      case "date":
        return JavaScalars.GraphQLDate;
      default:
        return JavaScalars.GraphQLObjectScalar;
    }
  }
}
