// Stand-in for org.jpos.space.SpaceFactory (jPOS), written from this project's callers.
package org.jpos.space;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * Named spaces, created on first use. null means the default space. The persistent jPOS kinds
 * ("je:name[:path]", "jdbm:name[:path]") are TSpaces too: in memory, saved to the file path+".space"
 * when a path is given (e.g. "jdbm:simulator:log/simulator" keeps SENDTXN's STAN across runs).
 */
public class SpaceFactory {
    private static final String DEFAULT = "tspace:default";
    private static final Map<String, Space> spaces = new HashMap<>();

    public static Space getSpace() { return getSpace(DEFAULT); }

    @SuppressWarnings("unchecked")
    public static synchronized <K, V> Space<K, V> getSpace(String name) {
        String n = name != null ? name : DEFAULT;
        return spaces.computeIfAbsent(n, k -> {
            String[] s = k.split(":", 3);
            if (s.length == 3 && (s[0].equals("je") || s[0].equals("jdbm"))) {
                File f = new File(s[2] + ".space");
                if (f.getParentFile() != null)
                    f.getParentFile().mkdirs();
                return new TSpace<>(f);
            }
            return new TSpace<>();
        });
    }
}
