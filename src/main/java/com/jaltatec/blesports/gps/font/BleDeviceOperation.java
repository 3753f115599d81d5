/*
 * Reads a file from the app's assets and sends it to the watch over BLE, one 20-byte packet at a
 * time, into one of three memory areas chosen by a type byte (32, 33 or 34). The write methods
 * load the bytes with getBytesData and hand them to a WriteFontMassData2Device. That transfer
 * slices the bytes into 16-byte chunks and calls back into writeOnePacket, which frames each chunk
 * and passes it to writeCmd. The last constructed instance is kept in a static field so other code
 * can reach it through getInstance until destroy clears it.
 */
package com.jaltatec.blesports.gps.font;

import android.content.Context;

import com.jaltatec.library.ble.operation.BleSportsOperation;
import com.jaltatec.library.ble.BleGoogleManager;
import com.jaltatec.library.utils.ByteUtil;
import com.jaltatec.library.utils.zhy.L;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

public class BleDeviceOperation extends BleSportsOperation {

    public static final int MAGIC = 0x123;
    // 每个BLE包中有效数据的长度（另有1字节类型和3字节 packet index）
    public static final int DATA_BYTES_IN_ONE_PACKET = 16;
    private static final String TAG = "BleDeviceOperation";

    /**
     * Set by every constructor call, so a second construction replaces the first; getInstance
     * throws while this is null, either before any construction or after destroy.
     */
    private static BleDeviceOperation instance;

    public BleDeviceOperation(Context context, BleGoogleManager mBleGoogleManager) {
        super(context, mBleGoogleManager);
        instance = this;
    }

    public void destroy() {
        instance = null;
    }

    public static BleDeviceOperation getInstance() {
        if (instance == null) {
            throw new RuntimeException("Misuse, initialize first.");
        }

        return instance;
    }

    public void writeCmdOfWriteOSDLib(String filename) {  // 将数据写入到手表的OSDLib内存区域
        byte[] data = getBytesData(filename);
        // Type 34 becomes the first byte of every packet this transfer sends; this transfer is
        // handed to addIntoQueue, whereas the UiLib path calls execute.
        WriteFontMassData2Device mWriteOSDMassData2Device = new WriteFontMassData2Device(mContext, this, data, 34);
        mWriteOSDMassData2Device.addIntoQueue();
    }

    public void writeCmdOfWriteFontLib(String filename) {  // 将数据写入到手表的FontLib内存区域
        byte[] data = getBytesData(filename);
        WriteFontMassData2Device mWriteFontMassData2Device = new WriteFontMassData2Device(mContext, this, data, 32);
        mWriteFontMassData2Device.addIntoQueue();
    }

    public void writeCmdOfWriteUiLib(String filename) {  // 将数据写入到手表的UiLib内存区域
        byte[] data = getBytesData(filename);

        int packetCount = 0;
        // Only logs the chunks; the transfer does the same 16-byte slicing again when it sends.
        // For a 40-byte file the chunks start at 0, 16 and 32, giving lengths 16, 16 and 8 and a
        // count of 3.
        for (int i = 0; i < data.length; i += DATA_BYTES_IN_ONE_PACKET) {
            ++packetCount;
            int toIndex = (i + DATA_BYTES_IN_ONE_PACKET) < data.length ? i + DATA_BYTES_IN_ONE_PACKET : data.length;
            byte[] packet = Arrays.copyOfRange(data, i, toIndex);

            L.i(TAG, "writeCmdOfWriteUiLib: packet[" + packetCount + "]=" + ByteUtil.toHexString(packet));
        }

        WriteFontMassData2Device mWriteFontMassData2Device = new WriteFontMassData2Device(mContext, this, data, 33);
        mWriteFontMassData2Device.execute();
    }

    /**
     * Unlike the asset overload, the buffer size comes from available() and a single read() call
     * fills it; an IOException is printed and null is returned.
     */
    private byte[] getBytesData(int resId) {
        byte[] buffer = null;
        try {
            InputStream is = mContext.getResources().openRawResource(resId);
            int size = is.available();

            // Read the entire resource into a local byte buffer.
            buffer = new byte[size];
            is.read(buffer);
            is.close();

        } catch (IOException e) {
            e.printStackTrace();
        }
        return buffer;
    }

    /**
     * Size comes from available(); reads repeat until the buffer is full or the stream ends.
     * Any IOException makes this return null.
     */
    private byte[] getBytesData(String filename) {
        byte[] buffer = null;
        InputStream is = null;
        try {
            is = mContext.getAssets().open(filename);
            int size = is.available();

            L.i(TAG, "getBytesData: filename=" + filename + ", size=" + size);
            // Read the entire asset into a local byte buffer.
            buffer = new byte[size];
            int offset = 0;
            int count;
            // read returns -1 at end of stream, which ends the loop early and leaves the rest of
            // the buffer as zeros; the offset < size check stops the loop once the buffer is full.
            while (offset < size && (count = is.read(buffer, offset, size - offset)) > 0) {
                offset += count;
            }

        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return buffer;
    }

    /**
     * Rejects a null payload or one longer than 16 bytes without sending anything. The 20-byte
     * frame starts zero-filled, so a 5-byte payload fills bytes 4 to 8 and leaves bytes 9 to 19 as
     * zero. An empty payload still sends a frame carrying only the type and the index.
     */
    public void writeOnePacket(byte[] packetData, int type, int packetIndex) {  // 包格式：1字节类型 + 3字节 packet index + 最多16字节数据
        if (packetData == null || packetData.length > DATA_BYTES_IN_ONE_PACKET) {
            L.e(TAG, "writeOnePacket: data cant be null and must <= " + DATA_BYTES_IN_ONE_PACKET + " bytes");
            return;
        }

        final int BYTES_IN_ONE_PACKET = 1 + 3 + DATA_BYTES_IN_ONE_PACKET;
        final int OFFSET_PACKET_ID_IN_PACKET = 1;  // position of packet id
        final int OFFSET_IN_PACKET = 1 + 3;

        byte[] packet = new byte[BYTES_IN_ONE_PACKET];
        packet[0] = (byte) type;

        // Only the first three of the four bytes returned by getUINT32Bytes are copied into frame
        // positions 1 to 3, so the fourth byte of the index is not sent.
        byte[] bytesPacketId = ByteUtil.getUINT32Bytes(packetIndex);
        ByteUtil.copyBytesInto(packet, OFFSET_PACKET_ID_IN_PACKET, bytesPacketId, 3);

        ByteUtil.copyBytesInto(packet, OFFSET_IN_PACKET, packetData);  // 将有效数据放入

        writeCmd(packet);
    }
}
