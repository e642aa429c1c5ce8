/*
 * Wraps a single message string with no other data or behaviour.
 */
package com.evneren.app.type;

public class CategoryType {
	public String message;
}
