/*
 * Serializable holder for one chat channel: its id, numeric type, name and a list of response
 * messages.
 */
package com.evrorex.ui.models;

import java.io.Serializable;
import java.util.ArrayList;

public class ChatChannelResponseModel implements Serializable {
    public String channelId;
    public int type;
    public String name;
    public ArrayList<ChatChannelResponseMessageModel> messages;
}
