/*
 * Authorization helpers. They build a colon-joined entity name, map catalog type names to RBAC
 * resource types, and wrap a URL-encoded resource name into an authorizer action.
 */
package io.confluent.catalog.util;

import io.confluent.catalog.client.autthorizer.CatalogAuthorizerClient;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

public class RbacUtils {
  public static String getEntityName(String type, String context, String name) {
    // The context is optional: ("sr_subject", "ctx", "orders") gives "sr_subject:ctx:orders", and
    // a null context gives "sr_subject:orders".
    if (context != null) {
      return type + ":" + context + ":" + name;
    } else {
      return type + ":" + name;
    }
  }

  public static RbacConstants.RbacResourceTypes toRbacResourceType(String type) {
    if (type == null) {
      return null;
    }
    // Prefix checks cover whole families of types, and equality checks cover single types. A type
    // that matches none, such as "kafka_group", returns null, as does a null type.
    if (type.startsWith("sr_")) {
      return RbacConstants.RbacResourceTypes.CatalogSubject;
    } else if (type.equals("kafka_topic")) {
      return RbacConstants.RbacResourceTypes.CatalogTopic;
    } else if (type.equals("kafka_logical_cluster")) {
      return RbacConstants.RbacResourceTypes.CatalogKafkaCluster;
    } else if (type.equals("kafka_cluster_link")) {
      return RbacConstants.RbacResourceTypes.CatalogKafkaClusterLink;
    } else if (type.equals("cf_environment")) {
      return RbacConstants.RbacResourceTypes.CatalogEnvironment;
    } else if (type.startsWith("cn_")) {
      return RbacConstants.RbacResourceTypes.CatalogConnector;
    } else if (type.startsWith("pl_")) {
      return RbacConstants.RbacResourceTypes.CatalogPipeline;
    }
    return null;
  }

  /**
   * Schema registry types are those with the "sr_" prefix, the ones authorized per subject. Null
   * gives false.
   */
  public static boolean isSchemaRegistryType(String type) {
    return type != null && type.startsWith("sr_");
  }

  public static CatalogAuthorizerClient.CatalogAuthorizerAction getUrlEncodedAuthorizerAction(
                                                                       String resourceType,
                                                                       String resourceName,
                                                                       String operation)
    throws UnsupportedEncodingException {
    // Only the resource name is encoded, as UTF-8 form encoding: "t1:.:orders" becomes
    // "t1%3A.%3Aorders" and a space becomes '+'. The constructor takes name, operation and type,
    // which differs from this method's own parameter order.
    return new CatalogAuthorizerClient.CatalogAuthorizerAction(
      URLEncoder.encode(resourceName, StandardCharsets.UTF_8.toString()),
      operation,
      resourceType);
  }
}
