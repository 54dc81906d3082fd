package com.veldano.cluster.plugin;

import com.google.gson.JsonParser;
import com.veldano.cluster.ClusterAgent;
import com.veldano.cluster.ClusterConfiguration;
import com.veldano.cluster.error.ClusterNodeNotFoundException;
import com.veldano.cluster.plugin.agent.CallReceiver;
import com.veldano.cluster.plugin.agent.ClusterConnection;
import com.veldano.cluster.plugin.agent.ClusterRestreamer;
import com.veldano.cluster.plugin.agent.ClusterService;
import com.veldano.cluster.plugin.agent.ClusteredSharedObjectService;
import com.veldano.cluster.plugin.agent.RemoteClusterProxy;
import com.veldano.cluster.plugin.agent.RemoteSDPGetter;
import com.veldano.cluster.plugin.api.ClusterApiProvider;
import com.veldano.cluster.plugin.api.ClusteringApiServlet;
import com.veldano.cluster.plugin.api.IClusterApiProvider;
import com.veldano.cluster.plugin.intercom.Intercom;
import com.veldano.cluster.plugin.intercom.XLRSocket;
import com.veldano.cluster.plugin.mbr.MIRVFactory;
import com.veldano.cluster.streams.Provision;
import com.veldano.io.cycle.CrtcEvent;
import com.veldano.license.LicenseManager;
import com.veldano.media.sdp.SDPFactory;
import com.veldano.media.sdp.SDPUserAgent;
import com.veldano.media.sdp.SessionDescription;
import com.veldano.override.ProStream;
import com.veldano.override.internal.ProvisionResolverService;
import com.veldano.override.internal.StreamSubscriberState;
import com.veldano.override.internal.StreamSubscriberStateListener;
import com.veldano.plugin.VeldaNoPlugin;
import com.veldano.rtsp.MediaDescriptionCache;
import com.veldano.rtsp.util.RTSPIO;
import com.veldano.util.ScopeUtil;

import java.io.IOException;
import java.lang.ref.Reference;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.lang3.ClassUtils;
import org.apache.mina.util.CopyOnWriteMap;
import org.red5.logging.Red5LoggerFactory;
import org.red5.server.adapter.MultiThreadedApplicationAdapter;
import org.red5.server.api.IConnection;
import org.red5.server.api.IContext;
import org.red5.server.api.Red5;
import org.red5.server.api.listeners.IScopeListener;
import org.red5.server.api.scope.IGlobalScope;
import org.red5.server.api.scope.IScope;
import org.red5.server.api.scope.ScopeType;
import org.red5.server.api.service.IServiceCapableConnection;
import org.red5.server.api.service.ServiceUtils;
import org.red5.server.api.so.ISharedObject;
import org.red5.server.api.so.ISharedObjectSecurity;
import org.red5.server.api.stream.IStreamPlaybackSecurity;
import org.red5.server.api.stream.IStreamPublishSecurity;
import org.red5.server.api.stream.ResourceNotFoundException;
import org.red5.server.util.ScopeUtils;
import org.slf4j.Logger;
import org.springframework.context.support.FileSystemXmlApplicationContext;

/**
 * Clustering plugin
 */
