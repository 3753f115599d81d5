package com.jaltatec.blesports.gps.track;

import android.content.Context;
import android.os.Handler;

import com.jaltatec.blesports.BleSportsApplication;
import com.jaltatec.blesports.db.TrackEntity;
import com.jaltatec.blesports.gps.BleGpsOperation;
import com.jaltatec.blesports.gps.CachedDeviceInfo;
import com.jaltatec.blesports.gps.WriteGpsData2Device;
import com.jaltatec.library.ble.BleGoogleManager;
import com.jaltatec.library.utils.ByteUtil;
import com.jaltatec.library.utils.DateUtil;
import com.jaltatec.library.utils.zhy.L;

/**
 * Track-level BLE commands for the GPS device. The constructor registers the object as the static
 * instance, so construct it before calling getInstance().
 */
public class BleTrackOperation extends BleGpsOperation {

	static private final String TAG = "BleTrackOperation";
    private static BleTrackOperation instance;
	
	private final Handler mHandler;

	public BleTrackOperation(Context context, BleGoogleManager bleManager) {
		super(context, bleManager);
		// The most recently constructed object replaces any earlier one as the shared instance.
		BleTrackOperation.instance = this;
		mHandler = new Handler(mContext.getMainLooper()); 
	}
	
	public void destroy() {
	    // After this, getInstance() throws until a new BleTrackOperation is constructed.
	    BleTrackOperation.instance = null;
	}
	
	public static BleTrackOperation getInstance() {
	    if(instance == null)
	        throw new RuntimeException("Misuse, initialize first.");
	    return instance;
	}
	
	/**
	 * OK, 获取记录的轨迹的开始时间
	 */
	public void writeCmdOfReadTrackStartTimes() {
		// Queued read; it differs from the track-head read only in the third argument (4 here, 3
		// there).
		writeCmdOfReadMassDataInQueue(16, 2, 4, 1, new OnTrackStartTimeMassDataListener());
	}

	/**
	 * 获取特定记录的轨迹头的信息
	 */
	public void writeCmdOfReadTrackHead() {
		writeCmdOfReadMassDataInQueue(16, 2, 3, 1, new OnTrackHeadMassDataListener());
	}

	/**
	 * OK, 读取指定的轨迹的所有数据, 放入ble_transaction队列. 
	 * @param trackIndex : 指定轨迹的索引
	 */
	public void writeCmdOfReadTrack(int trackIndex) {
		// Unlike the other reads, this one goes through the transaction path, not the plain queue.
		writeCmdOfReadMassDataInTransaction(16, 2, 18, trackIndex, new OnTrackMassDataListener());
	}
	
	/**
	 * OK, 读取所有轨迹的数据.
	 */
	public void writeCmdOfReadTrack() {
		// 255: 全部轨迹
		writeCmdOfReadTrack(255);
	}
	
	/**
	 * OK, 读取天的数据
	 */
	public void writeCmdOfReadDaysData() {
		writeCmdOfReadMassDataInQueue(16, 2, 19, 255, new onDaysMassDataListener());
	}

	@Override
	public void writeOnePacket(int packetAmount, int packetIndex, int dataIndex, byte[] dataInPacket) {
		// Every packet this operation writes carries 20 as the extra argument to the base
		// overload.
		writeOnePacket(packetAmount, packetIndex, 20, dataIndex, dataInPacket);
	}

	public void writeTrack2Device(TrackEntity track) {
	    CachedDeviceInfo cachedDeviceInfo = BleSportsApplication.getInstance().getCachedDeviceInfo();
		
	    // -1 means the start time is not in the device cache; then nothing is written, and the
	    // failure is only logged in debug builds.
	    int index = cachedDeviceInfo.getTrackIndex(track.getStart());
	    
	    if(index == -1) {
	        if(L.isDebug)
	            L.e(TAG, "erro: track start time not found in device cache !!!!!!!");
	    } else {
	    	//首先修改一下缓存中的轨迹的名字
	    	cachedDeviceInfo.editTrackData(index, track.getStart(), track.getName());
	    	
	    	byte[] data = buildTrackHeadData(track);
	    	
	        // The cached track index goes with the header bytes so the write targets that track.
	        WriteGpsData2Device mWriteTrackHeadTransation = new WriteGpsData2Device(mContext, this, data, index);
	
	        //放入队列中
	        mWriteTrackHeadTransation.addIntoQueue();
	    }    
	}
	
