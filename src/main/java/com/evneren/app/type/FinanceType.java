/*
 * Carries currency, counts and totals as strings; nothing here parses or sums them.
 */
package com.evneren.app.type;

public class FinanceType {
	public String currency;
	public String num;
	public String total;
	public String order_sales_price;
	public String order_num;
}
