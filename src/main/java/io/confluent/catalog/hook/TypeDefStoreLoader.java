/*
 * Builds the catalog's Atlas type system once per loader, guarded by double-checked locking on a
 * volatile flag. The order is fixed: legacy attributes are removed from the raw graph first. Then
 * the store reads the stored types, legacy types are deleted through the type registry, and the
 * model files are compared with the registry and written. Only after the type system has loaded is
 * the metadata registry fetched from the injector and started on a daemon thread.
 * metadataRegistryInitialized then reports whether that thread has finished.
 */
package io.confluent.catalog.hook;

import com.google.inject.Injector;
import io.confluent.catalog.DataCatalogConfig;
import io.confluent.catalog.atlas.repository.graphdb.janus.CfltAtlasJanusGraphManagement;
import io.confluent.catalog.atlas.repository.store.graph.v2.CfltAtlasTypeDefGraphStoreV2;
import io.confluent.catalog.storage.MetadataRegistry;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import javax.inject.Inject;
import javax.inject.Singleton;
import org.apache.atlas.exception.AtlasBaseException;
import org.apache.atlas.model.typedef.AtlasTypesDef;
import org.apache.atlas.repository.graphdb.AtlasGraph;
import org.apache.atlas.repository.graphdb.AtlasVertex;
import org.apache.atlas.repository.store.graph.v2.AtlasGraphUtilsV2;
import org.apache.atlas.store.AtlasTypeDefStore;
import org.apache.atlas.type.AtlasType;
import org.apache.atlas.type.AtlasTypeRegistry;
import org.apache.atlas.typesystem.types.DataTypes.TypeCategory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static org.apache.atlas.repository.store.bootstrap.AtlasTypeDefStoreInitializer.getTypesToCreate;
import static org.apache.atlas.repository.store.bootstrap.AtlasTypeDefStoreInitializer.getTypesToUpdate;

/**
 * Loads the catalog's type system once: drops the legacy attributes and types named in
 * catalog.delete.attrdefs and catalog.delete.typedefs, loads the types stored in the graph, then
 * creates or updates the types of the model files (classpath models/, listed in
 * models/models.txt). It then starts the metadata registry in the background.
 */
@Singleton
public class TypeDefStoreLoader {

  private static final Logger LOG = LoggerFactory.getLogger(TypeDefStoreLoader.class);
  private static final String MODELS_DIR = "models/";

  private final List<String> deleteTypeDefs;
  private final List<String> deleteAttrDefs;
  /**
   * Set only after loading succeeds, so a failed attempt leaves it false and the next call
   * retries.
   */
  private volatile boolean typeDefStoreInitialized;
  /**
   * Stays null until the type system has loaded, so metadataRegistryInitialized is false before
   * then.
   */
  private volatile MetadataRegistry metadataRegistry;

  @Inject
  public TypeDefStoreLoader(DataCatalogConfig config) {
    this.deleteTypeDefs = config.catalogDeleteTypeDefs();
    this.deleteAttrDefs = config.catalogDeleteAttrDefs();
  }

  /**
   * True once the metadata registry has replayed the catalog topic.
   */
  public boolean metadataRegistryInitialized() {
    // Read into a local once so the null check and the call use the same reference.
    MetadataRegistry registry = metadataRegistry;
    return registry != null && registry.initialized();
  }

  /**
   * Runs once; later calls return at once. A failure is thrown, and the next call tries again.
   */
  public void initTypeDefStore(Injector injector) {
    // Lock-free fast path for the common case after the first load.
    if (typeDefStoreInitialized) {
      return;
    }
    synchronized (this) {
      // Checked again under the lock so two racing callers do not both load.
      if (typeDefStoreInitialized) {
        return;
      }
      try {
        CfltAtlasTypeDefGraphStoreV2 typeDefStore =
            (CfltAtlasTypeDefGraphStoreV2) injector.getInstance(AtlasTypeDefStore.class);
        AtlasTypeRegistry typeRegistry = injector.getInstance(AtlasTypeRegistry.class);
        // Must come before typeDefStore.init, which reads the type vertices; deleteTypeDefs comes
        // after it because it asks the registry whether a type is loaded.
        deleteAttrDefs(injector.getInstance(AtlasGraph.class), typeDefStore);
        typeDefStore.init();
        deleteTypeDefs(typeDefStore, typeRegistry);
        loadModels(typeDefStore, typeRegistry);
        typeDefStore.notifyLoadCompletion();
      } catch (AtlasBaseException | IOException e) {
        // Checked failures become unchecked. The flag stays false, so a later call starts again
        // from the first step.
        throw new IllegalStateException("Could not load the catalog type system", e);
      }
      typeDefStoreInitialized = true;
      metadataRegistry = injector.getInstance(MetadataRegistry.class);
      // The daemon thread lets this method return without waiting for the registry's replay, and
      // does not keep the JVM alive; a failure there is only logged.
      Thread thread = new Thread(() -> {
        try {
          metadataRegistry.init();
        } catch (RuntimeException e) {
          LOG.error("Could not initialize the metadata registry", e);
        }
      }, "metadata-registry-init");
      thread.setDaemon(true);
      thread.start();
    }
  }

