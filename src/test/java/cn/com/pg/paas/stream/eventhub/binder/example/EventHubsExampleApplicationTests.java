/*
 * Starts the whole example application and checks a round trip: a message sent on output must come
 * back on input with its payload, its custom header, and the x-opt-offset and
 * x-opt-sequence-number headers. A second test checks that a binder context holding the message
 * channel binder is registered under the name eventhub1.
 */
package cn.com.pg.paas.stream.eventhub.binder.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import cn.com.pg.paas.stream.eventhub.binder.EventHubsMessageChannelBinder;
import cn.com.pg.paas.stream.eventhub.binder.provisioning.EventHubsStreamProvisioner;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.cloud.stream.messaging.Sink;
import org.springframework.cloud.stream.messaging.Source;
import org.springframework.context.ApplicationContext;
import org.springframework.integration.channel.AbstractMessageChannel;
import org.springframework.integration.support.MessageBuilder;
import org.springframework.messaging.Message;
import org.springframework.messaging.MessageChannel;
import org.springframework.messaging.support.ChannelInterceptor;
import org.springframework.test.context.junit4.SpringRunner;

/**
 * The example application against the stubs that stubs/run starts.
 */
@RunWith(SpringRunner.class)
@SpringBootTest(classes = EventHubsExampleApplication.class)
public class EventHubsExampleApplicationTests {

	@Autowired
	private Source source;

	@Autowired
	private Sink sink;

	@Test
	public void sentMessageArrivesOnInputWithItsHeaderAndPosition() throws InterruptedException {
		// A blocking queue lets the test thread wait for a message that is added by whichever
		// thread delivers to input.
		BlockingQueue<Message<?>> received = new LinkedBlockingQueue<>();
		((AbstractMessageChannel) sink.input()).addInterceptor(new ChannelInterceptor() {
			@Override
			public Message<?> preSend(Message<?> message, MessageChannel channel) {
				received.add(message);
				return message;
			}
		});
		source.output().send(MessageBuilder.withPayload("ping").setHeader("custom", "abc").build());

		// the second partition is leased about 30 s after start
		Message<?> message = received.poll(90, TimeUnit.SECONDS);
		assertNotNull(message);
		// A String was sent but bytes arrive, so the payload is decoded as UTF-8 before comparing.
		assertEquals("ping", new String((byte[]) message.getPayload(), StandardCharsets.UTF_8));
		assertEquals("abc", message.getHeaders().get("custom"));
		assertTrue(message.getHeaders().containsKey("x-opt-offset"));
		assertTrue(message.getHeaders().containsKey("x-opt-sequence-number"));
	}

	@Test
	public void binderContextIsFoundByTheDeclaredBinderName() {
		// An unknown binder name yields null here, and the getBean call below would then throw.
		ApplicationContext binderContext = EventHubsStreamProvisioner.getBinderApplicationContexts("eventhub1");
		assertNotNull(binderContext.getBean(EventHubsMessageChannelBinder.class));
	}
}
