// Stand-in for org.jpos.transaction.TransactionManager (jPOS), written from this project's callers.
package org.jpos.transaction;

import java.lang.reflect.Method;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.jpos.core.Configurable;
import org.jpos.q2.Q2;
import org.jpos.q2.QBeanSupport;
import org.jpos.space.Space;
import org.jpos.space.SpaceFactory;
import org.jpos.util.LogEvent;
import org.jpos.util.Logger;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Descriptor: properties queue (default JCARD.TXN), space (default space), sessions (1), debug (false);
 * children &lt;participant class=".."&gt; with &lt;property/&gt; children, and &lt;group name=".."&gt;
 * holding participants. Each session takes Contexts from the queue and runs prepare over the
 * participants (a GroupSelector's selected groups run right after it); on ABORTED the remaining
 * AbortParticipants get prepareForAbort; then commit, or abort, in order, those that joined.
 */
public class TransactionManager extends QBeanSupport implements Runnable {
    private final List<TransactionParticipant> participants = new ArrayList<>();
    private final Map<String, List<TransactionParticipant>> groups = new HashMap<>();
    private final AtomicLong ids = new AtomicLong();
    private final AtomicInteger outstanding = new AtomicInteger();
    private Space<String, Context> sp;
    private String queue;
    private boolean debug;

    protected void initService() throws Exception {
        sp = SpaceFactory.getSpace(cfg.get("space", null));
        // jPOS rejects a missing queue property with a configuration error instead of falling back
        // to a default.
        queue = cfg.get("queue", "JCARD.TXN");
        debug = cfg.getBoolean("debug", false);
        for (Node n = getPersist().getFirstChild(); n != null; n = n.getNextSibling()) {
            if ("participant".equals(n.getNodeName()))
                participants.add(participant((Element) n));
            else if ("group".equals(n.getNodeName()))
                groups.put(((Element) n).getAttribute("name"), participants((Element) n));
        }
    }

    protected void startService() {
        for (int i = cfg.getInt("sessions", 1); i > 0; i--)
            new Thread(this, getName() + "-" + i).start();
    }

    public void run() {
        while (running()) {
            Context ctx = sp.in(queue, 1000L);
            if (ctx != null)
                process(ctx);
        }
    }

    /**
     * Counts contexts being processed; jPOS reports how many contexts wait in the queue instead.
     */
    public int getOutstandingTransactions() {
        return outstanding.get();
    }

    private void process(Context ctx) {
        long id = ids.incrementAndGet();
        outstanding.incrementAndGet();
        Deque<TransactionParticipant> todo = new ArrayDeque<>(participants);
        List<TransactionParticipant> members = new ArrayList<>();
        boolean abort = false;
        try {
            while (!todo.isEmpty()) {
                TransactionParticipant p = todo.poll();
                int action;
                try {
                    if (!abort) {
                        action = p.prepare(id, ctx);
                        // Only the PREPARED and NO_JOIN bits are read; jPOS also handles paused
                        // transactions and retries, which this stub lacks.
                        if ((action & TransactionParticipant.PREPARED) != 0 && p instanceof GroupSelector)
                            select(id, ctx, (GroupSelector) p, todo);
                    } else if (p instanceof AbortParticipant)
                        action = ((AbortParticipant) p).prepareForAbort(id, ctx);
                    else
                        continue;
                } catch (Throwable t) {
                    ctx.log(t);
                    action = TransactionParticipant.ABORTED;
                }
                if ((action & TransactionParticipant.NO_JOIN) == 0)
                    members.add(p);
                if ((action & TransactionParticipant.PREPARED) == 0)
                    abort = true;
            }
            for (TransactionParticipant p : members) {
                try {
                    if (abort)
                        p.abort(id, ctx);
                    else
                        p.commit(id, ctx);
                } catch (Throwable t) {
                    ctx.log(t);
                }
            }
        } finally {
            outstanding.decrementAndGet();
            if (debug) {
                LogEvent evt = new LogEvent(abort ? "abort" : "commit", getName() + " " + id);
                evt.addMessage(ctx);
                Logger.log(evt);
            }
        }
    }

    /** puts the selected groups' participants in front of the remaining ones */
    private void select(long id, Context ctx, GroupSelector selector, Deque<TransactionParticipant> todo) {
        String names = selector.select(id, ctx);
        List<TransactionParticipant> selected = new ArrayList<>();
        for (String name : names != null ? names.trim().split("\\s+") : new String[0]) {
            List<TransactionParticipant> g = groups.get(name);
            if (g != null)
                selected.addAll(g);
            else if (!name.isEmpty())
                ctx.log("group '" + name + "' not found");
        }
        for (int i = selected.size() - 1; i >= 0; i--)
            todo.push(selected.get(i));
    }

    private List<TransactionParticipant> participants(Element group) throws Exception {
        List<TransactionParticipant> l = new ArrayList<>();
        for (Node n = group.getFirstChild(); n != null; n = n.getNextSibling())
            if ("participant".equals(n.getNodeName()))
                l.add(participant((Element) n));
        return l;
    }

    private TransactionParticipant participant(Element e) throws Exception {
        Object p = Class.forName(e.getAttribute("class")).getDeclaredConstructor().newInstance();
        if (p instanceof Configurable)
            ((Configurable) p).setConfiguration(Q2.configuration(e));
        try {
            Method m = p.getClass().getMethod("setTransactionManager", TransactionManager.class);
            m.invoke(p, this);
        } catch (NoSuchMethodException ignored) { }
        return (TransactionParticipant) p;
    }
}
