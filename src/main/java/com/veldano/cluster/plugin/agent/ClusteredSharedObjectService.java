package com.veldano.cluster.plugin.agent;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.veldano.cluster.ClusterAgent;
import com.veldano.cluster.plugin.ClusterPlugin;
import com.veldano.plugin.VeldaNoPlugin;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.red5.logging.Red5LoggerFactory;
import org.red5.server.api.scope.IScope;
import org.slf4j.Logger;

/**
 * Manage clustered shared objects, creates an entry when a client connects to a so & removes it when it disconnects.
 * <br><br>
 * Local Shared Object events are sent to peers and what they send to us is where we react and play it back to our local connections depending on the peers
 * referenced lists on our node.
 */
public class ClusteredSharedObjectService {

    /**
     * Logger
     */
    private static Logger log = Red5LoggerFactory.getLogger(ClusteredSharedObjectService.class);
    /**
     * Singleton instance
     */
    public static final ClusteredSharedObjectService singleton = new ClusteredSharedObjectService();
    /**
     * Clustering / routing instance for acquiring IScope used by so
     */
    private final ClusterAgent agent;
    /**
     * Map of all ClusteredSharedObject instances currently active
     */
    private ConcurrentMap<String, SharedObjectConnector> connectors = new ConcurrentHashMap<String, SharedObjectConnector>();


    /**
     * Private constructor.
     */
    private ClusteredSharedObjectService() {
        // The agent is captured once, when the singleton is built, so the cluster must already be
        // available the first time this class is used.
        agent = VeldaNoPlugin.getCluster();
    }

    /**
     * Close all clustered sharedobject instances
     */
    public void close() {
        // close all current connectors
        log.debug("close");
        // ConcurrentHashMap allows removal while iterating. remove returns null if another thread
        // took the entry first, so this loop closes each connector at most once.
        connectors.forEach((k, v) -> {
            SharedObjectConnector conn = connectors.remove(k);
            if (conn != null && !conn.isClosed()) {
                // do the final clean-up wrt ClusteredSharedObjectService managed so instances list, perform prep for clear, and disconnect the so
                conn.close();
            }
        });
    }

    /**
     * Returns an instance of a clustered shared object
     *
     * @param key
     * @return ClusteredSharedObject instance
     */
    public SharedObjectConnector getClusteredObject(String key) {
        // Plain lookup that never creates a connector; returns null when none exists for the key.
        return connectors.get(key);
    }

    /**
     * Remove the element with the given key.
     *
     * @param conn shared object connection
     */
    public void remove(SharedObjectConnector conn) {
        // Removes by value, so the caller needs no key. Only the first entry equal to conn is
        // dropped.
        if (connectors.values().remove(conn)) {
            log.debug("SO connection removed for {}", conn.getPathId());
        } else {
            log.debug("Removal failed for {}, current entries: {}", conn.getPathId(), connectors);
        }
        log.debug("Remaing SO connections: {}", connectors.size());
    }

    /**
     * Return sharedobject connector instance for name and scope
     *
     * @param scope      - scope of the SO
     * @param name       - name of the SO
     * @param persistent - whether SO is persistent or temporary
     * @return shared object connector instance
     */
    public SharedObjectConnector getClusteredObject(IScope scope, String name, boolean persistent) {
        //contextPath is scoping the objects as /<contextPath>/<objectName>'
        String contextPath = scope.getContextPath();
        // Keys are context path plus name: "/live" with "chat" gives "/live/chat", and so does
        // "/live/" with "chat".
        if (!contextPath.endsWith("/")) {
            contextPath = contextPath.concat("/");
        }
        String key = contextPath.concat(name);
        SharedObjectConnector conn = connectors.get(key);
        if (conn == null) {
            // create a new shared object:
            conn = new SharedObjectConnector(agent, scope, name);
            // add the so to our connectors
            if (connectors.putIfAbsent(key, conn) == null) {
                // Only the thread whose connector won putIfAbsent connects it. A losing thread
                // drops its new connector unconnected and returns the mapped one.
                try {
                    // connect the so locally
                    conn.connect();
                } catch (Exception e) {
                    // A failed connect is only logged; the connector stays mapped and is still
                    // returned.
                    log.warn("SO connection to {} failed", key, e);
                }
            } else {
                // near-simultaneous call in effect here - connector was already added by another thread, update our local value
                conn = connectors.get(key);
            }
            log.debug("SO connectors: {}", connectors.size());
        }
        return conn;
    }

