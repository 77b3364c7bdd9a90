package com.cydevia.portal.jetspeed;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.jetspeed.pipeline.JetspeedPipeline;
import org.apache.jetspeed.pipeline.Pipeline;
import org.apache.jetspeed.pipeline.PipelineException;
import org.apache.jetspeed.request.JetspeedRequestContext;

/**
 * Stand-in for the Jetspeed portal servlet: for each request it builds Jetspeed's request context
 * and runs a pipeline of the valves whose classes the init parameter "valves" names, comma
 * separated, in order. There are no pages, portlets or other portal components.
 */
public class PortalServlet extends HttpServlet {
    private static final long serialVersionUID = 1L;

    private transient Pipeline pipeline;

    @Override
    public void init() throws ServletException {
        try {
            List<Object> valves = new ArrayList<>();
            for (String valveClass : getInitParameter("valves").split(",")) {
                valves.add(Class.forName(valveClass.trim(), true, getClass().getClassLoader()).newInstance());
            }
            pipeline = new JetspeedPipeline(getServletName(), valves);
            pipeline.initialize();
        } catch (Exception e) {
            throw new ServletException("Cannot build the pipeline of " + getServletName(), e);
        }
    }

    @Override
    protected void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        try {
            pipeline.invoke(new JetspeedRequestContext(null, request, response, getServletConfig(), new HashMap<String, Object>()));
        } catch (PipelineException e) {
            throw new ServletException(e);
        }
    }
}