public class ClusterPlugin extends VeldaNoPlugin implements ClusterAgent, ISourceCheck, StreamSubscriberStateListener,
		ISharedObjectSecurity, IStreamPlaybackSecurity, IStreamPublishSecurity {

	static Logger logger = Red5LoggerFactory.getLogger(ClusterPlugin.class, "veldano");

	public final static String NAME = "VeldaNo-Clustering";

	private final static String SUBSCRIBE_ATTRIBUTE = "cluster-subscribe";

	private final static String SUBSCRIBE_NAME_ATTRIBUTE = "cluster-subscribe-name";

	private static final String SUPERNOVA_SERVICE = "supernova";

	private static final String SUPERNOVA_INVOKE = "cluster.supernova";

	public static boolean STREAM_ON_DEMAND = false;

	public static boolean ENABLE_INTERCOM = false;

	private static AtomicBoolean clusterStarted = new AtomicBoolean(false);

	static AtomicLong idCounter = new AtomicLong(0);

	public static boolean KICK_ON_UNPUBLISH = false;

	private FileSystemXmlApplicationContext red5Context;

	private FileSystemXmlApplicationContext clusterContext;

	ClusterConfiguration configuration = new ClusterConfiguration();

	static Map<String, ClusterSideStream> streams = new CopyOnWriteMap<String, ClusterSideStream>();

	private ClusterService clusterService;

	private Map<String, Object> serviceHandlers = new CopyOnWriteMap<String, Object>();

	private IGlobalScope globalScope;

	private IScopeListener scopeListener;

	public static String version;

	AppEventMonitor appMonitor = new AppEventMonitor();

	protected Intercom intercom;

	private final String nodeUuid = UUID.randomUUID().toString();

	/**
	 * Setter for validation.
	 * @param valid
	 */
	@SuppressWarnings("hiding")
	@Override
	public void setValidatedLicense(String valid) {
		this.valid = valid;
		if (Boolean.parseBoolean(valid)) {
			logger.info("Set node id ");
			ClusterNode.nodeId = "node-00";
		} else {
			ClusterNode.nodeId = "undefined";
		}
	}

	private boolean isActive() {
		boolean parseBoolean = Boolean.parseBoolean(valid);
		if (!parseBoolean) {
			if (logger.isDebugEnabled()) {
				logger.debug("Not active");
			}
		}
		return parseBoolean;
	}

	@Override
	public void doStartProPlugin(FileSystemXmlApplicationContext context) throws IOException {
		version = getManifestValue("ClusterPlugin-Version");
		logger.info("Starting Cluster plugin version {}\ncontext: {}", version, context);
		if (red5Context == null) {
			red5Context = context;
		}
		if (clusterContext == null) {
			try {
				clusterContext = new FileSystemXmlApplicationContext(new String[] { "/${red5.root}/conf/cluster.xml" },
						true);
				configuration = (ClusterConfiguration) clusterContext.getBean("clusterConfig");
				KICK_ON_UNPUBLISH = configuration.isKickOnUnpublish();
				logger.info("Origins {}", configuration.getOrigins().toString());
				STREAM_ON_DEMAND = configuration.isStreamOnDemand();
				ENABLE_INTERCOM = configuration.isUsingIntercom();
				// wait for the apps to start up before starting the cluster
				executor.submit(() -> {
					logger.debug("Going to sleep for 15s to wait for all the apps to start-up");
					try {
						Thread.sleep(15000);
						if (ENABLE_INTERCOM) {
							intercom = new Intercom();
							intercom.start();
						}
						// start cluster
						startCluster();
					} catch (Exception e) {
						logger.warn("Exception during cluster startup", e);
					}
				});
			} catch (Exception e) {
				logger.error("Cluster config error", e);
			}
		} else {
			logger.trace("{} already started", getName());
		}
	}

	@Override
	public void doStopProPlugin() throws Exception {
		super.doStopProPlugin();

		// clear the cso map
		try {
			ClusteredSharedObjectService.singleton.close();
		} catch (Exception e) {
			logger.warn("Exception stopping shared objects", e);
		}

		// stop the intercom
		try {
			if (intercom != null) {
				intercom.stop();
			}
		} catch (Exception e) {
			logger.warn("Exception stopping shared objects", e);
		}

		// remove cluster association with interface(s)
		VeldaNoPlugin.setClusterAgent(null);
		// remove the config
		if (configuration != null) {
			configuration = null;
		}
		// clear cluster context
		if (clusterContext != null) {
			clusterContext.close();
			clusterContext = null;
		}
		// set flag
		clusterStarted.set(false);
		// clear the service object
		if (clusterService != null) {
			clusterService.setHandler(null);
			clusterService = null;
		}
		// clear cluster api servlet
		ClusteringApiServlet.setClusterApiProvider(null);
		// unregister security handlers
		unregisterSecurityHandlers();
	}

	/** {@inheritDoc} */
	@Override
	public String getName() {
		return NAME;
	}

	/** {@inheritDoc} */
	@Override
	public void doStart() {
		logger.info("Initiating cluster handler");
		LicenseManager.getInstance().addListener(this);
	}

	/** {@inheritDoc} */
	@Override
	public void doStop() {
		LicenseManager.getInstance().removeListener(this);
	}

	/** {@inheritDoc} */
	public IScope getScope(String path) {
		// remove leading slash
		while (path.startsWith("/")) {
			path = path.substring(1);
		}
		// remove trailing slash
		while (path.endsWith("/")) {
			path = path.substring(0, path.length() - 1);
		}
		String applicationName = null;
		String room = null;
		if (path.contains("/")) {
			applicationName = path.split("/")[0];
			// rooms may have paths
			room = path.substring(path.indexOf("/") + 1);
			logger.trace("look up scopes {} {}", applicationName, room);
		} else {
			logger.trace("look up scope {}", applicationName);
			applicationName = path;
		}
		@SuppressWarnings("unchecked")
		Iterator<IGlobalScope> scopes = server.getGlobalScopes();
		while (scopes.hasNext()) {
			IGlobalScope gscope = scopes.next();
			if (gscope.getName().equals(path)) {
				// no room only app
				return gscope;
			}
			Set<String> appScopes = gscope.getBasicScopeNames(ScopeType.APPLICATION);
			for (String scopeName : appScopes) {
				logger.trace(" scope {}  {} ", scopeName, path);
				if (applicationName.equals(scopeName)) {
					if (room == null) {
						return gscope.getScope(scopeName);
					} else {
						try {
							return resolveOrCreateScope(gscope.getScope(scopeName), room);
						} catch (ResourceNotFoundException e) {
							logger.warn("Exception getting room scope", e);
						}
					}
				}
			}
		}
		return null;
	}

	private void unregisterSecurityHandlers() {
		@SuppressWarnings("unchecked")
		Iterator<IGlobalScope> scopes = server.getGlobalScopes();
		while (scopes.hasNext()) {
			IGlobalScope gscope = scopes.next();
			logger.info("Global scope: {}", gscope.getName());
			Set<String> appScopes = gscope.getBasicScopeNames(ScopeType.APPLICATION);
			logger.debug("{} available applications found", appScopes.size());
			// loop for apps
			for (String scopeName : appScopes) {
				logger.info("Scope name {}", scopeName);
				// get the focused scope object
				IScope scope = (IScope) gscope.getBasicScope(ScopeType.APPLICATION, scopeName);
				if (scope != null) {
					// get the application instance
					MultiThreadedApplicationAdapter app = (MultiThreadedApplicationAdapter) scope.getHandler();
					if (app != null) {
						// unregister security handlers
						app.unregisterStreamPlaybackSecurity(this);
						app.unregisterStreamPublishSecurity(this);
						app.unregisterSharedObjectSecurity(this);
					}
				}
			}
		}
	}

	/** Start the cluster **/
	public void startCluster() {
		if (!isActive()) {
			return;
		}
		if (configuration == null) {
			logger.warn("Cluster configuration was not found");
			return;
		}
		ClusterNodeType type = ClusterNodeType.valueOfById(configuration.getNodeType());
		switch (type) {
			case TYPE_EDGE:
			case TYPE_ORIGIN:
				break;
			case TYPE_RELAY :
				break;
			case TYPE_AUTO:
			case TYPE_TRANSCODER:
				ProStream.addSideStreamFactory(new MIRVFactory());
				break;
			default:
				logger.info("Clustering not enabled");
				clusterStarted.set(true);
				return;
		}
		// set the side stream which detects overrides
		ProStream.addSideStreamFactory(new ClusterSideStream());
		// set the handler
		ClusterSideStream.handler = this;
		logger.info("Starting Cluster {}", type);
		if (clusterStarted.compareAndSet(false, true)) {
			// associate interface with the cluster agent API
			VeldaNoPlugin.setClusterAgent(this);
			// associate the api call interface w/ agent api
			IClusterApiProvider clusterApiService = new ClusterApiProvider();
			clusterApiService.setClusterAgent(this);
			ClusteringApiServlet.setClusterApiProvider(clusterApiService);
			// set the digest password from config
			try {
				XLRSocket.PASSWORD = configuration.getDigestPassword();
			} catch (Exception e) {
				logger.warn("Exception getting digest password", e);
			}
			// set listener for stream state events
			ProStream.addStateListener(this);
			// get the globals
			@SuppressWarnings("unchecked")
			Iterator<IGlobalScope> scopes = server.getGlobalScopes();
			clusterService = new ClusterService();
			clusterService.setHandler(this);
			// add services
			ClusterServiceResolver.setClusterService(clusterService);
			while (scopes.hasNext()) {
				IGlobalScope gscope = scopes.next();
				logger.info("Global scope: {}", gscope.getName());
				if ("default".equals(gscope.getName())) {
					// set the global
					globalScope = gscope;
					if (serviceHandlers.size() > 0) {
						for (String item : serviceHandlers.keySet()) {
							globalScope.registerServiceHandler(item, serviceHandlers.get(item));
						}
					}
				}
				// create and register a scope listener
				scopeListener = new ClusterScopeListener(this, this);
				server.addListener(scopeListener);
				Set<String> appScopes = gscope.getBasicScopeNames(ScopeType.APPLICATION);
				logger.debug("{} available applications found", appScopes.size());
				for (String scopeName : appScopes) {
					logger.info("Scope name {}", scopeName);
					IScope scope = (IScope) gscope.getBasicScope(ScopeType.APPLICATION, scopeName);
					if (scope != null) {
						MultiThreadedApplicationAdapter app = (MultiThreadedApplicationAdapter) scope.getHandler();
						if (app != null) {
							app.addListener(appMonitor);
							// register security handlers
							app.registerStreamPublishSecurity(this);
							app.registerStreamPlaybackSecurity(this);
							app.registerSharedObjectSecurity(this);
						}
					}

				}
			}
			// set clusterConnectionListener
			server.addListener(new ClusterConnectionListener(this, this));
			// connect to parents
			logger.info("Connect to parents {}", configuration.getOrigins().toString());
			for (String url : configuration.getOrigins()) {
				int port = 1935;
				if (url.indexOf(":") > -1) {
					String[] pair = url.split(":");
					url = pair[0];
					port = Integer.valueOf(pair[1]);
				}
				if (url.trim().equals(configuration.getPublicIp().trim())) {
					logger.warn("Loop back; Remove the self IP from the origins list {}", url);
					continue;
				}
				ClusterConnection parent = ClusterNode.createParent(url, port, "");
				if (parent != null) {
					RemoteClusterProxy proxy = parent.getProxy();
					if (proxy != null) {
						int retryDuration = configuration.getRetryDuration();
						logger.trace("Proxy retry delay: {}", retryDuration);
						try {
							// set digest auth password
							proxy.setPassword(configuration.getDigestPassword());
							// set public ip
							proxy.setPublicIp(configuration.getPublicIp());
							// set public port
							proxy.setPublicPort(configuration.getPublicPort());
							// set private instance flag
							proxy.setPrivateInsance(configuration.isPrivateInstance());
							parent.setAgent(this);
							proxy.init(getLocalId());
							// schedule the command to retry the connection to parent(s)
							proxy.setBaseFuture(schedule(proxy, 1L, retryDuration));
							// schedule the ping
							proxy.setPingFuture(schedule(proxy.doPing(), 1L, 10L));
						} catch (Throwable e) {
							logger.warn("Exception scheduling proxy", e);
						}
					}
				}
			}
			logger.info("Activate Cluster {}  Stream On Demand {}", configuration.getOrigins().toString(),
					configuration.isStreamOnDemand());
			// implement the cluster methods for each plugin
			VeldaNoPlugin.activateCluster(this);
			logger.info("Activated");
			List<VeldaNoPlugin> pluginList = LicenseManager.getInstance().getPlugins();
			for (final VeldaNoPlugin plugin : pluginList) {
				executor.submit(() -> {
					logger.debug("Activate clustering on {}", plugin.getName());
					plugin.activateCluster();
				});
			}
		}
	}

	private IScope findApplicationScope(String appName) throws ResourceNotFoundException {
		// get the context 
		IScope scope = ScopeUtils.findRoot(server.getGlobal("default")).getScope(appName);
		if (scope == null) {
			throw new ResourceNotFoundException("No scope found for name " + appName + " was not found.");
		}
		scope = ScopeUtils.findApplication(scope);
		if (scope == null) {
			throw new ResourceNotFoundException("Application scope for name " + appName + " was not found.");
		}
		return scope;
	}

	private IScope resolveOrCreateScope(IScope scope, String name) throws ResourceNotFoundException {
		// get the context to search for scope
		IScope result = ScopeUtil.resolveScope(scope, name);
		if (result == null) {
			if (scope.createChildScope(name)) {
				// retry looking up created scope
				result = ScopeUtil.resolveScope(scope, name);
			} else {
				logger.error("could not create room scope");
			}
		}
		if (result == null) {
			throw new ResourceNotFoundException("Scope for path " + name + " could not be resolved.");
		}
		return result;
	}

	/**
	 * Remove subscribers to the given stream.
	 * 
	 * @param streamName
	 * @param contextPath
	 */
	@SuppressWarnings("unchecked")
	public void removeSubscribers(String streamName, String contextPath) throws ResourceNotFoundException {
		logger.debug("removing subscribers {} {}", contextPath, streamName);
		IScope scope = null;
		String application = null;
		String room = null;
		if (contextPath.startsWith("/")) {
			contextPath = contextPath.substring(1);
		}
		if (contextPath.endsWith("/")) {
			contextPath = contextPath.substring(0, contextPath.length() - 1);
		}
		if (contextPath.contains("/")) {
			application = contextPath.split("/")[0];
			room = contextPath.substring(contextPath.indexOf(application) + application.length() + 1);
			// appscope
			scope = findApplicationScope(application);
			// get room scope
			scope = resolveOrCreateScope(scope, room);
		} else {
			application = contextPath;
			// appscope
			scope = findApplicationScope(application);
		}
		if (scope == null) {
			throw new ResourceNotFoundException("Scope not found");
		}
		Set<IConnection> clients = scope.getClientConnections();
		clients = filterConnected(clients);
		Iterator<IConnection> connIter = clients.iterator();
		while (connIter.hasNext()) {
			IConnection conn = connIter.next();
			// check for subscribe attributes
			if (conn.hasAttribute(SUBSCRIBE_ATTRIBUTE)) {
				String attrVal = conn.getStringAttribute(SUBSCRIBE_NAME_ATTRIBUTE);
				if (attrVal.equals(streamName)) {
					// disconnect the client
					conn.close();
					connIter.remove();
				}
			}
		}
	}

	/**
	 * Remove dead clients from set of connections
	 * 
	 * @param conns
	 * @return
	 */
	private Set<IConnection> filterConnected(Set<IConnection> conns) {
		Set<IConnection> filtered = new HashSet<>();
		for (IConnection conn : conns) {
			if (conn.isConnected()) {
				filtered.add(conn);
			}
		}
		return filtered;
	}

	/**
	 * Send stream event notifications to all known edges.
	 */
	@Override
	public void broadcastStreamStartEvent(String contextPath, String streamName, Object[] params) {
		if (!ClusterNode.children.isEmpty()) {
			logger.debug("send out stream start {}/{}", contextPath, streamName);
			String pj = null;
			if (ProvisionResolverService.INSTANCE != null) {
				Provision provision = ProvisionResolverService.INSTANCE.resolveProvision(contextPath, streamName);
				if (provision != null)
					pj = provision.toJson();
			}
			if (pj != null)
				CrtcEvent.Log(CrtcEvent.NodeEvent, "ClusterPlugin, Sending provision to Edge. {}", pj);
			else
				CrtcEvent.Log(CrtcEvent.NodeEvent, "ClusterPlugin, Provision not present for node signaling.  {}{}",
						contextPath, streamName);
			executor.submit(new StreamStartBroadcastTask(this, contextPath, streamName, params, pj));
		}
	}

	@Override
	public void addListing(ClusterSideStream listing) {
		// create key
		String key = String.format("%s%s", listing.getContextPath(), listing.getStream());
		synchronized (ClusterNode.children) {
			streams.put(key, listing);
		}
	}

	@Override
	public void removeListing(ClusterSideStream listing) {
		// to send to all origins
		String key = String.format("%s%s", listing.getContextPath(), listing.getStream());
		logger.info("Remove listing: {}", key);
		synchronized (ClusterNode.children) {
			// remove the Cluster Stream
			if (streams.remove(key) == null) {
				logger.warn("ClusterSideStream not found");
			}
			List<ClusterConnection> removeTargets = new ArrayList<ClusterConnection>();
			for (ClusterConnection child : ClusterNode.children) {
				if (!sendStreamStop(child.conn, listing.getContextPath(), listing.getStream())) {
					removeTargets.add(child);
				}
			}
			if (removeTargets.size() > 0) {
				// remove the targets
				ClusterNode.children.removeAll(removeTargets);
			}
		}
		logger.info("Removed listing: {}", key);
	}

	private boolean sendStreamStop(IConnection conn, String path, String stream) {
		if (!isActive()) {
			return true;
		}
		try {
			logger.info("Sending notification to edge");
			ServiceUtils.invokeOnConnection(conn, "cluster.streamStop", new Object[] { path, stream });
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/** {@inheritDoc} */
	@Override
	public void startStreamDemand(IScope scope, String streamName) {
		if (STREAM_ON_DEMAND) {
			ClusterNode.igniteStream(scope, streamName);
		}
	}

	// IStreamPlaybackSecurity impl

	/** {@inheritDoc} */
	@Override
	public boolean isPlaybackAllowed(IScope scope, String name, int start, int length, boolean flushPlaylist) {
		if (STREAM_ON_DEMAND) {
			ClusterNode.igniteStream(scope, name);
		}
		// add attribute to IConnection
		logger.debug("Adding attribute for subscriber {}", name);
		IConnection conn = Red5.getConnectionLocal();
		if (conn.hasAttribute("cluster-restreamer-name") || conn.hasAttribute("streammanager-checker")) {
			//restreamer sub or stream manager sub
			if (conn.hasAttribute("cluster-restreamer-name")) {
				CrtcEvent.Log(CrtcEvent.NodeEvent, "ClusterPlugin, Child node subscribing {}   {}", scope.getContextPath(), name);
				String remoteHost = conn.getRemoteAddress();
				// spawn XlrPlugSetupTask
				if (ENABLE_INTERCOM) {
					// run 'plug' requests
					executor.submit(new XlrPlugSetupTask(this, scope, name, remoteHost));
				}
			}
		} else {
			conn.setAttribute(SUBSCRIBE_ATTRIBUTE, scope.getContextPath());
			conn.setAttribute(SUBSCRIBE_NAME_ATTRIBUTE, name);
		}
		return true;
	}

	// IStreamPublishSecurity impl

	/** {@inheritDoc} */
	public boolean isPublishAllowed(IScope scope, String name, String mode) {
		logger.debug("Publish started in scope: {} with name: {}", scope.getName(), name);
		return true;
	}

	/**
	 * Sends stream start event to an edge/child.
	 * 
	 * @param conn
	 * @param path
	 * @param stream
	 * @param params
	 * @return
	 */
	boolean sendStreamStart(IConnection conn, String path, String stream, Object[] params, String pj) {
		if (!isActive()) {
			return true;
		}
		try {
			CrtcEvent.Log(CrtcEvent.NodeEvent, "ClusterPlugin, Sending stream start notification to edge. {}  {}  {}",
					path, stream, String.valueOf(pj));
			if (pj == null)
				ServiceUtils.invokeOnConnection(conn, "cluster.streamStart", new Object[] { path, stream, params });
			else
				ServiceUtils.invokeOnConnection(conn, "cluster.streamStart", new Object[] { path, stream, params, pj });
			return true;
		} catch (Exception e) {
			if (logger.isDebugEnabled()) {
				logger.warn("Exception", e);
			}
		}
		return false;
	}

	@Override
	public void cacheSDP(String path, String stream, String sdp) {
		if (logger.isTraceEnabled()) {
			logger.trace("setSDP {} {} \n{}", path, stream, sdp);
		}
		// rebuild the object
		SessionDescription sd = SDPFactory.createSessionDescription(SDPUserAgent.veldano, sdp);
		// set local cache
		ClusterNode.setSDP(path, stream, sd);
		// add session description
		MediaDescriptionCache.setSessionDescription(path, stream, sd);
	}

	/** Returns the cached session description for the stream. */
	SessionDescription getCachedSessionDescription(String path, String name) {
		return MediaDescriptionCache.getSessionDescription(path, name);
	}

	/** Clears the cached session description for the stream. */
	private void clearCachedSessionDescription(String path, String name) {
		MediaDescriptionCache.clearSessionDescription(path, name);
	}

	@Override
	public String getSDP(String path, String name) {
		try {
			if (path == null) {
				path = "";
			} else if (path.endsWith("/")) {
				path = path.substring(0, path.length() - 1);
			}
			if (name == null) {
				logger.info("Sdp lookup, name is null");
				return null;
			}
			IGlobalScope gscope = server.lookupGlobal("0.0.0.0", path);
			if (gscope != null) {
				// get the context to search for scope
				IContext ctx = gscope.getContext();
				IScope scope = null;
				// need at least a root scope
				scope = ctx.resolveScope(gscope, path);
				if (scope != null) {
					logger.debug("Look up sdp in {} for {}", path, name);
					SessionDescription sd = RTSPIO.createSDP(scope, name);
					logger.debug("Send sdp to edge -\n{}", sd.toString());
					return sd.toString();
				}
			}
		} catch (Exception e) {
			logger.warn("getSDP", e);
		}
		logger.info("Look up sdp failed {} {}", path, name);
		return null;
	}

	@Override
	public IScope getStreamScope(String path) {
		IScope scope = null;
		try {
			if (path.endsWith("/")) {
				path = path.substring(0, path.length() - 1);
			}
			IGlobalScope gscope = server.lookupGlobal("0.0.0.0", path);
			if (gscope != null) {
				IContext ctx = gscope.getContext();
				IScope appScope = null;
				// need at least a root scope
				appScope = ctx.resolveScope(gscope, path);
				if (appScope != null) {
					scope = appScope;
				}
			}
		} catch (Exception e) {
			logger.warn("getStreamScope", e);
		}
		logger.info("Look up scope {}", path);
		return scope;
	}

	/**
	 * Start a stream locally.
	 * 
	 * @param host
	 * @param port
	 * @param app
	 * @param name
	 *            Stream name
	 */
	@Override
	public void streamStart(String host, int port, String app, String name) {
		streamStart(host, port, app, name, null);
	}

	@Override
	public void streamStart(String host, int port, String app, String name, Object[] params) {
		logger.info("Add restreamer to {} for {} {}  with params {}", host, app, name, params);
		streamStart(host, port, app, name, params, null);
	}

	public void streamStart(String host, int port, String app, String name, Object[] params, String pj) {
		if (pj != null) {
			logger.info("inserting provision {}", pj);
			ProvisionResolverService.insert(new JsonParser().parse(pj).getAsJsonObject());
		}
		if (isActive()) {
			pullStreamFromParent(host, port, app, name, params);
		}
	}

	private void pullStreamFromParent(String host, int port, String app, String name, Object[] params) {
		if (!isActive()) {
			return;
		}
		try {
			CrtcEvent.Log(CrtcEvent.NodeEvent, "ClusterPlugin, Pull stream from parent: {}  {} {}", host, app, name);
			ClusterRestreamer restreamer = ClusterNode.pullStream(host, port, app, name);
			if (restreamer == null) {
				// this stream is already being re-streamed
				return;
			}
			restreamer.setHandler(this);
			logger.debug("set proxy");
			Runnable streamPuller = restreamer.start();
			if (streamPuller != null) {
				// Stream is active.
				submit(streamPuller);
				logger.info("streamPuller.start");
				// and the ping-er
				restreamer.setPinger(schedule(restreamer.doPing(), 5L, 5L));
				logger.debug("set pinger");
				// and the sdp getter
				submit(new RemoteSDPGetter(restreamer, this, host, port, app, name));
				logger.debug("set sdp getter");
			} else {
				logger.info("Stream on demand: {}", name);
				// start up the sdp getter
				submit(new RemoteSDPGetter(restreamer, this, host, port, app, name));
			}
		} catch (IOException e) {
			// this happens if the stream already exists
			logger.warn("Stream already exists: {}", name, e);
		}
	}

	/**
	 * Local stream has stopped, this should attempt to re-establish.
	 * 
	 * @param host
	 * @param port
	 * @param app
	 * @param stream
	 */
	@Override
	public void streamProxyConnectionClosed(String host, int port, String app, String stream) {
		CrtcEvent.Log(CrtcEvent.NodeEvent, "ClusterPlugin, StreamProxy ConnectionClosed  {}  {}  {}", host, app, stream);
		// if it exists attempt a reconnect
		if (ClusterNode.hasStream(host, port, app, stream)) {
			// ensure parent is/was connected
			switch (ClusterNode.getParentState(host, port)) {
				case None:
					streamStop(host, port, app, stream);
					break;
				case Present:
					streamStop(host, port, app, stream);
					break;
				case Connected:
					if (!STREAM_ON_DEMAND) {
						restartProxySubscriber(host, port, app, stream);
					} else {
						logger.info("on-demand Stream proxy finished.");
					}
					break;
			}
		}
	}

	private void restartProxySubscriber(String origin, int port, String app, String stream) {
		CrtcEvent.Log(CrtcEvent.NodeEvent, "ClusterPlugin, StreamProxy restartProxySubscriber  {}  {}  {}", origin, app, stream);
		if (ClusterNode.hasStream(origin, port, app, stream)) {
			ClusterRestreamer streamReceiver = ClusterNode.getResreamer(origin, port, app, stream);
			// invoke the discontinuity method
			streamReceiver.discontinuity();
			// get the reconnector
			Runnable streamPuller = streamReceiver.reconnect();
			if (streamPuller != null) {
				submit(streamPuller);
			}
		} else {
			logger.warn("Cannot restart proxy, not present");
		}
	}

	@Override
	public void streamProxyStreamNotFound(String host, int port, String app, String stream) {
		CrtcEvent.Log(CrtcEvent.NodeEvent, "ClusterPlugin, StreamProxy stream not found  {}  {}  {}", host, app, stream);
		if (ClusterNode.hasStream(host, port, app, stream)) {
			Runnable pull = ClusterNode.getResreamer(host, port, app, stream).reconnect();
			if (pull != null) {
				submit(pull);
			}
		}
	}

	@Override
	public void streamProxyStop(String host, int port, String app, String stream) {
		logger.info("streamProxyStop {}  {}   {} ", host, app, stream);
		// this will check for licensing
		streamStop(host, port, app, stream);
	}

	@Override
	public void streamStop(String host, int port, String app, String stream) {
		CrtcEvent.Log(CrtcEvent.NodeEvent, "ClusterPlugin, origin called, stream stop  {}  {}  {}", host, app, stream);
		final String path = app;
		final String name = stream;
		// check for a remaining link to the stream
		if (app != null && stream != null) {
			int remain = -1;
			logger.debug("Remove and count links ");
			ClusterRestreamer streamRestreamer = ClusterNode.removeLink(host, port, app, stream);
			if (streamRestreamer != null) {
				streamRestreamer.stop();
			}
			remain = ClusterNode.countLinks(app, stream);
			if (remain > 0) {
				//not gonna remove the stream
				logger.debug("Other links are active: {}", remain);
				return;
			}
		}
		// remove cluster listing for stream
		logger.info("Remove listing ");
		clearCachedSessionDescription(app, stream);
		submit(() -> {
			logger.debug("Execute stream stop {}  {} ", path, name);
			// Check for Catch All
			if (path == null && name == null) {
				// Stop ALL Streams (ParentMissing)
				logger.debug("Stop all streams from {} port {}", host, port);
				ClusterNode.stopStreams(host, port);
			} else if (path != null && name != null) {
				// Check If Stream has Links, Return Early, don't remove
				int links = -1;
				logger.debug("Remove and count links ");
				ClusterRestreamer streamRestreamer = ClusterNode.removeLink(host, port, path, name);
				if (streamRestreamer != null) {
					streamRestreamer.stop();
				}
				links = ClusterNode.countLinks(path, name);
				if (links > 0) {
					logger.debug("Other links are active: {}", links);
					return;
				}
				// Remove Stream from ClusterNode (Cluster State) Object
				ClusterNode.stopStream(host, port, path, name);
				try {
					// if we want to kick users (subscribers) when the stream is unpublished
					if (KICK_ON_UNPUBLISH) {
						removeSubscribers(name, path);
					}
				} catch (ResourceNotFoundException e) {
				}
			} else {
				logger.info("Stop stream unhandled");
			}
		});
		//Need to cleanup the provision cache.
		if (ProvisionResolverService.INSTANCE != null) {
			Provision provision = ProvisionResolverService.INSTANCE.resolveProvision(app, stream);
			if (provision != null)
				ProvisionResolverService.delete(provision);
			else
				logger.error("MEM-LEAK Provision not found for: {} {}", app, stream);
		} else
			logger.warn("ProvisionResolverService.Instance missing");
	}

	/**
	 * Remove a parent from the list of parents.
	 * 
	 * @param host
	 * @param port
	 */
	public void removeParent(String host, int port) {
		ClusterNode.removeParent(host, port);
	}

	/**
	 * Removes the parent and closes its connection.
	 */
	public void disconnectParent(String host, int port) {
		ClusterNode.disconnectParent(host, port);
	}

	/**
	 * Resets the auto-scaling info.
	 */
	public void resetAutoscaleInfo() {
		ClusterNode.resetAutoscaleInfo();
	}

	/** {@inheritDoc} */
	@Override
	public void streamProxyError(String host, int port, String app, String stream) {
		if (app == null && stream == null) {
			// all streams from this parent are killed
			logger.error("Proxy Error Stop all streams from {} {}", host, port);
			ClusterNode.stopStreams(host, port);
		} else if (app != null && stream != null) {
			// this stream is killed
			logger.error("Proxy Error Stop stream name{} {}", host, stream);
			// kill this steam as its failed
			streamProxyConnectionClosed(host, port, app, stream);
		} else {
			logger.error("Proxy.Error.Stop.Stream");
		}
	}

	/** {@inheritDoc} */
	@Override
	public void activateCluster() {
	}

	public void setHandler(String name, Object handler) {
		logger.debug("Set handler {} {}", name, handler);
		if (configuration == null) {
			return;
		}
		// add the service handlers to our objects
		serviceHandlers.put(name, handler);
		// if the gscope is there, add the handler now
		if (globalScope != null) {
			globalScope.registerServiceHandler(name, handler);
		}
	}

	public void supernova(String service, Object[] message, String[] excludes) {
		if (logger.isDebugEnabled()) {
			logger.debug("Distribute to all nodes {}\nmessage: {}\nreceivers: {}", service, Arrays.toString(message), Arrays.toString(excludes));
		}
		// exit early on non-cluster
		if (!isActive() || configuration == null) {
			return;
		}
		// we sent this so skip invoking handler
		if (nodeUuid.equals(String.valueOf(message[0]))) {
			logger.debug("Skipping as message originator");
			return;
		}
		// check whether we already received this message
		for (String id : excludes) {
			if (nodeUuid.equals(id)) {
				logger.debug("Already received this message");
				return;
			}
		}
		// defensive copy
		Set<String> set = new HashSet<>(Arrays.asList(excludes));
		// add ourselves to excluded targets (edges in some cases)
		set.add(nodeUuid);
		// handle the previous / original service / message
		final Object[] bloat = { service, message, set.toArray(new String[set.size()]) };
		try {
			// execute distribution in background
			submit(() -> {
				// traverse UP the cluster chain
				for (ClusterConnection conn : ClusterNode.parents) {
					String id = conn.getParentId();
					// skip this connection / node
					if (listContains(id, excludes)) {
						logger.debug("Skipping invoke on prior receiver (parent): {}", id);
						continue;
					}
					try {
						// send it out the pipe
						conn.getProxy().invokeParent(SUPERNOVA_INVOKE, bloat);
					} catch (Exception e) {
						if (logger.isDebugEnabled()) {
							logger.warn("Distribute upstream failure: {}", Arrays.toString(bloat), e);
						}
					}
				}
				// traverse DOWN the cluster chain
				for (ClusterConnection conn : ClusterNode.children) {
					String id = conn.getChildId();
					// skip this connection / node
					if (listContains(id, excludes)) {
						logger.debug("Skipping invoke on prior receiver (child): {}", id);
						continue;
					}
					IServiceCapableConnection isc = (IServiceCapableConnection) conn.conn;
					try {
						// send it out the pipe
						isc.invoke(SUPERNOVA_SERVICE, bloat);
					} catch (Exception e) {
						if (logger.isDebugEnabled()) {
							logger.warn("Distribute downstream failure: {}", Arrays.toString(bloat), e);
						}
					}
				}
			});
		} catch (Exception e) {
			logger.warn("Exception distributing message: {}", Arrays.toString(bloat), e);
		} finally {
			// invoke locally
			managed(service, message);
		}
	}

	/**
	 * Sends a message to every node in the chain.
	 * 
	 * @param service
	 * @param message
	 */
	public void sendToAllNodes(String service, Object[] message) {
		if (logger.isDebugEnabled()) {
			logger.debug("Send to all nodes {} {}", service, Arrays.toString(message));
		}
		// exit early on non-cluster
		if (!isActive() || configuration == null) {
			return;
		}
		// add our uuid to excludes to next nodes
		String[] excludes = { nodeUuid };
		// handle the previous / original service / message
		final Object[] bloat = { service, message, excludes };
		// traverse up the chain
		for (ClusterConnection conn : ClusterNode.parents) {
			logger.debug("Sending to parent {}", conn.getProxy().getParentId());
			conn.getProxy().invokeParent(SUPERNOVA_INVOKE, bloat);
		}
		// traverse down the chain
		for (ClusterConnection conn : ClusterNode.children) {
			IServiceCapableConnection isc = (IServiceCapableConnection) conn.conn;
			logger.debug("Sending to child {}", conn.conn);
			isc.invoke(SUPERNOVA_SERVICE, bloat);
		}
	}

	/**
	 * Sends a message to a node on the server.
	 * 
	 * @param service
	 * @param message
	 * @param up
	 * @param down
	 */
	public void sendMessage(String service, Object[] message, boolean up, boolean down) {
		logger.debug("Send message upstream {} downstream {}", up, down);
		// exit early on non-cluster
		if (!isActive() || configuration == null) {
			return;
		}
		// if not null
		if (message == null) {
			message = new Object[0];
		}
		if (up) {
			for (ClusterConnection conn : ClusterNode.parents) {
				conn.getProxy().invokeParent(service, message);
			}
		}
		if (down) {
			for (ClusterConnection conn : ClusterNode.children) {
				IServiceCapableConnection isc = (IServiceCapableConnection) conn.conn;
				isc.invoke("managed", new Object[] { service, message });
			}
		}
	}

	public void sendMessageToParent(String service, Object[] message, String parentId, CallReceiver receiver) throws ClusterNodeNotFoundException {
		logger.debug("Send message to parent {} {}", service, parentId);
		// exit early on non-cluster
		if (!isActive() || configuration == null) {
			return;
		}
		// if not null
		if (message == null) {
			message = new Object[0];
		}
		for (ClusterConnection conn : ClusterNode.parents) {
			String connParentId = conn.getProxy().getParentId();
			if (connParentId.equals(parentId)) {
				logger.trace("Parent node found {}", connParentId);
				conn.getProxy().invokeParent(service, message, receiver);
				return;
			}
			String hostParentId = String.format("%s:%d", conn.getProxy().getHost(), conn.getProxy().getPort());
			if (hostParentId.equals(parentId)) {
				logger.trace("Parent node found {}", hostParentId);
				conn.getProxy().invokeParent(service, message, receiver);
				return;
			}
		}
		throw new ClusterNodeNotFoundException();
	}

	/**
	 * Sends a message to a node on the server.
	 * 
	 * @param service
	 * @param message
	 * @param parentId
	 */
	public void sendMessageToNode(String service, Object[] message, String parentId) {
		logger.debug("Send message to node {} {}", service, parentId);
		// exit early on non-cluster
		if (!isActive() || configuration == null) {
			return;
		}
		// if not null
		if (message == null) {
			message = new Object[0];
		}
		for (ClusterConnection conn : ClusterNode.parents) {
			String connParentId = conn.getProxy().getParentId();
			if (connParentId.equals(parentId)) {
				logger.debug("Parent node found {}", connParentId);
				conn.getProxy().invokeParent(service, message);
				return;
			}
			String hostParentId = String.format("%s:%d", conn.getProxy().getHost(), conn.getProxy().getPort());
			if (hostParentId.equals(parentId)) {
				logger.debug("Parent node found {}", hostParentId);
				conn.getProxy().invokeParent(service, message);
				return;
			}
		}
		for (ClusterConnection conn : ClusterNode.children) {
			String hostChildId = String.format("%s:%d", conn.getPublicIp(), conn.getPublicPort());
			// send message to public identifier
			if (hostChildId.equals(parentId)) {
				logger.debug("Child node found {}", hostChildId);
				IServiceCapableConnection isc = (IServiceCapableConnection) conn.conn;
				isc.invoke("managed", new Object[] { service, message });
				return;
			}
			// can also send to non-public identifier anyway
			String childId = conn.getChildId();
			if (childId.equals(parentId)) {
				logger.debug("Child node found {}", childId);
				IServiceCapableConnection isc = (IServiceCapableConnection) conn.conn;
				isc.invoke("managed", new Object[] { service, message });
				return;
			}
		}
		logger.debug("Target server not found {}", parentId);
	}

	/**
	 * Whether the target id is in the receivers list.
	 * 
	 * @param targetId
	 * @param receivers
	 * @return true if found in list and false otherwise
	 */
	private boolean listContains(String targetId, String[] receivers) {
		logger.trace("Does this list contain the server? {}", targetId);
		for (String server : receivers) {
			if (server.equals(targetId)) {
				logger.debug("Target server found in excludes {}", targetId);
				return true;
			}
		}
		if (logger.isTraceEnabled()) {
			logger.trace("Target server not in this group {} {}", targetId, Arrays.toString(receivers));
		}
		return false;
	}

	/**
	 * Sends a message to servers that are not on the excludes list.
	 * 
	 * @param service
	 * @param message
	 * @param receivers
	 * @param up
	 * @param down
	 */
	public void sendMessageExcludes(String service, Object[] message, String[] receivers, boolean up, boolean down) {
		if (logger.isDebugEnabled()) {
			logger.debug("Send message excludes service {} excludeServers {}", service, Arrays.toString(receivers));
		}
		// exit early on non-cluster
		if (!isActive() || configuration == null) {
			return;
		}
		// if not null
		if (message == null) {
			message = new Object[0];
		}
		for (ClusterConnection conn : ClusterNode.parents) {
			String connParentId = conn.getProxy().getParentId();
			logger.debug("Is this message receivable by node? {}", connParentId);
			if (listContains(connParentId, receivers)) {
				logger.debug("Skipping {}", connParentId);
				continue;
			}
			logger.debug("Invoking {}", connParentId);
			conn.getProxy().invokeParent(service, message);
		}
		for (ClusterConnection conn : ClusterNode.children) {
			String connChildId = String.format("%s:%d", conn.getPublicIp(), conn.getPublicPort());
			logger.debug("Is this message receivable by node? {}", connChildId);
			if (listContains(connChildId, receivers)) {
				logger.debug("Skipping {} ", connChildId);
				continue;
			}
			logger.debug("Invoking {}", connChildId);
			IServiceCapableConnection isc = (IServiceCapableConnection) conn.conn;
			isc.invoke("managed", new Object[] { service, message });
		}
	}

	/**
	 * Locates and invokes the handler, which receives the call from the parent or
	 * child.
	 * 
	 * @param service service path
	 * @param message message data
	 */
	public void managed(String service, Object[] message) {
		// exit early on non-cluster
		if (!isActive() || configuration == null) {
			return;
		}
		logger.debug("Managed - service: {} message: {}", service, Arrays.toString(message));
		// if the connection has an attribute then we are being invoked from a child, otherwise its the parent
		if (Red5.getConnectionLocal().hasAttribute("clusterChild")) {
			logger.trace("Managed invoke from child {} {}", service, Red5.getConnectionLocal());
			// from child
			RemoteClusterProxy.setNodeId(Red5.getConnectionLocal().getAttribute("clusterChild").toString());
		} else {
			logger.trace("Managed invoke from parent {} {}", service, Red5.getConnectionLocal());
			// from parent
			RemoteClusterProxy.setNodeId(String.format("%s:%d", Red5.getConnectionLocal().getRemoteAddress(), Red5.getConnectionLocal().getRemotePort()));
		}
		// the service must be in the name.method format
		if (service.indexOf(".") < 0) {
			logger.debug("Error {}", service);
			return;
		}
		// parse the service name
		String name = service.substring(0, service.indexOf("."));
		// parse the method name
		String method = service.substring(service.indexOf(".") + 1);
		// get the handler
		Object target = getHandler(name);
		if (target != null) {
			logger.debug("Found handler {} for {}", target, method);
			// look for a function that takes these param(s)
			boolean invoked = false;
			Class<?>[] paramTypes = null;
			if (message != null && message.length > 0) {
				logger.trace("Message has params {}", message.length);
				paramTypes = new Class<?>[message.length];
				// set the parameter types
				for (int p = 0; p < message.length; p++) {
					paramTypes[p] = message[p] == null ? null : message[p].getClass();
				}
			}
			try {
				if (paramTypes != null) {
					for (Method targetMethod : target.getClass().getMethods()) {
						if (targetMethod.getName().equals(method)) {
							Class<?>[] methodParams = targetMethod.getParameterTypes();
							if (methodParams != null && methodParams.length == paramTypes.length) {
								boolean matchesTypes = true;
								for (int t = 0; t < paramTypes.length; t++) {
									if (!ClassUtils.isAssignable(paramTypes[t], methodParams[t], true)) {
										logger.debug(" cannot invoke on {}   {}  {} {}", method, methodParams[t], paramTypes[t], t);
										matchesTypes = false;
										break;
									}
								}
								if (matchesTypes) {
									targetMethod.invoke(target, message);
									invoked = true;
									break;
								}
							}
						}
					}
				} else {
					target.getClass().getMethod(method).invoke(target);
					invoked = true;
				}
				if (!invoked) {
					logger.warn(" did not invoke {}", method);
				}
			} catch (Exception e) {
				logger.warn("Exception in managed; message: {}", Arrays.toString(message), e);
			} finally {
				RemoteClusterProxy.setNodeId(null);
			}
		}
	}

	/** {@inheritDoc} */
	@Override
	public Object getHandler(String name) {
		logger.trace("Get handler {}", name);
		if ("cluster".equals(name)) {
			return this;
		} else if ("clusterObjects".equals(name)) {
			return ClusteredSharedObjectService.singleton;
		} else {
			return serviceHandlers.get(name);
		}
	}

	/**
	 * Whether this instance is a child.
	 * 
	 * @return true if its configured to have parent(s)
	 */
	public boolean isChild() {
		return configuration.getOrigins().size() > 0;
	}

	/**
	 * Returns whether or not this node is a parent.
	 * 
	 * @return true if clustered children count active
	 */
	public boolean isParent() {
		return ClusterNode.children.size() > 0;
	}

	/**
	 * Returns an ID associated to this instance.
	 * 
	 * @return server ID
	 */
	@Override
	public String getLocalId() {
		return nodeUuid;
	}

	/**
	 * Returns the node id of the origin that is currently connecting to this edge.
	 * 
	 * @return server ID
	 */
	public String getParentIdForInvoke() {
		return RemoteClusterProxy.getNodeId();
	}

	@Override
	public ClusterConfiguration getConfiguration() {
		return configuration;
	}

	/**
	 * Setter for configuration object.
	 * 
	 * @param configuration
	 */
	public void setConfiguration(ClusterConfiguration configuration) {
		this.configuration = configuration;
	}

	@Override
	public boolean isConnectionAllowed(ISharedObject so) {
		return true;
	}

	@Override
	public boolean isCreationAllowed(IScope scope, String name, boolean persistent) {
		logger.info("so_isCreationAllowed {} {}", scope.getName(), name);
		// make sure the so exists
		ClusteredSharedObjectService.singleton.getClusteredObject(scope, name, persistent);
		// return true in any case
		return true;
	}

	@Override
	public boolean isDeleteAllowed(ISharedObject so, String key) {
		if (so != null) {
			logger.debug("so_isDeleteAllowed", so.getName(), key);
			return true;
		}
		return false;
	}

	@Override
	public boolean isSendAllowed(ISharedObject so, String message, List<?> arguments) {
		if (so != null) {
			logger.debug("so_isSendAllowed  {}  {}  {} ", so.getName(), message, arguments);
			return true;
		}
		return false;
	}

	@Override
	public boolean isWriteAllowed(ISharedObject so, String key, Object value) {
		if (so != null) {
			logger.debug("so_isWriteAllowed {}  {}  {}", so.getName(), key, value);
			return true;
		}
		return false;
	}

	@Override
	public void update(Reference<ProStream> ref, StreamSubscriberState state) {
		ProStream stream = ref.get();
		if (stream != null) {
			if (STREAM_ON_DEMAND && isChild()) {
				logger.debug("ProStream update stream state, name: {}  subscriber-count: {}", stream.getPublishedName(), state.getCount());
			}
			if (state.isKeepAliveState()) {
				logger.debug("ProStream is in keep-alive state");
			}
			if ((STREAM_ON_DEMAND && state.getCount() == 0) && !state.isKeepAliveState()) {
				ClusterNode.extinguishStream(stream.getScope(), stream.getPublishedName());
			} else if (STREAM_ON_DEMAND && state.getCount() > 0) {
				ClusterNode.igniteStream(stream.getScope(), stream.getPublishedName());
			}
		} else {
			logger.debug("Cannot update stream state, null ref");
		}
	}

	public static Future<?> submit(Runnable task) {
		return LicenseManager.getInstance().getPlugin(ClusterPlugin.NAME).submitTask(task);
	}

	public static Future<?> schedule(Runnable task, long delay, long period) {
		return LicenseManager.getInstance().getPlugin(ClusterPlugin.NAME).scheduleTask(task, delay, period);
	}

}
