/*
 * Wraps a binding's destination name as the consumer destination the provisioner returns, created
 * only in this package through the constructor.
 */
package cn.com.pg.paas.stream.eventhub.binder.provisioning;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.cloud.stream.provisioning.ConsumerDestination;

public final class EventHubsConsumerDestination implements ConsumerDestination {

	private static final Logger log = LoggerFactory.getLogger(EventHubsConsumerDestination.class);
	private final String destination;

	EventHubsConsumerDestination(String destination) {
		this.destination = destination;
	}

	public String getName() {
		return destination;
	}
}
