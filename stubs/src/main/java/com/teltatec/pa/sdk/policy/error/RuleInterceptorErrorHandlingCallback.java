// Stand-in for the access gateway's SDK: only the members the rules and the gateway stand-in call.
// Answers a refused request with the configured status and the rule's POLICY_ERROR_INFO text.
package com.teltatec.pa.sdk.policy.error;

import java.nio.charset.StandardCharsets;

import com.teltatec.pa.sdk.http.Body;
import com.teltatec.pa.sdk.http.Exchange;
import com.teltatec.pa.sdk.http.Headers;
import com.teltatec.pa.sdk.http.Response;
import com.teltatec.pa.sdk.policy.ErrorHandlingCallback;
import com.teltatec.pa.sdk.policy.config.ErrorHandlerConfigurationImpl;
import com.teltatec.pa.sdk.util.TemplateRenderer;

public class RuleInterceptorErrorHandlingCallback implements ErrorHandlingCallback {
    public static final String POLICY_ERROR_INFO = "com.teltatec.pa.policy.error.info";

    private final ErrorHandlerConfigurationImpl configuration;

    public RuleInterceptorErrorHandlingCallback(TemplateRenderer templateRenderer, ErrorHandlerConfigurationImpl configuration) {
        this.configuration = configuration == null ? new ErrorHandlerConfigurationImpl() : configuration;
    }

    public void writeErrorResponse(Exchange exchange) {
        Object info = exchange.getProperty(POLICY_ERROR_INFO);
        String text = info == null ? configuration.getErrorResponseStatusMsg() : info.toString();
        Headers headers = new Headers();
        headers.setContentType(configuration.getErrorResponseContentType());
        exchange.setResponse(new Response(configuration.getErrorResponseCode(), headers, new Body(text.getBytes(StandardCharsets.UTF_8))));
    }
}
