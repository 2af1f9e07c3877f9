// Stand-in for org.jpos.util.NameRegistrar (jPOS), written from this project's callers.
package org.jpos.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class NameRegistrar {
    private static final Map<String, Object> registrar = new ConcurrentHashMap<>();

    public static class NotFoundException extends Exception {
        public NotFoundException(String name) { super(name); }
    }

    public static void register(String name, Object value) { registrar.put(name, value); }

    public static void unregister(String name) { registrar.remove(name); }

    public static Object get(String name) throws NotFoundException {
        Object o = registrar.get(name);
        if (o == null)
            throw new NotFoundException(name);
        return o;
    }
}
