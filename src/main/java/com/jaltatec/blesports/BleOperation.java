/*
 * Builds fixed 20-byte command frames and writes them to the UDS command characteristic through
 * BleGoogleManager, either directly or as mass-data reads whose multi-packet replies an
 * OnMassDataListener collects. Every build path ends in buildCmd(int, int, byte[]) and every write
 * in writeCmd(byte[]), which drops any frame that is not exactly 20 bytes. A mass-data read is a
 * ReadMassDataCmd that either runs at once or is handed to the BleSportsApplication queue. When it
 * runs, it binds its listener as the application's notifying listener and then writes the frame.
 * The listener reassembles packets by index and, for queued commands, reports completion back to
 * the application.
 */
package com.jaltatec.blesports;

import android.content.Context;
import android.util.SparseArray;

import com.jaltatec.library.ble.BleGoogleManager;
import com.jaltatec.library.utils.ByteUtil;
import com.jaltatec.library.utils.zhy.L;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public abstract class BleOperation {

	private static final String TAG = BleOperation.class.getSimpleName();
	
	protected BleGoogleManager bleManager;
	protected Context mContext;
	
	public BleOperation(Context context, BleGoogleManager bleManager) {
		this.bleManager = bleManager;
		mContext = context;
	}
	
	/**
	 * Data length is fixed to the number of ids passed (one here, two in the overload below), so
	 * buildCmd's length check always matches.
	 */
	protected void writeCmdOfFixedDataLength(int cmdId, int mainCmdId) {
		writeCmd(cmdId, 1, mainCmdId);
	}
	
	protected void writeCmdOfFixedDataLength(int cmdId, int mainCmdId, int subCmdId) {
		writeCmd(cmdId, 2, mainCmdId, subCmdId);
	}
	
	protected void writeCmd(int cmdId, int dataLength, int mainCmdId, int subCmdId) {
		// Casting to byte keeps only the low 8 bits, so 0x1A3 is sent as 0xA3.
		byte[] data = { (byte)mainCmdId, (byte)subCmdId };
		
		writeCmd(cmdId, dataLength, data);
	}
	
	protected byte[] buildCmd(int cmdId, int dataLength, int mainCmdId, int subCmdId) {
		byte[] data = { (byte)mainCmdId, (byte)subCmdId };
		
		return buildCmd(cmdId, dataLength, data);
	}
	
	protected void writeCmd(int cmdId, int dataLength, int mainCmdId) {
		byte[] data = { (byte)mainCmdId };
		
		writeCmd(cmdId, dataLength, data);
	}
	
	protected byte[] buildCmd(int cmdId, int dataLength, int mainCmdId) {
		byte[] data = { (byte)mainCmdId };
		
		return buildCmd(cmdId, dataLength, data);
	}

	protected void writeCmd(int cmdId, int dataLength, byte[] data) {
		byte[] cmd = buildCmd(cmdId, dataLength, data);
		writeCmd(cmd);
	}
	
	/**
	 * Frame layout: byte 0 is cmdId, byte 1 is dataLength, the data follows from byte 2, and the
	 * rest of the 20 bytes stay zero. For example, cmdId 0x12, dataLength 1 and data {0x01} give
	 * 12 01 01 followed by 17 zero bytes.
	 */
	protected byte[] buildCmd(int cmdId, int dataLength, byte[] data) {
		byte[] cmd = null;
		
		// The 18-byte cap is what fits after the two header bytes. On null, oversized or
		// mismatched input an empty array is returned instead of null, and writeCmd(byte[]) then
		// refuses it because its length is not 20.
		if (null == data || data.length > 18 || data.length != dataLength) {
			L.e(TAG, "buildCmd: data is invalid");
			cmd = new byte[0];
		} else {
			cmd = new byte[20];
			cmd[0] = (byte)cmdId;
			cmd[1] = (byte)dataLength;
			ByteUtil.copyBytesInto(cmd, 2, data);
		}
		
		return cmd;
	}
	
	protected void writeCmd(byte[] cmd) {
		// Only full 20-byte frames are sent, so a rejected buildCmd result is logged here and
		// nothing is written.
		if (null == cmd || cmd.length != 20) {
			L.e(TAG, "writeCmd: cmd is invalid");
			return;
		}

		bleManager.writeCharacristic(cmd, NordicBleUUID.UDS_SERVICE_UUID, NordicBleUUID.UDS_CHAR_CMD_UUID);
		
		L.w(TAG, "writeCmd:" + ByteUtil.toHexString(cmd));
	}
	
	/***** mass data *****/
	
	protected void writeCmdOfReadMassDataInQueue(int cmdId, int dataLength, byte[] data, OnMassDataListener massDataListener) {
		byte[] cmd = buildCmd(cmdId, dataLength, data);
		writeCmdOfReadMassDataInQueue(cmd, massDataListener);
	}
	
	protected void writeCmdOfReadMassDataInQueue(int cmdId, int dataLength, int mainCmdId, OnMassDataListener massDataListener) {
		byte[] cmd = buildCmd(cmdId, dataLength, mainCmdId);
		writeCmdOfReadMassDataInQueue(cmd, massDataListener);
	}

	protected void writeCmdOfReadMassDataInQueue(int cmdId, int dataLength, int mainCmdId, int subCmdId, OnMassDataListener massDataListener) {
		byte[] cmd = buildCmd(cmdId, dataLength, mainCmdId, subCmdId);
		writeCmdOfReadMassDataInQueue(cmd, massDataListener);
	}
	
	/**
	 * Queued variant: addIntoQueue puts the command in the application queue and also flags the
	 * listener so its delivery reports completion there.
	 */
	protected void writeCmdOfReadMassDataInQueue(byte[] cmd, OnMassDataListener massDataListener) {
		new ReadMassDataCmd(cmd, this, massDataListener).addIntoQueue();
	}
	
	protected void writeCmdOfReadMassData(int cmdId, int dataLength, byte[] data, OnMassDataListener massDataListener) {
		byte[] cmd = buildCmd(cmdId, dataLength, data);
		writeCmdOfReadMassData(cmd, massDataListener);
	}
	
	public void writeCmdOfReadMassData(int cmdId, int dataLength, int mainCmdId, OnMassDataListener massDataListener) {
		byte[] cmd = buildCmd(cmdId, dataLength, mainCmdId);
		writeCmdOfReadMassData(cmd, massDataListener);
	}

	protected void writeCmdOfReadMassData(int cmdId, int dataLength, int mainCmdId, int subCmdId, OnMassDataListener massDataListener) {
		byte[] cmd = buildCmd(cmdId, dataLength, mainCmdId, subCmdId);
		writeCmdOfReadMassData(cmd, massDataListener);
	}
	
	/**
	 * Immediate variant: executes now without the queue and leaves the listener's queue flag
	 * unchanged.
	 */
	protected void writeCmdOfReadMassData(byte[] cmd, OnMassDataListener massDataListener) {
		new ReadMassDataCmd(cmd, this, massDataListener).execute();
	}
	
	/***** data listener ******/
	
	public static abstract class OnMassDataListener {
		
		private static final String TAG = OnMassDataListener.class.getSimpleName();
		
		/**
		 * Counts packets since the last delivery or reset, and is compared with the total
		 * announced in each packet to detect completion.
		 */
		private int receivedPacketsCount = 0;
		/**
		 * Payloads are keyed by the index from each packet's header. A repeated index overwrites
		 * the earlier payload but still increases the count.
		 */
		private SparseArray<byte[]> allPacketsMap = new SparseArray<byte[]> ();
		/**
		 * Set only by ReadMassDataCmd.addIntoQueue. When true, each delivery also tells the
		 * application that the queued command finished.
		 */
		private boolean isInMassDataQueue;
		
		public void setIsInMassDataQueue(boolean isInMassDataQueue) {
			this.isInMassDataQueue = isInMassDataQueue;
		}
		
		/**
		 * Drops partial state so the next packet starts a fresh transfer.
		 */
		public void reset() {
			receivedPacketsCount = 0;
			allPacketsMap.clear();
		}
		
		/**
		 * Each packet carries the total packet count in bytes 0-1 and its own index in bytes 2-3,
		 * both read with ByteUtil.getUIntLessEndian, with the payload from byte 4. The array must
		 * hold at least 4 bytes.
		 */
		public void receivedOnePacket(byte[] data) {
			receivedPacketsCount ++;
			int packetAmount = ByteUtil.getUIntLessEndian(data[0], data[1]);
			int packetIndex = ByteUtil.getUIntLessEndian(data[2], data[3]);
			
			allPacketsMap.put(packetIndex, Arrays.copyOfRange(data, 4, data.length));

			// A transfer is treated as broken on any of three cases: index 0 (indexes start at 1),
			// the last index arriving before all others were counted, or the count reaching the
			// total while the current index is not the last. With 3 packets, indexes 1, 2, 3 pass,
			// but 1 then 3 hits the second case because the count is 2 at index 3.
			if (packetIndex == 0 || ((packetAmount == packetIndex) && (packetAmount != receivedPacketsCount)) 
					|| ((receivedPacketsCount == packetAmount) && (packetAmount != packetIndex))) {
				// error may be occurs, reset
				L.e(TAG, "packetAmount=" + packetAmount + ", packetIndex=" + packetIndex + ", receivedPacketsCount=" + receivedPacketsCount);
				// State is cleared before the callback, so on this path the subclass receives an
				// empty map.
				allPacketsMap.clear();
				receivedPacketsCount = 0;

				AllPacketsReceived();

				return;
			} 

			// On success the callback sees the full map and the clearing comes only afterwards, so
			// a subclass must copy what it needs rather than keep the map.
			if (receivedPacketsCount == packetAmount) {
				L.i(TAG, getClass() + " all data receive finished. " + "packetAmount=" + packetAmount);
				AllPacketsReceived();
				// finish mass data
				receivedPacketsCount = 0;
				allPacketsMap.clear();
			}
		}
				
		private void notifyDevicePacketReceived() {
		}

		/**
		 * Shared by the error and success paths, so a queued command is reported as finished in
		 * both cases.
		 */
		private void AllPacketsReceived() {
			AllPacketsReceived(allPacketsMap);
			
			if (isInMassDataQueue) {
				BleSportsApplication.getInstance().massDataCmdExecuteSucceed();
			}
		}
		
		protected abstract void AllPacketsReceived(SparseArray<byte[]> allPacketsMapMap);
		
		/**
		 * Concatenates the payloads of packets startIndex through endIndex inclusive, in index
		 * order. Indexes with no stored packet are skipped rather than padded.
		 */
		protected Byte[] convert2ByteArray(SparseArray<byte[]> allPacketsMap, int packetStartIndex, int packetEndIndex) {
			ArrayList<Byte> list = new ArrayList<Byte> ();
			byte[] data;
			
			for (int i = packetStartIndex; i <= packetEndIndex; i ++) {
				data = allPacketsMap.get(i);
				for (int j = 0; (null != data) && (j < data.length); j ++) {
					list.add(data[j]);
				}
			}

			Byte[] ret = new Byte[list.size()];
			list.toArray(ret);

			return ret;
		}

		/**
		 * Drops the bytes at positions 0, 16, 32 and so on. For a multiple of 16, 32 input bytes
		 * give 30 output bytes, matching len = 32 - 32/16.
		 */
		protected byte[] removeFirstByteForEvery16Byte(Byte[] bytes) {
			int len = bytes.length - bytes.length / 16;
			byte[] data = new byte[len];
			
			int index = 0;
			for (int i = 0; i < bytes.length; i ++) {
				if (i % 16 != 0) {
					data[index] = bytes[i];
					index ++;
				}
			}
			
			return data;
		}

		/**
		 * Collects the first byte of each 16-byte block, adding it only when it differs from the
		 * last one added, so blocks starting with 5, 5, 6 give {5, 6}.
		 */
		protected Byte[] getDataIndexForEvery16Byte(Byte[] bytes) {
			List<Byte> dataIndexList = new ArrayList<> ();
			
			for (int i = 0; i < bytes.length; i += 16) {
				if (i == 0 || dataIndexList.get(dataIndexList.size() - 1) != bytes[i]) {
					dataIndexList.add(bytes[i]);
				}
			}
			
			Byte[] dataIndexArray = new Byte[dataIndexList.size()];
			dataIndexList.toArray(dataIndexArray);
			
			return dataIndexArray;
		}
		
		/**
		 * Rounds index up to the next multiple of 15: 31 has remainder 1 and becomes 45, while 30
		 * stays 30.
		 */
		protected int getNexDataIndex(int index) {
			int lastPacketBytes = index % 15;
			
			return lastPacketBytes == 0 ? index : (index + (15 - lastPacketBytes));
		}
		
		/**
		 * Returns true for a null map, a map with no packets, or a single packet stored at index 1
		 * whose payload is all zero bytes.
		 */
		protected boolean isEmptyData(SparseArray<byte[]> allPacketsMapMap) {
			if (null == allPacketsMapMap || allPacketsMapMap.size() == 0) {
				return true;
			}
			
			if (allPacketsMapMap.size() == 1) {
				byte[] bytes = allPacketsMapMap.get(1);
				
				for (int i = 0; i < bytes.length; i ++) {
					if (bytes[i] != 0) {
						return false;
					}
				}
				
				return true;
			}
			
			return false;
		}
		
	}
	
	/***** interface *****/
	
	public interface MassDataCmd {
		public void execute();
	}
	
	/**
	 * Queued commands go to the application's mass-data queue instead of running at once.
	 */
	public static abstract class QueuedMassDataCmd implements MassDataCmd {
		
		public void addIntoQueue() {
			BleSportsApplication.getInstance().addMassDataCmd2Queue(this);
		}
	}
	
	public static class ReadMassDataCmd extends QueuedMassDataCmd {
		
		private byte[] cmd;
		private BleOperation bleOperation;
		private OnMassDataListener massDataListener;
		
		public ReadMassDataCmd(byte[] cmd, BleOperation bleOperation, OnMassDataListener massDataListener) {
			this.cmd = cmd;
			this.bleOperation = bleOperation;
			this.massDataListener = massDataListener;
		}
		
		/**
		 * The listener is bound before the frame is written, so it is in place before the device
		 * is asked to reply.
		 */
		@Override
		public void execute() {
			// bind device mass data notification and listener
			BleSportsApplication.getInstance().setNotifyingMassDataListener(massDataListener);
			bleOperation.writeCmd(cmd);
		}

		@Override
		public void addIntoQueue() {
			super.addIntoQueue();
			
			// Flagging the listener makes its delivery report success to the application.
			massDataListener.setIsInMassDataQueue(true);
		}

		public byte[] getCmd() {
			return cmd;
		}
		
		public OnMassDataListener getMassDataListener() {
			return massDataListener;
		}
	}

	/***** get & set *****/
	
	public BleGoogleManager getBleManager() {
		return bleManager;
	}
	
}
