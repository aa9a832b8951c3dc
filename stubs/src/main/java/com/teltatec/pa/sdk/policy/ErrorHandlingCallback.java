// Stand-in for the access gateway's SDK: only the members the rules and the gateway stand-in call.
package com.teltatec.pa.sdk.policy;

import com.teltatec.pa.sdk.http.Exchange;

public interface ErrorHandlingCallback {
    /** Sets the exchange's response for a request a rule refused. */
    void writeErrorResponse(Exchange exchange);
}
