/*
 * Records one card shown during a session: its session id, default and personal card ids, a timer,
 * like, caption and hide states, date, server id and its own row id. The ten-argument constructor
 * adds the row id to the nine-argument one, which leaves it at 0.
 */
package com.teltano.mondico.model;

import java.util.Date;

public class SessionCard {

    private int sessionCardId, sessionId, cardIdDefault, cardIdPerso, sessionCardTimer, serverId;
    private boolean like;
    private Date sessionDate;
    private String caption;
    private boolean hide;

    public SessionCard(int serverId, int sessionId, int cardIdDefault, int cardIdPerso, int sessionCardTimer, boolean like, String caption, Date sessionDate, boolean hide, int sessionCardId){
        this (serverId, sessionId, cardIdDefault, cardIdPerso,  sessionCardTimer, like, caption, sessionDate,  hide);
        this.sessionCardId = sessionCardId;
    }

    public SessionCard(int serverId, int sessionId, int cardIdDefault, int cardIdPerso, int sessionCardTimer, boolean like, String caption, Date sessionDate, boolean hide){
        this.serverId = serverId;
        this.sessionId = sessionId;
        this.cardIdDefault = cardIdDefault;
        this.cardIdPerso = cardIdPerso;
        this.sessionCardTimer = sessionCardTimer;
        this.like = like;
        this.caption = caption;
        this.sessionDate = sessionDate;
        this.hide = hide;
    }

    public int getSessionCardId() {
        return sessionCardId;
    }

    public Date getSessionDate() {
        return sessionDate;
    }

    public int getSessionId() {
        return sessionId;
    }

    public int getCardIdDefault() {
        return cardIdDefault;
    }

    public int getSessionCardTimer() {
        return sessionCardTimer;
    }

    public boolean getLike(){
        return like;
    }

    public String getCaption() {
        return caption;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    public void setLike(boolean like) {
        this.like = like;

    }

    public void setCardIdDefault(int cardIdDefault) {
        this.cardIdDefault = cardIdDefault;
    }

    public void setTimer(int timer) {
        this.sessionCardTimer = timer;
    }

    public void setSessionId(int sessionId) {
        this.sessionId = sessionId;
    }

    public int getCardIdPerso() {
        return cardIdPerso;
    }

    public void setSessionTimer() {
        // The timer field is read as a start time in milliseconds and replaced by the time elapsed
        // since then. Calling this twice would use the elapsed value as a start. The long result
        // is cast to int.
        this.sessionCardTimer = (int) (System.currentTimeMillis() - sessionCardTimer);
    }

    public boolean getHide() {
        return hide;
    }
}
