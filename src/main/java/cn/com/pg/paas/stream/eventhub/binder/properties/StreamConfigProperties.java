/*
 * Binds the named binders under spring.cloud.stream.binders, so each binder's declared environment
 * can be read, as the configuration tests do when looking for connection strings.
 */
package cn.com.pg.paas.stream.eventhub.binder.properties;

import java.util.HashMap;
import java.util.Map;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.cloud.stream.config.BinderProperties;

@ConfigurationProperties("spring.cloud.stream")
public class StreamConfigProperties {

	/**
	 * Keyed by binder name; empty when no binders are declared.
	 */
	private Map<String, BinderProperties> binders = new HashMap<>();

	public Map<String, BinderProperties> getBinders() {
		return binders;
	}

	public void setBinders(Map<String, BinderProperties> binders) {
		this.binders = binders;
	}
}
