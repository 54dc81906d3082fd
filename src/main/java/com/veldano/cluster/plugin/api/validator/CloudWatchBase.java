/*
 * Serves a JSON-over-HTTP control endpoint for cluster nodes. Every request, GET or POST, is read
 * as a JSON object whose "action" field picks one of the IWatchCloudBase callbacks, and that
 * callback's JSON result is written back as the body. Node settings come from a
 * ClusterConfiguration bean that the constructor loads once and that is only read afterwards. Only
 * the role reply carries data beyond a status of 200: the configured public IP, node type, origin
 * list and flags, with per-host choices routed through protected hooks that a subclass can
 * override.
 */
package com.veldano.cluster.plugin.api.validator;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.veldano.cluster.ClusterConfiguration;
import com.veldano.cluster.plugin.api.IWatchCloudBase;
import com.veldano.cluster.streams.Provision;

import java.io.IOException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.support.FileSystemXmlApplicationContext;

public class CloudWatchBase extends HttpServlet implements IWatchCloudBase {

	private static final long serialVersionUID = -1474301688557956933L;

	private static Logger logger = LoggerFactory.getLogger(CloudWatchBase.class);

	public final static String CALL_PROVISION_CREATE = "provision.create";

	public final static String CALL_PROVISION_READ = "provision.read";

	public final static String CALL_PROVISION_UPDATE = "provision.update";

	public final static String CALL_PROVISION_DELETE = "provision.delete";

	private ClusterConfiguration privateConfig;

	/**
	 * Loads the cluster.xml Spring context, with its path resolved from the red5.root placeholder,
	 * takes the cloudWatchInfo bean and closes the context. The bean stays in use after the close,
	 * so every later request reads this one configuration.
	 */
	public CloudWatchBase() {
		FileSystemXmlApplicationContext app = new FileSystemXmlApplicationContext(
			new String[] {"/${red5.root}/conf/cluster.xml"}, true);
		privateConfig = (ClusterConfiguration) app.getBean("cloudWatchInfo");
		app.close();
	}

	/**
	 * GET requests are handled exactly like POST, so the body is read as JSON even for GET.
	 */
	public void doGet(HttpServletRequest req, HttpServletResponse resp) {
		doPost(req, resp);
	}

	public void doPost(HttpServletRequest req, HttpServletResponse resp) {
		// The forwarded header takes precedence over the socket peer, so a node behind a proxy is
		// identified by its own address. This value is passed to every handler as the requester.
		String host = req.getHeader("X-Forwarded-For");
		if (host == null) {
			host = req.getRemoteHost();
		}

		try {
			StringBuilder requestString = new StringBuilder();
			String line = null;
			// Lines are joined with no separator; JSON treats line breaks between tokens as
			// whitespace, so dropping them doesn't change the parse.
			while ((line = req.getReader().readLine()) != null) {
				requestString.append(line);
			}
			String requestBody = requestString.toString();

			JsonElement request = new JsonParser().parse(requestBody);

			JsonObject rqO = request.getAsJsonObject();
			// If the body has no "action" field, get() returns null and the call throws; the
			// generic catch then answers 400. An action that matches none of the branches below
			// leaves an empty body of length 0.
			String action = rqO.get("action").getAsString();
			String responseString = "";
			if (action.equals("role")) {
				// The node being asked about defaults to the caller but can be named by the body's
				// "host". That value only reaches the log, because getRole takes its per-host
				// choices from the caller's address.
				String origin = host;
				if (rqO.has("host")) {
					origin = rqO.get("host").getAsString();
				}
				responseString = getRole(origin, host, rqO).toString();
			} else if (action.equals("state")) {
				responseString = report(host, request.getAsJsonObject()).toString();
			} else if (action.equals("publish")) {
				responseString = publishStart(host, request.getAsJsonObject()).toString();
			} else if (action.equals("unpublish")) {
				responseString = publishStop(host, request.getAsJsonObject()).toString();
			} else if (action.equals("dropped")) {
				// A "dropped" request must carry an "edge" string; without it the call throws and
				// the client gets 400.
				String edge = request.getAsJsonObject().get("edge").getAsString();
				responseString = edgeClosed(host, edge).toString();
			}
			resp.setContentLength(responseString.length());
			resp.getOutputStream().write(responseString.getBytes());
			resp.getOutputStream().flush();
		} catch (IOException ex) {
			logger.error("An io error occurred!", ex);
		} catch (Exception ex) {
			logger.error("An unexpected error occurred!", ex);
			resp.setStatus(HttpServletResponse.SC_BAD_REQUEST);
		}
	}

