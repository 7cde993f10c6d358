/*
 * Defines one public constant holding a configuration property key string.
 */
package io.confluent.catalog.web.util;

public class CatalogProperties {
  public static final String AUTHORIZATION_PROPERTY_KEY = "atlas.rbac.authorizer.client.config";
}
