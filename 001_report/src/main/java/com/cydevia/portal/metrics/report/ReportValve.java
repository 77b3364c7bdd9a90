/*
 * Serves report files, and a few substitute skin files, over HTTP as the final step of a portal
 * request pipeline. invoke resolves the request path. responseReport then sets long-lived cache
 * headers and a content type, and either streams a bundled RIA file in place of certain report
 * assets or reads the report from the builder's reports repository, rooted at the build artifact
 * of the current project or project group. Each body is read fully into memory so Content-Length
 * can be sent before the bytes. Any exception on that path is turned by responseError into a small
 * uncached HTML error page.
 */
package com.cydevia.portal.metrics.report;

import com.cydevia.alm.builder.IBuilderService;
import com.cydevia.alm.builder.IReportsRepository;
import com.cydevia.alm.builder.model.IBuildArtifact;
import com.cydevia.alm.projects.IProjectService;
import com.cydevia.alm.projects.model.IProject;
import com.cydevia.alm.projects.model.IProjectGroup;
import com.cydevia.core.util.StreamUtils;
import com.cydevia.core.util.eclipse.BundleHelper;
import com.cydevia.platform.core.PlatformContext;
import com.cydevia.portal.jetspeed.context.CydeviaContext;
import com.cydevia.subterra.base.location.ILocation;
import com.cydevia.subterra.base.location.Location;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import javax.servlet.http.HttpServletResponse;

import org.apache.jetspeed.pipeline.PipelineException;
import org.apache.jetspeed.pipeline.valve.AbstractValve;
import org.apache.jetspeed.pipeline.valve.ValveContext;
import org.apache.jetspeed.request.RequestContext;

public class ReportValve extends AbstractValve {

    /**
     * Never calls the next valve on the context, so the request ends here. The path info is first
     * normalized by CydeviaContext.processURL, and the same request yields the project or group
     * scope used to locate the report.
     */
    @Override
    public void invoke(RequestContext request, ValveContext context) throws PipelineException {
        HttpServletResponse response = request.getResponse();

        String pathStr = request.getRequest().getPathInfo();
        pathStr = CydeviaContext.processURL(pathStr, request);

        CydeviaContext cydeviaContext = CydeviaContext.getCydeviaContext(request);
        try {
            responseReport(cydeviaContext, pathStr, response);
        } catch (Exception e) {
            responseError(e, response);
        }
    }

    /**
     * Provides the location of RIA (custom) skin file
     * 
     * @param file file name
     * @return file system path of the file inside the UI bundle
     */
    private String getRiaFileLocation(String file) {
        // For example "/css/processaudit.css" becomes "webapp/ria/css/processaudit.css" inside the
        // com.cydevia.alm.ui bundle; every caller passes a path starting with a slash.
        return BundleHelper.getPath("com.cydevia.alm.ui", "webapp/ria" + file);
    }