    /**
     * Populate a remotely generated so data to a local so.
     *
     * @param scopePath - scope of the SO
     * @param name      - name of the SO
     * @param persist   - persistence indicator
     * @param data      - serialized json
     */
    public void populate(String scopePath, String name, boolean persist, String data) {
        log.debug("populate path {} name {}", scopePath, name);
        // Nothing is populated when the path resolves to no scope.
        IScope scope = agent.getScope(scopePath);
        log.debug("scope for {} {}", scopePath, scope);
        if (scope != null) {
            // Creates and connects a local connector if none exists, so a populate can bring up an
            // SO before any local client uses it.
            SharedObjectConnector conn = getClusteredObject(scope, name, persist);
            if (conn != null) {
                conn.populate(data);
            }
        }
    }

    /**
     * Checks whether a So pulse is from an orphaned ClusteredSharedObject, and removes the local SO if the remote SO is orphaned. <br>
     * Where an SO disappears from all nodes, a local listener callback is used to remove it.
     *
     * @param sender  - The hosting nodes remoteId
     * @param key     - key for SO instance
     * @param soName  - name of the SO
     * @param persist - persistence indicator
     * @param count   - the number of total connections in the cluster for the source SO
     * @param refs    - the number of local only references to the source SO
     */
    public void onSharedObjectPulse(String sender, String key, String soName, Boolean persist, Double count, Double refs) {
        // Pulses carrying our own id are ignored.
        if (!agent.getLocalId().equals(sender)) {
            log.debug("onSharedObjectPulse {} count {} refs {} ", soName, count, refs);
            IScope scope = agent.getScope(key);
            log.trace("scope for {} {}", key, scope);
            if (scope != null) {
                // A pulse for an SO not yet known here creates the local connector, unlike
                // onSharedObject, which only updates existing ones.
                SharedObjectConnector conn = getClusteredObject(scope, soName, persist);
                if (conn != null) {
                    // Counts arrive as doubles and are truncated to int, e.g. 3.0 becomes 3.
                    conn.pulse(sender, count.intValue(), refs.intValue());
                }
            }
        } else {
            log.trace("Ignoring our own pulse");
        }
    }

