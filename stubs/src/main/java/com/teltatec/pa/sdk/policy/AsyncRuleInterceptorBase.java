// Stand-in for the access gateway's SDK: only the members the rules and the gateway stand-in call.
// Base of a rule: the gateway configures it, hands it its template renderer and HTTP client, and
// runs handleRequest before the backend and handleResponse after it.
package com.teltatec.pa.sdk.policy;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;

import com.teltatec.pa.sdk.http.Exchange;
import com.teltatec.pa.sdk.http.client.HttpClient;
import com.teltatec.pa.sdk.interceptor.Outcome;
import com.teltatec.pa.sdk.ui.ConfigurationField;
import com.teltatec.pa.sdk.util.TemplateRenderer;

public abstract class AsyncRuleInterceptorBase<T extends SimplePluginConfiguration> {
    private T configuration;
    private TemplateRenderer templateRenderer;
    private HttpClient httpClient;

    public void configure(T configuration) {
        this.configuration = configuration;
    }

    public T getConfiguration() { return configuration; }

    public TemplateRenderer getTemplateRenderer() { return templateRenderer; }

    public void setTemplateRenderer(TemplateRenderer templateRenderer) { this.templateRenderer = templateRenderer; }

    public HttpClient getHttpClient() { return httpClient; }

    public void setHttpClient(HttpClient httpClient) { this.httpClient = httpClient; }

    public abstract CompletionStage<Outcome> handleRequest(Exchange exchange);

    public CompletionStage<Void> handleResponse(Exchange exchange) {
        return CompletableFuture.completedFuture(null);
    }

    public abstract ErrorHandlingCallback getErrorHandlingCallback();

    public abstract List<ConfigurationField> getConfigurationFields();
}
