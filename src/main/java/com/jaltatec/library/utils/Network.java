package com.jaltatec.library.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.IOException;

public class Network {

    private Network() {
        throw new UnsupportedOperationException("cannot be instantiated");
    }

    /**
     * True when there is an active network that is connected.
     */
    public static boolean isConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return false;
        }
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * Pings the host once (waiting at most 5 seconds) and reports whether it answered. Blocks, so
     * call it off the main thread.
     */
    public static boolean isOnline(String host) {
        Process process = null;
        try {
            process = Runtime.getRuntime().exec(new String[] {"ping", "-c", "1", "-w", "5", host});
            return process.waitFor() == 0;
        } catch (IOException e) {
            return false;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        } finally {
            if (process != null) {
                process.destroy();
            }
        }
    }
}
