// Plain stand-in for the Baidu map SDK (not served); see README.
package com.baidu.mapapi.map;

public abstract class OverlayOptions {

    abstract Overlay createOverlay();
}
