/*
 * Keeps one shared object in step across the cluster and lets it go once it is no longer used.
 * start() runs run() on a two-thread pool: run() polls every 100 ms until findSharedObject gets
 * the object from the scope's MultiThreadedApplicationAdapter, then wakes every 10 s to broadcast
 * a pulse to all nodes and, after the trigger window, either renews it or stops and removes the
 * handler from ClusteredSharedObjectService. The listener callbacks hand local changes to the pool
 * unless the service's DoNotExecute flag is set, while the do* methods write straight into the
 * local object. start() must run before stop() or any callback that submits work, since both use
 * the executor it creates.
 */
package com.veldano.cluster.plugin.agent;

import com.veldano.cluster.ClusterAgent;
import com.veldano.util.JSONConverter;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.red5.logging.Red5LoggerFactory;
import org.red5.server.adapter.MultiThreadedApplicationAdapter;
import org.red5.server.api.IAttributeStore;
import org.red5.server.api.event.IEvent;
import org.red5.server.api.event.IEventListener;
import org.red5.server.api.scope.IScope;
import org.red5.server.api.scope.IScopeHandler;
import org.red5.server.api.so.ISharedObject;
import org.red5.server.api.so.ISharedObjectBase;
import org.red5.server.api.so.ISharedObjectListener;
import org.slf4j.Logger;

/**
 * This class is a wrapper for the logic associated with managing a shared
 * object across the cluster. It pulses the local listener count to the other
 * nodes and releases the object once it runs dry.
 * 
 */
public class SharedObjectHandler implements Runnable, IEventListener, ISharedObjectListener {

	private static long PULSE_INTERVAL_MS = 10000L;
	private static long TRIGGER_TIMEOUT_MS = 30000L;
	private static Logger LOG = Red5LoggerFactory.getLogger(SharedObjectHandler.class, "Cluster");
	/**
	 * Built once in the constructor from the context path and the name, so it never changes after
	 * construction.
	 */
	String id;
	private IScope scope;
	private String name;
	private boolean persistent;
	ClusterAgent agent;
	private boolean running = true;
	private ExecutorService executor;
	private ISharedObject sharedObject;
	/**
	 * Reset to zero by run() at each trigger check and compared there against 1 to decide whether
	 * the object is still in use.
	 */
	private long localRefs = 0l;
	/**
	 * Zero means no window is open yet; otherwise the time in ms at which the current 30 s window
	 * began.
	 */
	private long triggerTime = 0l;
	private MultiThreadedApplicationAdapter adapter;
	private SharedObjectConnector connector;
	private String initialData;	
	public SharedObjectHandler(IScope scope, String name, boolean persistent) {	
		this.scope = scope;		
		this.name = name;
		this.persistent = persistent;
		
		// Joins path and name with exactly one slash: "/app" and "chat" give "/app/chat", and
		// "/app/" with "chat" gives the same.
		String pp = scope.getContextPath().trim();
		if (!pp.endsWith("/")) { // enforces that path terminate in a slash
			pp = pp.concat("/");
		}
		id = pp.concat(name);
		LOG.debug("id {}",id);		
	}

	public void setAgent(ClusterAgent agent) {
		this.agent = agent;
	}
	
	public void pulse(int localListeners, int remoteListeners) {
		// Bitwise OR, not addition: starting from 0, a count of 3 gives 3, and a later count of 4
		// gives 7.
		localRefs |= localListeners;	
		int ll = 0;
		
		if (null != sharedObject) {
			ll = sharedObject.getEventListeners().size();
		}
		
		LOG.debug("pulse! local count {}, remote count {}, local refs{}  remote refs {} ", ll, localListeners, localRefs ,remoteListeners);
	}
	