	/**
	 * The edgeClosed, publishStart, publishStop and report handlers only log and acknowledge with
	 * status 200; they change no configuration or state.
	 */
	@Override
	public JsonObject edgeClosed(String host, String edge) {
		logger.info("edgeClosed origin:{}  edge:{} ", host, edge);
		JsonObject response = new JsonObject();
		response.addProperty("status", 200);
		return response;
	}

	@Override
	public JsonObject removeEdge(String host, String edge) {
		logger.info("remove Edge {} ", edge);

		JsonObject response = new JsonObject();
		response.addProperty("status", 200);

		return response;
	}

	@Override
	public JsonObject publishStop(String host, JsonObject params) {
		logger.info("publishStop {} ", params);
		JsonObject response = new JsonObject();
		response.addProperty("status", 200);
		return response;
	}

	@Override
	public JsonObject publishStart(String host, JsonObject params) {
		logger.info("publishStart {} ", host);
		JsonObject response = new JsonObject();
		response.addProperty("status", 200);
		return response;
	}

	@Override
	public JsonObject report(String host, JsonObject params) {
		logger.info("report {} ", host);
		JsonObject response = new JsonObject();
		response.addProperty("status", 200);
		return response;
	}

	@Override
	public JsonObject getRole(String host, String myHost, JsonObject params) {
		logger.info("get role from {}, reflecting {} ", host, myHost);
		JsonObject response = new JsonObject();
		response.addProperty("status", 200);
		String originJObject = "origins";
		String regionJKey = "region";
		String hostKey = "host";
		String activeKey = "active";
		String streamOnDemandJKey = "streamOnDemand";
		String kickOnUnpublishJKey = "kickOnUnpublish";
		response.addProperty(regionJKey, "omni");
		response.addProperty(hostKey, privateConfig.getPublicIp());
		response.addProperty("abrKey", "~");
		JsonArray originsJSON = new JsonArray();
		for (String serverHost : getParentsFor(myHost)) {
			JsonObject originJSON = new JsonObject();
			originJSON.addProperty(hostKey, serverHost);
			originsJSON.add(originJSON);
		}
		response.addProperty("type", privateConfig.getNodeType());
		response.add(originJObject, originsJSON);
		response.addProperty(activeKey, isActive(myHost));
		response.addProperty(streamOnDemandJKey, isStreamOnDemand(myHost));
		response.addProperty(kickOnUnpublishJKey, isKickOnUnpublish(myHost));

		return response;
	}

	/**
	 * Copies the configured origins into an array in the collection's iteration order. The host
	 * argument is not consulted, so every node gets the same parent list unless a subclass
	 * overrides this.
	 */
	protected String[] getParentsFor(String host) {
		String[] parents = new String[privateConfig.getOrigins().size()];
		int idx = 0;
		for (String origin : privateConfig.getOrigins()) {
			parents[idx++] = origin;
		}
		return parents;
	}

	/**
	 * Like isStreamOnDemand and isActive, this per-host hook ignores the host by default and
	 * returns one value for all nodes. getRole calls all three with the requester's address.
	 */
	protected boolean isKickOnUnpublish(String host) {
		return privateConfig.isKickOnUnpublish();

	}

	protected boolean isStreamOnDemand(String host) {
		return privateConfig.isStreamOnDemand();
	}

	protected boolean isActive(String host) {
		return true;
	}

	/**
	 * Returns the same fixed region that getRole reports.
	 */
	public String lookUpGeo(String host) {
		return "omni";
	}

	@Override
	public JsonObject serializeProvision(Provision provision) {
		return null;
	}

}
