// Stand-in for com.mslibs.utils.MsStringUtils of the MSLibs library (not served by any registry):
// lenient number parsing for texts typed by the user or sent by the server.
package com.mslibs.utils;

public class MsStringUtils {

	/** The number in str, or 0 for null, empty or what does not parse. */
	public static double str2double(String str) {
		if (str == null) {
			return 0;
		}
		try {
			double value = Double.parseDouble(str.trim());
			return Double.isNaN(value) || Double.isInfinite(value) ? 0 : value;
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/** The whole part of the number in str, or 0 for what does not parse. */
	public static int str2int(String str) {
		return (int) str2double(str);
	}
}
