/*
 * Extends BleManagerBase's connect, disconnect and close with characteristic read, write and
 * notify/indicate toggles, each addressed by service and characteristic UUID and returning a
 * boolean.
 */
package com.jaltatec.library.ble;

import java.util.UUID;

public interface BleManager<E extends BleManagerCallbacks> extends BleManagerBase<BleManagerCallbacks> {

    boolean readCharacristic(UUID service, UUID characteristic);

    boolean enableNotify(boolean flag, UUID service, UUID characteristic);

    boolean enableIndicate(boolean flag, UUID service, UUID characteristic);

    boolean writeCharacristic(int writeType, byte[] value, UUID service, UUID characteristic);

}
