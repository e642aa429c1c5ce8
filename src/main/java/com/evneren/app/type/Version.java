/*
 * Holds update info. AboutUsActivity parses it, compares version with the installed one and
 * downloads url.
 */
package com.evneren.app.type;

public class Version {
	public int id;
	public String url;
	public String version;
	public String force;
}
