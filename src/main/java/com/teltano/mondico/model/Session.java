/*
 * Holds one session of a person: its database id, person id, date and a timer value. The
 * four-argument constructor is for a stored session with a known id. The three-argument one leaves
 * the id at 0 until setSessionId supplies it.
 */
package com.teltano.mondico.model;

import java.util.Date;

public class Session {

    private int sessionId;
    private int sessionPersonId;
    private Date sessionDate;
    private int sessionTimer;

    public Session(int sessionId, int sessionPersonId, Date sessionDate, int sessionTimer) {
        this(sessionPersonId, sessionDate, sessionTimer);
        this.sessionId = sessionId;
    }

    public Session(int sessionPersonId, Date sessionDate, int sessionTimer){
        this.sessionPersonId = sessionPersonId;
        this.sessionDate = sessionDate;
        this.sessionTimer = sessionTimer;
    }

    public int getSessionId() {
        return sessionId;
    }

    public int getPersonId() {
        return sessionPersonId;
    }

    public Date getDate() {
        return sessionDate;
    }

    public int getTimerSession() {
        return sessionTimer;
    }

    public void setSessionId(int sessionId) {
        this.sessionId = sessionId;
    }

    public void setSessionTimer(int sessionTimer) {
        this.sessionTimer = (int) (System.currentTimeMillis() - sessionTimer);
    }
}
