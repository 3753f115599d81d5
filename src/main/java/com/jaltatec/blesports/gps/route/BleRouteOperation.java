/*
 * Writes route data to a BLE device and requests it back, as a BleGpsOperation using the route
 * mass-data command CMD_ROUTE. The most recently constructed instance is kept in a static field
 * for getInstance, which throws before any construction or after destroy. writeRoute2Device
 * registers the route in CachedDeviceInfo to get its index. It then encodes a 76-byte header and
 * at most 50 twelve-byte points into one buffer, trims the buffer to the points actually written,
 * and queues it through WriteGpsData2Device. The writeOnePacket override adds CMD_ROUTE to each
 * packet.
 */
package com.jaltatec.blesports.gps.route;

import android.content.Context;

import com.jaltatec.blesports.BleSportsApplication;
import com.jaltatec.blesports.db.RouteEntity;
import com.jaltatec.blesports.gps.BleGpsOperation;
import com.jaltatec.blesports.gps.CachedDeviceInfo;
import com.jaltatec.blesports.gps.WriteGpsData2Device;
import com.jaltatec.library.ble.BleGoogleManager;
import com.jaltatec.library.utils.ByteUtil;
import com.jaltatec.library.utils.DateUtil;
import com.jaltatec.library.utils.Guid;
import com.jaltatec.library.utils.zhy.L;

import java.util.Arrays;

public class BleRouteOperation extends BleGpsOperation {

	public static final int MAGIC = 0x4567;

	private static BleRouteOperation instance;

	public BleRouteOperation(Context context, BleGoogleManager mgrGoogle) {
		super(context, mgrGoogle);
		// Each construction replaces the shared instance returned by getInstance.
		instance = this;
	}

	public void destroy() {
		// After this, getInstance throws until another instance is constructed.
		instance = null;
	}

	public static BleRouteOperation getInstance() {
		if (instance == null) {
			throw new RuntimeException("Misuse, initialize first.");
		}
		return instance;
	}

	// 数据流类型：航线数据
	private static final int CMD_ROUTE = 0x11;

	public void writeCmdOfReadRoute() {
		writeCmdOfReadRoute(255);
	}

	public void writeCmdOfReadRoute(int index) {
		// 0x11 航线数据
		writeCmdOfReadMassDataInQueue(16, 2, CMD_ROUTE, index, new OnRouteMassDataListener());
	}

	/**
	 * override to send data to ble by 0x11 MASS DATA way
	 */
	@Override
	public void writeOnePacket(int packetAmount, int packetSequence, int dataIndex, byte[] data) {
		writeOnePacket(packetAmount, packetSequence, CMD_ROUTE, dataIndex, data);
	}

	/**
	 * 在CachedDeviceInfo中登记航线，生成航线数据（头部 + 路点），并加入发送队列写到设备
	 */
	public void writeRoute2Device(RouteEntity entity) {
		CachedDeviceInfo cachedDeviceInfo = BleSportsApplication.getInstance().getCachedDeviceInfo();
		int routeIndex = cachedDeviceInfo.addOrEditRouteDataFromPhone(entity.getStart(), entity.getName());

		String[] coordinateArray = entity.getCoordinate_array().split(",");
		int routePointCount = coordinateArray.length;
		// Sized for every coordinate so point encoding never runs past the end; the buffer is
		// trimmed once the real count is known.
		int dataLength = getDataLength(routePointCount);
		byte[] mByteArray = new byte[dataLength];

		String altitudeStr = entity.getAltitude_array();
		String[] altitudeArray = altitudeStr.split(",");
		// The return value replaces the count, because thinning and zero-point skipping can write
		// fewer points than were parsed.
		routePointCount = buildRoutePointData(mByteArray, coordinateArray, altitudeArray);
		// The header must be built after the points, since it records the count actually written.
		buildRouteHeadData(mByteArray, entity, routePointCount);
		// 去掉无用的byte数据,
		mByteArray = Arrays.copyOfRange(mByteArray, 0, getDataLength(routePointCount));

		new WriteGpsData2Device(mContext, this, mByteArray, routeIndex).addIntoQueue();
	}

	// 76 字节头部 + 每个路点 12 字节
	private int getDataLength(int routePointCount) {
		// Example: 3 points give 3 * 12 + 76 = 112 bytes.
		return routePointCount * 12 + 76;
	}

	@SuppressWarnings("unused")
	private int getRouteIndexByStartTime(String startTimeStr) {
		if (L.isDebug) {
			L.d("getRouteIndexByStartTime: startTime=" + startTimeStr);
		}
		return BleSportsApplication.getInstance().getCachedDeviceInfo().getOrCreateRouteIndex(startTimeStr);
	}

