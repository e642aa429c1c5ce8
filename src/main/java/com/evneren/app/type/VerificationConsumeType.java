/*
 * Wraps a list of VerificationConsume items and has no paging fields.
 */
package com.evneren.app.type;

import java.util.ArrayList;

public class VerificationConsumeType {
	public ArrayList<VerificationConsume> items;
}
