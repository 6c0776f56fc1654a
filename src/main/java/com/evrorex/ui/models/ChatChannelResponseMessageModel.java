/*
 * A mutable bean with no constructor logic: fields stay null or false until their setters run, and
 * being Serializable it can be carried in an Intent extra or Bundle. The getters return the stored
 * values as they are, so parsing the date is left to callers.
 */
package com.evrorex.ui.models;

import java.io.Serializable;

/**
 * One message of a chat channel response; the date is the server's text form of seconds since the
 * epoch, and isSelf marks a message sent by this user.
 */
public class ChatChannelResponseMessageModel implements Serializable {
    private String messageId;
    private String body;
    private String date;
    private boolean isSelf;

    public String getMessageId() {
        return messageId;
    }

    public void setMessageId(String messageId) {
        this.messageId = messageId;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public boolean getIsSelf() {
        return isSelf;
    }

    public void setIsSelf(boolean isSelf) {
        this.isSelf = isSelf;
    }
}
