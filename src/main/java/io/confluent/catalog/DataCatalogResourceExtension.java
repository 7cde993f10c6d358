/*
 * Schema registry extension that starts the catalog. register() reads the catalog config from the
 * registry's original properties and returns at once if the catalog is off. Otherwise it points
 * Atlas at the catalog's graph backend and, with RBAC, at the catalog's authorizer through system
 * and Atlas properties, builds the Governator injector over DataCatalogModule, loads the type
 * store, releases the schema hook, optionally starts the Kafka Streams ingestor, and registers
 * resources, an exception mapper and filters. The property changes come before the injector
 * because Atlas reads them when it opens the graph and creates the authorizer. close() stops the
 * ingestor, then the injector's services, and unloads the graph so a later register() can open it
 * again.
 */
package io.confluent.catalog;

import com.netflix.governator.InjectorBuilder;
import com.netflix.governator.LifecycleInjector;
import com.netflix.governator.LifecycleInjectorCreator;

import io.confluent.catalog.atlas.repository.graphdb.janus.CfltAtlasJanusGraphDatabase;
import io.confluent.catalog.client.autthorizer.CatalogAuthorizerClient;
import io.confluent.catalog.client.autthorizer.CatalogAuthorizerRestClient;
import io.confluent.catalog.hook.SchemaAtlasHook;
import io.confluent.catalog.hook.TypeDefStoreLoader;
import io.confluent.catalog.ingestion.ClientUtils;
import io.confluent.catalog.ingestion.event.CloudEventSerde;
import io.confluent.catalog.ingestion.event.EventProcessor;
import io.confluent.catalog.metrics.MetricsManager;
import io.confluent.catalog.notification.MultiTenantKafkaNotification;
import io.confluent.catalog.storage.MetadataRegistry;
import io.confluent.catalog.web.errors.ExceptionMapperUtil;
import io.confluent.catalog.web.filters.AtlasInitializationFilter;
import io.confluent.catalog.web.filters.AtlasMaxQueueSizeFilter;
import io.confluent.catalog.web.filters.CatalogRbacAuthorizationFilter;
import io.confluent.catalog.web.filters.CatalogRequestCleanupFilter;
import io.confluent.catalog.web.filters.CatalogRequestFilter;
import io.confluent.catalog.web.filters.CatalogResponseWriter;
import io.confluent.catalog.web.filters.MultiTenantAuthChecker;
import io.confluent.catalog.web.graphql.resources.GraphQLResource;
import io.confluent.catalog.web.rest.resources.CatalogResource;
import io.confluent.catalog.web.rest.resources.EntityResource;
import io.confluent.catalog.web.rest.resources.ExtendedEntityResource;
import io.confluent.catalog.web.rest.resources.SearchResource;
import io.confluent.catalog.web.rest.resources.TypesResource;
import io.confluent.kafka.schemaregistry.exceptions.SchemaRegistryException;
import io.confluent.kafka.schemaregistry.rest.SchemaRegistryConfig;
import io.confluent.kafka.schemaregistry.rest.extensions.SchemaRegistryResourceExtension;
import io.confluent.kafka.schemaregistry.storage.KafkaSchemaRegistry;
import io.confluent.kafka.schemaregistry.storage.SchemaRegistry;

import java.io.IOException;
import java.time.Duration;
import java.util.Arrays;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ExecutionException;

import javax.ws.rs.core.Configurable;
import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;

import org.apache.atlas.ApplicationProperties;
import org.apache.atlas.authorize.AtlasAuthorizerFactory;
import org.apache.atlas.exception.AtlasBaseException;
import org.apache.kafka.clients.consumer.ConsumerConfig;
import org.apache.kafka.common.serialization.Serdes;
import org.apache.kafka.streams.KafkaStreams;
import org.apache.kafka.streams.StreamsBuilder;
import org.apache.kafka.streams.StreamsConfig;
import org.apache.kafka.streams.errors.LogAndContinueExceptionHandler;
import org.apache.kafka.streams.kstream.Consumed;

/**
 * Starts the catalog inside the schema registry: Atlas and the catalog services through the
 * injector, the schema hook, RBAC, notifications and the ingestor as configured, and the REST
 * resources and filters.
 */
public class DataCatalogResourceExtension implements SchemaRegistryResourceExtension {

  /**
   * System property key read by healthy(); only the value "true" marks the graph as unusable.
   */
  public static final String JANUS_GRAPH_BAD_STATE = "JanusGraphBadState";
  private static final String ATLAS_AUTHORIZER_IMPL = "atlas.authorizer.impl";
  /**
   * Kafka Streams also uses the application id as its consumer group, so committed offsets survive
   * restarts and all catalog instances with this id split the topic partitions between them.
   */
  private static final String INGESTOR_APPLICATION_ID = "_catalog-ingestor";

