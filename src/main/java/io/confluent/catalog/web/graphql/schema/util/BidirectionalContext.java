/*
 * A single mutable flag shared between an entity's field fetchers and the list that holds the
 * entity.
 */
package io.confluent.catalog.web.graphql.schema.util;

/**
 * Local context of one entity in a result list. It travels down to the fetchers of the entity's
 * fields, and a nested field whose filter matches nothing travels back up through it by setting
 * skip, which drops the entity from its list.
 */
public class BidirectionalContext {
  /**
   * volatile so that a skip set on one thread is seen by a later read on another.
   */
  private volatile boolean skip;

  public boolean isSkip() {
    return skip;
  }

  public void setSkip(boolean skip) {
    this.skip = skip;
  }
}
