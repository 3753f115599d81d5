// Plain stand-in for the Baidu location SDK (not served); see README.
package com.baidu.location;

public interface BDLocationListener {

    void onReceiveLocation(BDLocation location);
}
