/*
 * Constants for RBAC: the cloud CRN root, the Schema Registry cluster name, catalog resource types
 * each carrying a label, and the names of the allowed operations.
 */
package io.confluent.catalog.util;

public class RbacConstants {
  public static final String CONFLUENT_CLOUD_URL_ROOT = "crn://confluent.cloud/";
  public static final String SR_CLUSTER_NAME = "schema-registry";

  public enum RbacResourceTypes {
    CatalogTagDefinition("CatalogTagDefinition"),
    CatalogTag("CatalogTag"),
    CatalogEntity("CatalogEntity"),
    CatalogBusinessMetadataDefinition("CatalogBusinessMetadataDefinition"),
    CatalogBusinessMetadata("CatalogBusinessMetadata"),

    /**
     * From here on, labels differ from constant names, so CatalogSubject carries the label
     * "Subject".
     */
    CatalogSubject("Subject"),
    CatalogTopic("Topic"),
    CatalogConnector("Connector"),
    CatalogPipeline("Pipeline"),
    CatalogEnvironment("Environment"),
    /**
     * Both cluster constants carry the label "Cluster", so a label alone cannot tell a cluster
     * link from a Kafka cluster.
     */
    CatalogKafkaClusterLink("Cluster"),
    CatalogKafkaCluster("Cluster");

    private String label;

    public String getLabel() {
      return label;
    }

    RbacResourceTypes(String label) {
      this.label = label;
    }
  }

  public enum RbacOperations {
    Read,
    Write,
    Delete,
    ReadCatalog,
    WriteCatalog
  }
}
