/*
 * Checks that when sendMessage throws for the first event of a batch, onEvents lets the exception
 * reach its caller, does not attempt the second event and never checkpoints.
 */
package cn.com.pg.paas.stream.eventhub.binder.handler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.microsoft.azure.eventhubs.EventData;
import com.microsoft.azure.eventprocessorhost.PartitionContext;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.springframework.messaging.Message;
import org.springframework.messaging.MessagingException;

public class AbstractEventProcessorTests {

	/**
	 * Mocks an event with a one-byte body and system properties whose sequence number and offset
	 * string both equal the given number, so the processor can read a position.
	 */
	private EventData event(long sequenceNumber) {
		EventData data = mock(EventData.class);
		when(data.getBytes()).thenReturn(new byte[] { 1 });
		when(data.getSystemProperties()).thenReturn(
				new EventData.SystemProperties(sequenceNumber, Instant.now(), String.valueOf(sequenceNumber), null));
		return data;
	}

	@Test
	public void failedDeliveryIsNotCheckpointedAndStopsTheBatch() {
		PartitionContext context = mock(PartitionContext.class);
		List<Message<?>> sent = new ArrayList<>();
		// Every delivery fails, so of the two events only the first should be attempted.
		AbstractEventProcessor processor = new AbstractEventProcessor() {
			@Override
			protected void sendMessage(Message<?> message) {
				sent.add(message);
				throw new MessagingException(message, "listener failed");
			}
		};
		try {
			processor.onEvents(context, Arrays.asList(event(0), event(1)));
			// fail throws an AssertionError, which is not an Exception, so the catch below does
			// not swallow it.
			fail("the failure did not reach the host");
		} catch (Exception e) {
			// The caught exception carries the listener's text, so it is the same failure or one
			// wrapping its message.
			assertEquals("listener failed", e.getMessage());
		}
		assertEquals(1, sent.size());
		verify(context, never()).checkpoint(any(EventData.class));
	}
}
