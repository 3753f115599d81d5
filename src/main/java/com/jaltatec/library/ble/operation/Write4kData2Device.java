/*
 * Streams a byte array to the device in groups of 4096 bytes, each sent as 256 sixteen-byte data
 * packets followed by a CRC-16 packet over that group. The group count is rounded up, so the final
 * group is padded with empty packets, and its CRC packet carries flag 0x101 and the real data
 * length. doWriteDataOfBufferSize sends one whole group per call and resumes from the inherited
 * writingPacketIndex. Finishing the write sends a local broadcast and closes the debug writer.
 */
package com.jaltatec.library.ble.operation;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.jaltatec.library.utils.ByteUtil;
import com.jaltatec.library.utils.CRC;
import com.jaltatec.library.utils.zhy.L;

import java.util.Arrays;

/**
 * 数据按4k分组，每组以16字节为一个包逐个写入，每组写完之后写一个CRC包，最后一组的CRC包带结束标志和数据总长度
 */
public class Write4kData2Device<T extends BleWrite4kOperation> extends
		WriteMassData2Device<T> {

	public static final String BROADCAST_4K_DATA_FINISH = "com.jaltatec.library.ble.BROADCAST_4K_DATA_FINISH";
	private static final int _4K = 4096;

	public Write4kData2Device(Context context, T bleOperation, byte[] data4Write) {
		super(context, bleOperation, data4Write);
		this.bleOperation.openDebugWriter();
	}

	@Override
	protected void initPacketAmount(byte[] dataOfWrite) {
		int allDataLength = dataOfWrite.length;
		int oneDataPacketDataLength = getDataLengthInOnePacket();
		// 一共多少个4k，每4k是一组数据
		int howMany4k = allDataLength % _4K == 0 ? allDataLength / _4K
				: allDataLength / _4K + 1;
		// 数据长度扩容到4k的倍数
		int realDataLength = howMany4k * _4K;
		// For example, 5000 bytes make 2 groups, 8192 padded bytes and 512 packets, while empty
		// input gives 0 packets.
		allPacketAmount = realDataLength % oneDataPacketDataLength == 0 ? realDataLength
				/ oneDataPacketDataLength
				: realDataLength / oneDataPacketDataLength + 1;

		if (L.isDebug) {
			L.i("will write total %d bytes, %d bytes in one packet, packetAmount=%d",
					allDataLength, oneDataPacketDataLength, allPacketAmount);
		}

		if (L.isDebug) {
			L.v("real data=%s", ByteUtil.toHexString(dataOfWrite));
		}
	}

	private void writeCrcPacket(byte[] dataOf4k, int crcDataPacketIndex) {

		int crcResult = CRC.crc16_compute(dataOf4k);
		if (L.isDebug) {
			L.i("crc=%d", crcResult);
		}
		writeCrcPacket(crcDataPacketIndex, crcResult, 0, 0);
	}

	private void writeLastCrcPacket(byte[] dataOf4k, int crcDataPacketIndex,
			int allDataLength) {
		int crcResult = CRC.crc16_compute(dataOf4k);
		if (L.isDebug) {
			L.i("crc=%d", crcResult);
		}
		writeCrcPacket(crcDataPacketIndex, crcResult, 0x101, allDataLength);
	}

	private void writeCrcPacket(int crcDataPacketIndex, int crcResult,
			int lastPacketFlag, int allDataLength) {
		bleOperation.writeCrcPacket(crcDataPacketIndex,
				crcResult, lastPacketFlag, allDataLength);
	}

	@Override
	protected int getDataLengthInOnePacket() {
		return BleWrite4kOperation.DATA_BYTES_IN_ONE_PACKET;
	}

	@Override
	protected void writeOnePacket(int packetAmount, int packetIndex,
			byte[] content) {
		bleOperation.writeDataPacket(content,
				packetIndex);
	}

	private int getPacketOf4kData() {
		int onePacketDataLength = getDataLengthInOnePacket();
		return _4K % onePacketDataLength == 0 ? _4K / onePacketDataLength
				: _4K / onePacketDataLength + 1;
	}

	/**
	 * 4k数据传递完一次之后，都要传递CRC，最后一次传递的CRC带结束标志和数据总长度
	 */
	@Override
	protected void doWriteDataOfBufferSize(int bufferSize) {

		int packetOf4K = getPacketOf4kData();
		// Only a buffer able to take a whole 256-packet group is used, since the CRC packet must
		// follow the full group; a smaller one goes to doBufferSizeBusy and nothing is written.
		if (bufferSize < packetOf4K) {
			if (L.isDebug) {
				L.i("doWriteDataOfBufferSize: buffer size=" + bufferSize
						+ ", need=" + packetOf4K);
			}
			doBufferSizeBusy(false);
			return;
		}
		willWritePackets = packetOf4K;

		// Captured before the loop advances writingPacketIndex, so it marks where this group's CRC
		// input starts.
		final int startOf4k = writingPacketIndex
				* getDataLengthInOnePacket();
		addWriteTimeout(willWritePackets);

		for (int i = 0; i < willWritePackets; i++) {
			final int packetStart = writingPacketIndex
					* getDataLengthInOnePacket();
			// Packets past the real data carry empty content, which writeDataPacket sends as a
			// header followed by zeros.
			if (packetStart >= data.length) {
				// 超出实际数据的部分写空包
				writeOnePacket(allPacketAmount, writingPacketIndex + 1, new byte[0]);
			} else {

				int packetEnd = packetStart + getDataLengthInOnePacket();
				if (packetEnd > data.length) {
					packetEnd = this.data.length;
				}
				byte[] batch = Arrays.copyOfRange(this.data, packetStart, packetEnd);
				// Packet numbers sent are one-based, so the first group uses 1 to 256.
				writeOnePacket(allPacketAmount, writingPacketIndex + 1, batch);
			}

			writingPacketIndex++;

		}

		// 一组4k数据写完了，需要写一下CRC指令包
		if (writingPacketIndex >= allPacketAmount) {
			if (L.isDebug) {
				L.i(" all data write finish, packetAmount=" + allPacketAmount
						+ ", packetIndex=" + writingPacketIndex);
			}
			// copyOfRange zero-fills past the array end, so the final group's CRC covers the same
			// zeros sent in the padding packets.
			writeLastCrcPacket(
					Arrays.copyOfRange(data, startOf4k, startOf4k
							+ _4K), getCrcPacketIndex(writingPacketIndex),
					data.length);
		} else if (writingPacketIndex < allPacketAmount) {
			if (L.isDebug) {
				L.i(" write will continue, packetAmount=" + allPacketAmount
						+ ", packetIndex=" + writingPacketIndex);
			}
			writeCrcPacket(
					Arrays.copyOfRange(data, startOf4k, startOf4k
							+ _4K), getCrcPacketIndex(writingPacketIndex));
		}

	}

	private int getCrcPacketIndex(int dataPacketIndex) {
		// Adds one slot per finished group: after the first group 256 gives 257, and after the
		// second 512 gives 514.
		return dataPacketIndex / getPacketOf4kData() + dataPacketIndex;
	}

	@Override
	protected void finishWriteData() {
		super.finishWriteData();
		sendMassDataFinishBroadcast();
		bleOperation.closeDebugWriter();
	}

	public void sendMassDataFinishBroadcast(){
		Intent intent = new Intent(BROADCAST_4K_DATA_FINISH);
		LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
	}
	
	@Override
	protected int getTimeout(int willWritePackets) {
		// Allows 100 per packet, so a 256-packet group gives 25600.
		return willWritePackets * 100;
	}
}
