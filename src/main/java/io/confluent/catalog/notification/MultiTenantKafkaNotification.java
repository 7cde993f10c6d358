/*
 * Implements the Atlas notification interface as a send-only Kafka producer for catalog events.
 * The constructor reads the topic and bootstrap servers from the schema registry's configuration;
 * the producer is created on the first send and shared by all later sends until close. Each batch
 * is turned into records, all records are handed to the producer, and only then does the call wait
 * for every acknowledgement.
 */
package io.confluent.catalog.notification;

import io.confluent.catalog.DataCatalogConfig;
import io.confluent.kafka.schemaregistry.rest.SchemaRegistryConfig;
import io.confluent.kafka.schemaregistry.storage.SchemaRegistry;
import io.confluent.rest.RestConfigException;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.atlas.notification.AbstractNotification;
import org.apache.atlas.notification.NotificationConsumer;
import org.apache.atlas.notification.NotificationException;
import org.apache.atlas.notification.NotificationInterface;
import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.Producer;
import org.apache.kafka.clients.producer.ProducerConfig;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.common.serialization.StringSerializer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Sends entity notifications to the catalog notifications topic. Each record is keyed by the
 * tenant of the notification's qualified name and carries it in a "tenant" header; the value is
 * the Atlas notification message JSON.
 */
@Singleton
public class MultiTenantKafkaNotification implements NotificationInterface {

  public static final Logger LOG = LoggerFactory.getLogger(MultiTenantKafkaNotification.class);

  public static final String TENANT_HEADER = "tenant";

  /**
   * Fixed at construction; every record, keyed or not, goes to this one topic.
   */
  private final String topic;
  private final Properties producerProps = new Properties();
  /**
   * Null until the first send and again after close; read and written only inside synchronized
   * methods.
   */
  private Producer<String, String> producer;

  @Inject
  public MultiTenantKafkaNotification(SchemaRegistry schemaRegistry) throws RestConfigException {
    DataCatalogConfig config = new DataCatalogConfig(schemaRegistry.config().originalProperties());
    this.topic = config.getCatalogNotificationsTopic();
    // The producer reaches the same Kafka cluster the schema registry uses for its own store.
    producerProps.put(ProducerConfig.BOOTSTRAP_SERVERS_CONFIG,
        config.getList(SchemaRegistryConfig.KAFKASTORE_BOOTSTRAP_SERVERS_CONFIG));
    producerProps.put(ProducerConfig.KEY_SERIALIZER_CLASS_CONFIG, StringSerializer.class);
    producerProps.put(ProducerConfig.VALUE_SERIALIZER_CLASS_CONFIG, StringSerializer.class);
  }

  @Override
  public void setCurrentUser(String user) {
    // No OP
  }

  @Override
  public <T> List<NotificationConsumer<T>> createConsumers(NotificationType notificationType,
      int consumerCount) {
    throw new UnsupportedOperationException("Notifications are only sent");
  }

  @Override
  public <T> void send(NotificationType notificationType, T... messages)
      throws NotificationException {
    send(notificationType, Arrays.asList(messages));
  }

  /**
   * Messages that are not NotificationContainers are sent without a key or tenant header.
   */
  @Override
  public <T> void send(NotificationType notificationType, List<T> messages)
      throws NotificationException {
    List<ProducerRecord> records = new ArrayList<>();
    for (T message : messages) {
      if (message instanceof NotificationContainer) {
        NotificationContainer container = (NotificationContainer) message;
        String tenant = container.getTenant();
        // With the tenant as the key, Kafka's default partitioner puts all of one tenant's
        // notifications on the same partition, which keeps their order per tenant.
        ProducerRecord<String, String> record = new ProducerRecord<>(topic, tenant,
            AbstractNotification.getMessageJson(container.getNotification()));
        // The tenant is also copied into a header as UTF-8 bytes, so consumers can read it without
        // looking at the key.
        record.headers().add(TENANT_HEADER, tenant.getBytes(StandardCharsets.UTF_8));
        records.add(record);
      } else {
        // No key: the producer spreads these records over partitions on its own, with no ordering
        // tie between them.
        records.add(new ProducerRecord<>(topic, AbstractNotification.getMessageJson(message)));
      }
    }
    sendInternalToProducer(getProducer(), records);
  }

  /**
   * Sends every record, then waits for each send to complete; the first failure is thrown.
   */
  public void sendInternalToProducer(Producer producer, List<ProducerRecord> records)
      throws NotificationException {
    // Sending everything before waiting lets the producer batch the records; waiting after each
    // send would push them out one at a time.
    List<Future> futures = new ArrayList<>();
    for (ProducerRecord record : records) {
      futures.add(producer.send(record));
    }
    try {
      for (Future future : futures) {
        // Stops at the first failed or interrupted future; records already handed to the producer
        // are not recalled.
        future.get();
      }
    } catch (InterruptedException | ExecutionException e) {
      LOG.error("Could not send notifications to topic {}", topic, e);
      throw new NotificationException(e);
    }
  }

  private synchronized Producer<String, String> getProducer() {
    if (producer == null) {
      producer = new KafkaProducer<>(producerProps);
    }
    return producer;
  }

  @Override
  public synchronized void close() {
    if (producer != null) {
      producer.close();
      // Cleared so a send after close builds a fresh producer instead of using the closed one.
      producer = null;
    }
  }
}
