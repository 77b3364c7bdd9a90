package com.cydevia.portal.jetspeed.context;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.jetspeed.request.RequestContext;

/**
 * Stand-in for the portal's request context: the project or project group that a URL's path info
 * names, as /project/&lt;id&gt;/... or /group/&lt;id&gt;/...
 */
public final class CydeviaContext {
    private static final String ATTRIBUTE = CydeviaContext.class.getName();
    private static final Pattern PREFIX = Pattern.compile("/(project|group)/([^/]+)(/.*)?");

    private final String projectId;
    private final String projectGroupId;

    private CydeviaContext(String projectId, String projectGroupId) {
        this.projectId = projectId;
        this.projectGroupId = projectGroupId;
    }

    /**
     * Keeps the context that the URL names in the request.
     *
     * @return the rest of the URL after the project or group prefix, or the URL without one
     */
    public static String processURL(String url, RequestContext request) {
        Matcher m = url == null ? null : PREFIX.matcher(url);
        if (m == null || !m.matches()) {
            request.setAttribute(ATTRIBUTE, new CydeviaContext(null, null));
            return url;
        }
        boolean project = "project".equals(m.group(1));
        request.setAttribute(ATTRIBUTE, new CydeviaContext(project ? m.group(2) : null, project ? null : m.group(2)));
        return m.group(3) == null ? "/" : m.group(3);
    }

    /** @return the context that processURL kept, or one with neither a project nor a group */
    public static CydeviaContext getCydeviaContext(RequestContext request) {
        Object context = request.getAttribute(ATTRIBUTE);
        return context instanceof CydeviaContext ? (CydeviaContext) context : new CydeviaContext(null, null);
    }

    public String getProjectId() {
        return projectId;
    }

    public String getProjectGroupId() {
        return projectGroupId;
    }
}
