package com.jaltatec.blesports;

import com.jaltatec.library.utils.Network;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * No outside host answers here: a test that puts the phone online has Network.isOnline (a ping of
 * the named host, e.g. the map's Google server check) report false without pinging. Use with
 * @Config(shadows = NoPing.class).
 */
@Implements(Network.class)
public class NoPing {

    @Implementation
    protected static boolean isOnline(String host) {
        return false;
    }
}
