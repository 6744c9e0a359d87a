/*
 * Outbound handler that publishes each Spring message as one Event Hubs event. On each call it
 * looks up the EventHubClient for the destination name from the provisioner, and turns the payload
 * into bytes. It then copies every header into the event's properties as a string and sends the
 * event asynchronously. Send failures are logged, not rethrown, so the caller cannot see whether
 * delivery succeeded.
 */
package cn.com.pg.paas.stream.eventhub.binder.handler;

import cn.com.pg.paas.stream.eventhub.binder.provisioning.EventHubsProducerDestination;
import cn.com.pg.paas.stream.eventhub.binder.provisioning.EventHubsStreamProvisioner;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.microsoft.azure.eventhubs.EventData;
import com.microsoft.azure.eventhubs.EventHubClient;

import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.springframework.integration.handler.AbstractMessageProducingHandler;
import org.springframework.messaging.Message;

public class EventHubsProducerMessageHandler extends AbstractMessageProducingHandler {
	/**
	 * Used only for payloads that are neither byte arrays nor strings.
	 */
	private ObjectMapper objectMapper = new ObjectMapper();
	private EventHubsProducerDestination producerDestination;
	private EventHubsStreamProvisioner eventHubsStreamProvisioner;

	public EventHubsProducerMessageHandler(EventHubsProducerDestination producerDestination,
			EventHubsStreamProvisioner eventHubsStreamProvisioner) {
		this.producerDestination = producerDestination;
		this.eventHubsStreamProvisioner = eventHubsStreamProvisioner;
	}

	@Override
	protected void handleMessageInternal(Message<?> message) throws Exception {
		// Looked up on every message, not cached. If there is no client, the message is dropped
		// with only an info log.
		EventHubClient eventHubClient = eventHubsStreamProvisioner.getEventHubClient(producerDestination.getName());
		if (eventHubClient == null) {
			logger.info("eventHubClient is null");
			return;
		}
		Object payload = message.getPayload();
		logger.debug("payload:" + payload.toString());
		byte[] bytesData;
		// Byte arrays are sent as they are, and strings as UTF-8. Anything else is written as JSON
		// by Jackson, so a Map payload holding a=1 becomes the bytes of {"a":1}.
		if (payload instanceof byte[]) {
			bytesData = (byte[])payload;
		} else if (payload instanceof String) {
			bytesData = payload.toString().getBytes(StandardCharsets.UTF_8);
		}else {
			String payloadStr = objectMapper.writeValueAsString(payload);
			logger.debug("payload as json string:"+payloadStr);
			bytesData = payloadStr.getBytes(StandardCharsets.UTF_8);
		}

		logger.debug("payload after getBytes: " + new String(bytesData,StandardCharsets.UTF_8));
		EventData eventData = EventData.create(bytesData);

		// Every header, including framework headers such as id and timestamp, becomes a string
		// property on the event.
		for (Map.Entry<String, Object> entry : message.getHeaders().entrySet()) {
			eventData.getProperties().put(entry.getKey(), entry.getValue().toString());
		}

		logger.debug("Send message:" + message.toString());

		try {
			// Sent asynchronously; failures are only logged by the callback
			eventHubClient.send(eventData).exceptionally(ex -> {
				logger.error("eventHubClient Internal exception ", ex);
				return null;
			});
		} catch (Exception e) {
			logger.error("eventHubClient send exception ", e);
		}
		logger.debug("Send finish");

	}

}
