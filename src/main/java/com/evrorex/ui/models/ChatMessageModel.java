/*
 * Holds one chat message for display. It is built either empty and filled through its setters or
 * copied from a response message. The date is kept in milliseconds and formatted relative to the
 * current time.
 */
package com.evrorex.ui.models;

import android.text.format.DateFormat;

public class ChatMessageModel {
    private String messageId;
    private String body;
    private double date;
    private Type type;

    public ChatMessageModel() {
    }

    public ChatMessageModel(ChatChannelResponseMessageModel item) {
        this.messageId = item.getMessageId();
        this.body = item.getBody();
        // The response date is scaled by 1000 as if given in seconds, so 1700 becomes 1700000.0
        // ms; Double.valueOf accepts either a numeric string or a double here.
        this.date = Double.valueOf(item.getDate()) * 1000.0;
        this.type = item.getIsSelf() ? Type.SENT : Type.RECEIVED;
    }

    public String getFormattedTime() {
        // Messages less than 24 hours old show only the time, and older ones add day and month. A
        // date in the future gives a negative difference, so it also shows time only.
        return (DateFormat.format(System.currentTimeMillis() - date < 24 * 60 * 60 * 1000 ? "hh:mm a" : "dd MMM - hh:mm a",
                (long) date).toString());
    }

    public enum Type {
        SENT, RECEIVED
    }

    public void setDate(double date) {
        this.date = date;
    }

    public void setType(Type type) {
        this.type = type;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public String getBody() {
        return body;
    }

    public void setMessageId(String messageId) {
        this.messageId = messageId;
    }

    public String getMessageId() {
        return messageId;
    }

    public double getDate() {
        return date;
    }

    public Type getType() {
        return type;

    }
}
