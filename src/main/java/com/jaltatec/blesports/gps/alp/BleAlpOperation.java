/*
 * Sends an ALP file to the connected device through the 4k write operation, using command code
 * 0x23. Each constructed instance replaces the static one that getInstance returns, and
 * getInstance throws until one has been built. writeCmdOfWriteAlp reads the bytes behind a Uri and
 * queues them as one Write4kData2Device transfer.
 */
package com.jaltatec.blesports.gps.alp;

import android.content.Context;
import android.net.Uri;

import com.jaltatec.library.ble.BleGoogleManager;
import com.jaltatec.library.ble.operation.BleWrite4kOperation;
import com.jaltatec.library.ble.operation.Write4kData2Device;
import com.jaltatec.library.utils.FileUtil;
import com.jaltatec.library.utils.SDCardUtil;

import java.io.File;

public class BleAlpOperation extends BleWrite4kOperation {

    private final static int MAX_ALP_BYTES = 100 * 1024;
    private static BleAlpOperation instance;

    public BleAlpOperation(Context context, BleGoogleManager bleManager) {
        super(context, bleManager);
        instance = this;
    }

    @Override
    protected byte getCmdCode() {
        return 0x23;
    }

    public static BleAlpOperation getInstance() {
        if (instance == null) {
            throw new RuntimeException("Misuse, initialize first.");
        }
        return instance;
    }

    public void writeCmdOfWriteAlp(Uri uri) {
        byte[] dataByte = FileUtil.getBytesFromUri(uri, mContext);
        // Files over 102400 bytes are dropped with no error or callback, so the caller cannot tell
        // the write was skipped.
        if (dataByte.length > MAX_ALP_BYTES) {
            return;
        }
        Write4kData2Device writeData2Device = new Write4kData2Device(mContext, this, dataByte);
        writeData2Device.addIntoQueue();
    }

    @Override
    protected File getDebugFile() throws Exception {
        return SDCardUtil.newFileWithTimestamp("test", "current_7d", "alp"); // NOTES: for debug only
    }
}