    /**
     * Outputs the report details onto response.
     * 
     * @param cydeviaContext Context of the request (project or project group)
     * @param path Report relative path
     * @param response Response
     * @throws IOException
     */
    private void responseReport(CydeviaContext cydeviaContext, String path, HttpServletResponse response) throws IOException {
        // HTTP date in RFC 1123 style, with English day and month names and GMT, as the Expires
        // header expects.
        SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.ENGLISH);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));

        Calendar calendar = Calendar.getInstance();
        // Rolling YEAR moves the date forward by one year, so clients may cache the response for
        // about a year.
        calendar.roll(Calendar.YEAR, true);
        response.setHeader("Expires", format.format(new Date(calendar.getTimeInMillis())));
        response.setHeader("Pragma", "public");
        response.setHeader("Cache-Control", "public, must-revalidate");

        // Regex replace, e.g. "/site_REPORTS/index.html" becomes "/site.reports/index.html"; paths
        // with other suffixes, such as gif or jpg, get no content type from this block.
        path = path.replaceAll("_REPORTS", ".reports");
        OutputStream out = response.getOutputStream();
        if (path.endsWith("html")) {
            response.setContentType("text/html");
            // Only html paths get this rewrite, e.g. "/x/docs/img/page.html" is served as
            // "/x/docs/page.html".
            if (path.indexOf("docs/img/") != -1) {
                path = path.replaceAll("docs/img", "docs");
            }
        } else if (path.endsWith("svg")) {
            response.setContentType("image/svg+xml");
        } else if (path.endsWith("css")) {
            response.setContentType("text/css");
        }

        // Return RIA customization files (ghost files)
        if (path != null && path.endsWith("processaudit/css/default.css")) {
            returnGhostRiaFile("/css/processaudit.css", response, out);
        } else if (path != null && path.endsWith("minimize.gif")) {
            returnGhostRiaFile("/images/control/minimize_portlet.gif", response, out);
        } else if (path != null && path.endsWith("maximize.gif")) {
            returnGhostRiaFile("/images/control/maximize_portlet.gif", response, out);
        } else if (path != null && path.endsWith("processaudit/images/minus.jpg")) {
            returnGhostRiaFile("/images/tree/T-.gif", response, out);
        } else if (path != null && path.endsWith("processaudit/images/plus.jpg")) {
            returnGhostRiaFile("/images/tree/T+.gif", response, out);
        } else {
            // Only repository paths are checked here; the ghost branches read fixed bundle files
            // and ignore the rest of the requested path.
            if (containsParentSegment(path)) {
                throw new FileNotFoundException("Invalid report path: " + path);
            }
            IBuilderService builderService = PlatformContext.getPlatform().lookupService(IBuilderService.class);
            IReportsRepository reportsRepository = builderService.getReportsRepository();
            ILocation reportLocation;

            // The project id wins when both ids are set; the project group is used only when there
            // is no project.
            if (cydeviaContext.getProjectId() != null) {
                IProjectService prjService = PlatformContext.getPlatform().lookupService(IProjectService.class);
                IProject project = prjService.getProject(cydeviaContext.getProjectId());
                IBuildArtifact artifact = builderService.getBuildArtifactForGroupEntity(project);
                ILocation artifactReportsLocation = reportsRepository.getArtifactReportsLocation(artifact);

                // substring(1) drops the first character, normally the slash from the path info,
                // so the rest is appended relative to the artifact's reports folder.
                reportLocation = artifactReportsLocation.append(path.substring(1));
            } else if (cydeviaContext.getProjectGroupId() != null) {
                IProjectService prjService = PlatformContext.getPlatform().lookupService(IProjectService.class);
                // The group id is turned into the path "/<id>" in the "default" repository to look
                // up the group.
                IProjectGroup projectGroup = prjService.getProjectGroupAtLocation(Location.getLocation("default",
                        "/" + cydeviaContext.getProjectGroupId(), null));
                IBuildArtifact artifact = builderService.getBuildArtifactForGroupEntity(projectGroup);
                ILocation artifactReportsLocation = reportsRepository.getArtifactReportsLocation(artifact);

                reportLocation = artifactReportsLocation.append(path.substring(1));
            } else {
                // Without a project or group the path is used as a location on its own, not under
                // any artifact.
                reportLocation = Location.getLocation(path);
            }

            InputStream inputStream = reportsRepository.readFile(reportLocation);
            // Reads and closes the stream, giving the whole file as bytes so its length is known
            // before any output is written.
            byte[] data = StreamUtils.suckStreamThenClose(inputStream);

            try {
                response.setIntHeader("Content-Length", data.length);
                out.write(data);
                out.flush();
            } finally {
                // Closing in finally ends the response even when writing fails; that exception
                // then reaches responseError through invoke.
                out.close();
            }
        }
    }

    /**
     * Outputs correct RIA file.
     * 
     * @param riaFilePath path of the file relative to the RIA web application folder
     * @param response Response
     * @param out output stream of the response
     * @throws FileNotFoundException if the file does not exist
     * @throws IOException
     */
    private void returnGhostRiaFile(String riaFilePath, HttpServletResponse response, OutputStream out) throws FileNotFoundException,
            IOException {
        // A missing bundle file throws FileNotFoundException here, which invoke turns into the
        // error page.
        FileInputStream riaFile = new FileInputStream(getRiaFileLocation(riaFilePath));
        byte[] data = StreamUtils.suckStreamThenClose(riaFile);

        try {
            response.setIntHeader("Content-Length", data.length);
            out.write(data);
            out.flush();
        } finally {
            out.close();
        }
    }

    /**
     * Outputs the error details onto response.
     * 
     * @param e Exception
     * @param response Response
     * @throws PipelineException
     */
    private void responseError(Exception e, HttpServletResponse response) throws PipelineException {
        StringBuffer buffer = new StringBuffer();
        buffer.append("<html>");
        buffer.append("<body>");
        buffer.append("<div style=\"text-align:center;padding-top:30px;font-weight:bold;font-family:verdana;font-size:10px;\"> Report not available");
        buffer.append("</div>");
        buffer.append("<div style=\"text-align:center;padding-top:30px;font-family:verdana;font-size:10px;\">");
        // The class name and message are escaped before embedding; a null message concatenates as
        // "null", so escapeHtml never receives null.
        buffer.append(escapeHtml(e.getClass().getName() + " : " + e.getLocalizedMessage()));
        buffer.append("</div>");
        buffer.append("</body>");
        buffer.append("</html>");

        try {
            response.setContentType("text/html");
            // The error page replaces the report's one-year cache headers, so it is not kept.
            response.setHeader("Cache-Control", "no-cache");
            response.setHeader("Pragma", "no-cache");
            response.setDateHeader("Expires", 0);
            OutputStream out = response.getOutputStream();
            out.write(buffer.toString().getBytes());
            out.flush();
            out.close();
        } catch (IOException e1) {
            // Wraps the original exception e rather than the write failure e1, so the pipeline
            // reports why the report failed.
            throw new PipelineException(e);
        }
    }

    /**
     * Tells whether the path contains a parent directory segment.
     */
    private static boolean containsParentSegment(String path) {
        // Splits on both slash and backslash, and trims each segment, so "/a/ .. /b" also counts
        // as a parent segment.
        for (String segment : path.split("[/\\\\]")) {
            if ("..".equals(segment.trim())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Escapes HTML special characters so that the text can be embedded in the page.
     */
    private static String escapeHtml(String text) {
        // Each of & < > " ' becomes an entity, e.g. "a<b & c" gives "a&lt;b &amp; c"; all other
        // characters are copied unchanged.
        StringBuilder escaped = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
            case '&':
                escaped.append("&amp;");
                break;
            case '<':
                escaped.append("&lt;");
                break;
            case '>':
                escaped.append("&gt;");
                break;
            case '"':
                escaped.append("&quot;");
                break;
            case '\'':
                escaped.append("&#39;");
                break;
            default:
                escaped.append(c);
            }
        }
        return escaped.toString();
    }
}
