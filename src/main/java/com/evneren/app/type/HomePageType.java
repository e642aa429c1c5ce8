/*
 * Account and shop profile fields, all strings. AccountInfoActivity maps type "1" to one label and
 * any other value to the other, and it joins province, city and area with commas.
 */
package com.evneren.app.type;

public class HomePageType {
	public String account;
	public String category_f_name;
	public String shop_name;
	public String name;
	public String tel;
	public String area;
	public String city;
	public String province;
	public String area_id;
	public String city_id;
	public String province_id;
	public String address;
	public String type;
	public String id;
	public String month_price;
	public String end_time;
	public String category_id;
	public String category_fid;
	public String category_name;
	public String r_uuid;
	public String picture;
	public String uuid;
}
