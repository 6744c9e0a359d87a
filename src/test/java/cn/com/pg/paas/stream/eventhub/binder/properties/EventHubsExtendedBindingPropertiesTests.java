/*
 * Binds one property through Spring Boot's Binder and checks that the consumer group is read back
 * for its binding name, while an unconfigured name falls back to "$Default".
 */
package cn.com.pg.paas.stream.eventhub.binder.properties;

import static org.junit.Assert.assertEquals;

import java.util.Collections;

import org.junit.Test;
import org.springframework.boot.context.properties.bind.Binder;
import org.springframework.boot.context.properties.source.MapConfigurationPropertySource;

public class EventHubsExtendedBindingPropertiesTests {

	@Test
	public void consumerGroupIsBoundPerNameAndDefaultsElsewhere() {
		// The key bindings.orders.consumer.group binds to map key "orders" and its consumer's
		// group.
		EventHubsExtendedBindingProperties properties = new Binder(new MapConfigurationPropertySource(
				Collections.singletonMap("spring.cloud.stream.eventhubs.bindings.orders.consumer.group", "audit")))
						.bind("spring.cloud.stream.eventhubs", EventHubsExtendedBindingProperties.class).get();
		assertEquals("audit", properties.getExtendedConsumerProperties("orders").getGroup());
		assertEquals("$Default", properties.getExtendedConsumerProperties("payments").getGroup());
	}
}
