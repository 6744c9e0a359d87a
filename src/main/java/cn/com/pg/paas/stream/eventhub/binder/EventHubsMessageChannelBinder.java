/*
 * Connects Spring Cloud Stream message channels to Azure Event Hubs. The base binder first asks
 * the shared EventHubsStreamProvisioner to provision each destination, and then calls the two
 * create methods here. Those methods cast the destinations to the Event Hubs-specific types, so
 * the provisioner must return EventHubsProducerDestination and EventHubsConsumerDestination
 * instances. Both handlers get that same provisioner, which supplies the clients and processor
 * hosts. Per-channel extended properties are looked up in the injected
 * EventHubsExtendedBindingProperties.
 */
package cn.com.pg.paas.stream.eventhub.binder;

import cn.com.pg.paas.stream.eventhub.binder.handler.EventHubsConsumerMessageHandler;
import cn.com.pg.paas.stream.eventhub.binder.handler.EventHubsProducerMessageHandler;
import cn.com.pg.paas.stream.eventhub.binder.properties.EventHubsConsumerProperties;
import cn.com.pg.paas.stream.eventhub.binder.properties.EventHubsExtendedBindingProperties;
import cn.com.pg.paas.stream.eventhub.binder.properties.EventHubsProducerProperties;
import cn.com.pg.paas.stream.eventhub.binder.provisioning.EventHubsConsumerDestination;
import cn.com.pg.paas.stream.eventhub.binder.provisioning.EventHubsProducerDestination;
import cn.com.pg.paas.stream.eventhub.binder.provisioning.EventHubsStreamProvisioner;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.cloud.stream.binder.AbstractMessageChannelBinder;
import org.springframework.cloud.stream.binder.BinderSpecificPropertiesProvider;
import org.springframework.cloud.stream.binder.ExtendedConsumerProperties;
import org.springframework.cloud.stream.binder.ExtendedProducerProperties;
import org.springframework.cloud.stream.binder.ExtendedPropertiesBinder;
import org.springframework.cloud.stream.provisioning.ConsumerDestination;
import org.springframework.cloud.stream.provisioning.ProducerDestination;
import org.springframework.cloud.stream.provisioning.ProvisioningProvider;
import org.springframework.integration.core.MessageProducer;
import org.springframework.messaging.MessageChannel;
import org.springframework.messaging.MessageHandler;

/**
 * The third type parameter is the generic provisioning provider type, but the concrete
 * EventHubsStreamProvisioner is also kept in a field so it can be passed to the handlers.
 */
public class EventHubsMessageChannelBinder extends AbstractMessageChannelBinder<ExtendedConsumerProperties<EventHubsConsumerProperties>, ExtendedProducerProperties<EventHubsProducerProperties>, ProvisioningProvider<ExtendedConsumerProperties<EventHubsConsumerProperties>, ExtendedProducerProperties<EventHubsProducerProperties>>>
		implements ExtendedPropertiesBinder<MessageChannel, EventHubsConsumerProperties, EventHubsProducerProperties> {
	private static final Logger log = LoggerFactory.getLogger(EventHubsMessageChannelBinder.class);
	/**
	 * Source of the per-channel consumer and producer extended properties returned by the two
	 * getExtended methods.
	 */
	private EventHubsExtendedBindingProperties extendedBindingProperties;
	/**
	 * The same instance given to the base class, shared with every handler this binder creates.
	 */
	private EventHubsStreamProvisioner eventHubsStreamProvisioner;

	public EventHubsMessageChannelBinder(EventHubsStreamProvisioner eventHubsStreamProvisioner,
			EventHubsExtendedBindingProperties extendedBindingProperties) {
		// Passes an empty array of headers to embed, and hands the provisioner to the base class
		// so that it can provision destinations before the create methods are called.
		super(new String[] {}, eventHubsStreamProvisioner);
		this.extendedBindingProperties = extendedBindingProperties;
		this.eventHubsStreamProvisioner = eventHubsStreamProvisioner;
	}

	@Override
	protected MessageHandler createProducerMessageHandler(ProducerDestination producerDestination,
			ExtendedProducerProperties<EventHubsProducerProperties> producerProperties, MessageChannel errorChannel)
			throws Exception {
		log.info("init EventHubsProducerMessageHandler ，producerDestination:{}",producerDestination.toString());
		// The cast throws ClassCastException if the provisioner produced a different
		// ProducerDestination type.
		EventHubsProducerMessageHandler eventHubsMessageHandler = new EventHubsProducerMessageHandler(
				(EventHubsProducerDestination) producerDestination, eventHubsStreamProvisioner);
		// The bean factory and application context must be set here, on a handler created with new
		// rather than as a container bean, before the base class initializes and starts it.
		eventHubsMessageHandler.setBeanFactory(this.getBeanFactory());
		eventHubsMessageHandler.setApplicationContext(getApplicationContext());
		return eventHubsMessageHandler;
	}

	@Override
	protected MessageProducer createConsumerEndpoint(ConsumerDestination destination, String group,
			ExtendedConsumerProperties<EventHubsConsumerProperties> properties) throws Exception {
		log.info("ConsumerDestination:{}",destination);
		log.debug("init EventHubsConsumerMessageHandler! ");
		// As on the producer side, this cast relies on the provisioner having created an
		// EventHubsConsumerDestination.
		EventHubsConsumerDestination eventHubsConsumerDestination = (EventHubsConsumerDestination) destination;
		// The endpoint registers its event processor in onInit, not here, so building it does not
		// yet start receiving.
		EventHubsConsumerMessageHandler eventHubsConsumerMessageHandler = new EventHubsConsumerMessageHandler(
				eventHubsConsumerDestination, eventHubsStreamProvisioner);
		eventHubsConsumerMessageHandler.setApplicationContext(getApplicationContext());
		return eventHubsConsumerMessageHandler;
	}

	@Override
	public EventHubsConsumerProperties getExtendedConsumerProperties(String channelName) {
		// Delegates directly, so whatever the properties object returns for an unconfigured
		// channel name is what the binder sees.
		return extendedBindingProperties.getExtendedConsumerProperties(channelName);
	}
	
	@Override
	public EventHubsProducerProperties getExtendedProducerProperties(String channelName) {
		return extendedBindingProperties.getExtendedProducerProperties(channelName);
	}

	@Override
	public String getDefaultsPrefix() {
		return null;
	}

	@Override
	public Class<? extends BinderSpecificPropertiesProvider> getExtendedPropertiesEntryClass() {
		return null;
	}
	
}
