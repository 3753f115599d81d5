// Part of the plain stand-in for the watch (a BLE device), for runs and tests; see README "Stand-ins".
package standin;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattService;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothGattServer;

/**
 * The phone's GATT server, as the watch meets it. Robolectric's shadow keeps the services added
 * but never reports them added; the phone's stack does, and the app waits for it. Registered for
 * all tests in src/test/resources/robolectric.properties.
 */
@Implements(BluetoothGattServer.class)
public class StandInGattServer extends ShadowBluetoothGattServer {
    private static BluetoothGattServer lastServer;

    @RealObject
    private BluetoothGattServer realServer;

    /** The phone's GATT server that last got a service, unless closed since. */
    static BluetoothGattServer openServer() {
        if (lastServer == null || ((StandInGattServer) Shadow.extract(lastServer)).isClosed()) {
            return null;
        }
        return lastServer;
    }

    @Resetter
    public static void reset() {
        lastServer = null;
    }

    @Implementation
    @Override
    protected boolean addService(BluetoothGattService service) {
        super.addService(service);
        lastServer = realServer;
        new Handler(Looper.getMainLooper()).post(
                () -> getGattServerCallback().onServiceAdded(BluetoothGatt.GATT_SUCCESS, service));
        return true;
    }
}
