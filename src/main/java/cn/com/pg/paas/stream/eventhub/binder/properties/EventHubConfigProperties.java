/*
 * Holds the four connection settings the binder reads, bound by Spring Boot as configuration
 * properties: the producer and consumer Event Hubs connection strings, plus the storage connection
 * string and container name given to each consumer's processor host.
 */
package cn.com.pg.paas.stream.eventhub.binder.properties;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * Event Hub 链接
 */
@ConfigurationProperties
public class EventHubConfigProperties {

	/**
	 * Read each time a producer client is built; the provisioner's producer refresh overwrites it
	 * at runtime.
	 */
	private String producerConnectionStr;
	/**
	 * Parsed for the event hub name of each processor host; when blank, no host is built.
	 */
	private String consumerConnectionStr;//eventHubs
	/**
	 * Passed unchanged, together with the container name, as the last two processor host
	 * arguments.
	 */
	private String consumerStorageConnectionStr;//EventHubStorage
	private String consumerContainer;

	public String getProducerConnectionStr() {
		return producerConnectionStr;
	}

	public void setProducerConnectionStr(String producerConnectionStr) {
		this.producerConnectionStr = producerConnectionStr;
	}

	public String getConsumerConnectionStr() {
		return consumerConnectionStr;
	}

	public void setConsumerConnectionStr(String consumerConnectionStr) {
		this.consumerConnectionStr = consumerConnectionStr;
	}

	public String getConsumerStorageConnectionStr() {
		return consumerStorageConnectionStr;
	}

	public void setConsumerStorageConnectionStr(String consumerStorageConnectionStr) {
		this.consumerStorageConnectionStr = consumerStorageConnectionStr;
	}

	public String getConsumerContainer() {
		return consumerContainer;
	}

	public void setConsumerContainer(String consumerContainer) {
		this.consumerContainer = consumerContainer;
	}

	@Override
	public String toString() {
		return "EventHubConfigProperties{" +
				"producerConnectionStr='" + producerConnectionStr + '\'' +
				", consumerConnectionStr='" + consumerConnectionStr + '\'' +
				", consumerStorageConnectionStr='" + consumerStorageConnectionStr + '\'' +
				", consumerContainer='" + consumerContainer + '\'' +
				'}';
	}
}