  /**
   * Each entry is typeName.attributeName. The attribute goes from the type's vertex, and its
   * property key from the graph, before the types are read, as Atlas cannot remove attributes.
   */
  private void deleteAttrDefs(AtlasGraph graph, CfltAtlasTypeDefGraphStoreV2 typeDefStore) {
    for (String attrDef : deleteAttrDefs) {
      // Splits at the first dot: "kafka_topic.partitions" gives type "kafka_topic" and attribute
      // "partitions". An entry without a dot gives -1, and substring(0, -1) throws
      // StringIndexOutOfBoundsException.
      int dot = attrDef.indexOf('.');
      String typeName = attrDef.substring(0, dot);
      String attrName = attrDef.substring(dot + 1);
      // The categories are tried in this order, and the first vertex found ends the search (break
      // below), whether or not it had the attribute.
      for (TypeCategory category : new TypeCategory[] {
          TypeCategory.CLASS, TypeCategory.STRUCT, TypeCategory.TRAIT,
          TypeCategory.BUSINESS_METADATA}) {
        AtlasVertex vertex = typeDefStore.findTypeVertexByNameAndCategory(typeName, category);
        if (vertex == null) {
          continue;
        }
        String attrsKey = AtlasGraphUtilsV2.getTypeDefPropertyKey(typeName);
        List<String> attrNames = vertex.getListProperty(attrsKey);
        if (attrNames != null && attrNames.contains(attrName)) {
          LOG.info("Deleting legacy attribute {}", attrDef);
          // The attribute is removed from a copy, which is written back, so the list read from the
          // vertex is not changed in place.
          attrNames = new ArrayList<>(attrNames);
          attrNames.remove(attrName);
          vertex.setListProperty(attrsKey, attrNames);
          vertex.removeProperty(AtlasGraphUtilsV2.getTypeDefPropertyKey(typeName, attrName));
          // The vertex change is committed before the management transaction opens to drop the
          // property key.
          graph.commit();
          CfltAtlasJanusGraphManagement management =
              (CfltAtlasJanusGraphManagement) graph.getManagementSystem();
          // The graph key being dropped is the encoded full "type.attribute" entry.
          management.deletePropertyKey(AtlasGraphUtilsV2.encodePropertyKey(attrDef));
          management.commit();
        }
        break;
      }
    }
  }

  private void deleteTypeDefs(AtlasTypeDefStore typeDefStore, AtlasTypeRegistry typeRegistry)
      throws AtlasBaseException {
    for (String typeName : deleteTypeDefs) {
      if (typeRegistry.isRegisteredType(typeName)) {
        LOG.info("Deleting legacy type {}", typeName);
        typeDefStore.deleteTypeByName(typeName);
      }
    }
  }

  /**
   * Model files are read in the order models.txt lists them; only types that are missing or
   * changed are written.
   */
  private void loadModels(AtlasTypeDefStore typeDefStore, AtlasTypeRegistry typeRegistry)
      throws AtlasBaseException, IOException {
    // \R matches any line break; blank lines are skipped and names are trimmed.
    for (String file : readResource(MODELS_DIR + "models.txt").split("\\R")) {
      if (file.isBlank()) {
        continue;
      }
      AtlasTypesDef typesDef =
          AtlasType.fromJson(readResource(MODELS_DIR + file.trim()), AtlasTypesDef.class);
      AtlasTypesDef toCreate = getTypesToCreate(typesDef, typeRegistry);
      AtlasTypesDef toUpdate = getTypesToUpdate(typesDef, typeRegistry, true);
      // When nothing differs from the registry, nothing is written, so a restart with unchanged
      // models makes no type writes.
      if (!toCreate.isEmpty() || !toUpdate.isEmpty()) {
        LOG.info("Loading type model {}", file);
        typeDefStore.createUpdateTypesDef(toCreate, toUpdate);
      }
    }
  }

  private static String readResource(String name) throws IOException {
    InputStream in = TypeDefStoreLoader.class.getClassLoader().getResourceAsStream(name);
    // A missing resource becomes an IOException, which initTypeDefStore wraps as
    // IllegalStateException.
    if (in == null) {
      throw new IOException("Missing resource " + name);
    }
    try (BufferedReader reader =
             new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
      // Lines are joined again with \n, so any line ending is read the same way and the trailing
      // newline is dropped.
      return reader.lines().collect(Collectors.joining("\n"));
    }
  }
}
