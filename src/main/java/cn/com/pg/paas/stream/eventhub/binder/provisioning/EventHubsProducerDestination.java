/*
 * Wraps a binding's destination name as the producer destination the provisioner returns.
 */
package cn.com.pg.paas.stream.eventhub.binder.provisioning;

import org.springframework.cloud.stream.provisioning.ProducerDestination;

public final class EventHubsProducerDestination implements ProducerDestination {
	private final String destination;

	EventHubsProducerDestination(String destination) {
		this.destination = destination;
	}

	public String getName() {
		return destination;
	}

	@Override
	public String getNameForPartition(int idx) {
		// Appends a dash and the index, so destination orders with index 2 gives orders-2.
		return destination + "-" + idx;
	}
}
