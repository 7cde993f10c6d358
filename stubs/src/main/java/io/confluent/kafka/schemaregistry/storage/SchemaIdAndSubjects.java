/*
 * Stand-in for the schema registry's view of one schema id and the subject versions using it.
 */
package io.confluent.kafka.schemaregistry.storage;

import java.util.Map;

public class SchemaIdAndSubjects {

  private final int schemaId;
  private final Map<String, Integer> subjectVersions;

  public SchemaIdAndSubjects(int schemaId, Map<String, Integer> subjectVersions) {
    this.schemaId = schemaId;
    this.subjectVersions = subjectVersions;
  }

  public int getSchemaId() {
    return schemaId;
  }

  /**
   * Subject to version, for every version registered with this id, deleted ones included.
   */
  public Map<String, Integer> allSubjectVersions() {
    return subjectVersions;
  }
}