	public void run() {	
		LOG.debug("looking up shared object ");
		
		// If the scope's handler is not a MultiThreadedApplicationAdapter, sharedObject stays null
		// and this loop keeps polling until stop() or an interrupt.
		while (running) {		
			if ( sharedObject == null) {			
				findSharedObject();
			}			
			if ( sharedObject != null ) {					
				break;			
			}			
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {			
				break;
			}
		}	
		
		LOG.debug("pulsing shared object ");
		
		while (running) {		
			try {
				LOG.debug("collecting refs ");
				Thread.sleep(PULSE_INTERVAL_MS);	
			} catch (InterruptedException e) {			
				break;
			}
			
			// The connector added in findSharedObject is itself one of these listeners, which is
			// why the checks below require more than one.
			int lcl = sharedObject.getEventListeners().size();
			
			LOG.debug("lets pulse! {} listener count {}  refs  {}" ,name,lcl, localRefs);			
			
			// Trace with no disconnects: the first wake at 10 s opens the window, wakes at 20 s to
			// 40 s are inside it (elapsed 10 to 30 s), and the wake at 50 s (elapsed 40 s) is the
			// first to check.
			if (0 == triggerTime) {
				LOG.debug("reset trigger");
				triggerTime = System.currentTimeMillis();
			} else if (System.currentTimeMillis() - triggerTime > TRIGGER_TIMEOUT_MS) {			
				LOG.debug("check trigger");
				// Any second listener, or a localRefs above 1 since the last check, keeps the
				// object alive for another window.
				if ( lcl > 1 || ( localRefs > 1 ) ) {
					LOG.debug("update trigger refs");
					triggerTime = System.currentTimeMillis();
					localRefs = 0l;
				} else {
					LOG.debug("object is dry ");
					// stop() clears running, so this is the last pass of the loop; the adapter
					// then drops the object for this scope and the handler unregisters itself.
					stop();
					localRefs = 0l;
					lcl = 0;
					adapter.clearSharedObjects(scope, name);
					ClusteredSharedObjectService.Remove(this);					
				}
			} else {			
				LOG.debug("running pulse, time remaining {} s", (TRIGGER_TIMEOUT_MS - (System.currentTimeMillis() - triggerTime))/1000.0);				
			}
			
			// Only pulses while the object still has a listener besides the connector, so a dry
			// object stops being advertised.
			if ( null != agent && null != sharedObject  && lcl > 1) {
				agent.sendToAllNodes("clusterObjects.onSharedObjectPulse", new Object[]{scope.getContextPath().trim(), name.trim(), sharedObject.isPersistent(), lcl, localRefs });
			}
		}
		
		LOG.debug("pulse exit  {}", name);
	}
	
	private void findSharedObject() {
		LOG.debug("findSharedObject");
		
		if (null != scope) {
			IScopeHandler handler = scope.getHandler();
			if (handler instanceof MultiThreadedApplicationAdapter) {
				this.adapter = (MultiThreadedApplicationAdapter) handler;
				
				sharedObject = adapter.getSharedObject(scope, name, persistent);
				
				LOG.debug("addSharedObjectListener");
				// Acquire holds the object while the listeners are attached, and the dirty flag is
				// set inside one begin/end update block; release drops the hold afterwards.
				sharedObject.acquire();
				sharedObject.addSharedObjectListener(this);
								
				connector = new SharedObjectConnector();
				connector.setSOHandler(this);
				
				sharedObject.addEventListener(connector);
				sharedObject.beginUpdate();
				sharedObject.setDirty(true);
				sharedObject.endUpdate();
				sharedObject.release();
				
				// Data passed to populate() before the object was found is applied here.
				if (null != initialData) {
					applyInitialData();
				}
				
				LOG.debug("so {}",sharedObject);
			}			
		}
	}	
	
	public void stop() {
		running = false;
		
		if (null != sharedObject) {
			sharedObject.removeEventListener(connector);
			sharedObject.removeSharedObjectListener(this);			
			connector.close();
		}		
		// Called from run() itself on a pool thread; shutdown lets tasks already running finish
		// and refuses new submissions.
		executor.shutdown();
	}
	
	public void doClearSharedObject() {				
		if (null != sharedObject) {
			sharedObject.clear();
		}
	}
	

	public void onSharedObjectClear(ISharedObjectBase so) {
		LOG.debug("onSharedObjectClear ");
		
		// When the flag is set, changes made by applyInitialData are not submitted to the pool.
		if (null != ClusteredSharedObjectService.DoNotExecute && ClusteredSharedObjectService.DoNotExecute.get() == false) {
			executor.submit(new B(this));
		}
	}

	public void onSharedObjectConnect(ISharedObjectBase so) {
		LOG.debug("onSharedObjectConnect ");
	}

	public void doDelete(String data) {		
		if (null != sharedObject) {
			sharedObject.removeAttribute(data);
		}
	}
	
	public void onSharedObjectDelete(ISharedObjectBase so , String data) {
		LOG.debug("onSharedObjectDelete {}  " , data);
		
		if (null != ClusteredSharedObjectService.DoNotExecute && ClusteredSharedObjectService.DoNotExecute.get() == false) {
			executor.submit(new C(this, data));
		}
	}

