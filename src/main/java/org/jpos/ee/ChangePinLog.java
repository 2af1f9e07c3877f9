/*
 * Tracks one PIN change request: a session id, request and finish times, a tpk value, a
 * ChangePinStatus and the card it belongs to. ChangePinLogManager finds a log by its session_id
 * property and saves it, so that field name is part of the lookup. Every field is mutable through
 * setters and none is checked. Nothing here ties finish_date to status; each is set on its own.
 */
package org.jpos.ee;

import java.time.LocalDateTime;

public class ChangePinLog {

    private Long id;

    /**
     * ChangePinLogManager.findBySessionId queries by the property name session_id as a string, so
     * renaming this field breaks that lookup.
     */
    private String session_id;

    private LocalDateTime requested_date;

    private LocalDateTime finish_date;

    private String tpk;

    private ChangePinStatus status;

    private Card card;

    /**
     * Leaves every field null; the full constructor or the setters fill them in.
     */
    public ChangePinLog() {
    }

    public ChangePinLog(Long id, String session_id, LocalDateTime requested_date, LocalDateTime finish_date, String tpk, ChangePinStatus status, Card card) {
        this.id = id;
        this.session_id = session_id;
        this.requested_date = requested_date;
        this.finish_date = finish_date;
        this.tpk = tpk;
        this.status = status;
        this.card = card;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getSession_id() {
        return session_id;
    }

    public void setSession_id(String session_id) {
        this.session_id = session_id;
    }

    public LocalDateTime getRequested_date() {
        return requested_date;
    }

    public void setRequested_date(LocalDateTime requested_date) {
        this.requested_date = requested_date;
    }

    public LocalDateTime getFinish_date() {
        return finish_date;
    }

    public void setFinish_date(LocalDateTime finish_date) {
        this.finish_date = finish_date;
    }

    public String getTpk() {
        return tpk;
    }

    public void setTpk(String tpk) {
        this.tpk = tpk;
    }

    public ChangePinStatus getStatus() {
        return status;
    }

    public void setStatus(ChangePinStatus status) {
        this.status = status;
    }

    public Card getCard() {
        return card;
    }

    public void setCard(Card card) {
        this.card = card;
    }

    /**
     * Builds the text from every field, including the tpk value and the card through the card's
     * own toString.
     */
    @Override
    public String toString() {
        return "ChangePinLog{" +
                "id=" + id +
                ", session_id='" + session_id + '\'' +
                ", requested_date=" + requested_date +
                ", finish_date=" + finish_date +
                ", tpk='" + tpk + '\'' +
                ", status=" + status +
                ", card=" + card +
                '}';
    }
}
