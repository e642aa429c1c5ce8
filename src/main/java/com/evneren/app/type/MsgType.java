/*
 * Mixes text fields with an in-memory Bitmap, and unlike several sibling types it is not
 * Serializable.
 */
package com.evneren.app.type;

import android.graphics.Bitmap;

public class MsgType {
	public String message;
	public String path;
	// 图片
	public String image;
	// bitmap
	public Bitmap bitmap;
	// 文字
	public String content;
	//名称
	public String name;
}
