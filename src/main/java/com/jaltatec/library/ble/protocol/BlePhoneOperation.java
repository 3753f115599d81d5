/*
 * Pushes phone events to the band through a custom packet protocol. A message goes out as a type
 * command (writeCmd 3, 1) carrying up to 17 ASCII bytes, followed by the text in UTF-16LE, split
 * into 16-byte packets that each carry the packet count and a one-based index (writeCmd 3, 2).
 * Incoming calls send CMD_CALL and then the caller's number or name through the same packet path.
 * writePhoneCmd writes directly to the UDS command characteristic instead. The constructor sets a
 * static instance that destroy clears, and getInstance throws until one exists.
 */
package com.jaltatec.library.ble.protocol;

import android.content.Context;

import com.jaltatec.library.ble.BleGoogleManager;
import com.jaltatec.library.ble.NordicBleUUID;
import com.jaltatec.library.ble.operation.BleSportsOperation;
import com.jaltatec.library.utils.ByteUtil;

import java.util.Arrays;

/**
 * 手机消息推送自定义协议
 */
public class BlePhoneOperation extends BleSportsOperation {

    private static BlePhoneOperation instance = null;


    public void destroy() {
        instance = null;
    }

    public BlePhoneOperation(Context context, BleGoogleManager bleManager) {
        super(context, bleManager);
        instance = this;
    }

    public static BlePhoneOperation getInstance() {
        if(instance == null) {
            throw new RuntimeException("Misuse, initilize first.");
        }
        return instance;
    }

    private static final byte CMD_SMS = 1;      // 短信
    private static final byte CMD_CALL = 2;     // 来电
    private static final byte CMD_OFFHOOK = 3;  // 接听来电或拒接来电


    /**
     * Upper bound on the UTF-16LE bytes sent per message; longer text is cut and ends with an
     * ellipsis.
     */
    public static final int MSG_MAX_BYTES = 256;
    /**
     * Payload per message packet; with the two header bytes each packet fills an 18-byte buffer.
     */
    public static final int PACKET_MAX_BYTES = 16;
    private static final String ELLIPSIS = "...";       // 省略符号

    private void writePhoneCmd(byte cmd, String phoneNum) {

        // Three header bytes leave room for at most 17 ASCII number bytes in the 20-byte buffer.
        byte[] dataBuf = new byte[20];
        byte[] phoneNumBytes = ByteUtil.getAsciiBytes(phoneNum);

        // The command byte is always CMD_OFFHOOK; the cmd argument travels as the first parameter
        // byte, and the length byte counts only the number.
        dataBuf[0] = CMD_OFFHOOK; // 命令
        dataBuf[1] = (byte) phoneNumBytes.length; // 参数长度
        dataBuf[2] = cmd; // 电话指令(如:"拒接来电")

        for(int i = 0; i < phoneNumBytes.length; i++) {
            dataBuf[3 + i] = phoneNumBytes[i];
        }
        bleManager.writeCharacristic(dataBuf, NordicBleUUID.UDS_SERVICE_UUID, NordicBleUUID.UDS_CHAR_CMD_UUID);
    }

    /**
     * 当手机接受到短信后，调用此方法告诉手环
     */
    public void writeCmdOfReceivedSms(String sendingPhoneNumber, String smsMsg) {
        // Only the message body is sent, under the type "SMS"; the sender's number is not written.
        writeCmdOfReceivedMessage("SMS", smsMsg);
    }

    /**
     * 当手机接受到消息后，调用此方法告诉手环
     * @param msgType 消息类型，如SMS
     * @param msg 要发送的消息的内容，注：为String形式
     */
    public void writeCmdOfReceivedMessage(String msgType, String msg) {

        // 先写消息类型指令：msgType最大长度为17(Bytes)
        writeReceivedMessage(msgType);

        // 再传输真实的消息数据
        writeMessageData(msg);
    }


    private void writeReceivedMessage(String msgType) {
        byte[] msgTypeBytes = ByteUtil.getAsciiBytes(msgType);
        // The type is capped at 17 bytes so that, after the command byte, it fits the 18-byte
        // buffer; shorter types leave trailing zero bytes.
        if (msgTypeBytes.length > 17) {
            msgTypeBytes = Arrays.copyOf(msgTypeBytes, 17);
        }
        byte[] msgTypeBuf = new byte[18];
        msgTypeBuf[0] = CMD_SMS;
        ByteUtil.copyBytesInto(msgTypeBuf, 1, msgTypeBytes);
        writeCmd(3, 1, msgTypeBuf);
    }

    public void writeCmdOfIncomingCall(String phoneNumOrContactName) {
        // The call type is the single CMD_CALL byte, and then the number or name follows as
        // message data.
        writeCmd(3, 1, BlePhoneOperation.CMD_CALL);
        writeMessageData(phoneNumOrContactName);
    }

    private void writeMessageData(String msg) {
        // 最多发送256字节数据，超出时截断并在末尾用...替换,占6字节(UTF16LE编码)
        byte[] msgBytes = ByteUtil.getUTF16LEBytes(msg);
        // Example: a 200-character message encodes to 400 bytes, bytes 250 to 255 become "..." in
        // UTF-16LE, and the array is cut to 256 bytes, giving 16 packets.
        if (msgBytes.length > MSG_MAX_BYTES) {
            byte[] ellipsisBytes = {'.', 0, '.', 0, '.', 0};
            ByteUtil.copyBytesInto(msgBytes, MSG_MAX_BYTES - ellipsisBytes.length, ellipsisBytes);
            msgBytes = Arrays.copyOf(msgBytes, MSG_MAX_BYTES);
        }

        int packetAmount = (msgBytes.length % PACKET_MAX_BYTES == 0) ?
                msgBytes.length / PACKET_MAX_BYTES : msgBytes.length / PACKET_MAX_BYTES + 1;

        for (int i = 0; i < packetAmount; i++) {
            // 分包放到队列中发送
            byte[] packetData = Arrays.copyOfRange(msgBytes, i * PACKET_MAX_BYTES, (i + 1) * PACKET_MAX_BYTES);
            writeOnePacketOfMessageData(packetAmount, i + 1, packetData);
        }
    }


    /**
     * 单包发送消息数据，<br>写数据包的格式：
     * <p style="margin-left:2em; color:red">
     * PacketAmount[1byte] + PacketIndex[1byte] + wData[n byte]
     * </p>
     *
     * @param packetAmount
     * @param packetIndex
     * @param packetData
     */
    private void writeOnePacketOfMessageData(int packetAmount, int packetIndex, byte[] packetData) {
        // The caller always passes exactly 16 bytes, so this check holds for every packet built in
        // writeMessageData.
        if (packetData == null || packetData.length > PACKET_MAX_BYTES) {
            throw new IllegalArgumentException("data==null or data length>" + PACKET_MAX_BYTES);
        }

        byte[] dataBuf = new byte[18];
        // Amount and index are cast to single bytes; at most 16 packets come out of
        // writeMessageData, so both fit.
        dataBuf[0] = (byte) packetAmount;
        dataBuf[1] = (byte) packetIndex;
        ByteUtil.copyBytesInto(dataBuf, 2, packetData);
        writeCmd(3, 2, dataBuf);
    }


    /**
     * 接听或拒接来电
     */
    public void writeCmdOfOffhook() {
        // Sends only the CMD_OFFHOOK byte as a type command; whether the call is answered or
        // rejected is not encoded here.
        writeCmd(3, 1, BlePhoneOperation.CMD_OFFHOOK);
    }
}
