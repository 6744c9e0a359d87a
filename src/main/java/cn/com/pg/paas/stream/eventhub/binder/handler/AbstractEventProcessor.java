/*
 * Base event processor for the Event Hubs EventProcessorHost. For each received event it builds a
 * Spring message and passes it to the subclass's sendMessage. It then checkpoints that event. The
 * message headers merge the event's application properties with its system properties, and the
 * lifecycle callbacks only log.
 */
package cn.com.pg.paas.stream.eventhub.binder.handler;

import com.microsoft.azure.eventhubs.EventData;
import com.microsoft.azure.eventprocessorhost.CloseReason;
import com.microsoft.azure.eventprocessorhost.IEventProcessor;
import com.microsoft.azure.eventprocessorhost.PartitionContext;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.integration.support.MessageBuilder;
import org.springframework.messaging.Message;

public abstract class AbstractEventProcessor implements IEventProcessor {
	private static final Logger log = LoggerFactory.getLogger(AbstractEventProcessor.class);

	@Override
	public void onOpen(PartitionContext context) {
		log.info("AbstractEventProcessor onOpen PartitionId:{},EventHubPath:{},ConsumerGroup:{}",
				context.getPartitionId(), context.getEventHubPath(), context.getConsumerGroupName());
	}

	@Override
	public void onClose(PartitionContext context, CloseReason reason) {
		log.info("AbstractEventProcessor onClose:{}", reason);
	}

	@Override
	public void onEvents(PartitionContext context, Iterable<EventData> events) throws Exception {
		// Events are handled one at a time, in order. The checkpoint comes only after sendMessage
		// returns, so an event whose send throws is never checkpointed. The rethrow also leaves
		// the rest of the batch unprocessed.
		for (EventData data : events) {
			try {
				Message<byte[]> message = MessageBuilder.withPayload(data.getBytes())
						.copyHeaders(combineHeaders(context, data)).build();
				sendMessage(message);

				log.info("Partition " + context.getPartitionId() + " checkpointing at "
						+ data.getSystemProperties().getOffset() + "," + data.getSystemProperties().getSequenceNumber());
				// get() blocks until the checkpoint completes, so the next event is not sent
				// before this one's offset is stored. A checkpoint failure surfaces here as an
				// exception.
				context.checkpoint(data).get();
			} catch (Exception e) {
				e.printStackTrace();
				log.error("onEvents exception",e);
				throw e;
			}
		}
	}

	private Map<String, Object> combineHeaders(PartitionContext context, EventData data) {
		// System properties are added after the application properties, so on a key clash the
		// system value wins.
		Map<String, Object> headersMap = new HashMap<>(data.getProperties());
		headersMap.putAll(data.getSystemProperties());
		return headersMap;
	}

	/**
	 * Called once per event from onEvents, and any exception it throws stops checkpointing for
	 * that event.
	 */
	protected abstract void sendMessage(Message<?> message);

	@Override
	public void onError(PartitionContext context, Throwable error) {
		log.error("AbstractEventProcessor onError", error);
	}
}
