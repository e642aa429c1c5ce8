/*
 * A category entry with id, name and fid, all kept as strings.
 */
package com.evneren.app.type;

public class GoodCategoryType {
	public String id;
	public String name;
	public String fid;
}
