// Stand-in for org.jpos.util.Tags (jPOS), written from this project's callers.
package org.jpos.util;

import java.io.Serializable;
import java.util.TreeSet;

/** Sorted set of tags; the text form is the comma-separated list. */
public class Tags implements Serializable {
    private final TreeSet<String> ts = new TreeSet<>();

    public Tags(String tags) {
        if (tags != null)
            for (String t : tags.split(","))
                if (!t.isBlank())
                    ts.add(t.trim());
    }

    @Override
    public String toString() { return String.join(",", ts); }
}
