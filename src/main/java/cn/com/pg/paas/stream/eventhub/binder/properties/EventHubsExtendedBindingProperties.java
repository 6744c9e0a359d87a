/*
 * Binds the spring.cloud.stream.eventhubs.bindings map, keyed by binding name, and hands out the
 * consumer or producer settings for a given name.
 */
package cn.com.pg.paas.stream.eventhub.binder.properties;

import java.util.HashMap;
import java.util.Map;

import org.springframework.boot.context.properties.ConfigurationProperties;

@ConfigurationProperties("spring.cloud.stream.eventhubs")
public class EventHubsExtendedBindingProperties {

	private Map<String, EventHubsBindingProperties> bindings = new HashMap<>();

	public Map<String, EventHubsBindingProperties> getBindings() {
		return bindings;
	}

	public void setBindings(Map<String, EventHubsBindingProperties> bindings) {
		this.bindings = bindings;
	}

	public EventHubsConsumerProperties getExtendedConsumerProperties(String name) {
		// A name with no entry gets a new default object on every call, so its group is "$Default"
		// and edits to the result are not kept in the map.
		return bindings.getOrDefault(name, new EventHubsBindingProperties()).getConsumer();
	}

	public EventHubsProducerProperties getExtendedProducerProperties(String name) {
		return bindings.getOrDefault(name, new EventHubsBindingProperties()).getProducer();
	}
}
