/*
 * Builds fixed 20-byte BLE write packets for a GPS device and encodes route titles into a fixed
 * 64-byte field. The protected writeOnePacket lays out a five-byte header (command, length, packet
 * index ID, total count, sequence) followed by up to 15 data bytes, then sends the packet with
 * writeCmd. Subclasses implement the public writeOnePacket overload. getTitleBytes turns a title
 * into the 64-byte field.
 */
package com.jaltatec.blesports.gps;

import android.content.Context;

import com.jaltatec.library.ble.BleGoogleManager;
import com.jaltatec.library.ble.operation.BleSportsOperation;
import com.jaltatec.library.utils.ByteUtil;
import com.jaltatec.library.utils.zhy.L;

import java.util.Arrays;

/**
 * GPS的BLE数据读写操作基类,一个具体设备的GPS BLE操作基类
 */
public abstract class BleGpsOperation extends BleSportsOperation {
    private static final String TAG="BleGpsOperation";

    public static final int DATA_BYTES_IN_ONE_PACKET = 15;//一包中数据区最多占的bytes数

    public BleGpsOperation(Context context, BleGoogleManager bleManager) {
        super(context, bleManager);
    }

    /**
     * 写一包数据
     * @param packetAmount 总包数
     * @param packetSequence 包的顺序号
     * @param command 命令代码
     * @param packetIndexID 包的标识ID
     * @param data 一包中的数据,最多15bytes
     */
    protected void writeOnePacket(int packetAmount, int packetSequence, int command, int packetIndexID, byte[] data){
        // Null or over-long data is logged and dropped, never split, so callers must cut data into
        // pieces of at most 15 bytes.
        if(data == null || data.length > DATA_BYTES_IN_ONE_PACKET){
            if(L.isDebug)L.e(TAG, "writeOnePacket: data cant be null and must <= "+DATA_BYTES_IN_ONE_PACKET+" bytes");
            return;
        }
        // Bytes past the data stay 0; for example, 10 data bytes leave bytes 15 to 19 as zero.
        byte[] oneSection = new byte[20];
        //write head
        oneSection[0] = (byte) command;//command
        // The length byte is fixed at the full body size, whatever data.length is.
        oneSection[1] = DATA_BYTES_IN_ONE_PACKET+4;//长度 = 19
        oneSection[2] = (byte) packetIndexID;
        // The byte cast keeps only the low 8 bits, so a count above 255 wraps; for example, 300
        // becomes 44.
        oneSection[3] = (byte) packetAmount;
        oneSection[4] = (byte) packetSequence;

        //write data bytes
        //copyBytesInto(oneSection, offset, srcArry):将srcArr,填充到oneSection之中，填充位置开始于偏移值offset
        ByteUtil.copyBytesInto(oneSection, 5, data);

        //一包数据write into ble
        if(L.isDebug)L.v("one packet data=%s", ByteUtil.toHexString(oneSection));
        writeCmd(oneSection);
    }

    /**
     * 写一包数据到GPS,由子类实现
     */
    public abstract void writeOnePacket(int packetAmount, int packetSequence, int dataIndex, byte[] data);

    /**
     * 获取路线名的 byte[]
     * @return
     */
    protected byte[] getTitleBytes(String title){
        // UTF-16LE uses two bytes for most characters, so the field holds about 32 of them. A
        // 40-character title gives 80 bytes and is cut to 64, while a 3-character title gives 6
        // bytes followed by 58 zero bytes.
        byte[] titleByte = ByteUtil.getBytes(title, "UTF-16LE");
        if(titleByte.length > 64){//超过长度，cut
            return Arrays.copyOf(titleByte, 64);
        } else {//不足长度，空白位补0x0
            byte[] newBytes = new byte[64];
            ByteUtil.copyBytesInto(newBytes, 0, titleByte);
            return newBytes;
        }
    }

}