	public void onSharedObjectDisconnect(ISharedObjectBase so) {
		LOG.debug("reset trigger");
		// Any disconnect restarts the 30 s window, so the dry check is postponed until 30 s after
		// the last disconnect.
		triggerTime = System.currentTimeMillis();
		
		if (null != sharedObject) {
			int ar =  sharedObject.getStatistics().getActiveListeners();
			LOG.debug("onSharedObjectDisconnect active listeners {} refs {} ", ar,localRefs);			
		}
	}

	public void doSharedObjectSend(String host, String message, List<?> args) {	
		LOG.debug("do shared object send ");
		if ( null != sharedObject ) {
			sharedObject.sendMessage(message, args);
		}
	}

	public void onSharedObjectSend(ISharedObjectBase so, String message, List<?> args) {
		LOG.debug("onSharedObjectSend  {}   {}" , message, args);
		
		if (null != ClusteredSharedObjectService.DoNotExecute && ClusteredSharedObjectService.DoNotExecute.get() == false) {
			executor.submit(new D(this, message, args));
		} else {
			LOG.debug("skipping cluster message ");
		}
	}

	public void onSharedObjectUpdate(ISharedObjectBase so, IAttributeStore data) {
		LOG.debug("onSharedObjectUpdate AttributeStore");
		return;
	}

	public void doUpdate(Map<?, ?> data) {
		if ( null != sharedObject ) {
			sharedObject.setAttributes(data);
		}
	}
	
	public void onSharedObjectUpdate(ISharedObjectBase so, Map<String, Object> data) {
		LOG.debug("onSharedObjectUpdate 1 {}  {}" , data );
		
		if (null != ClusteredSharedObjectService.DoNotExecute && ClusteredSharedObjectService.DoNotExecute.get() == false) {
			executor.submit(new E(this, data));
		}
	}
	
	public void doUpdate(String key, Object value) {
		if (null != sharedObject) {
			sharedObject.beginUpdate();
			sharedObject.setAttribute(key, value);
			sharedObject.endUpdate();
		}
	}

	public void onSharedObjectUpdate(ISharedObjectBase so , String key, Object value) {
		LOG.debug("onSharedObjectUpdate 2 {}   {}   " , key,value);
		
		if (null != ClusteredSharedObjectService.DoNotExecute && ClusteredSharedObjectService.DoNotExecute.get() == false) {
			executor.submit(new F(this, key, value));
		}		
	}

	@Override
	public void notifyEvent(IEvent event) {
		LOG.debug("notify Event {}",event);		
	}	
	
	public void start() {
		// run() holds one of the two pool threads for the whole life of the handler, so the
		// forwarding tasks run on the other, one at a time in the order of the changes.
		executor = Executors.newFixedThreadPool(2);
		executor.submit(this);
	}

	/** checks if the so has been found locally.
	 * @return true once the shared object has been looked up
	 */
	public boolean isAquired() {
		return null != sharedObject;
	}

	/** returns the context path of the scope joined with the shared object name.
	 * @return the id of this handler
	 */
	public String getId() {	
		return id;
	}

	/**
	 * Unlike id, this carries no added trailing slash.
	 */
	public String getPath() {
		return scope.getContextPath().trim();
	}

	public String getName() {
		return name;		
	}

	/** the complete state of this so
	 * @return the state as JSON, or "{}" if the so has not been found
	 */
	public String serializeData() {
		// Gives "{}" until the object has been found, so callers can call it at any time.
		return null != sharedObject ? JSONConverter.toJson(name, sharedObject.getVersion(), sharedObject.isPersistent(), sharedObject.getAttributes()) : "{}";		
	}

	public boolean isPersistent() {
		// Dereferences sharedObject directly, so it needs isAquired() to be true first.
		return sharedObject.isPersistent();
	}

	public void populate(String data) {
		// Stored even when the object is not yet found; findSharedObject applies it later.
		initialData = data;
		
		if ( sharedObject != null && initialData  != null) {
			applyInitialData();
		}
	}
	
	private void applyInitialData() {
		// Set around the writes so the update callbacks they trigger do not submit tasks to the
		// pool; all attributes go in one update block.
		ClusteredSharedObjectService.DoNotExecute.set(true);
		
		sharedObject.beginUpdate();
		
		Map<?, ?> attrMap = JSONConverter.Represent(initialData);
		
		for ( Map.Entry<?, ?> e : attrMap.entrySet() ) {
			// Each key of the parsed JSON map is cast to String as the attribute name.
			sharedObject.setAttribute( (String) e.getKey(), e.getValue());
		}
		sharedObject.endUpdate();
		
		ClusteredSharedObjectService.DoNotExecute.set(false);
	}
}
