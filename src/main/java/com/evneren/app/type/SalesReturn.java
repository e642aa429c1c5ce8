/*
 * One return list row, with order_status and status kept as two separate string fields.
 */
package com.evneren.app.type;

public class SalesReturn {
    public String id;
    public String address_id;
    public String order_sn;
    public String pay_price;
    public String created_at;
    public String name;
    public String tel;
    public String order_status;
    public String status;
    public String type;
}
