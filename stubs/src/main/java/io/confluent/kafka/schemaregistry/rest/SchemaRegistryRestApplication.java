/*
 * Stand-in for the schema registry's server: builds the registry from its configuration, serves
 * its routes with Jersey on Jetty at every URL in listeners, and loads every resource extension
 * named in resource.extension.class onto the same application. Run it with a properties file, or
 * create, start and stop it in-process.
 */
package io.confluent.kafka.schemaregistry.rest;

import io.confluent.kafka.schemaregistry.exceptions.SchemaRegistryException;
import io.confluent.kafka.schemaregistry.rest.extensions.SchemaRegistryResourceExtension;
import io.confluent.kafka.schemaregistry.storage.KafkaSchemaRegistry;
import io.confluent.kafka.schemaregistry.utils.JacksonMapper;
import io.confluent.rest.RestConfigException;
import io.confluent.rest.exceptions.RestExceptionMapper;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.ws.rs.ext.ContextResolver;

import org.apache.kafka.common.utils.Utils;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.glassfish.jersey.jackson.JacksonFeature;
import org.glassfish.jersey.server.ResourceConfig;
import org.glassfish.jersey.server.ServerProperties;
import org.glassfish.jersey.servlet.ServletContainer;

public class SchemaRegistryRestApplication {

  private final SchemaRegistryConfig config;
  private final List<SchemaRegistryResourceExtension> resourceExtensions = new ArrayList<>();
  private KafkaSchemaRegistry schemaRegistry;
  private Server server;

  public SchemaRegistryRestApplication(Properties props) throws RestConfigException {
    this.config = new SchemaRegistryConfig(props);
  }

  /**
   * Reads the schema store (the update handlers see every record), registers the routes and the
   * extensions, then listens.
   */
  public void start() throws Exception {
    schemaRegistry = new KafkaSchemaRegistry(config);
    schemaRegistry.init();
    ResourceConfig app = new ResourceConfig();
    // WADL needs a JAXB runtime; the old one on this classpath does not work on Java 17
    app.property(ServerProperties.WADL_FEATURE_DISABLE, true);
    app.register(JacksonFeature.class);
    app.register(new ContextResolver<ObjectMapper>() {
      @Override
      public ObjectMapper getContext(Class<?> type) {
        return JacksonMapper.INSTANCE;
      }
    });
    app.register(new RestExceptionMapper());
    app.register(new RegistryResource(schemaRegistry));
    for (String className : config.getList(SchemaRegistryConfig.RESOURCE_EXTENSION_CONFIG)) {
      SchemaRegistryResourceExtension extension;
      try {
        extension = Utils.newInstance(className, SchemaRegistryResourceExtension.class);
      } catch (ClassNotFoundException e) {
        throw new SchemaRegistryException("Resource extension " + className + " not found", e);
      }
      extension.register(app, config, schemaRegistry);
      resourceExtensions.add(extension);
    }
    server = new Server();
    for (String listener : config.getList(SchemaRegistryConfig.LISTENERS_CONFIG)) {
      // Only host and port are taken, so an https listener still gets a plain HTTP connector,
      // whereas the registry's server sets up TLS for it.
      URI uri = URI.create(listener);
      ServerConnector connector = new ServerConnector(server);
      connector.setHost(uri.getHost());
      connector.setPort(uri.getPort());
      server.addConnector(connector);
    }
    ServletContextHandler context = new ServletContextHandler();
    context.setContextPath("/");
    ServletHolder holder = new ServletHolder(new ServletContainer(app));
    holder.setAsyncSupported(true);
    context.addServlet(holder, "/*");
    server.setHandler(context);
    server.start();
  }

  /**
   * Stops listening, then closes the extensions and the registry.
   */
  public void stop() throws Exception {
    if (server != null) {
      server.stop();
    }
    for (SchemaRegistryResourceExtension extension : resourceExtensions) {
      extension.close();
    }
    resourceExtensions.clear();
    if (schemaRegistry != null) {
      schemaRegistry.close();
    }
  }

  public KafkaSchemaRegistry schemaRegistry() {
    return schemaRegistry;
  }

  public List<SchemaRegistryResourceExtension> resourceExtensions() {
    return resourceExtensions;
  }

  /**
   * Runs the server with the properties file given as the only argument until the process is
   * stopped.
   */
  public static void main(String[] args) throws Exception {
    if (args.length != 1) {
      System.err.println("Usage: SchemaRegistryRestApplication <properties file>");
      System.exit(1);
    }
    Properties props = new Properties();
    try (InputStream in = new FileInputStream(args[0])) {
      props.load(in);
    }
    SchemaRegistryRestApplication app = new SchemaRegistryRestApplication(props);
    app.start();
    Runtime.getRuntime().addShutdownHook(new Thread(() -> {
      try {
        app.stop();
      } catch (Exception e) {
        e.printStackTrace();
      }
    }));
    app.server.join();
  }
}
