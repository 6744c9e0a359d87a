/*
 * Registers the Event Hubs provisioner and binder beans, and binds the three property classes they
 * need. The @ConditionalOnMissingBean check means none of this applies when the context already
 * holds a Binder bean. The provisioner's name comes from matching the configured connection
 * strings against the environments of the declared stream binders. The binder bean then receives
 * that same provisioner instance.
 */
package cn.com.pg.paas.stream.eventhub.binder.config;

import cn.com.pg.paas.stream.eventhub.binder.EventHubsMessageChannelBinder;
import cn.com.pg.paas.stream.eventhub.binder.properties.EventHubConfigProperties;
import cn.com.pg.paas.stream.eventhub.binder.properties.EventHubsExtendedBindingProperties;
import cn.com.pg.paas.stream.eventhub.binder.properties.StreamConfigProperties;
import cn.com.pg.paas.stream.eventhub.binder.provisioning.EventHubsStreamProvisioner;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.cloud.stream.binder.Binder;
import org.springframework.cloud.stream.config.BinderProperties;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
@ConditionalOnMissingBean(Binder.class)
@EnableConfigurationProperties({ EventHubsExtendedBindingProperties.class, StreamConfigProperties.class,
		EventHubConfigProperties.class })
public class EventHubsBinderConfiguration {
	private static final Logger log = LoggerFactory.getLogger(EventHubsBinderConfiguration.class);

	@Bean
	public EventHubsStreamProvisioner provisioningProvider(StreamConfigProperties streamConfigProperties,
			EventHubsExtendedBindingProperties eventHubsExtendedBindingProperties,
			EventHubConfigProperties eventHubConfigProperties, ApplicationContext applicationContext) {

		// Walks the declared binders in the map's iteration order and returns on the first match.
		// A binder matches when either its producerConnectionStr or its consumerConnectionStr
		// equals the configured value. For example, if binder "hubA" has a producerConnectionStr
		// equal to the configured one, the provisioner is named "hubA".
		for (Map.Entry<String, BinderProperties> binder : streamConfigProperties.getBinders().entrySet()) {
			Object producerConnectionStr = binder.getValue().getEnvironment().get("producerConnectionStr");
			Object consumerConnectionStr = binder.getValue().getEnvironment().get("consumerConnectionStr");
			// Each side is null-checked before toString, so a binder that declares only one of the
			// two keys can still match on the other.
			if ((producerConnectionStr != null
					&& producerConnectionStr.toString().equals(eventHubConfigProperties.getProducerConnectionStr()))
							|| (consumerConnectionStr != null && consumerConnectionStr.toString()
									.equals(eventHubConfigProperties.getConsumerConnectionStr())))
				return new EventHubsStreamProvisioner(binder.getKey(), eventHubConfigProperties,
						eventHubsExtendedBindingProperties, applicationContext);
		}
		// Reached when no binders are declared or none matches, so the provisioner is named
		// "Default".
		return new EventHubsStreamProvisioner("Default", eventHubConfigProperties, eventHubsExtendedBindingProperties,
				applicationContext);

	}

	@Bean
	public EventHubsMessageChannelBinder eventHubsMessageChannelBinder(EventHubsStreamProvisioner provisioningProvider,
			EventHubsExtendedBindingProperties eventHubsExtendedBindingProperties) {
		// Spring injects the provisioner bean defined above, so the binder and its handlers share
		// one provisioner.
		return new EventHubsMessageChannelBinder(provisioningProvider, eventHubsExtendedBindingProperties);
	}

}
