/*
 * Holds id, name, fid, stock and price strings; SpecType has its own Children class without stock
 * and price.
 */
package com.evneren.app.type;

public class Children{
	public String id;
	public String name;
	public String fid;
	public String stock;
	public String price;
}
