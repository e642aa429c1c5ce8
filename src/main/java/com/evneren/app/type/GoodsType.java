/*
 * One page of goods: a page number, an int more value, and the items on that page.
 */
package com.evneren.app.type;

import java.util.ArrayList;

public class GoodsType {
	public int page;
	public int more;
	public ArrayList<Goods> items;

}
