/*
 * Sends phone and app notification events to a BLE device. The constructor stores the newest
 * instance in a static field that getInstance returns and destroy clears, so getInstance throws
 * until an instance has been built. A message goes out as a header naming its type, then its text
 * as UTF-16LE cut to 64 bytes and split into 16-byte packets, each prefixed with the packet count
 * and a 1-based index. Every write passes through the inherited writeCmd with CMD_OFFHOOK and
 * CMD_SMS as leading arguments.
 */
package com.jaltatec.blesports.phone;

import android.content.Context;

import com.jaltatec.library.ble.BleGoogleManager;
import com.jaltatec.library.ble.NordicBleUUID;
import com.jaltatec.library.ble.operation.BleSportsOperation;
import com.jaltatec.library.utils.ByteUtil;

import java.util.Arrays;

public class BlePhoneOperation extends BleSportsOperation {

    private static final byte CMD_SMS = 0x01;
    private static final byte CMD_CALL = 0x02;
    private static final byte CMD_OFFHOOK = 0x03;

    public static final int MSG_MAX_BYTES = 64;
    public static final int PACKET_MAX_BYTES = 16;
    private static final String ELLIPSIS = "...";

    private static BlePhoneOperation instance;

    public BlePhoneOperation(Context context, BleGoogleManager bleManager) {
        super(context, bleManager);
        instance = this;
    }

    public void destroy() {
        instance = null;
    }

    public static BlePhoneOperation getInstance() {
        if (instance == null) {
            throw new RuntimeException("Misuse, initilize first.");
        }
        return instance;
    }

    private void writePhoneCmd(byte phoneCmd, String phoneNum) {
        // Frame layout: byte 0 CMD_OFFHOOK, byte 1 the number's byte length, byte 2 the command,
        // then the ASCII number from byte 3, leaving room for 17 bytes in the 20-byte frame.
        byte[] cmd = new byte[20];
        byte[] phoneNumBytes = ByteUtil.getAsciiBytes(phoneNum);
        cmd[0] = CMD_OFFHOOK;
        cmd[1] = (byte) phoneNumBytes.length;
        cmd[2] = phoneCmd;

        for (int i = 0; i < phoneNumBytes.length; i++) {
            cmd[i + 3] = phoneNumBytes[i];
        }
        bleManager.writeCharacristic(cmd, NordicBleUUID.UDS_SERVICE_UUID, NordicBleUUID.UDS_CHAR_CMD_UUID);
    }

    /**
     * Sends smsMsg with the fixed type "SMS".
     */
    public void writeCmdOfReceivedSms(String phoneNum, String smsMsg) {
        writeCmdOfReceivedMessage("SMS", smsMsg);
    }

    public void writeCmdOfReceivedMessage(String msgType, String msg) {
        writeReceivedMessage(msgType);
        writeMessageData(msg);
    }

    private void writeReceivedMessage(String msgType) {

        byte[] msgTypeBytes = ByteUtil.getAsciiBytes(msgType);

        // The type is cut to 17 bytes so that, after the leading CMD_SMS byte, it fits the 18-byte
        // data block.
        if(msgTypeBytes.length>17 ){
            msgTypeBytes = Arrays.copyOf(msgTypeBytes, 17);
        }

        byte[] data = new byte[18];
        data[0] = CMD_SMS;
        ByteUtil.copyBytesInto(data, 1, msgTypeBytes);

        writeCmd(CMD_OFFHOOK, CMD_SMS, data);
    }

    public void writeCmdOfIncomingCall(String phoneNumOrContactName) {
        // A call header carries the CMD_CALL byte instead of a type name. The caller's number or
        // name then follows in the same packet format as message text.
        writeCmd(CMD_OFFHOOK, CMD_SMS, CMD_CALL);
        writeMessageData(phoneNumOrContactName);
    }

    private void writeMessageData(String msg) {
        byte[] msgBytes = ByteUtil.getUTF16LEBytes(msg);
        // Trimming example: a 40-character message is 80 bytes. The 6-byte "..." is written at
        // bytes 58 to 63, and the copy keeps 64 bytes, so 29 characters and the ellipsis are sent.
        if (msgBytes.length > MSG_MAX_BYTES) {
            byte[] ellipseBytes = ByteUtil.getUTF16LEBytes(ELLIPSIS);
            ByteUtil.copyBytesInto(msgBytes, (MSG_MAX_BYTES - ellipseBytes.length), ellipseBytes);

            msgBytes = Arrays.copyOf(msgBytes, MSG_MAX_BYTES);
        }

        // Ceiling division: 64 bytes gives 4 packets, and 18 bytes (9 characters) gives 2.
        int packetAmount = (msgBytes.length % PACKET_MAX_BYTES == 0)
                ? (msgBytes.length / PACKET_MAX_BYTES)
                : (msgBytes.length / PACKET_MAX_BYTES + 1);
        for (int i = 0; i < packetAmount; i++) {
            // copyOfRange pads past the end with zeros, so every packet carries 16 bytes. With 18
            // bytes, the second packet holds 2 text bytes and 14 zeros.
            byte[] packetData = Arrays.copyOfRange(msgBytes, i * PACKET_MAX_BYTES, (i + 1) * PACKET_MAX_BYTES);
            writeOnePacketOfMessageData(packetAmount, i + 1, packetData);
        }
    }

    private void writeOnePacketOfMessageData(int packetAmount, int packetIndex, byte[] data) {
        if (data == null || data.length > (PACKET_MAX_BYTES)) {
            throw new IllegalArgumentException("data==null or data length>" + (PACKET_MAX_BYTES));
        }

        // 18 bytes: packet count, packet index, then up to 16 data bytes.
        byte[] packet = new byte[PACKET_MAX_BYTES+2];
        packet[0] = (byte) packetAmount;
        packet[1] = (byte) packetIndex;
        ByteUtil.copyBytesInto(packet, 2, data);

        writeCmd(CMD_OFFHOOK, CMD_SMS, packet);
    }

    public void writeCmdOfOffhook() {
        writeCmd(CMD_OFFHOOK, CMD_SMS, CMD_OFFHOOK);
    }
}
