// Stand-in for the access gateway: routes by path prefix to a backend, running each route's rules
// before the backend (handleRequest) and after it (handleResponse). Rules are created from their
// class names, their configuration JSON bound with Jackson to the rule's expected configuration,
// and given what the gateway injects.
package com.teltatec.stubs.gateway;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;

import javax.inject.Inject;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.teltatec.pa.sdk.accessor.tps.OAuthAuthorizationServer;
import com.teltatec.pa.sdk.accessor.tps.ThirdPartyServiceModel;
import com.teltatec.pa.sdk.http.Body;
import com.teltatec.pa.sdk.http.Exchange;
import com.teltatec.pa.sdk.http.Headers;
import com.teltatec.pa.sdk.http.HttpStatus;
import com.teltatec.pa.sdk.http.Request;
import com.teltatec.pa.sdk.http.Response;
import com.teltatec.pa.sdk.http.client.ClientResponse;
import com.teltatec.pa.sdk.http.client.HttpClientException;
import com.teltatec.pa.sdk.interceptor.Outcome;
import com.teltatec.pa.sdk.policy.AsyncRuleInterceptorBase;
import com.teltatec.pa.sdk.policy.Rule;
import com.teltatec.pa.sdk.policy.SimplePluginConfiguration;
import com.teltatec.pa.sdk.ui.ConfigurationField;
import com.teltatec.pa.sdk.util.TemplateRenderer;
import com.teltatec.stubs.Http;

import org.eclipse.jetty.server.Server;
import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;

public class Gateway extends HttpServlet {
    private static final Set<String> UNFORWARDED = Set.of("host", "content-length", "connection", "transfer-encoding", "upgrade");

    private final HttpClient client = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build();
    private final ObjectMapper mapper = new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    private final List<Route> routes = new ArrayList<>();

    private static class Route {
        String path;
        String backend;
        List<AsyncRuleInterceptorBase<SimplePluginConfiguration>> rules = new ArrayList<>();
    }

    /** Creates and configures every route's rules, printing each rule's configuration fields. */
    @SuppressWarnings("unchecked")
    public Gateway(JSONObject settings) throws Exception {
        ThirdPartyServiceModel authorizationServer = mapper.readValue(settings.getJSONObject("oauthAuthorizationServer").toString(), ThirdPartyServiceModel.class);
        TemplateRenderer templateRenderer = new TemplateRenderer();
        for (Object item : settings.getJSONArray("routes")) {
            JSONObject routeSettings = (JSONObject) item;
            Route route = new Route();
            route.path = routeSettings.getString("path");
            route.backend = routeSettings.getString("backend");
            for (Object ruleItem : routeSettings.getJSONArray("rules")) {
                JSONObject ruleSettings = (JSONObject) ruleItem;
                Class<?> ruleClass = Class.forName(ruleSettings.getString("class"));
                AsyncRuleInterceptorBase<SimplePluginConfiguration> rule = (AsyncRuleInterceptorBase<SimplePluginConfiguration>) ruleClass.getDeclaredConstructor().newInstance();
                SimplePluginConfiguration configuration = mapper.readValue(ruleSettings.getJSONObject("configuration").toString(),
                        ruleClass.getAnnotation(Rule.class).expectedConfiguration());
                for (Method method : configuration.getClass().getMethods()) {
                    if (method.isAnnotationPresent(Inject.class) && method.isAnnotationPresent(OAuthAuthorizationServer.class)) {
                        method.invoke(configuration, authorizationServer);
                    }
                }
                for (Field field : ruleClass.getDeclaredFields()) {
                    if (field.isAnnotationPresent(Autowired.class) && field.getType() == TemplateRenderer.class) {
                        field.setAccessible(true);
                        field.set(rule, templateRenderer);
                    }
                }
                rule.setTemplateRenderer(templateRenderer);
                rule.setHttpClient((request, service) -> send(service.getAddress() + request.getUri(), request.getMethod().getName(),
                        request.getHeaders(), request.getBody()).thenApply(response -> new ClientResponse(new HttpStatus(response.statusCode()), response.body())));
                rule.configure(configuration);
                System.out.println(ruleClass.getSimpleName() + " on " + route.path + ":");
                for (ConfigurationField field : rule.getConfigurationFields()) {
                    System.out.println("  " + field);
                }
                route.rules.add(rule);
            }
            routes.add(route);
        }
    }