  /**
   * Stays null when the catalog is disabled or register() fails before building it; close() checks
   * for that.
   */
  private LifecycleInjector injector;
  private KafkaStreams ingestor;
  /**
   * Assigned only in startIngestor(), so close() reads it only when the ingestor is non-null.
   */
  private Duration ingestorShutdownTimeout;

  @Override
  public void register(Configurable<?> config, SchemaRegistryConfig schemaRegistryConfig,
                       SchemaRegistry schemaRegistry) throws SchemaRegistryException {
    try {
      // Uses the registry's original properties, so catalog keys the registry config itself does
      // not define are still seen.
      DataCatalogConfig catalogConfig =
          new DataCatalogConfig(schemaRegistry.config().originalProperties());
      if (!catalogConfig.isCatalogEnabled()) {
        return;
      }
      // Set as JVM system properties before Atlas's configuration is first read below, so its
      // lookup can find the home and data directories.
      if (catalogConfig.atlasHome() != null) {
        System.setProperty(DataCatalogConfig.ATLAS_HOME_CONFIG, catalogConfig.atlasHome());
      }
      if (catalogConfig.atlasData() != null) {
        System.setProperty(DataCatalogConfig.ATLAS_DATA_CONFIG, catalogConfig.atlasData());
      }
      // Overrides the backend name in Atlas's shared configuration, so the graph provider opens
      // CfltAtlasJanusGraphDatabase rather than the default.
      ApplicationProperties.get().setProperty(ApplicationProperties.GRAPHDB_BACKEND_CONF,
          CfltAtlasJanusGraphDatabase.class.getName());

      CatalogAuthorizerClient authorizerClient = null;
      if (catalogConfig.isCatalogRbacEnabled()) {
        // The decisions service's HTTP client unless another class is named.
        String authorizerClass = catalogConfig.getRbacAuthorizerClassName().isEmpty()
            ? CatalogAuthorizerRestClient.class.getName()
            : catalogConfig.getRbacAuthorizerClassName();
        // The named class must have an accessible no-argument constructor and implement
        // CatalogAuthorizerClient; otherwise reflection or the cast throws, and the catch below
        // turns that into a SchemaRegistryException.
        authorizerClient = (CatalogAuthorizerClient) Class.forName(authorizerClass)
            .getDeclaredConstructor().newInstance();
        authorizerClient.configure((Map) schemaRegistry.config().originalProperties());
        // The authorizer property must be set before getAtlasAuthorizer(), which builds the
        // authorizer from it; the result is cast back so RBAC, the registry and the client can be
        // set on it.
        ApplicationProperties.get().setProperty(ATLAS_AUTHORIZER_IMPL,
            CatalogRbacAuthorizationFilter.class.getName());
        CatalogRbacAuthorizationFilter authorizer =
            (CatalogRbacAuthorizationFilter) AtlasAuthorizerFactory.getAtlasAuthorizer();
        authorizer.setRbacEnabled(true);
        authorizer.setSchemaRegistry((KafkaSchemaRegistry) schemaRegistry);
        authorizer.setAuthorizerRestClient(authorizerClient);
      }

      // Governator's LifecycleInjectorCreator runs lifecycle hooks such as @PreDestroy when the
      // injector is closed in close().
      injector = InjectorBuilder
          .fromModules(new DataCatalogModule(schemaRegistry, catalogConfig))
          .createInjector(new LifecycleInjectorCreator());

      // Loads the type system and starts replaying the catalog's own record log, then lets the
      // hook mirror the schemas it has queued.
      injector.getInstance(TypeDefStoreLoader.class).initTypeDefStore(injector);
      // The hook must already sit in the registry's properties under SchemaAtlasHook.KEY; if it is
      // absent, notifyReady throws and registration aborts.
      SchemaAtlasHook hook = (SchemaAtlasHook) schemaRegistry.properties().get(SchemaAtlasHook.KEY);
      hook.notifyReady(injector);

      // The ingestor starts only after the type store is loaded and the hook has been notified,
      // and its processor takes services from this injector.
      if (catalogConfig.isCatalogIngestorEnabled()) {
        startIngestor(schemaRegistryConfig, catalogConfig);
      }

      config.register(injector.getInstance(CatalogResource.class));
      config.register(injector.getInstance(EntityResource.class));
      config.register(injector.getInstance(TypesResource.class));
      config.register(injector.getInstance(SearchResource.class));
      config.register(injector.getInstance(GraphQLResource.class));
      // Without this setting the write resource is never registered, so its paths are not served
      // at all.
      if (catalogConfig.isCatalogEntityWriteApisEnabled()) {
        config.register(injector.getInstance(ExtendedEntityResource.class));
      }
      config.register(new AtlasExceptionMapper());
      config.register(new AtlasInitializationFilter(injector));
      config.register(new AtlasMaxQueueSizeFilter(schemaRegistry));
      // its RBAC checks need the authorizer client
      if (authorizerClient != null) {
        config.register(new CatalogRequestFilter(injector, authorizerClient));
      }
      config.register(new CatalogRequestCleanupFilter());
      config.register(new CatalogResponseWriter(schemaRegistry, new MultiTenantAuthChecker(
          Arrays.asList("/catalog/v1/ready", "/catalog/v1/synced"))));
    } catch (Exception e) {
      // Every failure above, including reflection and Kafka errors, becomes one startup error;
      // steps already done, such as the system properties and a built injector, are not undone
      // here.
      throw new SchemaRegistryException("Could not start the data catalog", e);
    }
  }

