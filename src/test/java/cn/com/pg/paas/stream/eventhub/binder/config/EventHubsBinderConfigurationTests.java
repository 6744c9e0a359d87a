/*
 * Checks which name the provisioner records its application context under once
 * afterSingletonsInstantiated has run. A binder whose environment maps producerConnectionStr or
 * consumerConnectionStr to the configured producer or consumer string lends its name. When no
 * binder's value matches, the context is recorded as "Default" and the binder's own name stays
 * unregistered.
 */
package cn.com.pg.paas.stream.eventhub.binder.config;

import static cn.com.pg.paas.stream.eventhub.binder.provisioning.EventHubsStreamProvisioner.getBinderApplicationContexts;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import cn.com.pg.paas.stream.eventhub.binder.properties.EventHubConfigProperties;
import cn.com.pg.paas.stream.eventhub.binder.properties.EventHubsExtendedBindingProperties;
import cn.com.pg.paas.stream.eventhub.binder.properties.StreamConfigProperties;

import org.junit.Test;
import org.springframework.cloud.stream.config.BinderProperties;
import org.springframework.context.ApplicationContext;
import org.springframework.context.support.StaticApplicationContext;

public class EventHubsBinderConfigurationTests {

	@Test
	public void provisionerIsNamedAfterTheBinderHoldingAConnectionString() {
		assertSame(provision("byProducer", "producerConnectionStr", "producer"), getBinderApplicationContexts("byProducer"));
		assertSame(provision("byConsumer", "consumerConnectionStr", "consumer"), getBinderApplicationContexts("byConsumer"));
		// The key is right, but "elsewhere" equals neither configured string, so the context is
		// found under "Default" and not under "unmatched".
		assertSame(provision("unmatched", "producerConnectionStr", "elsewhere"), getBinderApplicationContexts("Default"));
		assertNull(getBinderApplicationContexts("unmatched"));
	}

	/**
	 * Builds one binder with a single environment entry and sets the producer string to "producer"
	 * and the consumer string to "consumer". It then runs the provider's post-singleton hook
	 * against a fresh context and returns that context for the identity checks.
	 */
	private static ApplicationContext provision(String binderName, String key, String value) {
		BinderProperties binder = new BinderProperties();
		binder.getEnvironment().put(key, value);
		StreamConfigProperties streamConfigProperties = new StreamConfigProperties();
		streamConfigProperties.getBinders().put(binderName, binder);
		EventHubConfigProperties eventHubConfigProperties = new EventHubConfigProperties();
		eventHubConfigProperties.setProducerConnectionStr("producer");
		eventHubConfigProperties.setConsumerConnectionStr("consumer");
		ApplicationContext context = new StaticApplicationContext();
		new EventHubsBinderConfiguration().provisioningProvider(streamConfigProperties,
				new EventHubsExtendedBindingProperties(), eventHubConfigProperties, context).afterSingletonsInstantiated();
		return context;
	}
}
