/*
 * Hooks the plugin into the framework's module life cycle. On start it logs, then initializes the
 * weather bean with the module and the search engine with the configuration. Stop, uninstall and
 * upgrade do nothing.
 */
package com.zalnolio.looserule.web;

import com.zalnolio.looserule.bean.Weather;
import com.zalnolio.looserule.se.SE;

import org.apache.commons.configuration.Configuration;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.giiwa.framework.web.LifeListener;
import org.giiwa.framework.web.Module;

/**
 * the life listener of the plugin, initializes the weather and the search
 * engine on start
 */
public class LooseruleListener implements LifeListener {

	static Log log = LogFactory.getLog(LooseruleListener.class);

	@Override
	public void onStart(Configuration conf, Module m) {

		log.info("Looserule is running ...");

		Weather.init(m);
		
		SE.init(conf);
		
	}

	@Override
	public void onStop() {
	}

	@Override
	public void uninstall(Configuration conf, Module m) {
	}

	@Override
	public void upgrade(Configuration conf, Module m) {
	}

}
