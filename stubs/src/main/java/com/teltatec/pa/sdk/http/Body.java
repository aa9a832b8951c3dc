// Stand-in for the access gateway's SDK: only the members the rules and the gateway stand-in call.
// A message body: read from its stream on demand, then held in memory.
package com.teltatec.pa.sdk.http;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import com.teltatec.pa.sdk.policy.AccessException;

public class Body {
    private InputStream stream;
    private byte[] content;

    public Body(InputStream stream) {
        this.stream = stream;
    }

    public Body(byte[] content) {
        this.content = content;
    }

    public boolean isInMemory() {
        return content != null;
    }

    public void read() throws AccessException, IOException {
        if (content == null) {
            content = stream == null ? new byte[0] : stream.readAllBytes();
            stream = null;
        }
    }

    public byte[] getContent() {
        return content;
    }

    /** The in-memory content parsed as application/x-www-form-urlencoded. */
    public Map<String, String[]> parseFormParams() {
        return parseForm(content == null ? "" : new String(content, StandardCharsets.UTF_8));
    }

    static Map<String, String[]> parseForm(String form) {
        Map<String, String[]> params = new LinkedHashMap<>();
        for (String pair : form.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int split = pair.indexOf('=');
            String name = URLDecoder.decode(split < 0 ? pair : pair.substring(0, split), StandardCharsets.UTF_8);
            String value = split < 0 ? "" : URLDecoder.decode(pair.substring(split + 1), StandardCharsets.UTF_8);
            String[] old = params.getOrDefault(name, new String[0]);
            String[] values = java.util.Arrays.copyOf(old, old.length + 1);
            values[old.length] = value;
            params.put(name, values);
        }
        return params;
    }
}
