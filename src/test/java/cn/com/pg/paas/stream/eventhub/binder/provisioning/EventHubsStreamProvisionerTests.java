/*
 * Builds a provisioner from connection strings to a local hub and checks the client and processor
 * host it hands out for a channel. It then swaps both connection strings and checks that the
 * client targets the new hub and that a different host is returned.
 */
package cn.com.pg.paas.stream.eventhub.binder.provisioning;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import cn.com.pg.paas.stream.eventhub.binder.properties.EventHubConfigProperties;
import cn.com.pg.paas.stream.eventhub.binder.properties.EventHubsExtendedBindingProperties;

import com.microsoft.azure.eventprocessorhost.EventProcessorHost;

import org.junit.Test;

/**
 * Against the Event Hubs stand-in that stubs/run starts.
 */
public class EventHubsStreamProvisionerTests {
	/**
	 * EntityPath is left empty, so the appended suffix names the hub: HUB + "before" targets hub
	 * "before".
	 */
	private static final String HUB = "Endpoint=sb://localhost/;SharedAccessKeyName=RootManageSharedAccessKey;SharedAccessKey=bG9jYWw=;EntityPath=";

	@Test
	public void refreshedConnectionsServeTheNewHub() throws Exception {
		EventHubConfigProperties properties = new EventHubConfigProperties();
		properties.setProducerConnectionStr(HUB + "before");
		properties.setConsumerConnectionStr(HUB + "before");
		// Development storage and the "refresh" container back the processor host's leases and
		// checkpoints.
		properties.setConsumerStorageConnectionStr("UseDevelopmentStorage=true");
		properties.setConsumerContainer("refresh");
		EventHubsStreamProvisioner provisioner = new EventHubsStreamProvisioner("refresh", properties,
				new EventHubsExtendedBindingProperties(), null);
		assertEquals("before", provisioner.getEventHubClient("channel").getEventHubName());
		EventProcessorHost host = provisioner.getEventProcessorHost("channel");
		// Repeated lookups for the same channel reuse one host until a refresh.
		assertSame(host, provisioner.getEventProcessorHost("channel"));

		// Both refreshes are needed, since the producer refresh is followed by the client check
		// and the consumer refresh by the host check.
		provisioner.refreshProduceConnection(HUB + "after");
		provisioner.refreshConsumerConnection(HUB + "after");
		assertEquals("after", provisioner.getEventHubClient("channel").getEventHubName());
		assertNotSame(host, provisioner.getEventProcessorHost("channel"));
		// Closes the client so the test leaves no connection open.
		provisioner.getEventHubClient("channel").closeSync();
	}
}
