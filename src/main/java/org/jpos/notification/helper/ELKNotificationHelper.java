package org.jpos.notification.helper;

import com.fasterxml.jackson.databind.ObjectMapper;

import org.jpos.notification.dto.Alert;
import org.jpos.util.Log;
import org.jpos.util.Logger;

/** Sends an alert as one JSON line through the jPOS logger, where the log shipper picks it up for ELK. */
public final class ELKNotificationHelper {
    private static final ObjectMapper MAPPER = new ObjectMapper();
    private static final Log LOG = new Log(Logger.getLogger("Q2"), "alert");

    private ELKNotificationHelper() { }

    /** @return false when the alert could not be written */
    public static boolean send(Alert alert) {
        try {
            LOG.warn(MAPPER.writeValueAsString(alert));
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
