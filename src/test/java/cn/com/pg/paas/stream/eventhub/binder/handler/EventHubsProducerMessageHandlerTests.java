/*
 * Drives EventHubsProducerMessageHandler with a spied provisioner whose getEventHubClient is
 * stubbed to return a mock client that records each EventData it is given. The tests check that
 * byte[] payloads are sent as they are, Strings as UTF-8 and a Map as JSON, and that every header,
 * the generated id included, becomes a string property. Without the stub, and with no producer
 * connection string configured, the provisioner supplies no client and handling a message does not
 * throw.
 */
package cn.com.pg.paas.stream.eventhub.binder.handler;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.doReturn;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.spy;
import static org.mockito.Mockito.when;

import cn.com.pg.paas.stream.eventhub.binder.properties.EventHubConfigProperties;
import cn.com.pg.paas.stream.eventhub.binder.properties.EventHubsExtendedBindingProperties;
import cn.com.pg.paas.stream.eventhub.binder.provisioning.EventHubsProducerDestination;
import cn.com.pg.paas.stream.eventhub.binder.provisioning.EventHubsStreamProvisioner;

import com.microsoft.azure.eventhubs.EventData;
import com.microsoft.azure.eventhubs.EventHubClient;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import org.junit.Test;
import org.springframework.integration.support.MessageBuilder;
import org.springframework.messaging.Message;

public class EventHubsProducerMessageHandlerTests {
	private final List<EventData> sent = new ArrayList<>();
	/**
	 * Built with empty config properties, so no connection strings are set.
	 */
	private final EventHubsStreamProvisioner provisioner = spy(new EventHubsStreamProvisioner("handler",
			new EventHubConfigProperties(), new EventHubsExtendedBindingProperties(), null));
	/**
	 * The destination comes from the provisioner itself for hub "hub", the name that send stubs
	 * below.
	 */
	private final EventHubsProducerMessageHandler handler = new EventHubsProducerMessageHandler(
			(EventHubsProducerDestination) provisioner.provisionProducerDestination("hub", null), provisioner);

	/**
	 * Stubs a fresh mock client on each call, then returns the newest recorded EventData;
	 * completedFuture(null) makes each send finish at once.
	 */
	private EventData send(Message<?> message) {
		EventHubClient client = mock(EventHubClient.class);
		when(client.send(any(EventData.class))).then(invocation -> {
			sent.add(invocation.getArgument(0));
			return CompletableFuture.completedFuture(null);
		});
		// doReturn is used rather than when(...) so that stubbing does not call the real
		// getEventHubClient on the spy.
		doReturn(client).when(provisioner).getEventHubClient("hub");
		handler.handleMessage(message);
		return sent.get(sent.size() - 1);
	}

	@Test
	public void payloadIsSentAsBytesUtf8OrJson() {
		byte[] bytes = { 1, 2, 3 };
		assertArrayEquals(bytes, send(MessageBuilder.withPayload(bytes).build()).getBytes());
		assertArrayEquals("grüße".getBytes(StandardCharsets.UTF_8),
				send(MessageBuilder.withPayload("grüße").build()).getBytes());
		// A Map payload is serialized to JSON, here {"a":1}.
		assertEquals("{\"a\":1}", new String(send(MessageBuilder.withPayload(Collections.singletonMap("a", 1)).build())
				.getBytes(), StandardCharsets.UTF_8));
	}

	@Test
	public void everyHeaderBecomesAnEventProperty() {
		Message<String> message = MessageBuilder.withPayload("x").setHeader("custom", 7).build();
		EventData eventData = send(message);
		// Header values are turned into strings, so the Integer 7 becomes "7".
		assertEquals("7", eventData.getProperties().get("custom"));
		assertEquals(message.getHeaders().getId().toString(), eventData.getProperties().get("id"));
	}

	@Test
	public void messageIsDroppedWithoutProducerConnectionString() {
		// No stub is installed here, and JUnit 4 creates a new test instance for each method, so
		// no earlier stub carries over.
		handler.handleMessage(MessageBuilder.withPayload("x").build());
		assertNull(provisioner.getEventHubClient("hub"));
	}
}
