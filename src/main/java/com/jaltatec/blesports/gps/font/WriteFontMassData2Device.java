/*
 * Adapts the generic mass-data transfer to the watch's font, UI and OSD areas: each 16-byte slice
 * of data goes through BleDeviceOperation.writeOnePacket with this transfer's type byte. Sending
 * runs in rounds of exactly 256 packets (4 KB), and each round starts from a reported buffer size.
 * The inherited writingPacketIndex, allPacketAmount and data carry progress between rounds.
 */
package com.jaltatec.blesports.gps.font;

import android.content.Context;

import com.jaltatec.library.ble.operation.WriteMassData2Device;
import com.jaltatec.library.utils.zhy.L;

import java.util.Arrays;

public class WriteFontMassData2Device extends WriteMassData2Device<BleDeviceOperation> {
    private static final String TAG = "WriteFontMassData2Device";

    private int type;  // 写入的区域类型：32 FontLib, 33 UiLib, 34 OSDLib

    public WriteFontMassData2Device(Context context, BleDeviceOperation bleOperation, byte[] data, int type) {
        super(context, bleOperation, data);
        this.type = type;
    }

    @Override
    protected int getDataLengthInOnePacket() {
        return BleDeviceOperation.DATA_BYTES_IN_ONE_PACKET;
    }

    @Override
    protected void writeOnePacket(int packetAmount, int packetIndex, byte[] packet) {
        bleOperation.writeOnePacket(packet, type, packetIndex);
    }

    @Override
    protected void doWriteDataOfBufferSize(int bufferSize) {
        int PACKETS_OF_4K = 256;  // 4K 数据对应的包数

        // A buffer below 256 packets sends nothing in this round and reports busy through
        // doBufferSizeBusy(false).
        if (bufferSize < PACKETS_OF_4K) {
            L.w(TAG, "doWriteDataOfBufferSize: buffer size=" + bufferSize + ", need=" + PACKETS_OF_4K);
            doBufferSizeBusy(false);
        } else {  // enough
            for (int i = 0; i < PACKETS_OF_4K; i++) {
                // writingPacketIndex is zero-based for slicing but sent one-based: with 16-byte
                // slices, index 2 covers data bytes 32 to 47 and goes out as packet 3.
                int startIndex = writingPacketIndex * getDataLengthInOnePacket();
                if (startIndex >= data.length) {  // 仍然需要发，只是packet的长度为0
                    writeOnePacket(allPacketAmount, writingPacketIndex + 1, new byte[0]);
                } else {
                    int packetEnd = startIndex + getDataLengthInOnePacket();
                    int endIndex = packetEnd > data.length ? data.length : packetEnd;
                    byte[] packetData = Arrays.copyOfRange(data, startIndex, endIndex);
                    writeOnePacket(allPacketAmount, writingPacketIndex + 1, packetData);
                }
                ++writingPacketIndex;
            }

            // Padding can push writingPacketIndex past allPacketAmount, so this must be >= and not ==.
            if (writingPacketIndex >= allPacketAmount) {  // finish write data
                L.i(TAG, "doWriteDataOfBufferSize: all data write finish, allPacketAmount=" + allPacketAmount
                        + ", writingPacketIndex=" + writingPacketIndex);
                finishWriteData();
            } else if (writingPacketIndex < allPacketAmount) {  // 大流量包未发完
                // Asks the device for its buffer size again before any further round is sent.
                writeCmdOfReadBufferSize(false);
                L.i(TAG, "doWriteDataOfBufferSize: write will continue, allPacketAmount="
                        + allPacketAmount + ", writingPacketIndex=" + writingPacketIndex);
            }
        }
    }

}
