/*
 * A province entry with id and name, both strings, and nothing else.
 */
package com.evneren.app.type;

public class ProvinceListType {
	public String id;
	public String name;
}
