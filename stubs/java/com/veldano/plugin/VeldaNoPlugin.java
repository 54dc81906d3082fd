package com.veldano.plugin;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.jar.JarFile;

import org.red5.server.plugin.Red5Plugin;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.context.support.FileSystemXmlApplicationContext;

import com.veldano.cluster.ClusterAgent;

/**
 * Stand-in for the media server's plug-in base: task pools, the licence state, the manifest and
 * the cluster agent that the server hands to every plug-in.
 */
public abstract class VeldaNoPlugin extends Red5Plugin {

	private static Logger log = LoggerFactory.getLogger(VeldaNoPlugin.class);

	private static ClusterAgent cluster;

	// "true" once the licence manager validated the plug-in
	protected String valid;

	public ExecutorService executor = Executors.newCachedThreadPool();

	private final ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(4);

	public static ClusterAgent getCluster() {
		return cluster;
	}

	public static void setClusterAgent(ClusterAgent agent) {
		cluster = agent;
	}

	/**
	 * Makes the cluster agent the one every plug-in reaches through getCluster.
	 */
	public static void activateCluster(ClusterAgent agent) {
		log.info("Cluster agent active: {}", agent);
		cluster = agent;
	}

	/**
	 * Called on each plug-in once the cluster is active.
	 */
	public void activateCluster() {
	}

	public void setValidatedLicense(String valid) {
		this.valid = valid;
	}

	/**
	 * Starts the plug-in's own work with the server's root context, after its licence check.
	 */
	public abstract void doStartProPlugin(FileSystemXmlApplicationContext context) throws IOException;

	public void doStopProPlugin() throws Exception {
		log.info("Stopping {}", getName());
	}

	/**
	 * The server's root context, at the top of the plug-in's context chain.
	 */
	public FileSystemXmlApplicationContext getRootContext() {
		ApplicationContext ctx = context;
		while (ctx != null && !(ctx instanceof FileSystemXmlApplicationContext)) {
			ctx = ctx.getParent();
		}
		return (FileSystemXmlApplicationContext) ctx;
	}

	/**
	 * A main attribute of the manifest of the jar the plug-in class came from, or null.
	 */
	protected String getManifestValue(String key) {
		try {
			File jar = new File(getClass().getProtectionDomain().getCodeSource().getLocation().toURI());
			if (jar.isFile()) {
				try (JarFile file = new JarFile(jar)) {
					return file.getManifest().getMainAttributes().getValue(key);
				}
			}
		} catch (Exception e) {
			log.warn("Cannot read manifest", e);
		}
		return null;
	}

	public Future<?> submitTask(Runnable task) {
		return executor.submit(task);
	}

	/**
	 * Runs the task after delay seconds, then every period seconds after each run.
	 */
	public Future<?> scheduleTask(Runnable task, long delay, long period) {
		return scheduler.scheduleWithFixedDelay(task, delay, period, TimeUnit.SECONDS);
	}

}
