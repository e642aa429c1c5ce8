/*
 * One freight template row; counts, prices and area ids are all kept as strings, so callers must
 * parse them.
 */
package com.evneren.app.type;

import java.io.Serializable;

/**
 * 运费模板列表
 */
public class CarriageListType implements Serializable {
	public String id;
	public String first_num;
	public String first_price;
	public String re_num;
	public String re_price;
	public String area_ids;
	public String area;
}
