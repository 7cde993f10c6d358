/*
 * Guice wiring for the catalog. configure() binds the registry and config objects it is given,
 * then makes Atlas's type, entity and search services singletons and points each interface at its
 * one implementation, so every consumer shares one registry, one set of stores and one graph.
 * Change listeners are gathered into Guice set bindings, and the notification listener joins them
 * only when catalog notifications are enabled. Methods annotated for graph transactions are routed
 * through a provider, so the interceptor is built only when first used. The two @Provides methods
 * hand Atlas's static configuration and graph to the injector as singletons.
 */
package io.confluent.catalog;

import com.google.inject.AbstractModule;
import com.google.inject.Provider;
import com.google.inject.Provides;
import com.google.inject.Singleton;
import com.google.inject.matcher.Matchers;
import com.google.inject.multibindings.Multibinder;
import io.confluent.catalog.atlas.repository.store.graph.v2.CfltAtlasTypeDefGraphStoreV2;
import io.confluent.catalog.hook.SchemaAtlasProcessor;
import io.confluent.catalog.notification.EntityNotificationListenerV2;
import io.confluent.catalog.notification.MultiTenantKafkaNotification;
import io.confluent.catalog.notification.NotificationEnrichProcessor;
import io.confluent.catalog.notification.NotificationProcessor;
import io.confluent.catalog.notification.NotificationSender;
import io.confluent.catalog.web.graphql.resources.GraphQLResource;
import io.confluent.catalog.web.rest.resources.EntityResource;
import io.confluent.catalog.web.rest.resources.ExtendedEntityResource;
import io.confluent.catalog.web.rest.resources.SearchResource;
import io.confluent.catalog.web.rest.resources.TypesResource;
import io.confluent.kafka.schemaregistry.storage.SchemaRegistry;
import java.util.Collection;
import org.apache.atlas.ApplicationProperties;
import org.apache.atlas.AtlasException;
import org.apache.atlas.GraphTransactionInterceptor;
import org.apache.atlas.annotation.GraphTransaction;
import org.apache.atlas.discovery.AtlasDiscoveryService;
import org.apache.atlas.discovery.EntityDiscoveryService;
import org.apache.atlas.listener.EntityChangeListener;
import org.apache.atlas.listener.EntityChangeListenerV2;
import org.apache.atlas.listener.TypeDefChangeListener;
import org.apache.atlas.model.glossary.AtlasGlossaryTerm;
import org.apache.atlas.notification.NotificationInterface;
import org.apache.atlas.repository.converters.AtlasFormatConverters;
import org.apache.atlas.repository.converters.AtlasInstanceConverter;
import org.apache.atlas.repository.graph.AtlasGraphProvider;
import org.apache.atlas.repository.graph.FullTextMapperV2;
import org.apache.atlas.repository.graph.GraphBackedSearchIndexer;
import org.apache.atlas.repository.graph.IFullTextMapper;
import org.apache.atlas.repository.graphdb.AtlasGraph;
import org.apache.atlas.repository.ogm.DTORegistry;
import org.apache.atlas.repository.ogm.DataAccess;
import org.apache.atlas.repository.ogm.DataTransferObject;
import org.apache.atlas.repository.store.graph.AtlasEntityStore;
import org.apache.atlas.repository.store.graph.AtlasRelationshipStore;
import org.apache.atlas.repository.store.graph.v1.DeleteHandlerDelegate;
import org.apache.atlas.repository.store.graph.v2.AtlasEntityChangeNotifier;
import org.apache.atlas.repository.store.graph.v2.AtlasEntityStoreV2;
import org.apache.atlas.repository.store.graph.v2.AtlasRelationshipStoreV2;
import org.apache.atlas.repository.store.graph.v2.EntityGraphMapper;
import org.apache.atlas.repository.store.graph.v2.EntityGraphRetriever;
import org.apache.atlas.repository.store.graph.v2.IAtlasEntityChangeNotifier;
import org.apache.atlas.repository.userprofile.UserProfileService;
import org.apache.atlas.store.AtlasTypeDefStore;
import org.apache.atlas.type.AtlasTypeRegistry;
import org.apache.atlas.util.SearchTracker;
import org.apache.atlas.v1.model.instance.Referenceable;
import org.apache.atlas.v1.model.instance.Struct;
import org.apache.commons.configuration.Configuration;

