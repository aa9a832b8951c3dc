// Stand-in for the federation server's SDK: only the members the adapter calls.
// Handlers registered here answer under /ext on the federation stand-in.
package org.sourceid.websso.servlet.adapter;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class HandlerRegistry {
    private static final Map<String, Handler> HANDLERS = new ConcurrentHashMap<>();

    public static void registerHandler(String path, Handler handler) {
        HANDLERS.put(path, handler);
    }

    public static Handler getHandler(String path) {
        return HANDLERS.get(path);
    }
}