	//////////////////////////////////////////////////////////////////////////////////////////////
	/**
	 * 只能用来修改 轨迹头
	 */
	private byte[] buildTrackHeadData(TrackEntity track) {
//		"typedef struct {",
		int allLen = 132;
		
		// The layout is packed with no padding: 5×4 + 3×2 + 10×1 + 4+4+4 + 2+2 + 4+4+4 + 64 + 2+2
		// = 132. Field order and widths must match the device struct, and adding a field means
		// changing allLen.
		byte[] data = new byte[allLen];

		int offset = 0;

//		"    UINT32 start;                /* Pointer to the timestamp of current trace subsession */",
		int start = (int) DateUtil.getSecondOverY1970FromCompatDateTimeString(track.getStart());
		byte[] startBytes = ByteUtil.getUINT32Bytes(start);
		ByteUtil.copyBytesInto(data, offset, startBytes);
		offset += 4;

//		"    UINT32 total_point;          /* The amount of total trace points */",
		int totalPoint = track.getTotal_point();
		byte[] totalPointBytes = ByteUtil.getUINT32Bytes(totalPoint);
		ByteUtil.copyBytesInto(data, offset, totalPointBytes);
		offset += 4;
//		"    UINT32 meter;                /* Total of Distance, uint:meter */",
		int meter = track.getMeter();
		byte[] meterBytes = ByteUtil.getUINT32Bytes(meter);
		ByteUtil.copyBytesInto(data, offset, meterBytes);
		offset += 4;

//		"    UINT32 kcal;                 /* Total of Calorie, uint:calorie */",
		int kcal = track.getKcal();
		byte[] kcalBytes = ByteUtil.getUINT32Bytes(kcal);
		ByteUtil.copyBytesInto(data, offset, kcalBytes);
		offset += 4;
//		"    UINT32 active_sec;           /* Total of active time, uint:second */",
		int activeSecond = track.getActive_sec();
		byte[] activeSecondBytes = ByteUtil.getUINT32Bytes(activeSecond);
		ByteUtil.copyBytesInto(data, offset, activeSecondBytes);
		offset += 4;

//		"    UINT16 speed_max;            /* Max of speed, uint:0.1km/h */",
		double speedMax = track.getSpeed_max();
		// Speeds are scaled to 0.1 km/h and rounded, e.g. 12.36 km/h -> 124.
		byte[] speedMaxBytes = ByteUtil.getUINT16Bytes((int) Math.round(speedMax*10));
		ByteUtil.copyBytesInto(data, offset, speedMaxBytes);
		offset += 2;
//		"    UINT16 speed_min;            /* Min of speed, uint:0.1km/h */",
		double speedMin = track.getSpeed_min();
		byte[] speedMinBytes = ByteUtil.getUINT16Bytes((int) Math.round(speedMin*10));
		ByteUtil.copyBytesInto(data, offset, speedMinBytes);
		offset += 2;
//		"    UINT16 speed_avg;            /* Average speed, uint:0.1km/h */",
		double speedAvg = track.getSpeed_avg();
		byte[] speedAvgBytes = ByteUtil.getUINT16Bytes((int) Math.round(speedAvg*10));
		ByteUtil.copyBytesInto(data, offset, speedAvgBytes);
		offset += 2;

//		"    UINT8 cadence_max;           /* Max of cadence, uint:RPM */",
		data[offset] = (byte)track.getCadence_max();
		offset += 1;
//		"    UINT8 cadence_min;           /* Min of cadence, uint:RPM */",
		data[offset] = (byte)track.getCadence_min();
		offset += 1;
//		"    UINT8 cadence_avg;           /* Average cadence, uint:RPM */",
		data[offset] = (byte)track.getCadence_avg();
		offset += 1;

//		"    UINT8 v_speed_max;           /* Max of vertical speed, uint:m/h */",
		data[offset] = (byte)track.getV_speed_max();
		offset += 1;
//		"    UINT8 v_speed_min;           /* Min of vertical speed, uint:m/h */",
		data[offset] = (byte)track.getV_speed_min();
		offset += 1;
//		"    UINT8 v_speed_avg;           /* Average vertical speed, uint:m/h */",
		data[offset] = (byte)track.getV_speed_avg();
		offset += 1;

//		"    UINT8 hrm_max;               /* Max of hrm, uint:BPM */",
		data[offset] = (byte)track.getHrm_max();
		offset += 1;
//		"    UINT8 hrm_min;               /* Min of hrm, uint:BPM */",
		data[offset] = (byte)track.getHrm_min();
		offset += 1;
//		"    UINT8 hrm_avg;               /* Average hrm, uint:BPM */",
		data[offset] = (byte)track.getHrm_avg();
		offset += 1;

//		"    UINT8 mode;                  /* Trace mode */",
		data[offset] = (byte)track.getMode();
		offset += 1;
//		"    UINT32 step;                 /* The amount of total steps */",
		int  step = track.getStep();
		byte[] stepBytes = ByteUtil.getUINT32Bytes(step);
		ByteUtil.copyBytesInto(data, offset, stepBytes);
		offset += 4;
//		"    UINT32 ascend;               /* Total of ascend, uint:0.1m */",
		double ascend = track.getArea();
		byte[] ascendBytes = ByteUtil.getUINT32Bytes((int) Math.round(ascend*10));
		ByteUtil.copyBytesInto(data, offset, ascendBytes);
		offset += 4;
//		"    UINT32 descend;               /* Total of descend, uint:0.1m */",
		double descend = track.getPerimeter();
		byte[] descendBytes = ByteUtil.getUINT32Bytes((int) Math.round(descend*10));
		ByteUtil.copyBytesInto(data, offset, descendBytes);
		offset += 4;
//		"    UINT16 target_kcal;          /* The goal of calorie, uint:calorie */",
		int  targetKcal = track.getTarget_kcal();
		byte[] targetKcalBytes = ByteUtil.getUINT16Bytes(targetKcal);
		ByteUtil.copyBytesInto(data, offset, targetKcalBytes);
		offset += 2;
//		"    UINT16 target_km;            /* The goal of distance, uint:meter */",
		int targetKm = track.getTarget_km();
		byte[] targetKmBytes = ByteUtil.getUINT16Bytes(targetKm);
		ByteUtil.copyBytesInto(data, offset, targetKmBytes);
		offset += 2;
//		"    UINT32 target_step;          /* The goal of step, uint:step */",
		int  targetStep = track.getTarget_step();
		byte[] targetStepBytes = ByteUtil.getUINT32Bytes(targetStep);
		ByteUtil.copyBytesInto(data, offset, targetStepBytes);
		offset += 4;
//		"    UINT32 target_minute;        /* The goal of sport time, uint:minute */",
		int targetMinute = track.getTarget_minute();
		byte[] targetMinuteBytes = ByteUtil.getUINT32Bytes(targetMinute);
		ByteUtil.copyBytesInto(data, offset, targetMinuteBytes);
		offset += 4;

//		"    UINT32 end;                  /* End of trace */",
		int end = (int) DateUtil.getSecondOverY1970FromCompatDateTimeString(track.getEnd());
		byte[] endBytes = ByteUtil.getUINT32Bytes(end);
		ByteUtil.copyBytesInto(data, offset, endBytes);
		offset += 4;
//		"    UINT8 title[64];             /* Title of trace, end with \\0 */",
		byte[] labelBytes = getTitleBytes(track.getName());
		// The title always takes 64 bytes. Bytes the title does not fill stay 0 from the array
		// allocation, which supplies the \0 terminator for shorter titles.
		ByteUtil.copyBytesInto(data, offset, labelBytes);
		offset += 64;
//		"    UINT16 version;              /* Version of data struct */",
		int version = 1;
		byte[] versionBytes = ByteUtil.getUINT16Bytes(version);
		ByteUtil.copyBytesInto(data, offset, versionBytes);
		offset += 2;
//		"    UINT16 magic;                /* 0x89AB */",
		int magic = OnTrackHeadMassDataListener.MAGIC_VALID;
		byte[] magicBytes = ByteUtil.getUINT16Bytes(magic);
		ByteUtil.copyBytesInto(data, offset, magicBytes);
		return data;
	}	
}
