/*
 * Supplies the Event Hubs binder's destinations and lazily builds one Event Hubs client per
 * producer channel and one event processor host per consumer channel. It caches each by channel
 * name, using the shared connection properties and each channel's extended binding properties.
 * Getters build an entry on first request and reuse it afterwards. The refresh methods replace a
 * connection string and clear the matching cache, so the next getter call rebuilds from the new
 * value. Once all singletons exist, the instance registers its application context in a static map
 * under its binder name for static lookup.
 */
package cn.com.pg.paas.stream.eventhub.binder.provisioning;

import cn.com.pg.paas.stream.eventhub.binder.properties.EventHubConfigProperties;
import cn.com.pg.paas.stream.eventhub.binder.properties.EventHubsConsumerProperties;
import cn.com.pg.paas.stream.eventhub.binder.properties.EventHubsExtendedBindingProperties;
import cn.com.pg.paas.stream.eventhub.binder.properties.EventHubsProducerProperties;

import com.microsoft.azure.eventhubs.ConnectionStringBuilder;
import com.microsoft.azure.eventhubs.EventHubClient;
import com.microsoft.azure.eventhubs.EventHubException;
import com.microsoft.azure.eventprocessorhost.EventProcessorHost;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.SmartInitializingSingleton;
import org.springframework.cloud.stream.binder.ExtendedConsumerProperties;
import org.springframework.cloud.stream.binder.ExtendedProducerProperties;
import org.springframework.cloud.stream.provisioning.ConsumerDestination;
import org.springframework.cloud.stream.provisioning.ProducerDestination;
import org.springframework.cloud.stream.provisioning.ProvisioningException;
import org.springframework.cloud.stream.provisioning.ProvisioningProvider;
import org.springframework.context.ApplicationContext;

/**
 * Azure EventHub信息配置类
 */
