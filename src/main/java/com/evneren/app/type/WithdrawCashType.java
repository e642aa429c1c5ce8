/*
 * Holds the withdrawal account fields and a list of WithdrawCash records, each with value, type
 * and status as strings. WithdrawCash is a non-static inner class.
 */
package com.evneren.app.type;

import java.util.ArrayList;

public class WithdrawCashType {
	public String id;
	public String ali_account;
	public String ali_name;
	
	public ArrayList<WithdrawCash> items;

	public class WithdrawCash {
		public String id;
		public String created_at;
		public String value;
		public String type;
		public String status;
	}
}