  /**
   * A Kafka Streams application that hands every record of the ingestor topics to the event
   * processor. A record whose value cannot be read is logged and skipped.
   */
  private void startIngestor(SchemaRegistryConfig schemaRegistryConfig,
                             DataCatalogConfig catalogConfig)
      throws ExecutionException, InterruptedException {
    // One processor object serves every stream task: each call of the supplier below returns a new
    // method reference bound to this same instance, so any state in it is shared across stream
    // threads.
    EventProcessor eventProcessor = new EventProcessor(
        injector.getInstance(MetadataRegistry.class), injector.getInstance(MetricsManager.class));
    StreamsBuilder builder = new StreamsBuilder();
    builder.stream(catalogConfig.getList(DataCatalogConfig.CATALOG_INGESTOR_TOPICS_CONFIG),
            Consumed.with(Serdes.String(), new CloudEventSerde()))
        .process(() -> eventProcessor::process);

    Properties props = new Properties();
    props.put(StreamsConfig.APPLICATION_ID_CONFIG, INGESTOR_APPLICATION_ID);
    // Uses the registry's own Kafka store bootstrap servers, so the ingestor topics live on that
    // cluster.
    props.put(StreamsConfig.BOOTSTRAP_SERVERS_CONFIG, schemaRegistryConfig.getList(
        SchemaRegistryConfig.KAFKASTORE_BOOTSTRAP_SERVERS_CONFIG));
    props.put(StreamsConfig.DEFAULT_DESERIALIZATION_EXCEPTION_HANDLER_CLASS_CONFIG,
        LogAndContinueExceptionHandler.class);
    props.put(StreamsConfig.consumerPrefix(ConsumerConfig.MAX_POLL_INTERVAL_MS_CONFIG),
        catalogConfig.getInt(DataCatalogConfig.CATALOG_INGESTOR_MAX_POLL_INTERVAL_MS));
    // With no committed offset for the group, reading starts at the oldest record, so events
    // written before the first start are still processed.
    props.put(StreamsConfig.consumerPrefix(ConsumerConfig.AUTO_OFFSET_RESET_CONFIG), "earliest");
    // The setting is an int in milliseconds; for example 30000 makes close() wait up to 30 seconds
    // for the streams to stop.
    ingestorShutdownTimeout = Duration.ofMillis(
        catalogConfig.getInt(DataCatalogConfig.CATALOG_INGESTOR_SHUTDOWN_TIMEOUT_MS));

    // a missing source topic would stop the stream threads, so one not created yet is made here
    for (String topic : catalogConfig.getList(DataCatalogConfig.CATALOG_INGESTOR_TOPICS_CONFIG)) {
      // Each topic is given one partition and replication factor 1, so a single stream task reads
      // each topic.
      ClientUtils.createTopic(topic, 1, (short) 1, props);
    }
    ingestor = new KafkaStreams(builder.build(), props);
    // start() returns at once; the stream threads keep running in the background until close().
    ingestor.start();
  }

  /**
   * Answers an Atlas error with its HTTP status and the catalog's error message.
   */
  private static class AtlasExceptionMapper implements ExceptionMapper<AtlasBaseException> {
    @Override
    public Response toResponse(AtlasBaseException e) {
      // The status comes from the error code the exception carries; the body is the catalog's
      // error message built from the same exception.
      return Response.status(e.getAtlasErrorCode().getHttpCode())
          .entity(ExceptionMapperUtil.toErrorMessage(e)).build();
    }
  }

  /**
   * False exactly when the graph has been marked as being in a bad state.
   */
  public boolean healthy() {
    // An unset property or any value other than "true" counts as healthy.
    return !"true".equals(System.getProperty(JANUS_GRAPH_BAD_STATE));
  }

  @Override
  public void close() throws IOException {
    // The ingestor stops first because its processor uses injector services, notably the metadata
    // registry that closing the injector shuts down.
    if (ingestor != null) {
      ingestor.close(ingestorShutdownTimeout);
      // Clearing the fields makes a second close() skip these steps.
      ingestor = null;
    }
    if (injector != null) {
      injector.getInstance(MultiTenantKafkaNotification.class).close();
      injector.getInstance(MetricsManager.class).close();
      // closes the metadata registry (@PreDestroy)
      injector.close();
      injector = null;
      // Commits and closes the static graph, so a later register() in the same JVM opens it
      // afresh.
      CfltAtlasJanusGraphDatabase.unload();
    }
  }
}
