package com.veldano.cluster.plugin;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import com.veldano.license.LicenseManager;
import com.veldano.plugin.VeldaNoPlugin;
import com.veldano.server.NodeLauncher;

/**
 * Starts the node of a folder under nodes/ as stubs/node.sh does, on a free port and with its
 * origin on the given port, then, if asked, validates its licence like LicensedNode and waits
 * for its cluster to start. A node runs in this JVM, or spawned in its own.
 */
class TestNode {

	static int port;

	static int httpPort;

	static ClusterPlugin start(String node, boolean licensed) throws Exception {
		return start(node, licensed, freePort(), 1935);
	}

	/** settings: pairs of cluster.xml text and its replacement. */
	static ClusterPlugin start(String node, boolean licensed, int rtmpPort, int originPort, String... settings) throws Exception {
		port = rtmpPort;
		Path root = Files.createTempDirectory("node");
		Files.createDirectories(root.resolve("conf"));
		Files.createDirectories(root.resolve("plugins"));
		String cluster = new String(Files.readAllBytes(Paths.get("nodes", node, "conf", "cluster.xml")));
		for (int i = 0; i < settings.length; i += 2) {
			cluster = cluster.replace(settings[i], settings[i + 1]);
		}
		Files.write(root.resolve("conf/cluster.xml"), cluster.replace("127.0.0.1:1935", "127.0.0.1:" + originPort).getBytes());
		httpPort = freePort();
		Files.write(root.resolve("conf/red5.properties"),
				("rtmp.host=127.0.0.1\nrtmp.port=" + port + "\nhttp.host=127.0.0.1\nhttp.port=" + httpPort + "\n").getBytes());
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

	/** Starts a licensed node in its own JVM; its log goes to target/NODE.log. */
	static Process spawn(String node, int rtmpPort) throws IOException {
		String java = Paths.get(System.getProperty("java.home"), "bin", "java").toString();
		return new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"), TestNode.class.getName(), node,
				String.valueOf(rtmpPort)).redirectErrorStream(true).redirectOutput(new File("target", node + ".log")).start();
	}

	public static void main(String[] args) throws Exception {
		start(args[0], true, Integer.parseInt(args[1]), 1935);
	}

	/** The codecs ffprobe finds in a stream of the node at that port. */
	static List<String> probe(int port, String name) throws Exception {
		Process probe = new ProcessBuilder("ffprobe", "-v", "error", "-show_entries", "stream=codec_name", "-of", "csv=p=0",
				"rtmp://127.0.0.1:" + port + "/live/" + name).start();
		List<String> codecs = new ArrayList<>();
		try (BufferedReader out = new BufferedReader(new InputStreamReader(probe.getInputStream()))) {
			out.lines().forEach(codecs::add);
		}
		probe.waitFor(20, TimeUnit.SECONDS);
		return codecs;
	}

	static int freePort() throws IOException {
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

}
