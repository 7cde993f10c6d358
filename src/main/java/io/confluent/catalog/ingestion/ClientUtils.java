/*
 * Gives static Kafka client helpers: a producer property builder, plus topic create and
 * delete-then-recreate calls. Each topic call opens its own Admin from the given properties and
 * closes it on return. Both topic calls share create(), which blocks on the broker's answer.
 */
package io.confluent.catalog.ingestion;

import java.util.Collections;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ExecutionException;
import java.util.stream.Collectors;

import org.apache.kafka.clients.admin.Admin;
import org.apache.kafka.clients.admin.ConfigEntry;
import org.apache.kafka.clients.admin.NewTopic;
import org.apache.kafka.clients.producer.ProducerConfig;
import org.apache.kafka.common.config.ConfigResource;
import org.apache.kafka.common.errors.TopicExistsException;
import org.apache.kafka.common.errors.UnknownTopicOrPartitionException;
import org.apache.kafka.common.serialization.Serializer;

/**
 * Kafka client helpers for the event producers and the tests.
 */
public class ClientUtils {

  /**
   * Time allowed for a deleted topic to disappear before it can be created again.
   */
  private static final long RECREATE_TIMEOUT_MS = 30_000L;

  /**
   * Producer settings for the given brokers and serializer classes. The additional properties are
   * applied last, so they may override these.
   */
  public static Properties producerConfig(String bootstrapServers,
                                          Class<? extends Serializer> keySerializer,
                                          Class<? extends Serializer> valueSerializer,
                                          Properties additional) {
    Properties props = new Properties();
    props.put(ProducerConfig.BOOTSTRAP_SERVERS_CONFIG, bootstrapServers);
    // Serializer classes are stored as Class objects, which the producer accepts as readily as
    // class names.
    props.put(ProducerConfig.KEY_SERIALIZER_CLASS_CONFIG, keySerializer);
    props.put(ProducerConfig.VALUE_SERIALIZER_CLASS_CONFIG, valueSerializer);
    props.putAll(additional);
    return props;
  }

  /**
   * Creates the topic with the brokers in props. A topic that already exists is left as it is.
   */
  public static void createTopic(String topic, int numPartitions, short replicationFactor,
                                 Properties props)
      throws ExecutionException, InterruptedException {
    try (Admin admin = Admin.create(props)) {
      // The Admin is closed by try-with-resources before the catch below runs.
      create(admin, topic, numPartitions, replicationFactor, Collections.emptyMap());
    } catch (ExecutionException e) {
      // Only "already exists" is ignored; the partition count and replication of the existing
      // topic are not checked.
      if (!(e.getCause() instanceof TopicExistsException)) {
        throw e;
      }
    }
  }

  /**
   * Deletes the topic, if it exists, and creates it again empty with the settings it had (such as
   * its cleanup policy). The brokers remove a deleted topic asynchronously, so creation is retried
   * while the old one is still there.
   */
  public static void deleteAndRecreateTopic(String topic, int numPartitions,
                                            short replicationFactor, Properties props)
      throws ExecutionException, InterruptedException {
    try (Admin admin = Admin.create(props)) {
      Map<String, String> configs = Collections.emptyMap();
      try {
        ConfigResource resource = new ConfigResource(ConfigResource.Type.TOPIC, topic);
        // Only DYNAMIC_TOPIC_CONFIG entries are kept, the ones set on this topic, so broker
        // defaults are not copied as fixed settings onto the new topic.
        configs = admin.describeConfigs(Collections.singleton(resource)).all().get()
            .get(resource).entries().stream()
            .filter(e -> e.source() == ConfigEntry.ConfigSource.DYNAMIC_TOPIC_CONFIG)
            .collect(Collectors.toMap(ConfigEntry::name, ConfigEntry::value));
        // Deleted only after its settings have been read, since they cannot be described
        // afterwards.
        admin.deleteTopics(Collections.singleton(topic)).all().get();
      } catch (ExecutionException e) {
        // An unknown topic leaves configs empty, so the new topic gets default settings; in that
        // case deletion is not attempted.
        if (!(e.getCause() instanceof UnknownTopicOrPartitionException)) {
          throw e;
        }
      }
      // Retries every 100 ms, so at most about 300 attempts fit in 30 s. A TopicExistsException
      // after the deadline, or any other failure, is rethrown.
      long deadline = System.currentTimeMillis() + RECREATE_TIMEOUT_MS;
      while (true) {
        try {
          create(admin, topic, numPartitions, replicationFactor, configs);
          return;
        } catch (ExecutionException e) {
          if (!(e.getCause() instanceof TopicExistsException)
              || System.currentTimeMillis() > deadline) {
            throw e;
          }
          Thread.sleep(100);
        }
      }
    }
  }

  private static void create(Admin admin, String topic, int numPartitions,
                             short replicationFactor, Map<String, String> configs)
      throws ExecutionException, InterruptedException {
    // all().get() blocks until the broker answers; a broker error surfaces as ExecutionException
    // with the Kafka error as its cause.
    admin.createTopics(Collections.singleton(
        new NewTopic(topic, numPartitions, replicationFactor).configs(configs))).all().get();
  }
}
