/*
 * Writes points of interest to the device and asks the device to send them back. writePoi2Device
 * registers the POI in the cached device info to get its slot index, packs it into an 86-byte
 * record and queues a WriteGpsData2Device, whose packets go out with code 0x13 and that index.
 * Read replies are parsed by OnPoiMassDataListener. The static instance follows the last
 * constructed object until destroy clears it.
 */
package com.jaltatec.blesports.gps.poi;

import android.content.Context;

import com.jaltatec.blesports.BleSportsApplication;
import com.jaltatec.blesports.db.PoiEntity;
import com.jaltatec.blesports.gps.BleGpsOperation;
import com.jaltatec.blesports.gps.CachedDeviceInfo;
import com.jaltatec.blesports.gps.WriteGpsData2Device;
import com.jaltatec.library.ble.BleGoogleManager;
import com.jaltatec.library.utils.ByteUtil;
import com.jaltatec.library.utils.DateUtil;

public class BlePoiOperation extends BleGpsOperation {

    private static BlePoiOperation instance;
    /**
     * Written as the last two bytes of every record; the reader skips any record whose last two
     * bytes differ from this value.
     */
    public static final int MAGIC = 0x0123;

    public BlePoiOperation(Context context, BleGoogleManager bleManager) {
        super(context, bleManager);
        instance = this;
    }

    public void destroy() {
        instance = null;
    }

    public static BlePoiOperation getInstance() {
        if (instance == null) {
            throw new RuntimeException("Misuse, initialize first.");
        }
        return instance;
    }

    @Override
    public void writeOnePacket(int dataAmount, int dataRank,
                               int dataIndex, byte[] valueInPacket) {
        // Adds the fixed code 0x13 to every packet before passing it to the base class writer.
        this.writeOnePacket(dataAmount,
                dataRank, 0x13, dataIndex, valueInPacket);
    }

    public void writePoi2Device(PoiEntity poi) {
        CachedDeviceInfo cache = BleSportsApplication.getInstance().getCachedDeviceInfo();
        // The index comes from the cached device info and is sent with every packet of this
        // record.
        int poiIndex = cache.addOrEditPoiDataFromPhone(poi.getStart(), poi.getName(), poi.getIcon());
        byte[] poiData = buildPoiData(poi);
        WriteGpsData2Device write2Device = new WriteGpsData2Device(
                mContext, this, poiData, poiIndex);
        write2Device.addIntoQueue();
    }

    /**
     * Layout: bytes 0-3 start time in seconds since 1970, 4-67 title, 68-69 version, 70-71 icon,
     * 72-75 latitude, 76-79 longitude, 80-83 altitude, 84-85 magic, which fills the 86 bytes
     * exactly.
     */
    private byte[] buildPoiData(PoiEntity poi) {
        byte[] data = new byte[86];
        int currentIndex = 0;
        // start time
        int startSecondByY1970 = (int) DateUtil.getSecondOverY1970FromCompatDateTimeString(poi.getStart());
        byte[] startTimeBytes = ByteUtil.getUINT32Bytes(startSecondByY1970);
        ByteUtil.copyBytesInto(data, currentIndex, startTimeBytes);
        currentIndex += 4;
        // title
        byte[] titleByte = getTitleBytes(poi.getName());
        ByteUtil.copyBytesInto(data, currentIndex, titleByte);
        // The cursor always moves 64 bytes, so a shorter title leaves the remaining title bytes
        // zero, since a new Java array starts zeroed.
        currentIndex += 64;

        // version
        int curDataVersion = 0x0001;
        byte[] versionBytes = ByteUtil.getUINT16Bytes(curDataVersion);
        ByteUtil.copyBytesInto(data, currentIndex, versionBytes);
        currentIndex += 2;

        int iconIndex = poi.getIcon();
        byte[] iconIndexBytes = ByteUtil.getUINT16Bytes(iconIndex);
        ByteUtil.copyBytesInto(data, currentIndex, iconIndexBytes);
        currentIndex += 2;

        // Degrees become units of 1e-5 by truncation, e.g. 23.123456 becomes about 2312345; the
        // reader turns them back to signed values with unsignedToSigned.
        int lat = (int) (poi.getLat() / 1e-5f);
        int lng = (int) (poi.getLon() / 1e-5f);
        // Altitude goes in units of 0.1 m, as OnPoiMassDataListener reads it back.
        int ALTI = (int) (poi.getAti() / 0.1f);
        byte[] latBytes = ByteUtil.getUINT32Bytes(lat);
        ByteUtil.copyBytesInto(data, currentIndex, latBytes);
        currentIndex += 4;
        byte[] lngBytes = ByteUtil.getUINT32Bytes(lng);
        ByteUtil.copyBytesInto(data, currentIndex, lngBytes);
        currentIndex += 4;
        byte[] ALTIBytes = ByteUtil.getUINT32Bytes(ALTI);
        ByteUtil.copyBytesInto(data, currentIndex, ALTIBytes);
        currentIndex += 4;

        byte[] magicBytes = ByteUtil.getUINT16Bytes(MAGIC);
        ByteUtil.copyBytesInto(data, currentIndex, magicBytes);

        return data;
    }

    private int getPoiIndexByStartTime(String timeStr) {
        CachedDeviceInfo cache = BleSportsApplication.getInstance().getCachedDeviceInfo();
        return cache.getPoiIndex(timeStr);
    }

    public void writeCmdOfReadPoi(int poiIndex) {
        // Each request gets its own OnPoiMassDataListener, which parses the reply and rebuilds the
        // POI cache.
        writeCmdOfReadMassDataInQueue(0x10, 0x02, 0x10, poiIndex, new OnPoiMassDataListener());
    }

    public void writeCmdOfReadPoi() {
        writeCmdOfReadPoi(0xFF);
    }

    /**
     * Fixed sample values that pass through buildPoiData like a real entry.
     */
    public PoiEntity buildDebugEntity() {
        PoiEntity entity = new PoiEntity();
        entity.setLat(23.123456);
        entity.setLon(117.8765);
        entity.setName("test2");
        entity.setIcon(3);
        entity.setAti(100);
        entity.setStart("20151023092700");
        return entity;
    }

}
