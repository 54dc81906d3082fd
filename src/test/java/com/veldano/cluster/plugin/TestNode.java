package com.veldano.cluster.plugin;

import java.io.FileOutputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import com.veldano.license.LicenseManager;
import com.veldano.plugin.VeldaNoPlugin;
import com.veldano.server.NodeLauncher;

/**
 * Starts the node of a folder under nodes/ in this JVM, on a free port, as stubs/node.sh does,
 * then, if asked, validates its licence like LicensedNode; waits for its cluster to start.
 */
class TestNode {

	static int port;

	static ClusterPlugin start(String node, boolean licensed) throws Exception {
		Path root = Files.createTempDirectory("node");
		Files.createDirectories(root.resolve("conf"));
		Files.createDirectories(root.resolve("plugins"));
		Files.copy(Paths.get("nodes", node, "conf", "cluster.xml"), root.resolve("conf/cluster.xml"));
		port = freePort();
		Files.write(root.resolve("conf/red5.properties"), ("rtmp.host=127.0.0.1\nrtmp.port=" + port + "\n").getBytes());
		// the plug-in jar as PluginLauncher finds it; its classes are on the test classpath
		Manifest manifest = new Manifest();
		manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
		manifest.getMainAttributes().putValue("Red5-Plugin-Main-Class", ClusterPlugin.class.getName());
		new JarOutputStream(new FileOutputStream(root.resolve("plugins/cluster.jar").toFile()), manifest).close();
		System.setProperty("red5.root", root.toString());
		System.setProperty("red5.deployment.type", "test");
		NodeLauncher.main(new String[0]);
		ClusterPlugin plugin = (ClusterPlugin) LicenseManager.getInstance().getPlugin(ClusterPlugin.NAME);
		if (licensed) {
			plugin.setValidatedLicense("true");
		}
		// startCluster runs 15 s after the start
		for (int i = 0; i < (licensed ? 300 : 170) && VeldaNoPlugin.getCluster() == null; i++) {
			Thread.sleep(100);
		}
		return plugin;
	}

	private static int freePort() throws IOException {
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

}
