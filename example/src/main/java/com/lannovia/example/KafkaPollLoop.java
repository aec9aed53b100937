package com.lannovia.example;

import java.time.Duration;
import java.util.List;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.common.errors.WakeupException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Polls the consumer bean on its own thread, so that each record received is traced.
 */
@Component
public class KafkaPollLoop {

	public static final String TOPIC = "example-tx";

	@Autowired
	private KafkaConsumer<String, String> kafkaConsumer;

	private final Thread thread = new Thread(this::poll, "kafka-poll");

	@PostConstruct
	private void start() {
		thread.start();
	}

	private void poll() {
		try {
			kafkaConsumer.subscribe(List.of(TOPIC));
			while (true) {
				kafkaConsumer.poll(Duration.ofMillis(500));
			}
		} catch (WakeupException e) {
			// stop() woke the consumer up.
		}
	}

	/**
	 * Runs before Spring closes the consumer, which must not be in use by the poll thread then.
	 */
	@PreDestroy
	private void stop() throws InterruptedException {
		kafkaConsumer.wakeup();
		thread.join();
	}
}
