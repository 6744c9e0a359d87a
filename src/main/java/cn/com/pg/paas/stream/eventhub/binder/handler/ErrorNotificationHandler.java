/*
 * Logs the general error notifications that EventProcessorHost raises through its
 * exception-notification hook, recording the host name, the action under way and the exception.
 */
package cn.com.pg.paas.stream.eventhub.binder.handler;

import com.microsoft.azure.eventprocessorhost.ExceptionReceivedEventArgs;

import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ErrorNotificationHandler implements Consumer<ExceptionReceivedEventArgs> {
	private static final Logger log = LoggerFactory.getLogger(ErrorNotificationHandler.class);
	@Override
	public void accept(ExceptionReceivedEventArgs t) {
		log.error("SAMPLE: Host {} received general error notification during {} : {}", t.getHostname(),
				t.getAction(), t.getException());
	}
}
