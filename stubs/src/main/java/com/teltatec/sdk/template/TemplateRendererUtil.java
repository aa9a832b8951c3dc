// Stand-in for the federation server's SDK: only the members the adapter calls.
// Renders a Velocity template from the classpath folder templates/ (the adapter's pages and the host's).
package com.teltatec.sdk.template;

import java.io.IOException;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.velocity.Template;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;
import org.apache.velocity.runtime.RuntimeConstants;
import org.apache.velocity.runtime.resource.loader.ClasspathResourceLoader;

public class TemplateRendererUtil {
    private static final VelocityEngine ENGINE = new VelocityEngine();

    static {
        ENGINE.setProperty(RuntimeConstants.RESOURCE_LOADERS, "classpath");
        ENGINE.setProperty("resource.loader.classpath.class", ClasspathResourceLoader.class.getName());
        ENGINE.init();
    }

    public static void render(HttpServletRequest req, HttpServletResponse resp, String templateName, Map<String, Object> params)
            throws TemplateRendererUtilException {
        try {
            Template template = ENGINE.getTemplate("templates/" + templateName, "UTF-8");
            resp.setContentType("text/html;charset=UTF-8");
            template.merge(new VelocityContext(params), resp.getWriter());
            resp.getWriter().flush();
        } catch (IOException | RuntimeException e) {
            throw new TemplateRendererUtilException("Unable to render " + templateName, e);
        }
    }
}
