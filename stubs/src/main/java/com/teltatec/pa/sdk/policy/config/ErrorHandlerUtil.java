// Stand-in for the access gateway's SDK: only the members the rules and the gateway stand-in call.
package com.teltatec.pa.sdk.policy.config;

import java.util.List;

import com.teltatec.pa.sdk.ui.ConfigurationBuilder;
import com.teltatec.pa.sdk.ui.ConfigurationField;
import com.teltatec.pa.sdk.ui.ConfigurationType;

public class ErrorHandlerUtil {
    public static List<ConfigurationField> getConfigurationFields() {
        return List.of(
                new ConfigurationField("errorResponseCode", "Error Response Code", ConfigurationType.TEXT, true, "403", true),
                new ConfigurationField("errorResponseStatusMsg", "Error Response Status Message", ConfigurationType.TEXT, true, "Forbidden", true),
                new ConfigurationField("errorResponseContentType", "Error Response Content Type", ConfigurationType.TEXT, true, "text/plain", true));
    }
}
