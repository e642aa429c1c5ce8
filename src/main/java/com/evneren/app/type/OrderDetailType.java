/*
 * Holds a full order: top-level order fields, a delivery address, the goods list, courier and
 * invoice fields, and a serviceInfo block. Every value except the nested objects is a String, so
 * prices and flags such as is_invoice need parsing before use.
 */
package com.evneren.app.type;

import java.util.ArrayList;

public class OrderDetailType {
    public String id;
    public String u_uuid;
    public String created_at;
    public String order_sn;
    public String address_id;
    public String remark;

    public AddressInfo addressInfo;

    /**
     * Holds only the region ids, not province, city or area names, unlike the AddressInfo in
     * MessageDetailType.
     */
    public class AddressInfo {
        public String id;
        public String u_uuid;
        public String name;
        public String tel;
        public String area_id;
        public String province_id;
        public String city_id;
        public String address;
        public String is_default;
        public String status;
        public String created_at;
    }

    /**
     * Although it appears before the declaration, Goods here means OrderDetailType.Goods below,
     * because member classes are in scope across the whole class body and shadow the package-level
     * Goods.
     */
    public ArrayList<Goods> goodList;
    public String good_price;
    public String company_name;
    public String courier_code;
    public String courier_no;
    public String account;
    public String pay_price;
    public String courier_price;
    public String is_invoice;
    public String invoice_title;
    public String courier_name;
    public String type;

    public ServiceInfo serviceInfo;

    /**
     * Like the other inner classes here, it is non-static, so each instance holds a reference to
     * its enclosing OrderDetailType.
     */
    public class ServiceInfo {
        public String created_at;
        public String price;
        public String id;
        public String remark;
        public String pics;
        public String status;
        public String u_uuid;
        public String category_id;
        public String type;
        public String s_uuid;
        public String order_sn;
    }

    public class Goods {
        public String good_uuid;
        public String spec_ids;
        public String image;
        public String picture;
        public String good_name;
        public String good_num;
        public String spec_detail;
        public String good_price;
    }

    public String status;
}
