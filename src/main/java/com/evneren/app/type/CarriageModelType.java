/*
 * Groups one freight template (info) with two id/name lists, area and provinceList. All of these
 * classes are Serializable, so the whole object can be passed or stored in serialized form.
 */
package com.evneren.app.type;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * 运费模板
 */
public class CarriageModelType implements Serializable {
	public Info info;

	/**
	 * Info, Area and ProvinceList are non-static inner classes, so each instance keeps a reference
	 * to its enclosing CarriageModelType, and serializing one also writes that outer object.
	 */
	public class Info implements Serializable {
		public String id;
		public String status;
		public String first_num;
		public String first_price;
		public String re_num;
		public String re_price;
		public String area_ids;
	}

	public ArrayList<Area> area;

	public class Area implements Serializable {
		public String id;
		public String name;
	}

	public ArrayList<ProvinceList> provinceList;
	
	public class ProvinceList implements Serializable {
		public String id;
		public String name;
	}

}
