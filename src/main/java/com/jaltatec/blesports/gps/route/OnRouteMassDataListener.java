/*
 * Turns the bulk packets received from the device into stored routes. Once all packets arrive,
 * allPacketsReceived hands non-empty data to parseAllRoute, which joins the packets, takes a route
 * index array and a stripped byte buffer from them, and walks the buffer route by route. For each
 * route, parseRouteHead reads a 76-byte head and parseRoutePoint reads 12 bytes per point. Each
 * route with the expected magic is added to the cached device info and saved through RouteBiz; the
 * cache is cleared first, so it holds only routes from this transfer.
 */
package com.jaltatec.blesports.gps.route;

import android.util.SparseArray;

import com.jaltatec.blesports.BleSportsApplication;
import com.jaltatec.blesports.db.RouteEntity;
import com.jaltatec.library.ble.operation.BleSportsOperation;
import com.jaltatec.library.utils.ByteUtil;
import com.jaltatec.library.utils.DateUtil;
import com.jaltatec.library.utils.zhy.L;

public class OnRouteMassDataListener extends BleSportsOperation.OnSportsMassDataListener {
    private static final String TAG = "OnRouteMassDataListener";

    @Override
    protected void allPacketsReceived(SparseArray<byte[]> allPacketsMapMap) {
        // Empty transfers are only logged, so the route cache keeps its previous contents in that
        // case.
        if (isEmptyData(allPacketsMapMap)) {
            if (L.isDebug)
                L.w("allPacketsReceived: is empty data----------------");
        } else {
            parseAllRoute(allPacketsMapMap);
        }
    }

    private void parseAllRoute(SparseArray<byte[]> allPacketsMapMap) {
        // The route index array is taken from the joined data before removeFirstByteForEvery16Byte
        // builds the buffer that routes are parsed from.
        Byte[] bytesWithFillData = convert2ByteArray(allPacketsMapMap, 1, allPacketsMapMap.size());
        Byte[] routeIndexArray = getDataIndexForEvery16Byte(bytesWithFillData);
        byte[] bytes = removeFirstByteForEvery16Byte(bytesWithFillData);
        int index = 0;
        int routeArrayIndex = -1;
        // Cleared before parsing so routes from an earlier transfer do not stay in the cache next
        // to these.
        BleSportsApplication.getInstance().getCachedDeviceInfo().clearRouteCache();
        // each route: a 76-byte head followed by 12 bytes per point
        while (index < bytes.length - 76) {
            // The loop runs only while at least 77 bytes remain, so a trailing partial head is
            // never read.
            RouteHead head = parseRouteHead(bytes, index);
            // parseRouteHead advances only its own copy of index, so the caller must skip the head
            // bytes itself.
            index += 76;
            RoutePoint point = parseRoutePoint(bytes, index, head.getPointCount());
            // Advances by the declared count even when parseRoutePoint clamped it; for example, 10
            // points move index by 120 bytes.
            index += (head.getPointCount() * 12);
            index = getNexDataIndex(index);
            // Incremented before the magic check so a skipped route still uses its slot and later
            // routes stay paired with their entries in routeIndexArray.
            ++routeArrayIndex;

            if (head.getMagic() != BleRouteOperation.MAGIC) {
                if (L.isDebug)
                    L.w("magic is wrong!!!!!11 get magic=" + ByteUtil.toHexString(head.getMagic()) + ", need 0x4567");
                // The index has already moved past this route, so skipping it just drops the
                // route.
                continue;
            }
            if (routeArrayIndex < routeIndexArray.length) {
                BleSportsApplication.getInstance().getCachedDeviceInfo()
                        .addRouteDataFromDevice(routeIndexArray[routeArrayIndex], head.getStartDateTime(), head.getTitle());
            }

            RouteEntity routeEntity = buildRoute(head, point);
            RouteBiz.getInstance().saveRouteData(routeEntity);
        }
    }

    /**
     * Copies the head's start time and title and the two point strings onto the entity; version,
     * rsv and magic are not kept.
     */
    private RouteEntity buildRoute(RouteHead head, RoutePoint point) {
        RouteEntity route = new RouteEntity();
        route.setAltitude_array(point.getAltitudArray());
        route.setStart(head.getStartDateTime());
        route.setCoordinate_array(point.getLatLongArray());
        route.setName(head.getTitle());
        return route;
    }


