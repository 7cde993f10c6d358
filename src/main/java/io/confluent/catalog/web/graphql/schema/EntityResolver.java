/*
 * Chooses the concrete GraphQL object type for an Atlas entity header by taking the schema type
 * whose name equals the header's type name.
 */
package io.confluent.catalog.web.graphql.schema;

import graphql.TypeResolutionEnvironment;
import graphql.schema.GraphQLObjectType;
import graphql.schema.TypeResolver;

import org.apache.atlas.model.instance.AtlasEntityHeader;

public class EntityResolver implements TypeResolver {
  @Override
  public GraphQLObjectType getType(TypeResolutionEnvironment environment) {
    AtlasEntityHeader entity = environment.getObject();
    return environment.getSchema().getObjectType(entity.getTypeName());
  }
}
