package com.veldano.cluster;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.codec.digest.DigestUtils;

/**
 * Settings of a cluster node, the bean clusterConfig of conf/cluster.xml.
 */
public class ClusterConfiguration {

	public static final String TYPE_TRANSCODER = "transcoder";

	// parents as host or host:port
	private List<String> origins = new ArrayList<String>();

	private String nodeType = "off";

	private String publicIp = "127.0.0.1";

	private int publicPort = 1935;

	private boolean privateInstance;

	private String password;

	// seconds between link retries
	private int retryDuration = 5;

	private boolean kickOnUnpublish;

	private boolean streamOnDemand;

	private boolean usingIntercom;

	public List<String> getOrigins() {
		return origins;
	}

	public void setOrigins(List<String> origins) {
		this.origins = new ArrayList<String>(origins);
	}

	public String getNodeType() {
		return nodeType;
	}

	public void setNodeType(String nodeType) {
		this.nodeType = nodeType;
	}

	public String getPublicIp() {
		return publicIp;
	}

	public void setPublicIp(String publicIp) {
		this.publicIp = publicIp;
	}

	public int getPublicPort() {
		return publicPort;
	}

	public void setPublicPort(int publicPort) {
		this.publicPort = publicPort;
	}

	public boolean isPrivateInstance() {
		return privateInstance;
	}

	public void setPrivateInstance(boolean privateInstance) {
		this.privateInstance = privateInstance;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	/**
	 * The password as nodes send it to each other: its SHA-256 in hex.
	 */
	public String getDigestPassword() {
		return DigestUtils.sha256Hex(password);
	}

	public int getRetryDuration() {
		return retryDuration;
	}

	public void setRetryDuration(int retryDuration) {
		this.retryDuration = retryDuration;
	}

	public boolean isKickOnUnpublish() {
		return kickOnUnpublish;
	}

	public void setKickOnUnpublish(boolean kickOnUnpublish) {
		this.kickOnUnpublish = kickOnUnpublish;
	}

	public boolean isStreamOnDemand() {
		return streamOnDemand;
	}

	public void setStreamOnDemand(boolean streamOnDemand) {
		this.streamOnDemand = streamOnDemand;
	}

	public boolean isUsingIntercom() {
		return usingIntercom;
	}

	public void setUsingIntercom(boolean usingIntercom) {
		this.usingIntercom = usingIntercom;
	}

	/**
	 * Whether a child's clusterPass is the digest of this node's password.
	 */
	public boolean matchHash(String password) {
		return this.password != null && getDigestPassword().equals(password);
	}

}
