/*
 * A goods list entry whose prices, three brokerage values and status are all strings, so any
 * arithmetic needs parsing first.
 */
package com.evneren.app.type;

public class Goods {
	public String uuid;
	public String image;
	public String picture;
	public String good_price;
	public String name;
	public String categoryName;
	public String brokerage1;
	public String brokerage2;
	public String brokerage3;
	public String status;

}