/**
 * Binds the Atlas services the catalog uses (graph, type registry and type-def store, entity
 * store, discovery, instance converter, change listeners) and the catalog's own singletons.
 * Atlas's {@code @GraphTransaction} methods are wrapped by its GraphTransactionInterceptor, which
 * commits and updates the type registry after a type change.
 */
public class DataCatalogModule extends AbstractModule {

  /**
   * Bound below as a fixed instance, so every injection point receives this exact registry object,
   * not a new one built by Guice.
   */
  private final SchemaRegistry schemaRegistry;
  private final DataCatalogConfig config;

  public DataCatalogModule(SchemaRegistry schemaRegistry, DataCatalogConfig config) {
    this.schemaRegistry = schemaRegistry;
    this.config = config;
  }

  @Override
  protected void configure() {
    bind(SchemaRegistry.class).toInstance(schemaRegistry);
    // The config instance is also read inside configure() itself: it decides, below, whether the
    // notification bindings exist at all.
    bind(DataCatalogConfig.class).toInstance(config);

    // types
    bind(AtlasTypeRegistry.class).in(Singleton.class);
    // The indexer is a singleton and is also added to the TypeDefChangeListener set, so the
    // instance notified of type changes is the same one injected elsewhere; without the scope the
    // set and other injection points would hold separate indexers.
    bind(GraphBackedSearchIndexer.class).in(Singleton.class);
    Multibinder.newSetBinder(binder(), TypeDefChangeListener.class)
        .addBinding().to(GraphBackedSearchIndexer.class);
    bind(CfltAtlasTypeDefGraphStoreV2.class).in(Singleton.class);
    // Interface bindings such as this carry no scope of their own; they resolve through the
    // concrete class binding above, whose Singleton scope makes every AtlasTypeDefStore injection
    // share one CfltAtlasTypeDefGraphStoreV2.
    bind(AtlasTypeDefStore.class).to(CfltAtlasTypeDefGraphStoreV2.class);

    // entities
    bind(DeleteHandlerDelegate.class).in(Singleton.class);
    bind(FullTextMapperV2.class).in(Singleton.class);
    bind(IFullTextMapper.class).to(FullTextMapperV2.class);
    bind(AtlasFormatConverters.class).in(Singleton.class);
    bind(AtlasInstanceConverter.class).in(Singleton.class);
    bind(AtlasEntityChangeNotifier.class).in(Singleton.class);
    bind(IAtlasEntityChangeNotifier.class).to(AtlasEntityChangeNotifier.class);
    bind(AtlasRelationshipStoreV2.class).in(Singleton.class);
    bind(AtlasRelationshipStore.class).to(AtlasRelationshipStoreV2.class);
    bind(EntityGraphRetriever.class).in(Singleton.class);
    bind(EntityGraphMapper.class).in(Singleton.class);
    bind(AtlasEntityStoreV2.class).in(Singleton.class);
    bind(AtlasEntityStore.class).to(AtlasEntityStoreV2.class);

    // search
    Multibinder.newSetBinder(binder(), DataTransferObject.class);
    // The DataTransferObject set above is declared with no members, so injecting
    // Set<DataTransferObject> yields an empty set instead of failing for lack of a binding.
    bind(DTORegistry.class).in(Singleton.class);
    bind(DataAccess.class).in(Singleton.class);
    bind(UserProfileService.class).in(Singleton.class);
    bind(SearchTracker.class).in(Singleton.class);
    bind(EntityDiscoveryService.class).in(Singleton.class);
    bind(AtlasDiscoveryService.class).to(EntityDiscoveryService.class);

    // entity change listeners
    Multibinder.newSetBinder(binder(), EntityChangeListener.class)
        .addBinding().to(FullTextMappingTrigger.class);
    // The V2 set is declared even when notifications are off, so injecting
    // Set<EntityChangeListenerV2> then yields an empty set.
    Multibinder<EntityChangeListenerV2> listenersV2 =
        Multibinder.newSetBinder(binder(), EntityChangeListenerV2.class);
    // When enabled, the Kafka notification backs the NotificationSender-qualified
    // NotificationInterface and the enrich processor backs the NotificationProcessor-qualified
    // one; both qualified bindings and the V2 listener exist only in this branch.
    if (config.isCatalogNotificationsEnabled()) {
      bind(MultiTenantKafkaNotification.class).in(Singleton.class);
      bind(NotificationInterface.class).annotatedWith(NotificationSender.class)
          .to(MultiTenantKafkaNotification.class);
      bind(NotificationInterface.class).annotatedWith(NotificationProcessor.class)
          .to(NotificationEnrichProcessor.class).in(Singleton.class);
      bind(EntityNotificationListenerV2.class).in(Singleton.class);
      listenersV2.addBinding().to(EntityNotificationListenerV2.class);
    }

    // One interceptor instance serves every intercepted call; the provider below returns this same
    // object each time.
    bind(GraphTransactionInterceptor.class).in(Singleton.class);
    // The graph opens on the interceptor's first use, not while the injector is built.
    Provider<GraphTransactionInterceptor> interceptor =
        getProvider(GraphTransactionInterceptor.class);
    // Matches any class and any method carrying @GraphTransaction; Guice intercepts only objects
    // it constructs itself, so instances created with new run without the transaction handling.
    bindInterceptor(Matchers.any(), Matchers.annotatedWith(GraphTransaction.class),
        invocation -> interceptor.get().invoke(invocation));

    // the catalog's own (MetadataRegistry, MetricsManager, TenantMetricsService,
    // EntitySearchService, AtlasGraphUtils and TypeDefStoreLoader are @Singleton themselves)
    bind(SchemaAtlasProcessor.class).in(Singleton.class);
    // Singleton scope means repeated getInstance calls, such as the extension's registrations with
    // Jersey, return the same resource objects the injector holds.
    bind(EntityResource.class).in(Singleton.class);
    bind(ExtendedEntityResource.class).in(Singleton.class);
    bind(TypesResource.class).in(Singleton.class);
    bind(SearchResource.class).in(Singleton.class);
    bind(GraphQLResource.class).in(Singleton.class);
  }

