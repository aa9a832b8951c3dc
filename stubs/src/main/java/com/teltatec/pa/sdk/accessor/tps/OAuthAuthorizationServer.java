// Stand-in for the access gateway's SDK: only the members the rules and the gateway stand-in call.
// Marks the injection point of the gateway's OAuth authorization server.
package com.teltatec.pa.sdk.accessor.tps;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import javax.inject.Qualifier;

@Qualifier
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD, ElementType.FIELD, ElementType.PARAMETER})
public @interface OAuthAuthorizationServer {
}
