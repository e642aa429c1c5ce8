/*
 * Holds an id plus the ali_account and ali_name strings as plain public fields.
 */
package com.evneren.app.type;

public class AlipayType {
    public String id;
    public String ali_account;
    public String ali_name;
}
