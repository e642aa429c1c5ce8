/*
 * One message entry. type is the only int field; everything else, including ids, dates and
 * statuses, is a string.
 */
package com.evneren.app.type;

public class Message {
    public String id;
    public String s_uuid;
    public String created_at;
    public String status;
    public String content;
    public String category;
    public String title;
    public String order_sn;
    public int type;
    public String service_id;
    public String order_status;
}