    private RouteHead parseRouteHead(byte[] bytes, int index) {
        // start time: seconds since 1970, little endian
        int secondFromY1970 = ByteUtil.getUIntLessEndian(bytes[index++], bytes[index++], bytes[index++], bytes[index++]);
        String startDateTime = DateUtil.getCompatDateTimeStringFromSecondOverY1970(secondFromY1970);
        if (L.isDebug) L.d("startDateTime=" + startDateTime + ", start second=" + secondFromY1970);

        // title: 64 bytes UTF-16LE
        String title = ByteUtil.bytes2_UTF16LE_String(bytes, index, 64);
        if (L.isDebug) L.d("title=" + title);
        index += 64;

        // The 2-byte pointCount, version, rsv and magic follow the 4-byte time and 64-byte title,
        // giving the 76-byte head.
        int pointCount = ByteUtil.getUIntLessEndian(bytes[index++], bytes[index++]);
        if (L.isDebug) L.d("pointCount=" + pointCount);

        int version = ByteUtil.getUIntLessEndian(bytes[index++], bytes[index++]);
        if (L.isDebug) L.d("version=" + version);

        int rsv = ByteUtil.getUIntLessEndian(bytes[index++], bytes[index++]);
        if (L.isDebug) L.d("rsv=" + rsv);

        int magic = ByteUtil.getUIntLessEndian(bytes[index++], bytes[index++]);
        if (L.isDebug) L.d("magic=" + ByteUtil.toHexString(magic));

        RouteHead head = new RouteHead();
        head.setMagic(magic);
        head.setPointCount(pointCount);
        head.setRsv(rsv);
        head.setStartDateTime(startDateTime);
        head.setTitle(title);
        head.setVersion(version);

        return head;
    }

    private RoutePoint parseRoutePoint(byte[] bytes, int index, int pointCount) {
        StringBuilder coordBuilder = new StringBuilder();
        StringBuilder altitudeBuilder = new StringBuilder();
        // Limits the count to the whole 12-byte points left in the buffer, so a truncated last
        // route yields fewer points instead of reading past the end; for example, 30 bytes left
        // allow 2 points.
        int availablePoints = Math.max(0, (bytes.length - index) / 12);
        if (pointCount > availablePoints) {
            if (L.isDebug)
                L.w("pointCount=" + pointCount + " exceeds available points=" + availablePoints);
            pointCount = availablePoints;
        }
        for (int i = 0; i < pointCount; ++i) {
            // each point: latitude, longitude, altitude as signed 32-bit little endian values
            int pointOffset = i * 12;
            float latitude = (ByteUtil.getUIntLessEndian(bytes[index + pointOffset + 0],
                    bytes[index + pointOffset + 1], bytes[index + pointOffset + 2],
                    bytes[index + pointOffset + 3]));
            // The raw value is read as signed and scaled by 0.00001 degrees; for example, raw
            // 3000000 gives 30.0 and 0xFFFFFFFF gives -0.00001.
            latitude = ByteUtil.unsignedToSigned((int) latitude, 32) * 0.00001f;

            float longitude = (ByteUtil.getUIntLessEndian(bytes[index + pointOffset + 4],
                    bytes[index + pointOffset + 5], bytes[index + pointOffset + 6],
                    bytes[index + pointOffset + 7]));
            longitude = ByteUtil.unsignedToSigned((int) longitude, 32) * 0.00001f;

            // A 0,0 pair is dropped together with its altitude, so both strings always hold the
            // same number of points.
            if (latitude == 0 && longitude == 0) {
                if (L.isDebug) L.w("latitude and longitude is zero");
                continue;
            }
            float altitude = ByteUtil.getUIntLessEndian(bytes[index + pointOffset + 8],
                    bytes[index + pointOffset + 9], bytes[index + pointOffset + 10],
                    bytes[index + pointOffset + 11]);
            // Altitude is in tenths; for example, raw 1234 gives 123.4.
            altitude = ByteUtil.unsignedToSigned((int) altitude, 32) * 0.1f;

            // Each entry ends with a comma, so a non-empty string has a trailing comma, and no
            // points give an empty string.
            coordBuilder.append(latitude).append(" ").append(longitude).append(",");
            altitudeBuilder.append(altitude).append(",");
        }

        RoutePoint point = new RoutePoint();
        point.setAltitudArray(altitudeBuilder.toString());
        point.setLatLongArray(coordBuilder.toString());

        return point;
    }
}
