package com.lannovia.stubs;

import org.springframework.kafka.test.EmbeddedKafkaBroker;

/**
 * A stand-in Kafka broker for running the example here: one broker (with its ZooKeeper) from
 * spring-kafka-test's EmbeddedKafkaBroker, on 127.0.0.1:9092 unless a port is given.
 */
public class KafkaBroker {

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 9092;
		EmbeddedKafkaBroker broker = new EmbeddedKafkaBroker(1).kafkaPorts(port)
				.brokerProperty("listeners", "PLAINTEXT://127.0.0.1:" + port);
		broker.afterPropertiesSet();
		System.out.println("Kafka broker on " + broker.getBrokersAsString());
		Thread.currentThread().join();
	}
}
