/*
 * Carries one binding's consumer group, which stays "$Default" unless configured.
 */
package cn.com.pg.paas.stream.eventhub.binder.properties;

public class EventHubsConsumerProperties {

	private String group = "$Default";

	public String getGroup() {
		return group;
	}

	public void setGroup(String group) {
		this.group = group;
	}
}
