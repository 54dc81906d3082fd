/*
 * Builds a forwarding side stream for a newly published stream, but only on a cluster node whose
 * configured type is the transcoder type. It gets the cluster agent from the plugin and resolves
 * the stream's provision through the registered provision indexes. When the first match has
 * quality level 1, it creates a MIRVSideStream that carries that provision and its variants and is
 * registered as both stream and termination listener. In every other case the method returns null.
 */
package com.veldano.cluster.plugin.mbr;

import com.veldano.cluster.ClusterAgent;
import com.veldano.cluster.ClusterConfiguration;
import com.veldano.cluster.streams.Provision;
import com.veldano.cluster.streams.ProvisionIndex;
import com.veldano.override.ISideStream;
import com.veldano.override.ProStream;
import com.veldano.override.internal.SideStreamFactory;
import com.veldano.plugin.VeldaNoPlugin;

import java.util.List;
import java.util.Optional;

import org.red5.server.api.scope.IScope;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MIRVFactory implements SideStreamFactory {
	
	private static Logger log = LoggerFactory.getLogger(MIRVFactory.class);

	
	@Override
	public ISideStream create(IScope scope, String streamName, ProStream stream) throws Exception {
		MIRVSideStream sideStream = null;
		Optional<ClusterAgent> opt = Optional.ofNullable(VeldaNoPlugin.getCluster());
		if (opt.isPresent()) {
			ClusterAgent agent = opt.get();
			ClusterConfiguration config = agent.getConfiguration();
			if (config == null) {
				return sideStream;
			}
			String app = scope.getContextPath();
			String guid = Provision.makeGuid(app, streamName);
			log.info("look up {}", guid);
			if (ClusterConfiguration.TYPE_TRANSCODER.equals(config.getNodeType())) {
				// resolve MIRV
				for (ProvisionIndex index : ProvisionIndex.providers) {
					Provision p = index.resolveProvision(app, streamName);
					if (p != null) {
						// if we are root managing stream (i.e. the ingest) then we should forward
						if (p.getQualityLevel() == 1) {
							sideStream = new MIRVSideStream(scope, streamName, stream);
							sideStream.setProvision(p);
							// Variants are looked up by the root provision's guid in the same
							// index that resolved it.
							List<Provision> variants = index.resolveProvisions(p.getGuid());
							sideStream.setVariants(variants);
							stream.addStreamListener(sideStream);
							stream.addTerminationEventListener(sideStream);
						}
						// Stops at the first index that knows the stream, even when its quality
						// level is not 1, so later indexes are never consulted.
						break;
					}
				}
			}
			else {
				log.info("non-transcode {}  {}", guid, config);
			}
		} else {
			log.warn("Cluster agent wasn't available");
		}
		
		return sideStream;
	}

}
