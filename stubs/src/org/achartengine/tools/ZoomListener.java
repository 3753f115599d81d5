// Plain stand-in for achartengine (not served); see README.
package org.achartengine.tools;

public interface ZoomListener {

	void zoomApplied(ZoomEvent e);

	void zoomReset();
}
