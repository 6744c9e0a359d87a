/*
 * Runs a Spring Boot application with the standard Source and Sink bindings. After start-up, run
 * sends each non-option argument as a String payload on the output channel. Incoming messages
 * reach receive as byte payloads, which are decoded as UTF-8 and logged with their headers.
 */
package cn.com.pg.paas.stream.eventhub.binder.example;

import java.nio.charset.StandardCharsets;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.ApplicationArguments;
import org.springframework.boot.ApplicationRunner;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.cloud.stream.annotation.EnableBinding;
import org.springframework.cloud.stream.annotation.StreamListener;
import org.springframework.cloud.stream.messaging.Sink;
import org.springframework.cloud.stream.messaging.Source;
import org.springframework.integration.support.MessageBuilder;
import org.springframework.messaging.Message;

/**
 * An application that uses the binder: sends each program argument on output and logs what arrives on input.
 */
@SpringBootApplication
@EnableBinding({ Source.class, Sink.class })
public class EventHubsExampleApplication implements ApplicationRunner {
	private static final Logger log = LoggerFactory.getLogger(EventHubsExampleApplication.class);

	// The output channel of this Source is bound by the binder, so sends on it go to the producer
	// side.
	@Autowired
	private Source source;

	public static void main(String[] args) {
		SpringApplication.run(EventHubsExampleApplication.class, args);
	}

	@Override
	public void run(ApplicationArguments args) {
		// Only non-option arguments are sent, so something like --name=value is left to Spring;
		// with no arguments nothing is sent.
		for (String word : args.getNonOptionArgs()) {
			source.output().send(MessageBuilder.withPayload(word).build());
			log.info("sent {}", word);
		}
	}

	@StreamListener(Sink.INPUT)
	public void receive(Message<byte[]> message) {
		// The payload arrives as bytes even when a String was sent, so it is decoded as UTF-8
		// before logging.
		log.info("received {} with headers {}", new String(message.getPayload(), StandardCharsets.UTF_8),
				message.getHeaders());
	}
}
