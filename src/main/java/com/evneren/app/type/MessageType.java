/*
 * One page of Message items with its page number and an int more value.
 */
package com.evneren.app.type;

import java.util.ArrayList;

public class MessageType {
    public int page;
    public int more;
    public ArrayList<Message> items;
}
