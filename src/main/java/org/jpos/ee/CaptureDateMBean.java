/*
 * Management interface exposing the cached capture date and the next cutover time.
 */
package org.jpos.ee;

import java.util.Date;

import org.jpos.q2.QBeanSupportMBean;

public interface CaptureDateMBean extends QBeanSupportMBean {
    Date getCaptureDate();
    Date getCutover();
}
