// Stand-in for the access gateway's SDK: only the members the rules and the gateway stand-in call.
package com.teltatec.pa.sdk.accessor.tps;

public class ThirdPartyServiceAccessor {
}
