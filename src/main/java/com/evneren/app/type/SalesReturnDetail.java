/*
 * Holds the detail of one return. time is a long beside the created_at string, and pics is a
 * string beside the picsArr list. Nothing here keeps either pair in step.
 */
package com.evneren.app.type;

import java.util.ArrayList;

public class SalesReturnDetail {
    public String id;
    public long time;
    public String u_uuid;
    public String s_uuid;
    public String category_id;
    public String title;
    public String order_sn;
    public String price;
    public String remark;
    public String pics;
    public ArrayList<String> picsArr;
    public String status;
    public String type;
    public String created_at;

}
