/*
 * One order row with buyer name, tel, pay_price, status and order_sn, all strings.
 */
package com.evneren.app.type;

public class Order {
    public String id;
    public String u_uuid;
    public String account;
    public String name;
    public String tel;
    public String pay_price;
    public String created_at;
    public String status;
    public String type;
    public String order_sn;
}
