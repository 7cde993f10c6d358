/*
 * Creates a topic, then writes a collection of key/value records to it one at a time, in the
 * collection's iteration order. Both methods share the same steps: call ClientUtils.createTopic
 * with the caller's properties, open a producer that uses the given serdes, and wait on every send
 * before starting the next one. The second method also attaches a header map to each record.
 */
package io.confluent.catalog.ingestion;

import io.confluent.catalog.util.Pair;

import java.util.Collection;
import java.util.Map;
import java.util.Properties;

import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.common.serialization.Serde;
import org.apache.kafka.streams.KeyValue;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class KafkaUtils {

  private static final Logger log = LoggerFactory.getLogger(KafkaUtils.class);

  public static <K, V> void sendRecords(Properties props,
                                        String topic, int numPartitions, short replicationFactor,
                                        Serde<K> keySerde, Serde<V> valueSerde,
                                        Collection<KeyValue<K, V>> values) throws Exception {
    // The topic is created before the producer opens, so the first send goes to a topic that
    // exists with the requested partition count and replication factor.
    ClientUtils.createTopic(topic, numPartitions, replicationFactor, props);

    // produce all values
    try (
        KafkaProducer producer = new KafkaProducer(
            props, keySerde.serializer(), valueSerde.serializer())
    ) {
      for (KeyValue<K, V> value : values) {
        ProducerRecord<K, V> producerRecord = new ProducerRecord<>(
            topic,
            value.key,
            value.value
        );
        // Calling get() blocks until this send completes. A failure is thrown here and stops the
        // loop, and records sent earlier stay written.
        producer.send(producerRecord).get();
      }
      producer.flush();
    }
  }

  public static <K, V> void sendRecordsWithHeaders(Properties props,
                                                   String topic, int numPartitions, short replicationFactor,
                                                   Serde<K> keySerde, Serde<V> valueSerde,
                                                   Collection<Pair<KeyValue<K, V>, Map<String, byte[]>>> values) throws Exception {
    ClientUtils.createTopic(topic, numPartitions, replicationFactor, props);

    // produce all values
    try (
        KafkaProducer producer = new KafkaProducer(
            props, keySerde.serializer(), valueSerde.serializer())
    ) {
      for (Pair<KeyValue<K, V>, Map<String, byte[]>> value : values) {
        ProducerRecord<K, V> producerRecord = new ProducerRecord<>(
            topic,
            value.getKey().key,
            value.getKey().value
        );
        // Each map entry becomes one header on the record. An empty map gives a record with no
        // headers.
        for (Map.Entry<String, byte[]> entry : value.getValue().entrySet()) {
          producerRecord.headers().add(entry.getKey(), entry.getValue());
        }
        producer.send(producerRecord).get();
      }
      producer.flush();
    }
  }

}
