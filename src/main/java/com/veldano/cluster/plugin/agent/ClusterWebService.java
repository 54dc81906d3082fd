package com.veldano.cluster.plugin.agent;

import com.veldano.cluster.plugin.ClusterNode;

import java.io.IOException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Provides the local nodes ip information or for
 * the specified region, if given.
 * <p>
 * no parameters 				returns local nodes ip
 * ?jsonp={function} 		returns local nodes ip wrapped in the given callback
 * ?region={region} 			returns the given region's IP.
 *
 */
public class ClusterWebService extends HttpServlet {

    private static final long serialVersionUID = 7234663136268442383L;

    private static final Logger log = LoggerFactory.getLogger(ClusterWebService.class);


    /* (non-Javadoc)
     * @see javax.servlet.http.HttpServlet#doGet(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
     */
    @Override
    public void doGet(HttpServletRequest req, HttpServletResponse resp) {
        String result = null;
        // A region parameter that is present, even an empty one, selects the region lookup;
        // otherwise the local node's value is returned.
        if (req.getParameter("region") != null) {
            result = ClusterNode.get(req.getParameter("region"));
        } else {
            result = ClusterNode.get();
        }

        if (req.getParameter("jsonp") != null) {
            String jsonp = req.getParameter("jsonp");
            // only accept plain callback names, so no script can be injected into the response
            if (!jsonp.matches("[\\w$.]*")) {
                // A rejected callback name gets an empty 400 response with no body.
                resp.setStatus(HttpServletResponse.SC_BAD_REQUEST);
                return;
            }
            resp.setContentType("application/javascript");
            String response = jsonp + "({host:\"" + (result.split(":")[0]) + "\"})";
            resp.setStatus(HttpServletResponse.SC_OK);
            resp.setContentLength(response.getBytes().length);
            try {
                resp.getWriter().write(response);
                resp.flushBuffer();
            } catch(IOException e) {
                log.warn("Write exception", e);
            }

        } else {
            resp.setContentType("text/plain");
            resp.setStatus(HttpServletResponse.SC_OK);
            resp.setContentLength(result.getBytes().length);
            try {
                resp.getWriter().write(result);
                resp.flushBuffer();
            } catch(IOException e) {
                log.warn("Write exception", e);
            }

        }

    }

}
