/*
 * Carries a binding's producer thread core pool size, which stays 4 unless configured.
 */
package cn.com.pg.paas.stream.eventhub.binder.properties;

public class EventHubsProducerProperties {

	private int threadCorePoolSize = 4;

	public int getThreadCorePoolSize() {
		return threadCorePoolSize;
	}

	public void setThreadCorePoolSize(int threadCorePoolSize) {
		this.threadCorePoolSize = threadCorePoolSize;
	}
}
