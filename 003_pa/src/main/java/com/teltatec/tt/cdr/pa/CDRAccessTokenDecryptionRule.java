/*
 * Rewrites the Authorization header of each incoming request so the upstream sees a decrypted
 * access token. handleRequest strips the scheme word and passes the token to decryptJwt, which
 * tries every configured AES key in turn as a JWE decryption key; the result is written back as a
 * single Bearer header. When no key works, or no keys are configured, the token text is passed on
 * unchanged. Each return path of handleRequest yields CONTINUE, so the rule rewrites the header
 * but does not block the request itself.
 */
package com.teltatec.tt.cdr.pa;

import com.fasterxml.jackson.annotation.JsonUnwrapped;
import com.teltatec.pa.sdk.http.Exchange;
import com.teltatec.pa.sdk.http.Headers;
import com.teltatec.pa.sdk.interceptor.Outcome;
import com.teltatec.pa.sdk.policy.AsyncRuleInterceptorBase;
import com.teltatec.pa.sdk.policy.ErrorHandlingCallback;
import com.teltatec.pa.sdk.policy.Rule;
import com.teltatec.pa.sdk.policy.RuleInterceptorCategory;
import com.teltatec.pa.sdk.policy.SimplePluginConfiguration;
import com.teltatec.pa.sdk.policy.config.ErrorHandlerConfigurationImpl;
import com.teltatec.pa.sdk.policy.error.RuleInterceptorErrorHandlingCallback;
import com.teltatec.pa.sdk.ui.ConfigurationBuilder;
import com.teltatec.pa.sdk.ui.ConfigurationField;
import com.teltatec.pa.sdk.ui.ConfigurationType;
import com.teltatec.pa.sdk.ui.UIElement;

import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;

import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import org.jose4j.jwe.JsonWebEncryption;
import org.jose4j.lang.JoseException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Rule(category = RuleInterceptorCategory.AccessControl, type = "CDRAccessTokenDecryptionRule-BETA",
        expectedConfiguration = CDRAccessTokenDecryptionRule.Configuration.class, label = "CDR Access Token Decryption Rule (BETA)")
public class CDRAccessTokenDecryptionRule extends AsyncRuleInterceptorBase<CDRAccessTokenDecryptionRule.Configuration> {

    private static final Logger log = LoggerFactory.getLogger(CDRAccessTokenDecryptionRule.class);

    public List<ConfigurationField> getConfigurationFields() {
        return ConfigurationBuilder.from(Configuration.class).toConfigurationFields();
    }

    /**
     * Builds the SDK error callback from the renderer supplied by the base class and the error
     * settings unwrapped into Configuration.
     */
    @Override
    public ErrorHandlingCallback getErrorHandlingCallback() {
        return new RuleInterceptorErrorHandlingCallback(getTemplateRenderer(), getConfiguration().getErrorHandlerPolicyConfig());
    }

    @Override
    public CompletionStage<Outcome> handleRequest(Exchange exchange) {
        Headers headers = exchange.getRequest().getHeaders();
        String accessToken = headers.getFirstValue("Authorization");
        // An absent or empty header leaves the request as it was received.
        if (accessToken == null || accessToken.equals("")) {
            return CompletableFuture.completedFuture(Outcome.CONTINUE);
        }
        // Takes everything after the first space: "Bearer abc" gives "abc"; with no space indexOf
        // returns -1, so the whole header value is used.
        String jwt = accessToken.substring(accessToken.indexOf(" ") + 1).trim();
        String decryptedJwt = decryptJwt(jwt);
        // Removing every Authorization field before adding leaves exactly one header, and its
        // scheme becomes Bearer whatever scheme the client sent.
        headers.removeFields("Authorization");
        headers.add("Authorization", "Bearer " + decryptedJwt);
        return CompletableFuture.completedFuture(Outcome.CONTINUE);
    }

    /**
     * Returns the JWE payload from the first key that decrypts the token, or the input unchanged
     * when there are no keys or none succeeds.
     */
    private String decryptJwt(String jwt) {
        if (getConfiguration().getAccessTokenEncryptionKeys() == null || getConfiguration().getAccessTokenEncryptionKeys().size() == 0) {
            return jwt;
        }
        for (String keyStr : getConfiguration().getAccessTokenEncryptionKeys()) {
            byte[] decodedKey = Base64.getDecoder().decode(keyStr);
            // The decoded byte count sets the AES key size, so 32 decoded bytes give a 256-bit
            // key.
            SecretKey originalKey = new SecretKeySpec(decodedKey, 0, decodedKey.length, "AES");

            JsonWebEncryption jwe = new JsonWebEncryption();
            jwe.setKey(originalKey);
            try {
                // Parsing the compact form and reading the payload both throw JoseException on
                // malformed input or the wrong key; the failure is logged and the next key is
                // tried.
                jwe.setCompactSerialization(jwt);
                return jwe.getPayload();
            } catch (JoseException e) {
                log.error("Failed decryption of AT", e);
            }
        }
        return jwt;
    }

    public static class Configuration extends SimplePluginConfiguration {

        /**
         * Base64-encoded symmetric keys, tried in list order by decryptJwt.
         */
        @UIElement(order = 42, type = ConfigurationType.LIST, label = "Access Token Decryption Keys", required = true)
        private List<String> accessTokenEncryptionKeys = new ArrayList<>();

        /**
         * JsonUnwrapped puts the error handler settings at the top level of this configuration's
         * JSON rather than under a nested object.
         */
        @JsonUnwrapped
        private ErrorHandlerConfigurationImpl errorHandlerPolicyConfig;

        public List<String> getAccessTokenEncryptionKeys() {
            return accessTokenEncryptionKeys;
        }

        public void setAccessTokenEncryptionKeys(List<String> accessTokenEncryptionKeys) {
            this.accessTokenEncryptionKeys = accessTokenEncryptionKeys;
        }

        public ErrorHandlerConfigurationImpl getErrorHandlerPolicyConfig() {
            return errorHandlerPolicyConfig;
        }

        public void setErrorHandlerPolicyConfig(ErrorHandlerConfigurationImpl errorHandlerPolicyConfig) {
            this.errorHandlerPolicyConfig = errorHandlerPolicyConfig;
        }

    }
}
