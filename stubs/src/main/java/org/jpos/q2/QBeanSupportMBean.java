// Stand-in for org.jpos.q2.QBeanSupportMBean (jPOS), written from this project's callers.
package org.jpos.q2;

/** Life cycle of a bean deployed by Q2. */
public interface QBeanSupportMBean {
    String getName();
    void init();
    void start();
    void stop();
    void destroy();
}
