package com.evneren.app.util;

public class Validate {

	/** Days of the month (1..12) of the year, leap years counted. */
	public static int getDay(int year, int month) {
		switch (month) {
		case 2:
			// Gregorian rule: 1900 is not a leap year, 2000 is. Any month outside 1..12 gives 31.
			boolean leap = (year % 4 == 0 && year % 100 != 0) || year % 400 == 0;
			return leap ? 29 : 28;
		case 4:
		case 6:
		case 9:
		case 11:
			return 30;
		default:
			return 31;
		}
	}
}
