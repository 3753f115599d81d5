/*
 * Supplies the two 20-byte packet kinds used to stream bulk data to the device, data packets and
 * CRC packets. Each starts with a subclass-given command code and three bytes of the packet index,
 * and each is sent without response.
 */
package com.jaltatec.library.ble.operation;

import android.content.Context;

import com.jaltatec.library.ble.BleGoogleManager;
import com.jaltatec.library.utils.ByteUtil;
import com.jaltatec.library.utils.zhy.L;

import java.io.BufferedOutputStream;
import java.io.File;

/**
 * 特点：
 * <p>
 * 每个数据包带16字节的数据，多个数据包为一组，当4k数据刚好被写到蓝牙之后，再写一个CRC数据包
 */
public abstract class BleWrite4kOperation extends BleSportsOperation {

	public static final int DATA_BYTES_IN_ONE_PACKET = 16;

	public BleWrite4kOperation(Context context, BleGoogleManager bleManager) {
		super(context, bleManager);
	}

	/**
	 * The CRC goes from byte 4, the last-packet flag from byte 8 and the total data length from
	 * byte 10; Write4kData2Device passes flag 0 and length 0 for every group but the last.
	 */
	public void writeCrcPacket(int packetIndex, int crc, int lastPacketFlag, int allDataLength) {

		byte[] cmd = new byte[20];
		cmd[0] = getCmdCode();
		byte[] packetIndexBytes = ByteUtil.getUINT32Bytes(packetIndex);
		ByteUtil.copyBytesInto(cmd, 1, packetIndexBytes, 3);

		byte[] crcBytes = ByteUtil.getUINT16Bytes(crc);
		ByteUtil.copyBytesInto(cmd, 4, crcBytes);

		byte[] lastPacketFlagBytes = ByteUtil.getUINT16Bytes(lastPacketFlag);
		ByteUtil.copyBytesInto(cmd, 8, lastPacketFlagBytes);

		byte[] allDataLengthBytes = ByteUtil.getUINT32Bytes(allDataLength);
		ByteUtil.copyBytesInto(cmd, 10, allDataLengthBytes);

		writeCmdNoResponse(cmd);
	}

	public void writeDataPacket(byte[] content, int packetIndex) {
		// The payload starts at byte 4, so 16 bytes fill the frame exactly; shorter content leaves
		// zeros behind it, and empty content sends only the header.
		if (content == null || content.length > DATA_BYTES_IN_ONE_PACKET) {
			L.e("data cant be null and must <= %d bytes",
					DATA_BYTES_IN_ONE_PACKET);
			return;
		}
		byte[] cmd = new byte[20];
		cmd[0] = getCmdCode();
		byte[] packetIndexBytes = ByteUtil.getUINT32Bytes(packetIndex);
		ByteUtil.copyBytesInto(cmd, 1, packetIndexBytes, 3);
		ByteUtil.copyBytesInto(cmd, 4, content);
		writeCmdNoResponse(cmd);
	}

	private static final boolean DEBUG = false;
	private BufferedOutputStream writer;

	protected abstract File getDebugFile() throws Exception;

	/**
	 * The subclass supplies the first byte of every data and CRC packet.
	 */
	protected abstract byte getCmdCode();

	public void openDebugWriter() {
	}

	public void closeDebugWriter() {
	}
}
