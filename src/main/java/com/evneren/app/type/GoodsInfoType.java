/*
 * Describes one product in detail: info carries its attributes, spec the specification groups
 * taken from SpecType, and stock the stock rows. Each Stock row names its spec_ids and spec_names
 * and carries its own stock, good_price and status.
 */
package com.evneren.app.type;

import java.util.ArrayList;

public class GoodsInfoType {
    public Info info;

    /**
     * A non-static inner class, so every Info is tied to an enclosing GoodsInfoType instance.
     * Apart from the two lists, every field is a String, including prices, lat/lng and flags such
     * as is_spec and recommend.
     */
    public class Info {
        public String uuid;
        public String category_id;
        public String category_fid;
        public String name;
        public String picture;
        public String desc;
        public String old_price;
        public String desc_pics;
        public String pics;
        public String brokerage;
        public String brokerage1;
        public String brokerage2;
        public String brokerage3;
        public String s_uuid;
        public String recommend;
        public String is_spec;
        public String status;
        public String spec;
        public String create_at;
        public String good_type;
        public String image;
        public String start_time;
        public String end_time;
        public String shop_url;
        public String good_price;
        public String area_id;
        public String province_id;
        public String city_id;
        public String id;
        public String address;
        public String lat;
        public String lng;
        public String type;
        public String categoryName;
        public String sub_name;
        /**
         * picsArr and descPicsArr sit beside the string fields pics and desc_pics, and nothing in
         * this class fills one from the other or keeps them in step.
         */
        public ArrayList<String> picsArr;
        public ArrayList<String> descPicsArr;
    }

    /**
     * Elements are SpecType.Spec, whose children list holds SpecType.Children rather than the
     * package-level Children class.
     */
    public ArrayList<SpecType.Spec> spec;

    public ArrayList<Stock> stock;

    /**
     * Like Info, a non-static inner class, with stock and good_price kept as strings.
     */
    public class Stock {
        public String id;
        public String good_uuid;
        public String spec_ids;
        public String spec_names;
        public String stock;
        public String good_price;
        public String status;
        public String created;
    }
}
