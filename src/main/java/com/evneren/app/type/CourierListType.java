/*
 * One courier list entry: a title, an id and a code, all strings.
 */
package com.evneren.app.type;

/**
 * 快递列表
 */
public class CourierListType {
	public String title;
	public String id;
	public String code;
}
