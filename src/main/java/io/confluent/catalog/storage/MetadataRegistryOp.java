/*
 * Registry operations; keys order ops by their position in this list.
 */
package io.confluent.catalog.storage;

public enum MetadataRegistryOp {
  CREATE,
  UPDATE,
  DELETE,
  PURGE,
}
