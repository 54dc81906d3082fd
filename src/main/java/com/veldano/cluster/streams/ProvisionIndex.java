package com.veldano.cluster.streams;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Looks up provisions; every index in use is registered in providers.
 */
public interface ProvisionIndex {

	List<ProvisionIndex> providers = new CopyOnWriteArrayList<ProvisionIndex>();

	Provision resolveProvision(String contextPath, String streamName);

	List<Provision> resolveProvisions(String guid);

}