  /**
   * Atlas's settings (atlas-application.properties).
   */
  @Provides
  @Singleton
  Configuration atlasConfiguration() throws AtlasException {
    // Returns Atlas's process-wide configuration object, so properties the extension sets on it
    // before building the injector are visible to the services that read it.
    return ApplicationProperties.get();
  }

  /**
   * The graph of the database named by atlas.graphdb.backend, the same one Atlas reaches
   * statically.
   */
  @Provides
  @Singleton
  AtlasGraph atlasGraph() {
    return AtlasGraphProvider.getGraphInstance();
  }

  /**
   * Atlas maps an entity's full text only when it has a (V1) entity change listener to tell;
   * this one is that listener and does nothing else.
   */
  static class FullTextMappingTrigger implements EntityChangeListener {

    @Override
    public void onEntitiesAdded(Collection<Referenceable> entities, boolean isImport) {
    }

    @Override
    public void onEntitiesUpdated(Collection<Referenceable> entities, boolean isImport) {
    }

    @Override
    public void onTraitsAdded(Referenceable entity, Collection<? extends Struct> traits) {
    }

    @Override
    public void onTraitsDeleted(Referenceable entity, Collection<? extends Struct> traits) {
    }

    @Override
    public void onTraitsUpdated(Referenceable entity, Collection<? extends Struct> traits) {
    }

    @Override
    public void onEntitiesDeleted(Collection<Referenceable> entities, boolean isImport) {
    }

    @Override
    public void onTermAdded(Collection<Referenceable> entities, AtlasGlossaryTerm term) {
    }

    @Override
    public void onTermDeleted(Collection<Referenceable> entities, AtlasGlossaryTerm term) {
    }
  }
}
