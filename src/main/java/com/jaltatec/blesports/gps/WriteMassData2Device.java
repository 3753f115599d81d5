/*
 * Writes a byte array to the device in packets, pacing the writes by a buffer size the device
 * reports. execute asks for the size with an immediate mass-data read (command 0x12, one data byte
 * 0x01), and the reply listener hands it to onGetBufferSize. A size of 0 retries the query after
 * one second. Otherwise up to that many packets go out through the subclass's writeOnePacket, then
 * the size is queried again or, once packetIndex reaches packetAmount, the application queue is
 * told the command succeeded. packetIndex only grows, so each instance performs one transfer.
 */
package com.jaltatec.blesports.gps;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.util.SparseArray;

import com.jaltatec.blesports.BleOperation;
import com.jaltatec.blesports.BleSportsApplication;
import com.jaltatec.library.utils.ByteUtil;
import com.jaltatec.library.utils.zhy.L;

import java.util.Arrays;

public abstract class WriteMassData2Device<T extends BleOperation> extends BleOperation.QueuedMassDataCmd {

	private static final String TAG = WriteMassData2Device.class.getSimpleName();
	
	protected T bleOperation;
	protected byte[] data;
	protected Handler mHandler;
	protected Context mContext;
	protected int packetAmount;
	protected int packetIndex;
	
	public WriteMassData2Device(Context context, T bleOperation, byte[] dataOfWrite) {
		this.mContext = context;
		this.bleOperation = bleOperation;
		this.data = dataOfWrite;
		
		// new Handler() binds to the looper of the constructing thread, so the one-second retries
		// run there.
		mHandler = new Handler();
		
		initPacketAmount(dataOfWrite);
	}

	private void initPacketAmount(byte[] data) {
		int dataLength = data.length;
		int oneLength = getDataLengthInOnePacket();
		// Ceiling division: 100 bytes at 16 per packet gives 6 full packets plus one of 4 bytes,
		// so 7.
		packetAmount = dataLength % oneLength == 0 ? (dataLength / oneLength) : (dataLength / oneLength + 1);
	}
	
	// 1. check buffer size
	// 2. write data if it doesn't busy
	private void beginWriteData() {
		// 1. check buffer size
		writeCmdOfReadBufferSize();
	}
	
	// have bufferSize
	private void onGetBufferSize(int bufferSize) {
		L.i(TAG, "onGetBufferSize: bufferSize=" + bufferSize);
		
		// 2. write data if it doesn't busy
		if (isBufferSizeBusy(bufferSize)) {
			doBufferSizeBusy();
		} else {
			doWriteDataOfBufferSize(bufferSize);
		}
	}
	
	protected void doWriteDataOfBufferSize(int bufferSize) {
		// Writes min(bufferSize, remaining) packets. With 7 packets, 5 already written and a
		// buffer size of 4, it writes 2 packets numbered 6 and 7, the last covering bytes 96 to 99
		// of a 100-byte array.
		int packetRemain = packetAmount - packetIndex, packetCount;
		
		packetCount = bufferSize > packetRemain ? packetRemain : bufferSize;

		for (int i = 0; i < packetCount; i ++) {
			int start = packetIndex * getDataLengthInOnePacket();
			int end = start + getDataLengthInOnePacket();
			// Clamps the last packet to the end of the data, so it can be shorter than
			// getDataLengthInOnePacket.
			end = end > data.length ? data.length : end;
			
			byte[] one = Arrays.copyOfRange(data, start, end);
			
			// Packet numbers sent to the device start at 1, while packetIndex starts at 0.
			writeOnePacket(packetAmount, packetIndex + 1, one);
			
			packetIndex ++;
		}
		
		if (packetIndex == packetAmount) {
			// all data written
			L.i(TAG, "doWriteDataOfBufferSize: all data write finish, packetAmount=" + packetAmount);
			
			finishWriteData();
		} else if (packetIndex < packetAmount){
			// continue write data.
			// 1. check buffer size
			writeCmdOfReadBufferSize();

			L.i(TAG, "doWriteDataOfBufferSize: write will continue, " + "packetAmount=" + packetAmount + ", packetIndex=" + packetIndex);
		} else {
			L.e(TAG, "doWriteDataOfBufferSize: packetIndex > packetAmount !!!!!");
		}
	}
	
	/**
	 * Completion reaches the queue only through here, because the buffer-size listeners are never
	 * flagged as queued.
	 */
	protected void finishWriteData() {
		BleSportsApplication.getInstance().massDataCmdExecuteSucceed();
	}
	
	protected abstract void writeOnePacket(int packetAmount, int packetIndex, byte[] packetData);
	
	protected abstract int getDataLengthInOnePacket();
	
	private boolean isBufferSizeBusy(int bufferSize) {
		return bufferSize == 0 ? true : false;
	}

	protected void doBufferSizeBusy() {
		mHandler.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				writeCmdOfReadBufferSize();
			}
		}, 1000);
	}
	
	@Override
	public void execute() {
		beginWriteData();
	}
	
	protected void writeCmdOfReadBufferSize() {
		OnBufferSizeMassDataListener massDataListener = new OnBufferSizeMassDataListener();

		// Uses writeCmdOfReadMassData rather than the queued variant, so the query is written at
		// once, and a fresh listener is made for each query.
		bleOperation.writeCmdOfReadMassData(0x12, 1, 0x1, massDataListener);
	}

	/**
	 * Inner class so the reply can call onGetBufferSize on this transfer.
	 */
	class OnBufferSizeMassDataListener extends BleOperation.OnMassDataListener {
		
		public static final String BROADCAST_BUFFER_SIZE = "com.jaltatec.blesports.BROADCAST_BUFFER_SIZE";
		public static final String EXTRA_BUFFER_SIZE = "com.jaltatec.blesports.EXTRA_BUFFER_SIZE";
		
		private static final String TAG = "OnBufferSizeMassDataListener";
		
		@Override
		protected void AllPacketsReceived(SparseArray<byte[]> allPacketsMapMap) {
			// The buffer size is read from the first two payload bytes of packet 1.
			byte[] data = allPacketsMapMap.get(1);
			int bufferSize = ByteUtil.getUIntLessEndian(data[0], data[1]);;
			
			L.i(TAG, "AllPacketsReceived: bufferSize=" + bufferSize);
			
			onGetBufferSize(bufferSize);
		}
		
		private void sendBufferSizeBroadcast(int bufferSize) {
			Intent intent = new Intent(BROADCAST_BUFFER_SIZE);
			intent.putExtra(EXTRA_BUFFER_SIZE, bufferSize);

			LocalBroadcastManager.getInstance(BleSportsApplication.getInstance()).sendBroadcast(intent);
		}
		
	}
		
}
