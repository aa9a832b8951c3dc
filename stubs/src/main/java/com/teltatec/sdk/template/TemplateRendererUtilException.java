// Stand-in for the federation server's SDK: only the members the adapter calls.
package com.teltatec.sdk.template;

import java.io.IOException;

public class TemplateRendererUtilException extends IOException {
    public TemplateRendererUtilException(String message, Throwable cause) {
        super(message, cause);
    }
}
