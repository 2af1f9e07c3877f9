package org.jpos.rest;

import java.io.Serializable;

import org.jpos.notification.dto.Alert;
import org.jpos.notification.helper.ELKNotificationHelper;
import org.jpos.transaction.AbortParticipant;
import org.jpos.transaction.Context;

/** REST tail: hands the Context's ALERT (CheckConsumer, GenerateSicoreReports) to ELK once per transaction, refused or not. */
public class SendAlert implements AbortParticipant {
    public int prepare(long id, Serializable context) {
        Alert alert = (Alert) ((Context) context).get("ALERT");
        if (alert != null)
            ELKNotificationHelper.send(alert);
        return PREPARED | READONLY | NO_JOIN;
    }

    public int prepareForAbort(long id, Serializable context) {
        return prepare(id, context);
    }
}
