/*
 * Relays one stream, identified by context and name, from a list of upstream ClusterRestreamer
 * links into a local VeldaNoStreamProxy. A StreamProxyCoupler sits between them. The first link
 * added, or the first left after a removal, is the one the coupler switches to. activate builds
 * the proxy and submits a RelayStartTask once, and stop tears down the proxy and coupler once; the
 * activated flag lets this pair run again. ignite and extinguish turn the on-demand connections of
 * all links on and off together, and setSDP pushes metadata and codec configs from the parent's
 * session description into the proxy.
 */
package com.veldano.cluster.plugin.agent;

import com.veldano.cluster.plugin.ClusterPlugin;
import com.veldano.io.cycle.CrtcEvent;
import com.veldano.media.sdp.SDPTrack;
import com.veldano.media.sdp.SessionDescription;
import com.veldano.rtsp.rtp.handlers.RTPCodecFactory;
import com.veldano.rtsp.rtp.handlers.codec.H264;
import com.veldano.rtsp.rtp.handlers.codec.MPEG4;
import com.veldano.rtsp.rtp.handlers.codec.RTPCodec;
import com.veldano.rtsp.rtp.handlers.codec.Speex;
import com.veldano.server.stream.VeldaNoIO;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import org.red5.logging.Red5LoggerFactory;
import org.red5.server.api.event.IEvent;
import org.red5.server.api.scope.IScope;
import org.red5.server.net.rtmp.event.Notify;
import org.slf4j.Logger;

public class ClusterRelay {

	static Logger logger = Red5LoggerFactory.getLogger(ClusterRelay.class);

	/**
	 * Guards activate and stop with compare-and-set, so each runs once per cycle even under
	 * concurrent calls.
	 */
	private AtomicBoolean activated = new AtomicBoolean();
	// Whether restreamers are active, as in need to be running
	private AtomicBoolean onDemandActive = new AtomicBoolean();

	/**
	 * Replaced by the scope's context path on activation; compared after normalizing to a form
	 * with no leading slash and one trailing slash.
	 */
	private String context;

	String name;

	private StreamProxyCoupler coupler;

	/**
	 * Copy-on-write, so the loops below iterate a snapshot while links are added or removed
	 * concurrently.
	 */
	private CopyOnWriteArrayList<ClusterRestreamer> restreamers;
	
	private boolean mbr;

	VeldaNoStreamProxy proxy;
	/**
	 * Set by ignite and marks the start of the 30-second start-up window.
	 */
	private long startTime;
	
	/**
	 * ClusterRelay constructor.
	 * 
	 * @param context the context of stream
	 * @param name the name of stream to be relayed
	 */
	public ClusterRelay(String context, String name) {
		this.coupler = new StreamProxyCoupler();
		this.restreamers = new CopyOnWriteArrayList<>();
		this.context = context;
		this.name = name;
	}

	/**
	 * Activates the relay in the given scope and submits its start task.
	 * 
	 * @param scope scope to relay into
	 * @param streamId stream id
	 * @param params parameters for the stream proxy
	 */
	public void activate(IScope scope, String streamId, Object[] params) {
		if (scope == null) {
			logger.error("Scope parameter is null. context:{} ", context);
			return;
		}
		// Only the first call after construction or after stop does the setup; later calls return
		// with no change.
		if (activated.compareAndSet(false, true)) {
			// The scope's path replaces the constructor context, and isStream matches against it
			// from then on.
			this.context = scope.getContextPath();
			coupler.setName(name);
			proxy = new VeldaNoStreamProxy(params);
			proxy.setApp(scope);
			coupler.setProxy(proxy);
			ClusterPlugin.submit(new RelayStartTask(this));
		}
	}

	/**
	 * @return the onDemandActive
	 */
	public boolean isActiveOnDemand() {
		return onDemandActive.get();
	}

	/**
	 * True for 30000 ms after the last ignite. For example, ignited at t=100000 it stays true
	 * until t=129999. Before any ignite startTime is 0, so it is false.
	 */
	public boolean startingUp() {
		long check = 30000;
		return System.currentTimeMillis() - startTime < check;
	}

