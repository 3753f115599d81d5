/*
 * Sends a byte array to the device in flow-controlled batches over the mass-data channel of a
 * BleSportsOperation. execute first reads the device's free buffer size;
 * OnBufferSizeMassDataListener parses it, switches the notifying listener to OnAckMassDataListener
 * and passes the size to onGetBufferSize. onGetBufferSize then retries after a second when the
 * size is zero, finishes when checking for completion, or writes up to that many packets followed
 * by a CRC packet. The device's ACK, NACK or STOP reply triggers another buffer-size read, and a
 * NACK first rewinds writingPacketIndex by the last batch. Subclasses supply the packet size and
 * how one packet goes out.
 */
package com.jaltatec.library.ble.operation;

import android.content.Context;
import android.os.Handler;
import android.util.SparseArray;

import com.jaltatec.library.utils.ByteUtil;
import com.jaltatec.library.utils.CRC;
import com.jaltatec.library.utils.zhy.L;

import java.util.Arrays;

public abstract class WriteMassData2Device<T extends BleSportsOperation> extends
        BleOperation.MassDataCmd {

    protected Context mContext;
    protected T bleOperation;
    protected byte[] data;
    /**
     * Zero-based index of the next data packet to send, which is also the count of packets already
     * handed to writeOnePacket; a NACK moves it back by one batch.
     */
    protected int writingPacketIndex;
    protected int allPacketAmount;
    /**
     * Used by getTimeout as the assumed sending rate.
     */
    private static final int WRITE_PACKET_IN_1_SECOND = 13;
    /**
     * Size of the last batch, kept so that a NACK can rewind writingPacketIndex by exactly this
     * amount.
     */
    protected int willWritePackets; // 本次将要写入的包数

    protected Handler mHandler;

    public WriteMassData2Device(Context context, T bleOperation, byte[] dataOfWrite) {
        this.mContext = context;
        this.bleOperation = bleOperation;
        this.data = dataOfWrite;
        // Handler() binds to the Looper of the constructing thread, so the one-second retries and
        // timeouts run on that thread, and construction needs a thread that has a Looper.
        mHandler = new Handler();
        // This runs inside the superclass constructor, so the subclass's getDataLengthInOnePacket
        // is called before the subclass's own fields are initialized.
        initPacketAmount(data);
    }

    public WriteMassData2Device(Context context, T bleOperation, byte[] dataOfWrite, int timeoutMillis) {
        this(context, bleOperation, dataOfWrite);
        // timeoutMillis is inherited from the queued-command base class.
        this.timeoutMillis = timeoutMillis;
    }

    protected void initPacketAmount(byte[] data) {
        int dataLength = data.length;
        int oneLength = getDataLengthInOnePacket();
        // Ceiling division: with 16 bytes per packet, 45 bytes gives 2 full packets plus 1
        // partial, so 3; an empty array gives 0.
        allPacketAmount = (dataLength % oneLength == 0) ? dataLength
                / oneLength : dataLength / oneLength + 1;
        if (L.isDebug) {
            L.i("will write total %d bytes, %d bytes in one packet, packetAmount=%d",
                    dataLength, oneLength, allPacketAmount);
        }
        if (L.isDebug) {
            L.v("real data=%s", ByteUtil.toHexString(data));
        }
    }

    private void beginWriteData() {
        writeCmdOfReadBufferSize(false);
    }

    /**
     * Zero always means busy, whichever phase is asking; only a nonzero size lets the write either
     * finish or continue.
     */
    private void onGetBufferSize(int bufferSize, boolean isCheckingWriteFinish) {
        if (isBufferSizeBusy(bufferSize)) {
            doBufferSizeBusy(isCheckingWriteFinish);
        } else if (isCheckingWriteFinish) {
            finishWriteData();
        } else {
            doWriteDataOfBufferSize(bufferSize);
        }
    }

    /**
     * 设备缓冲已满时，间隔1秒钟后重新读取缓冲大小。
     *
     * @param isCheckingWriteFinish
     */
    protected void doBufferSizeBusy(final boolean isCheckingWriteFinish) {
        mHandler.postDelayed(new Runnable() {

            @Override
            public void run() {

                // 继续读取下一波buffer
                writeCmdOfReadBufferSize(isCheckingWriteFinish);
            }
        }, 1000);
    }

    /**
     * 按设备缓冲大小写入数据包，随后写入CRC包。
     *
     * @param bufferSize 设备缓冲可容纳的包数
     */
    protected void doWriteDataOfBufferSize(int bufferSize) {
        // Example: with allPacketAmount 10, writingPacketIndex 6 and bufferSize 8, packetRemain is
        // 4, so 4 packets go out with indices 7 to 10.
        int packetRemain = allPacketAmount - writingPacketIndex;
        this.willWritePackets = (bufferSize > packetRemain) ? packetRemain : bufferSize;
        if (L.isDebug) {
            L.i("remain %d packet to write, buffer size=%d packet, this time will write %d packet",
                    packetRemain, bufferSize, willWritePackets);
        }
        for (int i = 0; i < willWritePackets; i++) {
            // start is recomputed from writingPacketIndex, which the loop increments, so each
            // iteration takes the next slice and the last slice may be shorter.
            int start = writingPacketIndex * getDataLengthInOnePacket();
            int end = start + getDataLengthInOnePacket();
            if (end > data.length) {
                end = data.length;
            }
            byte[] one = Arrays.copyOfRange(data, start, end);
            // The total passed is allPacketAmount + 1 so that it counts the trailing CRC packet;
            // the index is one-based.
            writeOnePacket(allPacketAmount + 1, writingPacketIndex + 1, one);
            writingPacketIndex++;
        }

        // The CRC packet always takes index allPacketAmount + 1, after every data index. It covers
        // this batch's packets (the last one zero-padded), the ones a NACK makes us resend.
        writeCrcPacket(allPacketAmount + 1, allPacketAmount + 1, Arrays.copyOfRange(data,
                (writingPacketIndex - willWritePackets) * getDataLengthInOnePacket(), writingPacketIndex * getDataLengthInOnePacket()));
        // These branches only log; the next step is driven by the device's ACK reply.
        if (writingPacketIndex == allPacketAmount) {
            // 所有写指令已加入Gatt队列，并不表示设备端已经收到全部数据
            if (L.isDebug) {
                L.i("all gatt cmd of mass data write cmd added into gatt queue, packetAmount="
                        + allPacketAmount);
            }

        } else if (writingPacketIndex < allPacketAmount) {
            if (L.isDebug) {
                L.i(" write will continue, packetAmount=" + allPacketAmount + ", packetIndex="
                        + writingPacketIndex);
            }
        } else {
            if (L.isDebug) {
                L.e(" packetIndex > packetAmount !!!!!");
            }
        }
    }

    protected void finishWriteData() {
        // Reached both from the completion check and from onWriteTimeout; success is only reported
        // while the inherited isInQueue flag is set.
        if (isInQueue) {
            removeTimeoutCallback();
            queuedCmdExecuteSucceed();
        }
    }

    protected void addWriteTimeout(int willWritePackets) {
        int timeout = getTimeout(willWritePackets);
        if (L.isDebug) {
            L.i("willWritePackets=%d, timeout=%d ms", willWritePackets, timeout);
        }
        // onGetAck removes this callback, so it fires only if no reply arrives within the computed
        // time.
        mHandler.postDelayed(onWriteTimeout, timeout);
    }

    private Runnable onWriteTimeout = new Runnable() {

        @Override
        public void run() {
            if (L.isDebug) {
                L.w("write 4k data timeout, device may no ACK command, just let continue...");
            }
            // On timeout the write is reported as succeeded rather than failed, so the queue moves
            // on.
            finishWriteData();
        }
    };

    protected int getTimeout(int willWritePackets) {
        // Integer division truncates: 26 packets give 2 * 1000 = 2000 ms, while 12 packets give 0
        // ms.
        return willWritePackets / WRITE_PACKET_IN_1_SECOND * 1 * 1000;
    }

    protected void onGetAck() {
        removeWriteTimeout();
    }

    protected void removeWriteTimeout() {
        mHandler.removeCallbacks(onWriteTimeout);
    }

    protected abstract int getDataLengthInOnePacket();

    private boolean isBufferSizeBusy(int bufferSize) {
        return bufferSize == 0;
    }

    @Override
    public void execute() {
        beginWriteData();
    }

    @Override
    public Class getListenerClass() {
        // Listener lookup is keyed by the concrete class of the wrapped operation.
        return bleOperation.getClass();
    }

    protected void writeCmdOfReadBufferSize(boolean isCheckingWriteFinish) {
        if (L.isDebug) {
            L.i("read device buffer size...isCheckingWriteFinish=%s", isCheckingWriteFinish);
        }
        // The listener carries isCheckingWriteFinish, so the reply decides between finishing and
        // writing more.
        bleOperation.writeCmdOfReadMassData(18, 1, 1,new OnBufferSizeMassDataListener(isCheckingWriteFinish));
    }

    /**
     * 接收设备缓冲大小的回调，收到后切换为ACK回调。
     */
    class OnBufferSizeMassDataListener extends BleSportsOperation.OnSportsMassDataListener {

        private boolean isCheckingWriteFinish;

        public OnBufferSizeMassDataListener(boolean isCheckingWriteFinish) {
            this.isCheckingWriteFinish = isCheckingWriteFinish;
        }

        @Override
        protected void allPacketsReceived(SparseArray<byte[]> allPacketsMap) {
            // The listener is swapped before the batch is written, so the device's next mass-data
            // reply, its ACK to that batch, is parsed by OnAckMassDataListener.
            setNotifyingMassDataListener(new OnAckMassDataListener());

            byte[] data = allPacketsMap.valueAt(0);
            // The first two bytes of the first packet, little-endian, give how many packets the
            // device can take.
            int bufferSize = ByteUtil.getUIntLessEndian(data[0], data[1]);
            if (isCheckingWriteFinish) {
                if (L.isDebug) {
                    L.i("after writing data, check device buffer size, buffer size=%d packet",
                            bufferSize);
                }
            } else {
                if (L.isDebug) {
                    L.i("before writing data, check device buffer size, buffer size=%d packet",
                            bufferSize);
                }
            }
            onGetBufferSize(bufferSize, isCheckingWriteFinish);
        }

        /**
         * Every reply counts as one complete packet and is never rejected, so the first
         * notification ends the read.
         */
        @Override
        protected boolean isTransferFinished(byte[] data) {
            return true;
        }

        @Override
        protected boolean validateData(byte[] data) {
            return true;
        }

        @Override
        protected boolean shouldSetAccurateTimeout() {
            // 不设置checkOverTime
            return false;
        }
    }

    /**
     * 接收设备对写入数据的ACK/NACK/STOP回复的回调。
     */
    class OnAckMassDataListener extends BleSportsOperation.OnSportsMassDataListener {

        private static final int ACK = 1;
        private static final int NACK = 2;
        private static final int STOP = 3;

        @Override
        protected void allPacketsReceived(SparseArray<byte[]> allPacketsMap) {
            WriteMassData2Device.this.onGetAck();

            byte[] data = allPacketsMap.valueAt(0);
            // Reply layout: bytes 0-1 flag, byte 2 the ack code, bytes 3-5 a 24-bit packet index,
            // bytes 6-7 a CRC; only the ack code drives control flow.
            int flag = ByteUtil.getUIntLessEndian(data[0], data[1]);
            int ack = ByteUtil.getUInt(data[2]);
            int receivedPacketIndex = ByteUtil.getUIntLessEndian(data[3],
                    data[4], data[5]);
            int crc = ByteUtil.getUIntLessEndian(data[6], data[7]);

            if (L.isDebug) {
                L.d("flag=%s,ack=%d, crcPacketIndex=%d, allPacketAmount=%d, dataPacketIndex=%d, crc=%d", ByteUtil.toHexString(flag), ack, receivedPacketIndex, allPacketAmount, writingPacketIndex, crc);
            }

            if (ack == ACK) {
                // Once every data packet has been sent, the next read is a completion check, which
                // finishes as soon as the buffer reports a nonzero size.
                if (writingPacketIndex >= allPacketAmount) {
                    writeCmdOfReadBufferSize(true);
                } else {
                    writeCmdOfReadBufferSize(false);
                }
            } else if (ack == NACK) {
                // 此包数据对方没有收到，则将"流水号"进行倒退(减一次将要写的个数)
                writingPacketIndex -= willWritePackets;
                // Example: writingPacketIndex 10 after a batch of 4 goes back to 6, so the next
                // buffer read resends packets 7 to 10.
                writeCmdOfReadBufferSize(false);
            } else if (ack == STOP) {
                // STOP goes straight to the completion check even if packets remain; any other
                // code starts no further read.
                writeCmdOfReadBufferSize(true);
            }
        }

        @Override
        protected boolean isTransferFinished(byte[] data) {
            return true;
        }

        @Override
        protected boolean validateData(byte[] data) {
            return true;
        }

        @Override
        protected boolean shouldSetAccurateTimeout() {
            // 不设置checkOverTime
            return false;
        }
    }

    /**
     * 将写数据的方法让子类进行具体实现，可以实现写数据这一块的通用性
     *
     * @param packetAmount
     * @param packetIndex
     * @param packetData
     */
    protected abstract void writeOnePacket(int packetAmount, int packetIndex,
                                           byte[] packetData);

    /**
     * 计算数据的CRC16并作为一包写入设备。
     *
     * @param packetAmount
     * @param crcPacketIndex CRC包的流水号
     * @param data           参与计算CRC的数据
     */
    private void writeCrcPacket(int packetAmount, int crcPacketIndex, byte[] data) {
        // The CRC16 covers only this batch's bytes and is sent as a two-byte packet through the
        // same writeOnePacket path as the data.
        int crc = CRC.crc16_compute(data);
        if (L.isDebug) {
            L.i("crc=%d", crc);
        }
        if (L.isDebug) {
            L.v("all data length=%d, data=%s", data.length, ByteUtil.toHexString(data));
        }
        byte[] crcBytes = ByteUtil.getUINT16Bytes(crc);
        writeOnePacket(packetAmount, crcPacketIndex, crcBytes);
    }
}
