/*
 * Completes a redirect back from a data holder in two browser round trips. A request with no
 * parameters, as when the response sits in the URL fragment, gets a script that turns the fragment
 * into a query string and reloads the top window. That reload carries parameters and is relayed.
 * The state value is decrypted into a resume path under /as/, every received parameter is appended
 * to it, and the browser is redirected there.
 */
package com.teltatec.tt.cdr.data.in.pf;

import com.teltatec.tt.cdr.data.in.pf.utils.SimpleStateEncryption;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.URLEncoder;
import java.util.Enumeration;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.sourceid.websso.servlet.adapter.Handler;

public class DataHolderCallbackHandler implements Handler {

    /**
     * @see org.sourceid.websso.servlet.adapter.Handler#handle(javax.servlet.
     * http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
     */
    public void handle(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {

        // Any parameter at all, not only state, selects the relay branch; an empty query falls
        // back to serving the script.
        if (req.getParameterNames() != null && req.getParameterNames().hasMoreElements()) {
            handleRelay(req, resp);
        } else {
            handleCallback(req, resp);
        }


    }

    private static final String PARAM_STATE = "state";

    public void handleCallback(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        resp.setHeader("Content-Type", "text/html");
        PrintWriter writer = resp.getWriter();
        writer.write(HTML_RELAYFRAGMENTS);
        writer.close();
    }


    /**
     * JavaScript replace with a string swaps only the first '#', so callback#code=a&state=b
     * becomes callback?code=a&state=b. Without a fragment the page stays blank.
     */
    private final  static String HTML_RELAYFRAGMENTS =
            "<script type=\"text/javascript\">\n" +
            "if(window.location.hash) {\n" +
            "      var urllocation = window.location.href;\n" +
            "      urllocation = urllocation.replace(\"#\",\"?\");\n" +
            "      window.open(urllocation, '_top');\n" +
            "  } else {\n" +
            "      // No hash found\n" +
            "  }\n" +
            "</script>";

    public void handleRelay(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        String queryState = req.getParameter(PARAM_STATE);
        if (StringUtils.isEmpty(queryState)) {
            resp.sendError(400, "Missing state parameter");
            return;
        }

        // The state value carries the resume path in encrypted form; an empty result means it
        // could not be recovered.
        String resumeUrl = SimpleStateEncryption.decrypt(queryState);
        if (StringUtils.isEmpty(resumeUrl)) {
            resp.sendError(400, "Resume url could not be determined");
            return;
        }
        // State validation
        // Only allow resume to workflow, by ensuring the starting point of /as/
        else if (!resumeUrl.startsWith("/as/")) {
            resp.sendError(400, "Invalid resume url");
            return;
        }


        StringBuilder stringBuilder = new StringBuilder(resumeUrl);
        // Picks the joiner: a resume path /as/x?a=1 gets '&', while /as/x gets '?'.
        if (resumeUrl.contains("?")) {
            stringBuilder.append("&");
        } else {
            stringBuilder.append("?");
        }

        // Every parameter, state included, is appended. Only the first value of a repeated name is
        // kept, and values are URL-encoded while names are copied as received.
        Enumeration<String> parameterNames = req.getParameterNames();
        while (parameterNames.hasMoreElements()) {
            String parameterName = parameterNames.nextElement();
            String parameterValue = URLEncoder.encode(req.getParameter(parameterName), "UTF-8");
            stringBuilder.append(parameterName).append("=").append(parameterValue);
            if (parameterNames.hasMoreElements()) {
                stringBuilder.append("&");
            }
        }

        String redirectUrl = stringBuilder.toString();
        resp.sendRedirect(redirectUrl);
    }
}
