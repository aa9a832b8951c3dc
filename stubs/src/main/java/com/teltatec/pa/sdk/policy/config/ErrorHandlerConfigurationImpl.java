// Stand-in for the access gateway's SDK: only the members the rules and the gateway stand-in call.
// How a rule answers a request it refuses.
package com.teltatec.pa.sdk.policy.config;

public class ErrorHandlerConfigurationImpl {
    private int errorResponseCode = 403;
    private String errorResponseStatusMsg = "Forbidden";
    private String errorResponseContentType = "text/plain";

    public int getErrorResponseCode() { return errorResponseCode; }

    public void setErrorResponseCode(int errorResponseCode) { this.errorResponseCode = errorResponseCode; }

    public String getErrorResponseStatusMsg() { return errorResponseStatusMsg; }

    public void setErrorResponseStatusMsg(String errorResponseStatusMsg) { this.errorResponseStatusMsg = errorResponseStatusMsg; }

    public String getErrorResponseContentType() { return errorResponseContentType; }

    public void setErrorResponseContentType(String errorResponseContentType) { this.errorResponseContentType = errorResponseContentType; }
}
