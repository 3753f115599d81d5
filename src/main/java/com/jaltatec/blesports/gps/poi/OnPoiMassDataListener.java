/*
 * Parses the POI records that the device sends after a read request, rebuilds the phone's POI
 * cache from them and saves each one as a PoiEntity. allPacketsReceived ignores empty replies,
 * joins the packets starting at key 1, strips the leading index byte of every 16-byte chunk and
 * walks records 90 bytes apart. Each record uses the 86-byte field layout that BlePoiOperation
 * writes. Records with a wrong magic are skipped but still advance currentIndex, so record n
 * always pairs with indexArray[n].
 */
package com.jaltatec.blesports.gps.poi;

import android.util.SparseArray;

import com.jaltatec.blesports.BleSportsApplication;
import com.jaltatec.blesports.db.PoiEntity;
import com.jaltatec.blesports.gps.CachedDeviceInfo;
import com.jaltatec.library.ble.operation.BleSportsOperation;
import com.jaltatec.library.utils.ByteUtil;
import com.jaltatec.library.utils.DateUtil;
import com.jaltatec.library.utils.zhy.L;

public class OnPoiMassDataListener extends BleSportsOperation.OnSportsMassDataListener {

    private static final String TAG = "OnPoiMassDataListener";

    @Override
    protected void allPacketsReceived(SparseArray<byte[]> allPacketsMapMap) {
        if (isEmptyData(allPacketsMapMap)) {
            if (L.isDebug) L.i("allPacketsReceived: is empty data----------------");
            return;
        }
        Byte[] allValue = getAllPoiData(allPacketsMapMap);
        parsePoiData(allValue);
    }

    private void parsePoiData(Byte[] allDataArray) {
        Byte[] indexArray = getDataIndexForEvery16Byte(allDataArray);
        // Each 16-byte chunk keeps 15 data bytes, so field offsets below refer to this stripped
        // array, not the raw packets.
        byte[] allDataWithoutIndex = removeFirstByteForEvery16Byte(allDataArray);
        int offset = 90;
        int startTimeBy1970;
        int currentIndex = -1;
        CachedDeviceInfo cache = BleSportsApplication.getInstance().getCachedDeviceInfo();
        // Cleared before parsing so the cache holds only what this reply contains, even if every
        // record is then skipped.
        cache.clearPoiCache();
        // A record starts only where more than 86 bytes remain: with 180 bytes, i takes 0 and 90
        // (two records); with 176 bytes, only 0 (one record).
        for (int i = 0; i < allDataWithoutIndex.length - 86; i += offset) {
            // Bytes 0-3 are little-endian seconds since 1970, the same value buildPoiData writes.
            startTimeBy1970 = ByteUtil.getUIntLessEndian(allDataWithoutIndex[i],
                    allDataWithoutIndex[i + 1], allDataWithoutIndex[i + 2], allDataWithoutIndex[i + 3]);
            String startTime = DateUtil.getCompatDateTimeStringFromSecondOverY1970(startTimeBy1970);
            if (L.isDebug) L.d("parsePoiData:startTime=" + startTime);
            currentIndex++;
            // startTimeBy1970 is reused from here on as a byte cursor within the record; offset 84
            // holds the magic.
            startTimeBy1970 = i + 84;
            int magic = ByteUtil.getUIntLessEndian(allDataWithoutIndex[startTimeBy1970],
                    allDataWithoutIndex[startTimeBy1970 + 1]);
            if (magic != BlePoiOperation.MAGIC) {
                if (L.isDebug) L.w("parsePoiData: poi magic is " +
                        ByteUtil.toHexString(magic) + ", expected="
                        + ByteUtil.toHexString(BlePoiOperation.MAGIC));
                continue;
            }
            startTimeBy1970 = i + 4;
            // The title is decoded as UTF-16LE from a fixed 64-byte field.
            String title = ByteUtil.bytes2_UTF16LE_String(allDataWithoutIndex, startTimeBy1970, 64);
            if (L.isDebug) L.d("parsePoiData: poi title=" + title);
            startTimeBy1970 += 64;
            int version = ByteUtil.getUIntLessEndian(allDataWithoutIndex[startTimeBy1970],
                    allDataWithoutIndex[startTimeBy1970 + 1]);
            if (L.isDebug) L.d("parsePoiData: version=" + version);
            startTimeBy1970 += 2;
            int icon = ByteUtil.getUIntLessEndian(allDataWithoutIndex[startTimeBy1970],
                    allDataWithoutIndex[startTimeBy1970 + 1]);
            if (L.isDebug) L.d("parsePoiData: icon=" + icon);
            startTimeBy1970 += 2;
            float lat = ByteUtil.getUIntLessEndian(allDataWithoutIndex[startTimeBy1970],
                    allDataWithoutIndex[startTimeBy1970 + 1], allDataWithoutIndex[startTimeBy1970 + 2],
                    allDataWithoutIndex[startTimeBy1970 + 3]);
            // The four bytes are read unsigned and then treated as signed 32-bit so southern or
            // western values come back negative, e.g. raw 4294967196 becomes -100, which is -0.001
            // degrees.
            int latSigned = ByteUtil.unsignedToSigned((int) lat, 32);
            lat = latSigned * 1e-5f;
            if (L.isDebug) L.d("parsePoiData: lat=" + lat);
            startTimeBy1970 += 4;
            float lng = ByteUtil.getUIntLessEndian(allDataWithoutIndex[startTimeBy1970],
                    allDataWithoutIndex[startTimeBy1970 + 1], allDataWithoutIndex[startTimeBy1970 + 2],
                    allDataWithoutIndex[startTimeBy1970 + 3]);
            int lngSigned = ByteUtil.unsignedToSigned((int) lng, 32);
            lng = lngSigned * 1e-5f;
            if (L.isDebug) L.d("parsePoiData: lng=" + lng);
            startTimeBy1970 += 4;
            float ati = ByteUtil.getUIntLessEndian(allDataWithoutIndex[startTimeBy1970],
                    allDataWithoutIndex[startTimeBy1970 + 1], allDataWithoutIndex[startTimeBy1970 + 2],
                    allDataWithoutIndex[startTimeBy1970 + 3]);
            int atiSigned = ByteUtil.unsignedToSigned((int) ati, 32);
            // Units of 0.1 m, so a stored 1000 becomes 100.0.
            ati = atiSigned * 0.1f;
            if (L.isDebug) L.d("parsePoiData: ati=" + ati);
            // The cache entry is added only when an index byte exists for this record; the entity
            // is saved either way.
            if (currentIndex < indexArray.length) {
                cache.addPoiDataFromDevice(indexArray[currentIndex].intValue(), startTime, title, icon);
            }
            PoiEntity poi = new PoiEntity();
            poi.setStart(startTime);
            poi.setAti(ati);
            poi.setIcon(icon);
            poi.setLat(lat);
            poi.setLon(lng);
            poi.setName(title);
            // Every record that passes the magic check is saved, whether or not it reached the
            // cache.
            PoiBiz.getInstance().savePoiData(poi);
        }
    }

    private Byte[] getAllPoiData(SparseArray<byte[]> allPacketsMapMap) {
        // Joins packets from key 1 up to the array's size.
        return convert2ByteArray(allPacketsMapMap, 1, allPacketsMapMap.size());
    }

}
