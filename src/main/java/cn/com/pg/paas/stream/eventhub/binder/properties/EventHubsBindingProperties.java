/*
 * Holds one binding's Event Hubs settings as a consumer part and a producer part, each created
 * with its defaults, so a binding that sets neither still yields usable objects.
 */
package cn.com.pg.paas.stream.eventhub.binder.properties;

public class EventHubsBindingProperties {

	private EventHubsConsumerProperties consumer = new EventHubsConsumerProperties();
	private EventHubsProducerProperties producer = new EventHubsProducerProperties();

	public EventHubsConsumerProperties getConsumer() {
		return consumer;
	}

	public void setConsumer(EventHubsConsumerProperties consumer) {
		this.consumer = consumer;
	}

	public EventHubsProducerProperties getProducer() {
		return producer;
	}

	public void setProducer(EventHubsProducerProperties producer) {
		this.producer = producer;
	}
}