    public static Server start(JSONObject settings) throws Exception {
        return Http.start(settings.getInt("port"), new Gateway(settings));
    }

    @Override
    protected void service(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        String uri = req.getRequestURI() + (req.getQueryString() == null ? "" : "?" + req.getQueryString());
        Route route = routes.stream().filter(candidate -> uri.startsWith(candidate.path)).findFirst().orElse(null);
        if (route == null) {
            Http.json(resp, 404, new JSONObject().put("error", "no route"));
            return;
        }
        Headers headers = new Headers();
        for (String name : Collections.list(req.getHeaderNames())) {
            Collections.list(req.getHeaders(name)).forEach(value -> headers.add(name, value));
        }
        Exchange exchange = new Exchange(new Request(com.teltatec.pa.sdk.http.Method.valueOf(req.getMethod()), uri, headers, new Body(req.getInputStream())));
        try {
            for (AsyncRuleInterceptorBase<SimplePluginConfiguration> rule : route.rules) {
                if (rule.handleRequest(exchange).toCompletableFuture().join() == Outcome.RETURN) {
                    rule.getErrorHandlingCallback().writeErrorResponse(exchange);
                    write(exchange.getResponse(), resp);
                    return;
                }
            }
            Request request = exchange.getRequest();
            request.getBody().read();
            HttpResponse<byte[]> answer = send(route.backend + uri.substring(route.path.length()), request.getMethod().getName(),
                    request.getHeaders(), request.getBody().getContent()).join();
            Headers answerHeaders = new Headers();
            answer.headers().map().forEach((name, values) -> values.forEach(value -> answerHeaders.add(name, value)));
            exchange.setResponse(new Response(answer.statusCode(), answerHeaders, new Body(answer.body())));
            for (AsyncRuleInterceptorBase<SimplePluginConfiguration> rule : route.rules) {
                rule.handleResponse(exchange).toCompletableFuture().join();
            }
            write(exchange.getResponse(), resp);
        } catch (Exception e) {
            Http.json(resp, 502, new JSONObject().put("error", String.valueOf(e.getMessage())));
        }
    }

    private CompletableFuture<HttpResponse<byte[]>> send(String url, String method, Headers headers, byte[] body) {
        HttpRequest.Builder builder = HttpRequest.newBuilder(URI.create(url)).method(method,
                body == null || body.length == 0 ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofByteArray(body));
        headers.getFields().forEach((name, values) -> {
            if (!UNFORWARDED.contains(name.toLowerCase())) {
                values.forEach(value -> builder.header(name, value));
            }
        });
        return client.sendAsync(builder.build(), HttpResponse.BodyHandlers.ofByteArray()).exceptionally(error -> {
            throw new CompletionException(new HttpClientException("Unable to reach " + url, error));
        });
    }

    private static void write(Response response, HttpServletResponse resp) throws IOException {
        resp.setStatus(response.getStatusCode());
        for (Map.Entry<String, List<String>> header : response.getHeaders().getFields().entrySet()) {
            if (!UNFORWARDED.contains(header.getKey().toLowerCase())) {
                header.getValue().forEach(value -> resp.addHeader(header.getKey(), value));
            }
        }
        if (response.getBody().getContent() != null) {
            resp.getOutputStream().write(response.getBody().getContent());
        }
    }

    public static void main(String[] args) throws Exception {
        JSONObject settings = Http.readJson(args.length > 0 ? args[0] : "stubs/conf/gateway.json");
        start(settings);
        System.out.println("Access gateway on http://localhost:" + settings.getInt("port"));
    }
}
