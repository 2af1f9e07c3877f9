// Stand-in for org.jpos.util.LogEvent (jPOS), written from this project's callers.
package org.jpos.util;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class LogEvent implements Loggeable {
    private final String tag, realm;
    private final Date when = new Date();
    private final List<Object> messages = new ArrayList<>();

    public LogEvent(String tag, String realm) {
        this.tag = tag;
        this.realm = realm;
    }

    public void addMessage(Object msg) { messages.add(msg); }

    public void dump(PrintStream p, String indent) {
        p.println(indent + "<log realm=\"" + realm + "\" at=\"" + when + "\">");
        p.println(indent + "  <" + tag + ">");
        String inner = indent + "    ";
        for (Object o : messages) {
            // A Throwable is printed as a bare stack trace without the indent, whereas jPOS's
            // LogEvent wraps it in an exception element.
            if (o instanceof Loggeable)
                ((Loggeable) o).dump(p, inner);
            else if (o instanceof Throwable)
                ((Throwable) o).printStackTrace(p);
            else
                p.println(inner + o);
        }
        p.println(indent + "  </" + tag + ">");
        p.println(indent + "</log>");
    }
}
