// Stand-in for org.jpos.util.Profiler (jPOS), written from this project's callers.
package org.jpos.util;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

/** Elapsed time between check points; dumped as a list with the total. */
public class Profiler implements Loggeable {
    private final long start = System.nanoTime();
    private long last = start;
    private final List<String> points = new ArrayList<>();

    public synchronized void checkPoint(String detail) {
        long now = System.nanoTime();
        // Whole milliseconds only; jPOS prints fractional partial/total times.
        points.add(detail + " [" + (now - last) / 1000000 + "ms]");
        last = now;
    }

    public synchronized void dump(PrintStream p, String indent) {
        p.println(indent + "<profiler>");
        for (String s : points)
            p.println(indent + "  " + s);
        p.println(indent + "  end [" + (last - start) / 1000000 + "ms]");
        p.println(indent + "</profiler>");
    }
}
