/*
 * Answers every field it is attached to with the constant 0, without reading the source or
 * arguments.
 */
package io.confluent.catalog.web.graphql.schema;

import graphql.schema.DataFetcher;
import graphql.schema.DataFetchingEnvironment;

public class DummyCountFetcher implements DataFetcher {
  @Override
  public Object get(DataFetchingEnvironment environment) throws Exception {
    return 0;
  }
}
