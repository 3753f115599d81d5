package com.jaltatec.library.utils;

/**
 * Picks single decimal digits out of a number, for the setting wheels (one wheel per digit).
 * String values may have leading zeros ("065") or a fraction ("170.6"); the fraction is dropped,
 * except in getBit1Rounded.
 */
public class NumberUtil {

	private NumberUtil() {
	}

	private static int toInt(String value) {
		return (int) Double.parseDouble(value);
	}

	private static int digit(int value, int place) {
		return Math.abs(value / place % 10);
	}

	/** e.g. "1234" gives 4 */
	public static int getBit1(String value) {
		return digit(toInt(value), 1);
	}

	/**
	 * The ones digit after rounding to the nearest whole number, e.g. "170.6" gives 1.
	 */
	public static int getBit1Rounded(String value) {
		return digit((int) Math.round(Double.parseDouble(value)), 1);
	}

	/** e.g. "1234" gives 3 */
	public static int getBit10(String value) {
		return digit(toInt(value), 10);
	}

	/** e.g. "1234" gives 2 */
	public static int getBit100(String value) {
		return digit(toInt(value), 100);
	}

	public static int getBit100(int value) {
		return digit(value, 100);
	}

	/** e.g. "1234" gives 1 */
	public static int getBit1000(String value) {
		return digit(toInt(value), 1000);
	}

	public static int getBit1000(int value) {
		return digit(value, 1000);
	}

	/** e.g. "12345" gives 1 */
	public static int getBit10000(String value) {
		return digit(toInt(value), 10000);
	}
}
