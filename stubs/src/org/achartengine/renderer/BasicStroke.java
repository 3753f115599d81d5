// Plain stand-in for achartengine (not served); see README.
package org.achartengine.renderer;

/**
 * Line pattern for a series: null intervals mean a solid line, otherwise on/off lengths in pixels.
 */
public class BasicStroke {
	public static final BasicStroke SOLID = new BasicStroke(null);
	public static final BasicStroke DASHED = new BasicStroke(new float[] { 10, 10 });
	public static final BasicStroke DOTTED = new BasicStroke(new float[] { 2, 10 });

	private final float[] intervals;

	public BasicStroke(float[] intervals) {
		this.intervals = intervals;
	}

	public float[] getIntervals() {
		return intervals;
	}
}
