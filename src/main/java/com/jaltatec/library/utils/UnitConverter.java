package com.jaltatec.library.utils;

/**
 * Metric and imperial conversions. The *NoRound methods cut the result to a whole number (180 cm
 * gives 70 inches); kmToMile(int) rounds to the nearest whole number; the other double results
 * of kmToMile and metre2Yard are rounded to two decimal places, and kmToMileDouble is not
 * rounded.
 */
public class UnitConverter {

	private static final double CM_PER_INCH = 2.54;
	private static final double KG_PER_POUND = 0.45359237;
	private static final double KM_PER_MILE = 1.609344;
	private static final double METRE_PER_YARD = 0.9144;
	private static final int INCHES_PER_FOOT = 12;

	/** Keeps results such as 99.99999999 from being cut to 99. */
	private static final double EPSILON = 1e-9;

	private UnitConverter() {
	}

	private static int cut(double value) {
		return (int) (value + (value >= 0 ? EPSILON : -EPSILON));
	}

	private static double round2(double value) {
		return Math.round(value * 100) / 100.0;
	}

	public static int cmToInchNoRound(int cm) {
		return cut(cm / CM_PER_INCH);
	}

	public static int inchToCmNoRound(int inch) {
		return cut(inch * CM_PER_INCH);
	}

	public static int kgToPoundNoRound(int kg) {
		return cut(kg / KG_PER_POUND);
	}

	public static int poundToKgNoRound(int pound) {
		return cut(pound * KG_PER_POUND);
	}

	public static int kmToMileNoRound(int km) {
		return cut(km / KM_PER_MILE);
	}

	public static int mileToKmNoRound(int mile) {
		return cut(mile * KM_PER_MILE);
	}

	public static int kmToMile(int km) {
		return (int) Math.round(km / KM_PER_MILE);
	}

	public static double kmToMile(double km) {
		return round2(km / KM_PER_MILE);
	}

	public static double kmToMileDouble(double km) {
		return km / KM_PER_MILE;
	}

	public static int metre2YardNoRound(int metre) {
		return cut(metre / METRE_PER_YARD);
	}

	public static double metre2Yard(double metre) {
		return round2(metre / METRE_PER_YARD);
	}

	/**
	 * @return {feet, inches}, e.g. 70 gives {5, 10}
	 */
	public static int[] inchToFootInch(int inch) {
		return new int[] { inch / INCHES_PER_FOOT, inch % INCHES_PER_FOOT };
	}

	public static int footInchToInch(int foot, int inch) {
		return foot * INCHES_PER_FOOT + inch;
	}
}