public class EventHubsStreamProvisioner implements
		ProvisioningProvider<ExtendedConsumerProperties<EventHubsConsumerProperties>,
		ExtendedProducerProperties<EventHubsProducerProperties>>, SmartInitializingSingleton {

	private static final Logger log = LoggerFactory.getLogger(EventHubsStreamProvisioner.class);
	private static final String SPRINGCLOUDBUS_CHANNEL_NAME = "springCloudBus";

	//channel -> EventHubClient 映射map
	private final Map<String, EventHubClient> ehClientMap = new ConcurrentHashMap<>();

	//channel -> EventProcessorHost 映射map
	private final Map<String, EventProcessorHost> epClientMap = new ConcurrentHashMap<>();
	/**
	 * Shared and mutated: both refresh methods write new connection strings into this object.
	 */
	private EventHubConfigProperties eventHubConfigProperties;
	private EventHubsExtendedBindingProperties eventHubsExtendedBindingProperties;
	private final String binderName;
	private final ApplicationContext applicationContext;
	//Map<binderName,ApplicationContext>
	private static final Map<String,ApplicationContext> binderApplicationContexts = new HashMap<>();

	public EventHubsStreamProvisioner(String bindername,
			EventHubConfigProperties eventHubConfigProperties,
	        EventHubsExtendedBindingProperties eventHubsExtendedBindingProperties,
			ApplicationContext applicationContext) {
		this.eventHubsExtendedBindingProperties = eventHubsExtendedBindingProperties;
		this.eventHubConfigProperties = eventHubConfigProperties;
		this.applicationContext = applicationContext;
		this.binderName = bindername;
	}


	/**
	 * If the producer string is blank or creation fails, nothing is stored, null is returned, and
	 * the next call tries again.
	 */
	public EventHubClient getEventHubClient(String destination) {
		if (!ehClientMap.containsKey(destination)) {
			createEventHubsClient(destination, this.eventHubConfigProperties.getProducerConnectionStr());
		}
		return ehClientMap.get(destination);
	}

	/**
	 * Same lazy pattern for consumers; a blank consumer string stores nothing, so null comes back.
	 */
	public EventProcessorHost getEventProcessorHost(String destination) {
		if (!epClientMap.containsKey(destination)) {
			createEventProcessorHost(destination, this.eventHubConfigProperties.getConsumerConnectionStr());
		}
		return epClientMap.get(destination);
	}

	private void createEventProcessorHost(String channelName, String consumerConnectionStr) {
		// The consumer group is read from this channel's extended consumer properties.
		EventHubsConsumerProperties consumerProperties = this.eventHubsExtendedBindingProperties.getExtendedConsumerProperties(channelName);
		if (StringUtils.isNotBlank(consumerConnectionStr)) {
			ConnectionStringBuilder eventHubConnectionString = new ConnectionStringBuilder(consumerConnectionStr);
			// The event hub name is taken from the connection string itself, so the channel name
			// serves only as the cache key; the host name comes from
			// EventProcessorHost.createHostName.
			EventProcessorHost eventProcessorHost = new EventProcessorHost(
					EventProcessorHost.createHostName(null),
					eventHubConnectionString.getEventHubName(),
					consumerProperties.getGroup(),
					eventHubConnectionString.toString(),
					eventHubConfigProperties.getConsumerStorageConnectionStr(),
					eventHubConfigProperties.getConsumerContainer());
			epClientMap.put(channelName, eventProcessorHost);
		}
	}

	private void createEventHubsClient(String channelName, String producerConnectionStr) {
		EventHubsProducerProperties producerProperties = this.eventHubsExtendedBindingProperties.getExtendedProducerProperties(channelName);
		try {
			if (StringUtils.isNotBlank(producerConnectionStr)) {
				// Each client gets its own scheduled pool, sized by the channel's
				// threadCorePoolSize.
				ScheduledExecutorService threadPoolTaskExecutor = Executors.newScheduledThreadPool(producerProperties.getThreadCorePoolSize());
				ConnectionStringBuilder csb = new ConnectionStringBuilder(producerConnectionStr);
				// createSync blocks until the client is ready, so the first getEventHubClient call
				// for a channel bears that cost.
				ehClientMap.put(channelName,
						EventHubClient.createSync(csb.toString(),
								threadPoolTaskExecutor));
			}
		} catch (IOException | EventHubException e) {
			// The failure is logged and not rethrown; the caller then receives null from the map.
			log.error("初始化EventHubs链接出错,channel:{}",channelName,e);
			e.printStackTrace();
		}
	}

	@Override
	public void afterSingletonsInstantiated() {
		// The map is static and shared by all provisioner instances, so a second binder with the
		// same name replaces the earlier context.
		binderApplicationContexts.put(this.binderName,this.applicationContext);
	}

	/**
	 * Returns null for a binder name that has not registered yet.
	 */
	public static ApplicationContext getBinderApplicationContexts(String binderName) {
		return binderApplicationContexts.get(binderName);
	}

	public void refreshConsumerConnection(String refreshedConsumerString) {
		log.info(">>>>>>>>>>>>RefreshEventHubConsumerConnection start binderName:{}",this.binderName);
		log.info(">>>>>>>>>>>>changed connectionString");
		this.eventHubConfigProperties.setConsumerConnectionStr(refreshedConsumerString);

		// Clearing drops the cached hosts; each channel's host is rebuilt from the new string on
		// its next getEventProcessorHost call.
		this.epClientMap.clear();
		log.info(">>>>>>>>>>>>RefreshEventHubConsumerConnection end !!");
	}

	public void refreshProduceConnection(String refreshedProducerString) {
		log.info(">>>>>>>>>>>>RefreshEventHubProducerConnection start binderName:{}",this.binderName);
		log.info(">>>>>>>>>>>>changed connectionString");
		this.eventHubConfigProperties.setProducerConnectionStr(refreshedProducerString);
		// Clearing drops the cached clients; each channel's client is rebuilt from the new string
		// on its next getEventHubClient call.
		this.ehClientMap.clear();
		log.info(">>>>>>>>>>>>RefreshEventHubProducerConnection end !!");
	}

	@Override
	public ProducerDestination provisionProducerDestination(String name, ExtendedProducerProperties<EventHubsProducerProperties> properties) throws ProvisioningException {
		// Only the logging skips the springCloudBus channel; a destination is returned for every
		// name.
		if (!SPRINGCLOUDBUS_CHANNEL_NAME.equals(name)) {
        	log.info("provisionProducerDestination:{}",name);
		}
        return new EventHubsProducerDestination(name);
    }

    @Override
    public ConsumerDestination provisionConsumerDestination(String name, String group, ExtendedConsumerProperties<EventHubsConsumerProperties> properties) throws ProvisioningException {
        if (!SPRINGCLOUDBUS_CHANNEL_NAME.equals(name)) {
        	log.info("provisionProducerDestination:{}",name);
		}
		// Logged for every name, springCloudBus included.
		log.info("provisionConsumerDestination:{}",name);
        return new EventHubsConsumerDestination(name);
    }
}
