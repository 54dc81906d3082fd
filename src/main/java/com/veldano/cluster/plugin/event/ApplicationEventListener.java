package com.veldano.cluster.plugin.event;

import com.veldano.plugin.VeldaNoPlugin;

import org.red5.logging.Red5LoggerFactory;
import org.red5.server.adapter.MultiThreadedApplicationAdapter;
import org.red5.server.api.stream.IStreamPublishSecurity;
import org.slf4j.Logger;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationEvent;
import org.springframework.context.ApplicationListener;
import org.springframework.context.event.ContextRefreshedEvent;

/**
 * Listens for context refreshed events from the loaded Spring applications and
 * registers the cluster as the stream publish security (IStreamPublishSecurity)
 * of each application.
 */
public class ApplicationEventListener implements ApplicationListener {

	//Setup the red5 logger for the cluster context
	private static Logger logger = Red5LoggerFactory.getLogger(ApplicationEventListener.class, "Cluster");
	
	/** {@inheritDoc} */
	@Override
	public void onApplicationEvent(ApplicationEvent event) {
		logger.debug("onApplicationEvent: {}", event);
		//catch the context refreshed event
		if (event instanceof ContextRefreshedEvent) {
			//get the new context
			ApplicationContext ctx = ((ContextRefreshedEvent) event).getApplicationContext();
			//check for web handler, this should exist if the context is a standard webapp
			if (ctx.containsBean("web.handler")) {
				
				IStreamPublishSecurity cluster = (IStreamPublishSecurity) VeldaNoPlugin.getCluster();
				if (cluster == null) {
					return;
				}
				
				//add to stream security aware instance handler
				MultiThreadedApplicationAdapter app = (MultiThreadedApplicationAdapter) ctx.getBean("web.handler");
				if (app != null) {
					logger.debug("Adding stream aware handler");
					app.registerStreamPublishSecurity(cluster);
				} else {
					logger.warn("Application was not found in the context");
				}
			}
		}
	}
}
