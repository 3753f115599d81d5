// Plain stand-in for achartengine (not served); see README.
package org.achartengine.chart;

public enum PointStyle {
	POINT, CIRCLE, SQUARE
}
