/*
 * Inbound endpoint that turns Event Hubs events into messages on this producer's output channel.
 * In onInit it gets the EventProcessorHost for the destination name from the provisioner and
 * registers a processor factory. Each partition processor the host creates forwards its converted
 * messages through this endpoint's sendMessage. destroy unregisters the processor, while doStop
 * leaves it registered.
 */
package cn.com.pg.paas.stream.eventhub.binder.handler;

import cn.com.pg.paas.stream.eventhub.binder.provisioning.EventHubsConsumerDestination;
import cn.com.pg.paas.stream.eventhub.binder.provisioning.EventHubsStreamProvisioner;

import com.microsoft.azure.eventprocessorhost.EventProcessorHost;
import com.microsoft.azure.eventprocessorhost.EventProcessorOptions;
import com.microsoft.azure.eventprocessorhost.IEventProcessor;
import com.microsoft.azure.eventprocessorhost.IEventProcessorFactory;
import com.microsoft.azure.eventprocessorhost.PartitionContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.integration.endpoint.MessageProducerSupport;
import org.springframework.integration.support.management.IntegrationManagedResource;
import org.springframework.jmx.export.annotation.ManagedResource;
import org.springframework.messaging.Message;

@ManagedResource
@IntegrationManagedResource
public class EventHubsConsumerMessageHandler extends MessageProducerSupport implements DisposableBean {
	private static final Logger log = LoggerFactory.getLogger(EventHubsConsumerMessageHandler.class);
	/**
	 * Set only in onInit, so it stays null until Spring initializes the endpoint, and also when
	 * the provisioner has no host for the destination.
	 */
	private EventProcessorHost eventProcessorHost;
	private EventHubsConsumerDestination eventHubsConsumerDestination;
	private EventHubsStreamProvisioner eventHubsStreamProvisioner;

	public EventHubsConsumerMessageHandler(EventHubsConsumerDestination eventHubsConsumerDestination,
			EventHubsStreamProvisioner eventHubsStreamProvisioner) {
		this.eventHubsConsumerDestination = eventHubsConsumerDestination;
		this.eventHubsStreamProvisioner = eventHubsStreamProvisioner;
	}

	@Override
	protected void onInit() {
		super.onInit();
		// Requires the application context to be set first, as the binder does, because
		// super.onInit prepares the endpoint before registration.
		this.eventProcessorHost = eventHubsStreamProvisioner.getEventProcessorHost(eventHubsConsumerDestination.getName());
		registerEvent(eventProcessorHost);
	}

	@Override
	public void destroy() {
		// The null check covers an endpoint that was never initialized or had no host.
		if (this.eventProcessorHost != null)
			this.eventProcessorHost.unregisterEventProcessor();
		log.debug("!!! destory ");

	}

	private void registerEvent(EventProcessorHost eventProcessorHost) {
		// With no host, nothing is registered and the endpoint never emits messages.
		if (eventProcessorHost != null) {
			EventProcessorOptions options = new EventProcessorOptions();
			options.setExceptionNotification(new ErrorNotificationHandler());
			eventProcessorHost.registerEventProcessorFactory(new MyEventProcessorFactory(), options);
		}
	}

	/**
	 * A non-static inner class, so each processor it creates can reach this endpoint's sendMessage
	 * and output channel.
	 */
	private class MyEventProcessorFactory implements IEventProcessorFactory<IEventProcessor> {
		@Override
		public IEventProcessor createEventProcessor(PartitionContext context) throws Exception {
			// A new processor is created for each partition the host assigns, but every processor
			// funnels into the same endpoint.
			return new AbstractEventProcessor() {
				// 当事件从EventHubs发送到此处理器时，将调用以下方法
				@Override
				protected void sendMessage(Message<?> message) {
					EventHubsConsumerMessageHandler.this.sendMessage(message);
				}
			};
		}
	}

	@Override
	protected void doStop() {
		log.debug("!!! doStop");

	}

}
