package com.veldano.license;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.veldano.plugin.VeldaNoPlugin;

/**
 * Stand-in for the media server's licence manager. It keeps the loaded plug-ins, checks each
 * one's licence and starts it. The licence server it stands in for is not to be had here, so
 * every check is refused.
 */
public class LicenseManager {

	private static Logger log = LoggerFactory.getLogger(LicenseManager.class);

	private static final LicenseManager instance = new LicenseManager();

	private final Map<String, VeldaNoPlugin> plugins = new ConcurrentHashMap<>();

	public static LicenseManager getInstance() {
		return instance;
	}

	public void addListener(VeldaNoPlugin plugin) {
		plugins.put(plugin.getName(), plugin);
		plugin.setValidatedLicense(String.valueOf(checkLicense(plugin)));
		try {
			plugin.doStartProPlugin(plugin.getRootContext());
		} catch (Exception e) {
			log.error("Plug-in {} failed to start", plugin.getName(), e);
		}
	}

	public void removeListener(VeldaNoPlugin plugin) {
		plugins.remove(plugin.getName());
		try {
			plugin.doStopProPlugin();
		} catch (Exception e) {
			log.warn("Plug-in {} failed to stop", plugin.getName(), e);
		}
	}

	public List<VeldaNoPlugin> getPlugins() {
		return new ArrayList<>(plugins.values());
	}

	public VeldaNoPlugin getPlugin(String name) {
		return plugins.get(name);
	}

	/**
	 * No licence server answers here: the licence is refused.
	 */
	private boolean checkLicense(VeldaNoPlugin plugin) {
		log.warn("Licence for {} refused: no licence server", plugin.getName());
		return false;
	}

}
