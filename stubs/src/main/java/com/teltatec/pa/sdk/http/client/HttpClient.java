// Stand-in for the access gateway's SDK: only the members the rules and the gateway stand-in call.
package com.teltatec.pa.sdk.http.client;

import java.util.concurrent.CompletionStage;

import com.teltatec.pa.sdk.accessor.tps.ThirdPartyServiceModel;

public interface HttpClient {
    CompletionStage<ClientResponse> send(ClientRequest request, ThirdPartyServiceModel service);
}
