/*
 * Starts the example service and declares the client beans that its controller and poll loop use.
 * These are a RestTemplate and a string-keyed Kafka producer and consumer that share one bootstrap
 * address.
 */
package com.lannovia.example;

import java.util.Map;

import org.apache.kafka.clients.consumer.ConsumerConfig;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerConfig;
import org.apache.kafka.common.serialization.StringDeserializer;
import org.apache.kafka.common.serialization.StringSerializer;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.Bean;
import org.springframework.web.client.RestTemplate;

/**
 * Loads the library by scanning com.lannovia and holds the beans its aspects act on.
 */
@SpringBootApplication(scanBasePackages = "com.lannovia")
public class ExampleApplication {

	@Value("${example.kafka.bootstrap-servers:127.0.0.1:9092}")
	private String bootstrapServers;

	public static void main(String[] args) {
		SpringApplication.run(ExampleApplication.class, args);
	}

	@Bean
	public RestTemplate restTemplate() {
		return new RestTemplate();
	}

	@Bean
	public KafkaProducer<String, String> kafkaProducer() {
		// Keys and values are plain strings. Only the bootstrap address is set, and every other
		// setting keeps the client default.
		return new KafkaProducer<>(Map.of(ProducerConfig.BOOTSTRAP_SERVERS_CONFIG, bootstrapServers),
				new StringSerializer(), new StringSerializer());
	}

	@Bean
	public KafkaConsumer<String, String> kafkaConsumer() {
		// Uses the group "example" with earliest offset reset, so a consumer with no committed
		// offset starts at the beginning of the topic and also sees records sent before it
		// subscribed.
		return new KafkaConsumer<>(Map.of(ConsumerConfig.BOOTSTRAP_SERVERS_CONFIG, bootstrapServers,
				ConsumerConfig.GROUP_ID_CONFIG, "example", ConsumerConfig.AUTO_OFFSET_RESET_CONFIG, "earliest"),
				new StringDeserializer(), new StringDeserializer());
	}
}
