package com.veldano.cluster.plugin;

import com.veldano.license.LicenseManager;
import com.veldano.server.NodeLauncher;

/**
 * Starts a node like stubs/node.sh, then validates the loaded plug-in's licence as a licence
 * manager would after a valid check. For tries and tests only.
 */
public class LicensedNode {

	public static void main(String[] args) throws Exception {
		NodeLauncher.main(args);
		LicenseManager.getInstance().getPlugin(ClusterPlugin.NAME).setValidatedLicense("true");
	}

}
