/*
 * Event of type configurationChange whose constructor stores the given Android Configuration in a
 * public field.
 */
package yo.activity;

import android.content.res.Configuration;

import rs.core.event.Event;

public class ConfigurationChangeEvent extends Event {

	public ConfigurationChangeEvent (Configuration config) {
		super("configurationChange");
		this.configuration = config;
	}

	public Configuration configuration;
}