	/**
	 * Milliseconds left in the start-up window. The value goes negative once the window has
	 * passed: 5000 ms after it closed gives -5000.
	 */
	public long getStartUpRemaining() {
		long check = 30000;
		return check - (System.currentTimeMillis() - startTime);
	}

	public void extinguish() {
		logger.info("Extinguish on-demand links");
		// Locks on the flag so ignite and extinguish can't interleave their loops; the CAS makes a
		// repeated extinguish a no-op.
		synchronized (onDemandActive) {
			if (onDemandActive.compareAndSet(true, false)) {
				restreamers.forEach(restreamer -> restreamer.offDemand());
			}
		}
	}

	public void ignite() {
		logger.trace("ignite");
		// Restarts the start-up window on every call, even when the links are already on demand.
		startTime = System.currentTimeMillis();
		synchronized (onDemandActive) {
			if (onDemandActive.compareAndSet(false, true)) {
				restreamers.forEach(restreamer -> {
					try {
						// onDemand returns a connect task only for a link that has a client and
						// was not yet on demand. Any exception here is dropped so the other links
						// still get their turn.
						ClusterPlugin.submit(restreamer.onDemand());
					} catch (Exception ex) {
					}
				});
			}
		}
	}

	/**
	 * Matches host, port and play name exactly, and the context after normalizing both sides. For
	 * example, a caller context "/live" and a link context "live/" both become "live/" and match.
	 */
	public boolean hasStream(String ipAddress, int port, String context, String name) {
		logger.debug("hasStream");
		ClusterRestreamer restreamer = null;
		String tmp = context;
		if (tmp.startsWith("/")) {
			tmp = tmp.substring(1);
		}
		if (!tmp.endsWith("/")) {
			tmp = tmp.concat("/");
		}
		logger.debug("looking for {}    {}", name, restreamers.size());
		for (ClusterRestreamer r : restreamers) {
			String rContext = r.getContext();
			if (rContext.startsWith("/")) {
				rContext = rContext.substring(1);
			}
			if (!rContext.endsWith("/")) {
				rContext = rContext.concat("/");
			}
			if (r.getHost().equals(ipAddress) && r.getPort() == port && rContext.equals(tmp)
					&& r.getPlayName().equals(name)) {
				restreamer = r;
				break;
			}
		}
		return restreamer != null;
	}

	public int countLinks() {
		return restreamers.size();
	}

	/**
	 * Only this relay's context is normalized, so the caller must pass its context already in the
	 * "live/" form; "/live" would not match.
	 */
	public boolean isStream(String context, String name) {
		String thisContext = this.context == null ? "" : this.context;
		String thisName = this.name == null ? "" : this.name;

		if (thisContext.startsWith("/")) {
			thisContext = thisContext.substring(1);
		}
		if (!thisContext.endsWith("/")) {
			thisContext = thisContext.concat("/");
		}

		logger.debug("isStream {} {} {} {}", thisContext, context, this.name, name);

		return thisContext.equals(context) && this.name.equals(name);
	}

	/**
	 * The first link added becomes the coupler's active source. Later links wait in the list until
	 * remove switches to them.
	 */
	public void add(ClusterRestreamer restreamer) {
		logger.debug("adding {}  {{", restreamer.getHost(), restreamer.getContext(), restreamer.getPlayName());
		if (restreamers.isEmpty()) {
			restreamers.add(restreamer);
			coupler.switchTo(restreamer);
		} else {
			restreamers.add(restreamer);
		}
	}

	/**
	 * Removes the first link with this host and port. It then switches the coupler to the head of
	 * the list whenever any link is left, even if nothing was removed. Returns the removed link or
	 * null.
	 */
	public ClusterRestreamer remove(String ipAddress, int port) {
		ClusterRestreamer found = null;
		for (ClusterRestreamer restreamer : restreamers) {
			if (restreamer.getHost().equals(ipAddress) && restreamer.getPort() == port) {
				found = restreamer;
				break;
			} else {
				logger.debug("not target {} {} {} {}", ipAddress, port, restreamer.getHost(), restreamer.getPort());
			}
		}
		if (found != null) {
			restreamers.remove(found);
		}
		if (restreamers.size() > 0) {
			coupler.switchTo(restreamers.get(0));
		}
		return found;
	}

