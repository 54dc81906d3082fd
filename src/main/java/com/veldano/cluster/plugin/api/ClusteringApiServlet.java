/*
 * Serves the cluster API over HTTP. GET is handled as POST, the action parameter selects the
 * operation, and request bodies are parsed as JSON with Gson. Each request must pass a timestamp
 * window and a signature computed by the static clusterApiProvider, which setClusterApiProvider
 * has to set before requests arrive. Results are written as a JSON ApiResponse. Depending on the
 * exception type, a failure becomes either a JSON ApiError body or an HTTP error status.
 */
package com.veldano.cluster.plugin.api;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.veldano.cluster.plugin.api.exceptions.ClusterConnectionException;
import com.veldano.override.internal.ProvisionResolverService;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.red5.server.api.stream.ResourceNotFoundException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ClusteringApiServlet extends HttpServlet {
	private static Logger log = LoggerFactory.getLogger(ClusteringApiServlet.class);
	
	private static final long serialVersionUID = 1L;

	/**
	 * This field is shared by all servlet instances and read on every request. While it is null,
	 * signed requests end in the generic catch with a 400.
	 */
	static IClusterApiProvider clusterApiProvider;

	public static void setClusterApiProvider(IClusterApiProvider provider) {
		clusterApiProvider = provider;
	}
	
	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		// Because of this delegation, every parameter can be sent in the query string of a GET.
		doPost(req, resp);
	}
	
	@Override
	protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		
		String method = null;
		String host = null;
		String stream = null;
		String app = null;
		// sig is the host part of the signature and stays empty, so the host parameter never
		// enters the signed string.
		String sig = "";
		String signature = null;
		JsonParser jsonParser = null;
		
		PrintWriter out = resp.getWriter();
		
		//set date now - used for auth
		Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		// ts defaults to the current time, so a request with no timestamp parameter always passes
		// the window check.
		long ts= cal.getTimeInMillis();
		
		try {
			resp.setCharacterEncoding("utf-8");
			resp.setContentType("application/json");
			
			if (req.getParameterMap().containsKey("action")) {
				method = req.getParameter("action");
			} else {
				throw new Exception("Invalid value for action - " + method);
			}
						
			if (req.getParameterMap().containsKey("host")) {
				host = req.getParameter("host");
            }
			
			if (req.getParameterMap().containsKey("timestamp")) {
				// A timestamp that is not a number makes parseLong throw, and the generic catch
				// answers with a 400.
				ts = Long.parseLong(req.getParameter("timestamp"));
            }
			
			if (req.getParameterMap().containsKey("signature")) {
				signature = req.getParameter("signature");
            }
			
			// a signed request is accepted for five minutes either side of its timestamp
			if (Math.abs(cal.getTimeInMillis() - ts) > 300000L) {
				// For example, with the clock at 1,000,000 ms, timestamps from 700,000 to
				// 1,300,000 pass, and 699,999 gets a 401.
				resp.sendError(HttpServletResponse.SC_UNAUTHORIZED);
				return;
			}

			if (log.isDebugEnabled() && method.startsWith("provision.") && clusterApiProvider.getSignature(method, sig, ts).equals(signature)) {
				log.debug("handle provision");
				String json = getJSONContent(req);
				log.debug("json {}", json);
				jsonParser = new JsonParser();
				JsonObject jo = jsonParser.parse(json).getAsJsonObject();
				List<?> ReturnResult = null;
				if (method.equals(ProvisionResolverService.CALL_PROVISION_CREATE)) {
					ReturnResult = ProvisionResolverService.provisionCreate(jo);	
				} else if (method.equals(ProvisionResolverService.CALL_PROVISION_UPDATE)) {
					ReturnResult = ProvisionResolverService.provisionUpdate(jo);	
				} else if (method.equals(ProvisionResolverService.CALL_PROVISION_DELETE)) {
					ReturnResult = ProvisionResolverService.provisionDelete(jo);	
				}
				
				ApiResponse responsePayload = null;

				if ( ReturnResult != null) {
					responsePayload = new ApiResponse(null, HttpServletResponse.SC_OK, cal.getTimeInMillis());
				} else {
					responsePayload = new ApiResponse(null, HttpServletResponse.SC_NOT_FOUND, cal.getTimeInMillis());					
				}

				if (responsePayload != null) {
					out.println(new Gson().toJson(responsePayload));
					out.flush();
				}
				return;
			}			
			
			// If the signature parameter is missing, signature is null, so this comparison throws
			// and the request ends as a 400 rather than a 401.
			if (!signature.equals(clusterApiProvider.getSignature(method, sig, ts))) {
				ApiError apiError = null;
				apiError = new ApiError("Unauthorized access!", HttpServletResponse.SC_UNAUTHORIZED);
				resp.sendError(HttpServletResponse.SC_UNAUTHORIZED);
				return;
			}
			
			log.debug("action {} ", method);
			ApiResponse responsePayload = null;

			// Provision actions must match the service constants exactly. Any other provision.*
			// action leaves ReturnResult null and gets a NOT_FOUND code in the JSON body, not an
			// exception.
			if (method.startsWith("provision.")) {
				log.debug("handle provision");
				String json = getJSONContent(req);
				log.debug("json {}", json);
				jsonParser = new JsonParser();
				JsonObject jo = jsonParser.parse(json).getAsJsonObject();
				List<?> ReturnResult = null;
				if (method.equals(ProvisionResolverService.CALL_PROVISION_CREATE)) {
					ReturnResult = ProvisionResolverService.provisionCreate(jo);	
				} else if (method.equals(ProvisionResolverService.CALL_PROVISION_UPDATE)) {
					ReturnResult = ProvisionResolverService.provisionUpdate(jo);	
				} else if (method.equals(ProvisionResolverService.CALL_PROVISION_DELETE)) {
					ReturnResult = ProvisionResolverService.provisionDelete(jo);	
				}
				if ( ReturnResult != null) {
					responsePayload = new ApiResponse(null, HttpServletResponse.SC_OK, cal.getTimeInMillis());
				} else {
					responsePayload = new ApiResponse(null, HttpServletResponse.SC_NOT_FOUND, cal.getTimeInMillis());					
				}

			} else if(method.equalsIgnoreCase("getparents")) {
				// The remaining actions are matched case-insensitively, so getParents and
				// GETPARENTS both reach this branch.
				responsePayload = new ApiResponse(clusterApiProvider.getParents(), HttpServletResponse.SC_OK, cal.getTimeInMillis());
			} else if (method.equalsIgnoreCase("getchildren")) {
				responsePayload = new ApiResponse(clusterApiProvider.getChildren(), HttpServletResponse.SC_OK, cal.getTimeInMillis());				
			} else if (method.equalsIgnoreCase("addparent")) {
				String json = getJSONContent(req);
				Gson gson = new Gson();
				// An object with no app field keeps the empty default set in NodeAppModel.
				NodeAppModel nodeModel = gson.fromJson(json, NodeAppModel.class);
				clusterApiProvider.addParent(nodeModel);
				responsePayload = new ApiResponse(null, HttpServletResponse.SC_OK, cal.getTimeInMillis());
			} else if (method.equalsIgnoreCase("removeParent")) {
				String json = getJSONContent(req);
				Gson gson = new Gson();
				NodeModel nodeModel = gson.fromJson(json, NodeModel.class);
				clusterApiProvider.removeParent(nodeModel.getHost(), nodeModel.getPort());
				responsePayload = new ApiResponse(null, HttpServletResponse.SC_OK, cal.getTimeInMillis());
			} else if (method.equalsIgnoreCase("removeParents")) {
				String json = getJSONContent(req);
				Gson gson = new Gson();
				NodeModel[] nodeModel = gson.fromJson(json, NodeModel[].class);
				// An empty body, null or [] removes every parent. Only a non-empty array limits
				// removal to the listed nodes.
				if (nodeModel == null || nodeModel.length == 0) {
					clusterApiProvider.removeParents();
				} else {
					List<NodeModel> nodes = Arrays.asList(nodeModel);
					clusterApiProvider.removeParents(nodes);
				}
				responsePayload = new ApiResponse(null, HttpServletResponse.SC_OK, cal.getTimeInMillis());
			} else if (method.equalsIgnoreCase("addparents")) {
				String json = getJSONContent(req);
				Gson gson = new Gson();
				NodeAppModel[] nodeModel = gson.fromJson(json, NodeAppModel[].class);
				// Here an empty body yields a null array, so Arrays.asList throws and the request
				// ends as a 400.
				List<NodeAppModel> nodes = Arrays.asList(nodeModel);
				clusterApiProvider.addParents(nodes);
				responsePayload = new ApiResponse(null, HttpServletResponse.SC_OK, cal.getTimeInMillis());				
			}  else if (method.equalsIgnoreCase("removesubscribers")) {
				// stream and context are optional, and null is passed on for any that is absent.
				if (req.getParameterMap().containsKey("stream")) {
					stream = req.getParameter("stream");					
	            }
				
				if (req.getParameterMap().containsKey("context")) {
					app = req.getParameter("context");					
	            }
				clusterApiProvider.removeStreamSubscribers(stream, app);
				responsePayload = new ApiResponse(null, HttpServletResponse.SC_OK, cal.getTimeInMillis());				
			} else if (method.equalsIgnoreCase("getinfo")) {				
				responsePayload = new ApiResponse(clusterApiProvider.getInfo(), HttpServletResponse.SC_OK, cal.getTimeInMillis());				
			} else if (method.equalsIgnoreCase("resetautoscaleinfo")) {	
				clusterApiProvider.resetAutoscaleInfo();
				// Both autoscale actions also clear provisioning state and use the ApiResponse
				// constructor that takes no data argument.
				ProvisionResolverService.ProvisionClear();
				responsePayload = new ApiResponse(HttpServletResponse.SC_OK, cal.getTimeInMillis());				
			} else if (method.equalsIgnoreCase("renewautoscalenode")) {
				clusterApiProvider.renewForAutoScale();
				ProvisionResolverService.ProvisionClear();
				responsePayload = new ApiResponse(HttpServletResponse.SC_OK, cal.getTimeInMillis());				
			}
			else {
				String message = "Unrecognized action " + method;	
				// Unknown actions reach the generic catch, which answers with a 400 and this
				// message.
				throw new Exception(message);
			}
			
			if (responsePayload != null) {
				out.println(new Gson().toJson(responsePayload));
				out.flush();
			}
		} catch (ResourceNotFoundException  rex) {
			// The JSON ApiError carries 404, but the HTTP status is not changed here.
			ApiError apiError = new ApiError(rex.getMessage(), HttpServletResponse.SC_NOT_FOUND);
			out.println(new Gson().toJson(apiError));
			out.flush();
		}  catch (ClusterConnectionException  rex) {
			// The body's code is 200, so a client has to read the ApiError message to detect the
			// connection failure.
			ApiError apiError = new ApiError(rex.getMessage(), HttpServletResponse.SC_OK);
			out.println(new Gson().toJson(apiError));
			out.flush();
		} catch (Exception ex) {
			log.error("", ex);
			ApiError apiError = new ApiError(ex.getMessage(), HttpServletResponse.SC_BAD_REQUEST);			
			// The exception is logged, and the client gets an HTTP 400 error with the exception
			// message.
			resp.sendError(HttpServletResponse.SC_BAD_REQUEST, ex.getMessage());
		}		
	}
	
	
	/**
	 * Reads the body with the platform default charset and joins its lines with no separator, so
	 * {"a": and 1} on two lines become {"a":1}. An empty body returns null, not an empty string.
	 */
	private String getJSONContent(HttpServletRequest request) throws IOException {
		String json = "";
		BufferedReader reader = new BufferedReader(new InputStreamReader(request.getInputStream()));
		if (reader != null) {
			json = reader.readLine();
			// append the remaining lines of a multi-line body
			String line;
			while (json != null && (line = reader.readLine()) != null) {
				json += line;
			}
		}
		return json;
	}
	
	public static String Test() {
		return new String("{\"provisioning\": {\"guid\": \"live/stream1\",\"streams\": [{  "
				+ "\"context\": \"live\",  \"name\": \"stream1red_1\",  \"level\": 1,  \"parameters\": {  "
				+ "    \"username\": \"acme\",      \"password\": \"acme!go\",      \"qos\": 2"
				+ "  }},  {      \"context\": \"live\",      \"name\": \"stream1boinkerboinker_2\",      "
				+ "\"level\": 2,      \"parameters\": {          \"username\": \"acme\",          "
				+ "\"password\": \"acme!go\",          \"qos\": 2      }  },  {      \"context\": \"live\",  "
				+ "    \"name\": \"stream1_woohoo3\",      \"level\": 3,      \"parameters\": {      "
				+ "    \"username\": \"acme\",          \"password\": \"acme!go\",          \"qos\": 2  "
				+ "    }  }],\"restrictions\": [  \"US\",  \"UK\"],\"isRestricted\":false}}\r\n" + 
		"\r\n");
	}

}
