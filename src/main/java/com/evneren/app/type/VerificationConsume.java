/*
 * One consume-code record with goods, order, account, verify_time and status fields, all strings.
 */
package com.evneren.app.type;

public class VerificationConsume {
	public String good_uuid;
	public String good_name;
	public String id;
	public String s_uuid;
	public String consume_code;
	public String order_sn;
	public String account;
	public String verify_time;
	public String status;
}