	/**
	 * Unlike hasStream, compares context without normalizing, so "/live" and "live/" differ here.
	 */
	public ClusterRestreamer getRestreamer(String ipAddress, int port, String context, String name) {
		ClusterRestreamer found = null;
		for (ClusterRestreamer restreamer : restreamers) {
			if (restreamer.getHost().equals(ipAddress) && restreamer.getPort() == port
					&& restreamer.getContext().equals(context) && restreamer.getPlayName().equals(name)) {
				found = restreamer;
				break;
			}
		}
		return found;
	}

	/**
	 * Acts only on an activated relay, and clearing the flag lets activate run again. Links in the
	 * list are left as they are.
	 */
	public void stop() {
		if (activated.compareAndSet(true, false)) {
			if (proxy != null) {
				proxy.stop();
			}
			coupler.stop();
		}
	}

	public boolean isStarted() {
		return activated.get();
	}

	public boolean isEmpty() {
		return restreamers.size() == 0;
	}

	public void setSDP(SessionDescription sd) {
		CrtcEvent.Log(CrtcEvent.BitstreamEvent, "ClusterRelay, setting sdp info from parent {}",
				sd.getSession().getName());
		// If any link already has a live feed, the parent's description is skipped and nothing is
		// pushed to the proxy.
		boolean abort = false;
		for (ClusterRestreamer r : restreamers) {
			if (r.isLiveFeed()) {
				abort = true;
			}
		}
		if (abort) {
			logger.trace("sdp is unused.");
			return;
		}
		// Pushed in order: metadata, then audio setup and config, then video setup and config.
		// Each push failure is only logged, so the later steps still run.
		Map meta = sd.getMetadata();
		if (meta != null) {
			Notify data = (Notify) VeldaNoIO.createNotify("onMetaData", meta);
			try {
				CrtcEvent.Log(CrtcEvent.BitstreamEvent, "{} ClusterRelay, dispatch metadata", name);
				proxy.pushMessage(null, data);
			} catch (IOException e) {
				logger.warn("", e);
			}
		}
		SDPTrack atrack = sd.getAudioTrack();
		if (atrack != null) {
			// MPEG4 audio is added as AAC and Speex audio as Speex. A null or any other codec
			// leaves the proxy without audio.
			RTPCodec codec = RTPCodecFactory.getCodec(atrack);
			if (codec != null && codec instanceof MPEG4) {
				proxy.addAACAudio();
				IEvent aacConfig = ((MPEG4) codec).getPrivateData(0);
				if (aacConfig != null) {
					try {
						CrtcEvent.Log(CrtcEvent.BitstreamEvent, "{} ClusterRelay, dispatch aac config", name);
						proxy.pushMessage(null, aacConfig);
					} catch (IOException e) {
						logger.warn("", e);
					}
				}
			} else if (codec != null && codec instanceof Speex) {
				proxy.addSpeexAudio();
			}
		}
		// Any video track is treated as H264; its config comes from a fresh H264 codec bound to
		// the track.
		SDPTrack track = sd.getVideoTrack();
		if (track != null) {
			proxy.addH264Video();
			H264 h264 = new H264();
			h264.setTrack(track);
			IEvent avcConfig = h264.getPrivateData(0);
			if (avcConfig != null) {
				try {
					CrtcEvent.Log(CrtcEvent.BitstreamEvent, "{} ClusterRelay, dispatch h264 config", name);
					proxy.pushMessage(null, avcConfig);
				} catch (IOException e) {
					logger.warn("", e);
				}
			}
		}
	}

	public String logInfo() {
		return "context:" + context + " name:" + name + " active:" + onDemandActive.get();
	}

	public int linkCount() {
		return restreamers.size();
	}

	public boolean isMBR() {
		return mbr;
	}

	public void setMBR(boolean isMBR) {
		mbr = isMBR;
	}
}
