package com.veldano.cluster;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ClusterConfigurationTest {

	private static ClusterConfiguration withPassword(String password) {
		ClusterConfiguration config = new ClusterConfiguration();
		config.setPassword(password);
		return config;
	}

	@Test
	public void matchHashAdmitsOnlyTheDigestOfTheSamePassword() {
		ClusterConfiguration origin = withPassword("secret");
		assertTrue(origin.matchHash(withPassword("secret").getDigestPassword()));
		assertFalse(origin.matchHash(withPassword("other").getDigestPassword()));
		// the plain password is not the digest a child sends
		assertFalse(origin.matchHash("secret"));
		assertFalse(new ClusterConfiguration().matchHash(origin.getDigestPassword()));
	}

}