    /**
     * Receives and processes remote notifications to update a local so.
     *
     * @param sender - the remoteId of the hosting node
     * @param key    - scope + name of the so
     * @param json   - serialized data received from a peered so instance
     */
    public void onSharedObject(String sender, String key, String json) {
        if (!agent.getLocalId().equals(sender)) {
            // Looked up once per message. Events for a key with no local connector are dropped,
            // except sends, which onSharedObjectSend looks up again by the same key.
            SharedObjectConnector clusteredObject = getClusteredObject(key);
            JsonParser parser = new JsonParser();
            JsonObject ro = parser.parse(json).getAsJsonObject();
            // the "data" object holds the "events" array
            JsonObject rdata = ro.getAsJsonObject("data");
            log.debug("onSharedObject: {}", rdata);
            // iterate thru the array of event objects
            JsonArray rdataevents = rdata.getAsJsonArray("events");
            rdataevents.forEach(evt -> {
                // convert the current event to object
                JsonObject event = evt.getAsJsonObject();
                // pull out the subtype which represents the type of operation
                int code = event.get("subtype").getAsInt();
                // Subtypes not listed here are ignored.
                switch (code) {
                    case 8:
                        // clear all attributes
                        log.debug("onSharedObjectClear {}", key);
                        if (clusteredObject != null) {
                            clusteredObject.doClear();
                        }
                        break;
                    case 4:
                        // events carrying an "attributes" entry are skipped, others are handled as an update
                        if (event.has("attributes")) {
                            break;
                        }
                    // Subtype 4 without "attributes" falls through into this case on purpose, so
                    // both are handled as a single-attribute update.
                    case 5:
                        // get the key
                        String property = event.get("attribute").getAsString();
                        // get the value
                        JsonElement value = event.get("value");
                        // update local so instance
                        if (clusteredObject != null) {
                            // Primitives keep their Java type, while arrays and objects are stored
                            // as their JSON text. A JSON null value is not applied.
                            if (value.isJsonPrimitive()) {
                                JsonPrimitive jvalue = value.getAsJsonPrimitive();
                                if (jvalue.isBoolean()) {
                                    clusteredObject.doUpdate(property, Boolean.valueOf(jvalue.getAsBoolean()));
                                } else if (jvalue.isNumber()) {
                                    clusteredObject.doUpdate(property, jvalue.getAsNumber());
                                } else if (jvalue.isString()) {
                                    clusteredObject.doUpdate(property, jvalue.getAsString());
                                }
                            } else if (value.isJsonArray()) {
                                clusteredObject.doUpdate(property, value.getAsJsonArray().toString());
                            } else if (value.isJsonObject()) {
                                clusteredObject.doUpdate(property, value.getAsJsonObject().toString());
                            }
                        }
                        break;
                    case 6:
                        // Object parameters are passed as JSON text and everything else via
                        // getAsString, so numbers and booleans reach the handler as strings.
                        ArrayList<String> params = new ArrayList<>(1);
                        // get the param array
                        JsonArray parray = event.getAsJsonArray("value");
                        parray.forEach(p -> {
                            if (p.isJsonObject()) {
                                params.add(p.getAsJsonObject().toString());
                            } else {
                                params.add(p.getAsString());
                            }
                        });
                        // pass these onto the send handler
                        onSharedObjectSend(sender, key, event.get("method").getAsString(), params);
                        break;
                    case 10:
                        // get the key
                        String delete = event.get("attribute").getAsString();
                        log.debug("onSharedObjectDelete {} {}", key, delete);
                        // update local so instance
                        if (clusteredObject != null) {
                            clusteredObject.doDelete(delete);
                        }
                        break;
                    default:
                        break;
                }
            });
        } else {
            log.debug("Ignoring our own SO");
        }
    }

    /**
     * Fires an event to trigger an SO event received handler in flash when an sharedobject sends a message.
     *
     * @param sender    remote node id that is the so association
     * @param localPath clustered shared object path
     * @param method    name of the event handler / callback
     * @param params    event parameters
     */
    public void onSharedObjectSend(String sender, String localPath, String method, List<?> params) {
        if (agent.getLocalId().equals(sender)) {
            log.debug("Ignoring our own SO send");
        } else {
            log.debug("onSharedObjectSend {} {} {}", localPath, method, params);
            // A send for a path with no local connector is silently dropped. Handler exceptions
            // are logged and not rethrown.
            Optional<SharedObjectConnector> clso = Optional.ofNullable(getClusteredObject(localPath));
            if (clso.isPresent()) {
                try {
                    clso.get().getSharedObjectWrapper().send(method, params);
                } catch (Exception e) {
                    log.warn("Exception sending to SO", e);
                }
            }
        }
    }

    /**
     * Populates remote node with all our local SO data. Currently this sends mass updates and
     * it's very probable that we'll notice some undesired ripple effects especially in cases
     * where the SO is large and bandwidth is limited.
     *
     * @param childId remote node that is stood up and waiting for SO data
     */
    public void populateRemoteNode(String childId) {
        // Data is serialized on the calling thread, so each message holds the SO state as of this
        // loop; only the transmission is handed to ClusterPlugin.submit.
        connectors.forEach((name, connector) -> {
            String path = connector.getPath();
            String soName = connector.getSharedObjectName();
            String data = connector.getSharedObjectWrapper().serializeData();
            log.debug("populateRemoteNode: {} path: {} name: {}", childId, path, soName);
            // Argument order must match populate(scopePath, name, persist, data) on the receiving
            // node.
            Object[] args = new Object[]{path, soName, false, data};
            ClusterPlugin.submit(() -> {
                // send the populate call w/ the wrapper data
                agent.sendMessageToNode("clusterObjects.populate", args, childId);
            });

        });
    }

}
