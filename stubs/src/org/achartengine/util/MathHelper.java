// Plain stand-in for achartengine (not served); see README.
package org.achartengine.util;

public class MathHelper {
	/** An axis limit with this value is unset, and the chart takes the range of its data. */
	public static final double NULL_VALUE = Double.NaN;
}
