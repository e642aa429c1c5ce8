/*
 * Holds the details behind a message: the message itself plus orderInfo and serviceInfo blocks,
 * with the order carrying its address and goods list. The inner classes are non-static, so each
 * belongs to an enclosing MessageDetailType instance.
 */
package com.evneren.app.type;

import java.util.ArrayList;

public class MessageDetailType {
    public Message messageInfo;

    public OrderInfo orderInfo;

    public class OrderInfo {
        public String id;
        public String order_sn;
        public String u_uuid;
        public String address_id;
        public String remark;
        public AddressInfo addressInfo;
        /**
         * Goods here resolves to MessageDetailType.Goods below, not the package-level Goods,
         * because a member class shadows a same-named top-level type inside this class.
         */
        public ArrayList<Goods> goodList;
        public String good_price;
        public String company_name;
        public String courier_code;
        public String courier_no;
        public String pay_price;
        public String account;
        public String courier_price;
        public String is_invoice;
        public String invoice_title;
        public String courier_name;
        public String created_at;
    }

    /**
     * This AddressInfo has province, city and area text plus their ids, unlike
     * OrderDetailType.AddressInfo, which has the ids only.
     */
    public class AddressInfo {
        public String id;
        public String u_uuid;
        public String name;
        public String tel;
        public String area;
        public String province;
        public String city;
        public String address;
        public String is_default;
        public String status;
        public String created_at;
        public String province_id;
        public String city_id;
        public String area_id;
    }

    /**
     * Per-line goods data with good_name, good_num, spec_detail and good_price, all strings.
     */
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

    public ServiceInfo serviceInfo;

    /**
     * This has the same field set as OrderDetailType.ServiceInfo but is a distinct type, so values
     * cannot be assigned between the two without copying each field.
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
}
