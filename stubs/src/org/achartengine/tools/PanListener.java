// Plain stand-in for achartengine (not served); see README.
package org.achartengine.tools;

public interface PanListener {

	void panApplied();
}
