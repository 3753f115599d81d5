/*
 * Builds fixed 20-byte command frames and writes them to the UDS command characteristic through
 * the BLE manager. The overloads turn one or two command bytes, or a byte array, into a frame via
 * buildCmd. They then pass it to writeCmd(byte[]) or to one of the inherited mass-data request
 * methods that take a prebuilt frame. The nested listener decodes multi-packet replies and offers
 * helpers to join and reshape their payloads.
 */
package com.jaltatec.library.ble.operation;

import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;
import android.util.SparseArray;

import com.jaltatec.library.ble.BleGoogleManager;
import com.jaltatec.library.ble.NordicBleUUID;
import com.jaltatec.library.utils.ByteUtil;
import com.jaltatec.library.utils.zhy.L;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public abstract class BleSportsOperation extends BleOperation {

	public BleSportsOperation(Context context, BleGoogleManager bleManager) {
		super(context, bleManager);
	}
	
	/**
	 * The length byte is 1, matching the single main command byte placed in the frame.
	 */
	protected void writeCmdOfFixedDataLength(int cmdId, int mainCmdId){
		writeCmd(cmdId, 1, mainCmdId);
	}
	
	protected void writeCmdOfFixedDataLength(int cmdId, int mainCmdId, int subCmdId){
		writeCmd(cmdId, 2, mainCmdId, subCmdId);
	}

	protected void writeCmd(int cmdId, int cmdLength,
			int mainCmdId, int subCmdId) {
		byte[] data = { (byte) mainCmdId, (byte) subCmdId };
		writeCmd(cmdId, cmdLength, data);
	}
	
	protected byte[] buildCmd(int cmdId, int cmdLength,
			int mainCmdId, int subCmdId) {
		byte[] data = { (byte) mainCmdId, (byte) subCmdId };
		return buildCmd(cmdId, cmdLength, data);
	}

	protected void writeCmd(int cmdId, int cmdLength, int mainCmdId) {
		byte[] data = { (byte) mainCmdId };
		writeCmd(cmdId, cmdLength, data);
	}
	
	protected byte[] buildCmd(int cmdId, int cmdLength, int mainCmdId) {
		byte[] data = { (byte) mainCmdId };
		return buildCmd(cmdId, cmdLength, data);
	}

	protected void writeCmd(int cmdId, int cmdLength, byte[] data) {
		byte[] cmd = buildCmd(cmdId, cmdLength, data);
		writeCmd(cmd);
	}
	
	/**
	 * Frame layout is byte 0 the command id, byte 1 the caller-given length (not taken from data),
	 * payload from byte 2, and the rest zero; e.g. id 0x10, length 1, data {0x05} gives 10 01 05
	 * followed by 17 zero bytes.
	 */
	protected byte[] buildCmd(int cmdId, int cmdLength, byte[] data) {
		final byte[] cmd = new byte[20];
		cmd[0] = (byte) cmdId;
		cmd[1] = (byte) cmdLength;
		ByteUtil.copyBytesInto(cmd, 2, data);
		return cmd;
	}
	

	@Override
	protected void writeCmd(final byte[] cmd) {
		// Frames from buildCmd are always 20 bytes and pass this check; any other array is only
		// logged and never sent.
		if (cmd == null || cmd.length != 20) {
			if (L.isDebug)
				L.e("writeCmd: cmd is invalid, cmd=%s", Arrays.toString(cmd));
			return;
		}
		bleManager.writeCharacristic(cmd, NordicBleUUID.UDS_SERVICE_UUID, NordicBleUUID.UDS_CHAR_CMD_UUID);
		
		if (L.isDebug)
			L.d("writeCmd:"	+ ByteUtil.toHexString(cmd));
		
	}
	
	/**
	 * Applies the same 20-byte check as writeCmd but goes through the writeCharacristic overload
	 * taking a leading write type, WRITE_TYPE_NO_RESPONSE.
	 */
	protected void writeCmdNoResponse(final byte[] cmd) {
		if (cmd == null || cmd.length != 20) {
			if (L.isDebug)
				L.e("writeCmd: cmd is invalid, cmd=%s", Arrays.toString(cmd));
			return;
		}
		bleManager.writeCharacristic(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE, cmd, NordicBleUUID.UDS_SERVICE_UUID, NordicBleUUID.UDS_CHAR_CMD_UUID);
		if (L.isDebug)
			L.v("writeCmdNoResponse:"+ ByteUtil.toHexString(cmd));
		
	}
	
	
	/**
	 * These overloads differ only in how the payload is given: each builds a frame with dataLength
	 * as its length byte and hands it, with the listener, to the inherited queued, transaction or
	 * direct method of the same name.
	 */
	protected void writeCmdOfReadMassDataInQueue(int cmdId,
			int dataLength, int mainCmdId, OnMassDataListener massDataListener) {
		writeCmdOfReadMassDataInQueue(cmdId, dataLength,
				new byte[] { (byte) mainCmdId }, massDataListener);
	}

	protected void writeCmdOfReadMassDataInQueue(int cmdId,
			int dataLength, byte[] data, OnMassDataListener massDataListener) {
		byte[] cmd = buildCmd(cmdId, dataLength, data);
		writeCmdOfReadMassDataInQueue(cmd, massDataListener);
	}

	protected void writeCmdOfReadMassDataInQueue(int cmdId,
			int dataLength, int mainCmdId, int subCmdId, OnMassDataListener massDataListener) {
		byte[] cmd = buildCmd(cmdId, dataLength, mainCmdId, subCmdId);
		writeCmdOfReadMassDataInQueue(cmd, massDataListener);
	}
	

	protected void writeCmdOfReadMassDataInTransaction(int cmdId,
			int dataLength, int mainCmdId, int subCmdId, OnMassDataListener massDataListener) {
		byte[] cmd = buildCmd(cmdId, dataLength, mainCmdId, subCmdId);
		writeCmdOfReadMassDataInTransaction(cmd, massDataListener);
	}
	
	
	protected void writeCmdOfReadMassData(int cmdId,
			int dataLength, byte[] data, OnMassDataListener massDataListener) {
		byte[] cmd = buildCmd(cmdId, dataLength, data);
		writeCmdOfReadMassData(cmd, massDataListener);
	}

	public void writeCmdOfReadMassData(int cmdId,
			int dataLength, int mainCmdId, OnMassDataListener massDataListener) {
		byte[] cmd = buildCmd(cmdId, dataLength, mainCmdId);
		writeCmdOfReadMassData(cmd, massDataListener);
	}

	protected void writeCmdOfReadMassData(int cmdId,
			int dataLength, int mainCmdId, int subCmdId, OnMassDataListener massDataListener) {
		byte[] cmd = buildCmd(cmdId, dataLength, mainCmdId, subCmdId);
		writeCmdOfReadMassData(cmd, massDataListener);
	}
	
	
	public abstract static class OnSportsMassDataListener extends
			OnMassDataListener {

		/**
		 * data[2] and data[3] hold the packet index (little endian)
		 */
		@Override
		protected int getPacketIndex(byte[] data) {
			return ByteUtil.getUIntLessEndian(data[2], data[3]);
		}

		/**
		 * data[0] and data[1] hold the packet amount (little endian)
		 */
		@Override
		protected int getPacketAmount(byte[] data) {
			return ByteUtil.getUIntLessEndian(data[0], data[1]);
		}

		@Override
		protected byte[] getWorkData(byte[] data) {
			// Strips the four header bytes, so a 20-byte packet yields 16 payload bytes.
			return Arrays.copyOfRange(data, 4, data.length);
		}
		
		@Override
		protected boolean isTransferFinished(byte[] data) {
			// Ends the transfer as soon as either the packet numbered packetAmount arrives or
			// packetAmount packets have been received; validateData then tells these cases apart.
			return packetIndex==packetAmount||receivedPacketsCount==packetAmount;
		}
		
		@Override
		protected boolean validateData(byte[] data) {
			// Both must hold: with amount 5, receiving index 5 after only 4 packets ends the
			// transfer but fails here.
			if (receivedPacketsCount == packetAmount
					&& packetIndex == packetAmount) {
				return true;
			}
			return false;
		}

		protected Byte[] convert2ByteArray(
				SparseArray<byte[]> allPacketsMap, int packetStartIndex,
				int packetEndIndex) {
			ArrayList<Byte> list = new ArrayList<>();
			// Keys run inclusive from start to end, and a missing key is skipped, so the result
			// holds the received payloads in key order.
			for (int i = packetStartIndex; i <= packetEndIndex; i++) {
				byte[] data = allPacketsMap.get(i);
				for (int j = 0; data != null && j < data.length; j++) {
					list.add(data[j]);
				}
			}
			Byte[] ret = new Byte[list.size()];
			list.toArray(ret);
			return ret;
		}

		protected byte[] removeFirstByteForEvery16Byte(Byte[] bytes) {
			// Drops the byte at each position that is a multiple of 16; e.g. 32 bytes lose
			// positions 0 and 16 and give a 30-byte array.
			byte[] data = new byte[bytes.length - bytes.length / 16];
			int index = 0;
			for (int i = 0; i < bytes.length; i++) {
				if (i % 16 != 0) {
					data[index] = bytes[i];
					index++;
				}
			}
			return data;
		}

		/**
		 * 获取每16字节开头的索引，相邻重复的只保留一个
		 */
		protected Byte[] getDataIndexForEvery16Byte(Byte[] bytes){
			List<Byte> dataIndexList = new ArrayList<>();
			// Reads positions 0, 16, 32 and so on, skipping a value equal to the last one kept;
			// block starts 1, 1, 2, 1 give 1, 2, 1.
			for (int i = 0; i < bytes.length; i+=16) {
				if(i==0 || dataIndexList.get(dataIndexList.size()-1)!=bytes[i]){
					dataIndexList.add(bytes[i]);
				}
			}
			Byte[] dataIndexArray = new Byte[dataIndexList.size()];
			dataIndexList.toArray(dataIndexArray);
			return dataIndexArray;
		}
		
		/**
		 * 寻找下一个合适的索引（向上取到15的倍数）
		 */
		protected int getNexDataIndex(int i) {
			// Rounds up to a multiple of 15: 16 gives 30, 30 stays 30, 0 stays 0.
			int step = i%15;
			if(step!=0){
				i = i+(15-step);
			}
			return i;
		}
		
		protected boolean isEmptyData(SparseArray<byte[]> allPacketsMapMap){
			if(allPacketsMapMap==null || allPacketsMapMap.size()==0){
				return true;
			}
			// A single stored packet counts as empty only when it sits under key 1 and is all
			// zeros; more than one packet is never empty.
			if(allPacketsMapMap.size()==1){
				byte[] bytes = allPacketsMapMap.get(1);
				for (int i = 0; i < bytes.length; i++) {
					if(bytes[i]!=0){
						return false;
					}
				}
				return true;
			}
			return false;
		}
	}

}