	private void buildRouteHeadData(byte[] mByteArray, RouteEntity entity, int routePointCount) {
		byte[] title = getTitleBytes(entity);
		int startSecond = getStartSecond(entity);
		int version = getVersion(entity);
		int rsv = getRsv(entity);
		int magic = getMagic(entity);

		if (L.isDebug) {
			L.d("buildRouteHeadData: startTime=" + entity.getStart() + ", startSecond=" + startSecond + ",routePointCount=" + routePointCount + ", version=" + version + ", rsv=" + rsv
					+ ", magic=" + ByteUtil.toHexString(magic));
		}

		// 填充startTime
		int beginIndex = 0;
		// Header layout: start seconds at offset 0 (4 bytes), title at 4 (64 bytes reserved),
		// point count at 68, version at 70, rsv at 72 and magic at 74 (2 bytes each), ending at
		// 76.
		byte[] startSecondArray = ByteUtil.getUINT32Bytes(startSecond);
		ByteUtil.copyBytesInto(mByteArray, beginIndex, startSecondArray);
		// 填充Title
		beginIndex += 4;
		ByteUtil.copyBytesInto(mByteArray, beginIndex, title);
		// 填充路点个数
		beginIndex += 64;
		byte[] routePointCountBytes = ByteUtil.getUINT16Bytes(routePointCount);
		ByteUtil.copyBytesInto(mByteArray, beginIndex, routePointCountBytes);
		// 填充 version
		beginIndex += 2;
		byte[] versionBytes = ByteUtil.getUINT16Bytes(version);
		ByteUtil.copyBytesInto(mByteArray, beginIndex, versionBytes);

		// 填充 rsv
		beginIndex += 2;
		byte[] rsvBytes = ByteUtil.getUINT16Bytes(rsv);
		ByteUtil.copyBytesInto(mByteArray, beginIndex, rsvBytes);

		// 填充 magic
		beginIndex += 2;
		byte[] magicBytes = ByteUtil.getUINT16Bytes(magic);
		ByteUtil.copyBytesInto(mByteArray, beginIndex, magicBytes);
	}

	private int buildRoutePointData(byte[] mByteArray, String[] coordinateArray, String[] altitudeArray) {
		// Points start right after the 76-byte header, 12 bytes each: latitude, longitude,
		// altitude.
		int beginIndex = 76;
		int allPoint = coordinateArray.length;
		int droppedCount = 0;
		int writtenCount = 0;
		for (int i = 0; i < allPoint; i++) {
			// 最多存 50 个点，多了就精简
			int saveInterval;
			// saveInterval is allPoint / 50 rounded up, keeping at most 50 multiples of it.
			// Dropping of other indexes stops once allPoint - 50 points are gone. Example: 120
			// points give interval 3; indexes not divisible by 3 are dropped up to index 104 (70
			// drops), then 105 to 119 are all kept, 50 in total. With 50 or fewer points nothing
			// is dropped.
			if (allPoint % 50 == 0) {
				saveInterval = allPoint / 50;
			} else {
				saveInterval = (allPoint / 50) + 1;
			}
			if (i % saveInterval != 0 && droppedCount + 50 < allPoint) {
				droppedCount++;
				if (L.isDebug) {
					L.d("buildRoutePointData: too much point ,remove 1 point  ......");
				}
				continue;
			}

			String[] partArray = coordinateArray[i].split(" ");
			// Degrees are scaled by 100000 and truncated; for example 11.11111 becomes about
			// 1111111, within float precision.
			int lat = (int) (Float.valueOf(partArray[0]) / (0.00001f));
			int lng = (int) (Float.valueOf(partArray[1]) / (0.00001f));
			int ati = 0;
			// Altitude is looked up by the original index, so it stays aligned with its coordinate
			// after thinning. A missing or empty entry gives 0; otherwise the value is scaled by
			// ten, e.g. 100 becomes 1000.
			if (altitudeArray != null && i < altitudeArray.length && altitudeArray[i].length() > 0) {
				ati = (int) (Float.valueOf(altitudeArray[i]) / (0.1f));
			}

			// Points whose scaled latitude and longitude are both zero are skipped. They are not
			// counted as dropped, so fewer than 50 points can be written.
			if (lat == 0 && lng == 0) {
				if (L.isDebug) {
					L.w(" lat and lng is zero......");
				}
				continue;
			}

			byte[] latBytes = ByteUtil.getUINT32Bytes(lat);
			ByteUtil.copyBytesInto(mByteArray, beginIndex, latBytes);
			beginIndex += 4;
			byte[] lngBytes = ByteUtil.getUINT32Bytes(lng);
			ByteUtil.copyBytesInto(mByteArray, beginIndex, lngBytes);
			beginIndex += 4;
			byte[] atiBytes = ByteUtil.getUINT32Bytes(ati);
			ByteUtil.copyBytesInto(mByteArray, beginIndex, atiBytes);
			beginIndex += 4;

			writtenCount++;
		}
		if (L.isDebug) {
			L.i("buildRoutePointData: real point count=" + writtenCount);
		}
		return writtenCount;
	}

	@SuppressWarnings("unused")
	private int getMagic(RouteEntity entity) {
		return MAGIC;
	}

	@SuppressWarnings("unused")
	private int getRsv(RouteEntity entity) {
		return 2;
	}

	private int getVersion(RouteEntity entity) {
		return 1;
	}

	private int getStartSecond(RouteEntity entity) {
		// Seconds since 1970 from the compact start string, narrowed to int for the 4-byte field.
		return (int) DateUtil.getSecondOverY1970FromCompatDateTimeString(entity.getStart());
	}

	private byte[] getTitleBytes(RouteEntity entity) {
		return getTitleBytes(entity.getName());
	}

	public RouteEntity buildDebugEntity() {
		// Two points with altitudes 100 and 200, which encode to 2 * 12 + 76 = 100 bytes.
		RouteEntity entity = new RouteEntity();

		entity.setCoordinate_array("11.11111 120.123456,20.00001 121.00001");

		entity.setName("AAAA");
		entity.setStart(DateUtil.getCurrentCompatDateTimeString());
		entity.setAltitude_array("100,200");

		entity.setDeleted(0);
		entity.setGuid(Guid.genCompatGuid());
		entity.setSync_status(1);

		return entity;
	}

}
