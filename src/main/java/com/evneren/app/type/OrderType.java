/*
 * Holds a page of orders plus a Statistics block whose totalPrice and sum are strings.
 */
package com.evneren.app.type;

import java.util.ArrayList;

public class OrderType {
	public String num;
	public int page;
	public Statistics statistics;

	public class Statistics {
		public String totalPrice;
		public String sum;
	}

	public int more;
	public ArrayList<Order> items;

}
