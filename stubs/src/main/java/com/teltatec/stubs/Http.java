// Helpers the stand-ins share: starting a Jetty server on a port, reading settings, answering JSON.
package com.teltatec.stubs;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.json.JSONObject;

public final class Http {
    private Http() {
    }

    /** Starts a server answering every path with the servlet; port 0 takes a free port. */
    public static Server start(int port, HttpServlet servlet) throws Exception {
        Server server = new Server();
        ServerConnector connector = new ServerConnector(server);
        connector.setHost("localhost");
        connector.setPort(port);
        server.addConnector(connector);
        ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
        context.addServlet(new ServletHolder(servlet), "/*");
        server.setHandler(context);
        server.start();
        return server;
    }

    public static int port(Server server) {
        return ((ServerConnector) server.getConnectors()[0]).getLocalPort();
    }

    public static JSONObject readJson(String path) throws IOException {
        return new JSONObject(Files.readString(Path.of(path)));
    }

    public static String body(HttpServletRequest req) throws IOException {
        return new String(req.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    public static void send(HttpServletResponse resp, int status, String contentType, String body) throws IOException {
        resp.setStatus(status);
        resp.setContentType(contentType + ";charset=UTF-8");
        resp.getWriter().write(body);
    }

    public static void json(HttpServletResponse resp, int status, Object body) throws IOException {
        send(resp, status, "application/json", body.toString());
    }

    public static String path(HttpServletRequest req) {
        return req.getRequestURI();
    }
}
