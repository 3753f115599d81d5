package com.jaltatec.library.ble.util;

import android.bluetooth.BluetoothDevice;

import com.jaltatec.library.utils.zhy.L;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * Reads BLE advertising data: a sequence of AD structures [length][type][length-1 bytes], ended
 * by a zero length or the end of the record.
 */
public class BleUtil {
    private static final int AD_INCOMPLETE_16BIT_UUIDS = 0x02;
    private static final int AD_COMPLETE_16BIT_UUIDS = 0x03;
    private static final int AD_INCOMPLETE_128BIT_UUIDS = 0x06;
    private static final int AD_COMPLETE_128BIT_UUIDS = 0x07;
    private static final int AD_SHORTENED_LOCAL_NAME = 0x08;
    private static final int AD_COMPLETE_LOCAL_NAME = 0x09;

    /** Bluetooth base UUID 0000xxxx-0000-1000-8000-00805F9B34FB without the 16-bit part. */
    private static final long BASE_UUID_MSB = 0x0000000000001000L;
    private static final long BASE_UUID_LSB = 0x800000805F9B34FBL;

    private BleUtil() {
        throw new UnsupportedOperationException("cannot be instantiated");
    }

    /**
     * True when one of the 16-bit or 128-bit service UUID lists in the advertising data holds
     * serviceUuid. A 16-bit UUID stands for the Bluetooth base UUID with those 16 bits.
     */
    public static boolean decodeDeviceAdvData(byte[] scanRecord, UUID serviceUuid) {
        if (scanRecord == null || serviceUuid == null) {
            return false;
        }
        int index = 0;
        while (index + 1 < scanRecord.length) {
            int length = scanRecord[index] & 0xFF;
            if (length == 0 || index + 1 + length > scanRecord.length) {
                break;
            }
            int type = scanRecord[index + 1] & 0xFF;
            int start = index + 2;
            int end = index + 1 + length;
            switch (type) {
                case AD_INCOMPLETE_16BIT_UUIDS:
                case AD_COMPLETE_16BIT_UUIDS:
                    for (int i = start; i + 2 <= end; i += 2) {
                        int uuid16 = (scanRecord[i] & 0xFF) | ((scanRecord[i + 1] & 0xFF) << 8);
                        if (serviceUuid.equals(new UUID(BASE_UUID_MSB | ((long) uuid16 << 32), BASE_UUID_LSB))) {
                            return true;
                        }
                    }
                    break;
                case AD_INCOMPLETE_128BIT_UUIDS:
                case AD_COMPLETE_128BIT_UUIDS:
                    for (int i = start; i + 16 <= end; i += 16) {
                        // Little endian: bytes 8-15 are the most significant half.
                        long lsb = 0;
                        long msb = 0;
                        for (int j = 7; j >= 0; j--) {
                            lsb = (lsb << 8) | (scanRecord[i + j] & 0xFF);
                            msb = (msb << 8) | (scanRecord[i + 8 + j] & 0xFF);
                        }
                        if (serviceUuid.equals(new UUID(msb, lsb))) {
                            return true;
                        }
                    }
                    break;
                default:
                    break;
            }
            index += length + 1;
        }
        return false;
    }

    /**
     * The complete local name from the advertising data, else the shortened one, else null.
     */
    public static String decodeDeviceName(byte[] scanRecord) {
        if (scanRecord == null) {
            return null;
        }
        String shortName = null;
        int index = 0;
        while (index + 1 < scanRecord.length) {
            int length = scanRecord[index] & 0xFF;
            if (length == 0 || index + 1 + length > scanRecord.length) {
                break;
            }
            int type = scanRecord[index + 1] & 0xFF;
            if (type == AD_COMPLETE_LOCAL_NAME || type == AD_SHORTENED_LOCAL_NAME) {
                String name = new String(scanRecord, index + 2, length - 1, StandardCharsets.UTF_8);
                if (type == AD_COMPLETE_LOCAL_NAME) {
                    return name;
                }
                shortName = name;
            }
            index += length + 1;
        }
        return shortName;
    }

    /**
     * Calls the hidden BluetoothDevice.removeBond() to unpair the device. Returns false when the
     * call fails or is refused.
     */
    public static boolean removeBond(BluetoothDevice device) {
        try {
            Object result = device.getClass().getMethod("removeBond").invoke(device);
            return Boolean.TRUE.equals(result);
        } catch (Exception e) {
            L.e(e);
            return false;
        }
    }
}
