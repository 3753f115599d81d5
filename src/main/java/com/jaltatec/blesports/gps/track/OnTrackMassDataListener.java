/*
 * Turns the complete set of packets received for one track into saved records: a plain track, a
 * track with per-lap summaries, or a three-part triathlon. allPacketsReceived parses the head in
 * packet 1 and uses its mode and version to pick one of the three paths. Each path collects the
 * point records from its own packet range and parses them into comma-separated lists of heart
 * rate, coordinates, altitude and speed. It then copies the head's totals into a TrackEntity and
 * saves it through TrackBiz. Lap summaries are saved through LapBiz, and the second and third
 * triathlon parts through TriathlonBiz, each keyed by the start time of the track saved first.
 */
package com.jaltatec.blesports.gps.track;

import android.util.SparseArray;

import com.jaltatec.blesports.db.LapEntity;
import com.jaltatec.blesports.db.TrackEntity;
import com.jaltatec.blesports.db.TriathlonEntity;
import com.jaltatec.library.utils.ByteUtil;
import com.jaltatec.library.utils.DateUtil;
import com.jaltatec.library.utils.zhy.L;

public class OnTrackMassDataListener extends OnTrackHeadMassDataListener {
    // lap head 末两个字节
    private static final int MAGIC_LAP = 0xFEDC;

    // lap head (30Bytes)
    private static final int ONE_LAP_HEAD_BYTES = 30;
    /**
     * Size of one point record: lat, lng and altitude as 4 bytes each, heart rate and speed as 1
     * byte each, then a 2-byte check value.
     */
    private static final int TRACK_POINT_BYTES = 16;

    @Override
    protected void allPacketsReceived(SparseArray<byte[]> allPacketsMapMap) {
        // When there is nothing to parse, the method returns without saving anything.
        if (isEmptyData(allPacketsMapMap)) {
            if (L.isDebug) {
                L.w("allPacketsReceived: is empty data----------------");
            }
            return;
        }

        Byte[] headArray = getTrackHeadArray(allPacketsMapMap);
        TrackHead head = parseTrackHead(headArray, false);
        if (head != null) {
            try {
                // Triathlon mode is tested before the version, so a triathlon is never parsed as
                // lap data, whatever its version.
                if (TrackBiz.isTriathlon(head.getMode())) {
                    processOneTriathlon(allPacketsMapMap);
                } else if (hasLapData(head.getVersion())) {
                    processLapData(allPacketsMapMap, head);
                } else {
                    processOneTrack(allPacketsMapMap, head);
                }
            } catch (Exception e) {
                // Any parse or save failure is caught and logged here, so it stops only this track
                // and does not reach the caller.
                L.e(e);
            }
        }
    }


    /*
    * 处理分段数据
    * */
    private void processLapData(SparseArray<byte[]> lapPackets, TrackHead head) {
        if (head == null) {
            return;
        }
        // The lap count comes from the head's cadence-min field. It sets both the packet ranges
        // read below and the size of the lap array.
        int laps = head.getCadenceMin();
        if (L.isDebug) {
            L.d("laps=%d", laps);
        }
        // The lap heads take two packets each, starting at packet 10, so the points start at
        // packet 10 + laps*2. For example, with 3 laps the heads are in packets 10-15 and the
        // points start at packet 16.
        Byte[] pointArray = getLapPointArray(lapPackets, laps);
        TrackPoint point = parseTrackPoint(pointArray);
        // The track is saved before its laps, and its start time is used to compute each lap's
        // absolute start time.
        TrackEntity entity = buildTrackEntity(head, point);
        {
            int type = TrackBiz.getType(entity.getMode());
            // The type found from the mode is turned into its lap form, so lap tracks are stored
            // under a type separate from plain tracks.
            int lapType = TrackBiz.buildLapType(type);
            entity.setType(lapType);
        }
        TrackBiz.getInstance().saveTrackData(entity);

        Byte[] bytes = getLapHeadArray(lapPackets, laps);
        byte[] lapHeadArray = removeFirstByteForEvery16Byte(bytes);
        // LapHead数量
        LapEntity[] lapEntities = new LapEntity[laps];
        for (int i = 0; i < laps; i++) {
            // Lap i covers bytes i*30 to i*30+29 of the joined head bytes.
            byte[] oneLapBytes = ByteUtil.subArray(lapHeadArray, i * ONE_LAP_HEAD_BYTES, ONE_LAP_HEAD_BYTES);
            LapEntity lapEntity = parseOneLap(oneLapBytes, entity);
            if (lapEntity != null) {
                // Lap numbers start at 1 and follow the position in the packets, so a rejected lap
                // leaves a gap in the numbering.
                lapEntity.setLap(i + 1);
                lapEntities[i] = lapEntity;
            }
        }
        // save laps
        for (int i = 0; i < laps; i++) {
            LapEntity lapEntity = lapEntities[i];
            if (lapEntity != null) {
                // set end_point
                int next = i + 1;
                // Laps whose magic check failed are null and are skipped. Each lap ends where the
                // next valid lap starts, and the last valid lap ends at the track's total point
                // count. With laps {A, null, C}, A ends at C's start point.
                while (next < laps && lapEntities[next] == null) {
                    next++;
                }
                if (next == laps) {
                    lapEntity.setEnd_point(entity.getTotal_point());
                } else {
                    lapEntity.setEnd_point(lapEntities[next].getStart_point());
                }
                LapBiz.getInstance().saveLapData(lapEntity);
            }
        }
    }

    /**
     * 解析lap head 30个字节
     */
    private LapEntity parseOneLap(byte[] bytes, TrackEntity track) {
        // The check value sits in the last two bytes, 28-29, of the 30-byte head.
        int index = bytes.length - 2;
        int magic = ByteUtil.getUIntLessEndian(bytes[index], bytes[index + 1]);
        if (magic != MAGIC_LAP) {
            if (L.isDebug) {
                L.w("lap head magic=%s is wrong, expected=%s", ByteUtil.toHexString(magic), ByteUtil.toHexString(MAGIC_LAP));
            }

            return null;
        } else {
            // Each read below passes bytes[index] and then bytes[++index]. Java evaluates
            // arguments from left to right, so the first argument reads the current byte and the
            // second reads the next one, and index then stays on the last byte read.
            index = 0;

            // 0-1
            int secondOffest = ByteUtil.getUIntLessEndian(bytes[index], bytes[++index]);
            // 2-3
            int startPoint = ByteUtil.getUIntLessEndian(bytes[++index], bytes[++index]);
            if (L.isDebug) {
                L.d("startPoint=%d ------------------", startPoint);
            }
            // 4-5
            int meter = ByteUtil.getUIntLessEndian(bytes[++index], bytes[++index]);
            if (L.isDebug) {
                L.d("meter=%d", meter);
            }
            // 6-7
            int kcal = ByteUtil.getUIntLessEndian(bytes[++index], bytes[++index]);
            if (L.isDebug) {
                L.d("kcal=%d", kcal);
            }
            // 8-9
            int secondActive = ByteUtil.getUIntLessEndian(bytes[++index], bytes[++index]);
            if (L.isDebug) {
                L.d("secondActive=%d", secondActive);
            }
            // 10-11
            float speedMax = ByteUtil.getUIntLessEndian(bytes[++index], bytes[++index]);
            // Stored in tenths, so a raw value of 253 becomes 25.3.
            speedMax *= 0.1;
            if (L.isDebug) {
                L.d("speedMax=%f", speedMax);
            }
            // 12-13
            float speedAvg = ByteUtil.getUIntLessEndian(bytes[++index], bytes[++index]);
            speedAvg *= 0.1;
            if (L.isDebug) {
                L.d("speedAvg=%f", speedAvg);
            }
            // 14
            int cadenceMax = ByteUtil.getUInt(bytes[++index]);
            if (L.isDebug) {
                L.d("cadenceMax=%d", cadenceMax);
            }
            // 15
            int cadenceAvg = ByteUtil.getUInt(bytes[++index]);
            if (L.isDebug) {
                L.d("cadenceAvg=%d", cadenceAvg);
            }
            // 16
            float powerMax = ByteUtil.getUInt(bytes[++index]);
            if (L.isDebug) {
                L.d("powerMax=%f", powerMax);
            }
            // 17
            float powerMin = ByteUtil.getUInt(bytes[++index]);
            if (L.isDebug) {
                L.d("powerL=%f", powerMin);
            }
            // 18
            float powerAvg = ByteUtil.getUInt(bytes[++index]);
            if (L.isDebug) {
                L.d("powerAvg=%f", powerAvg);
            }
            // 19
            int hrmMax = ByteUtil.getUInt(bytes[++index]);
            if (L.isDebug) {
                L.d("hrmMax=%d", hrmMax);
            }
            // 20
            int hrmAvg = ByteUtil.getUInt(bytes[++index]);
            if (L.isDebug) {
                L.d("hrmAvg=%d", hrmAvg);
            }
            // 21-22
            int step = ByteUtil.getUIntLessEndian(bytes[++index], bytes[++index]);
            if (L.isDebug) {
                L.d("step=%d", step);
            }
            // 23-24
            float upMeter = ByteUtil.getUIntLessEndian(bytes[++index], bytes[++index]);
            upMeter *= 0.1;
            if (L.isDebug) {
                L.d("upMeter=%f", upMeter);
            }
            // 25-26
            float downMeter = ByteUtil.getUIntLessEndian(bytes[++index], bytes[++index]);
            downMeter *= 0.1;
            if (L.isDebug) {
                L.d("downMeter=%f", downMeter);
            }

            // 27
            float unknownValue = ByteUtil.getUInt(bytes[++index]);

            LapEntity entity = new LapEntity();
            // 设置值
            long start = DateUtil.getSecondOverY1970FromCompatDateTimeString(track.getStart());
            // The first two bytes are a number of seconds after the track's start. The lap start
            // is that track start time plus this offset, converted back into the same date-time
            // string format.
            entity.setStart(DateUtil.getCompatDateTimeStringFromSecondOverY1970(start + secondOffest));
            entity.setStart_point(startPoint);
            entity.setMeter(meter);
            entity.setKcal(kcal);
            entity.setActive_sec(secondActive);
            entity.setSpeed_max(speedMax);
            entity.setSpeed_avg(speedAvg);
            entity.setCadence_max(cadenceMax);
            entity.setCadence_avg(cadenceAvg);
            // The three power bytes are stored in the entity's v_speed fields.
            entity.setV_speed_max(powerMax);
            entity.setV_speed_min(powerMin);
            entity.setV_speed_avg(powerAvg);
            entity.setHrm_max(hrmMax);
            entity.setHrm_avg(hrmAvg);
            entity.setStep(step);
            // The climb and descent metres, already scaled by 0.1, are stored in the area and
            // perimeter fields.
            entity.setArea(upMeter);
            entity.setPerimeter(downMeter);
            // This links the lap to its track through the track's start time.
            entity.setTrack_start(track.getStart());
            return entity;
        }
    }


    private boolean hasLapData(int version) {
        // Only version 0x02 takes the lap path; every other version that is not a triathlon is
        // parsed as a plain track.
        return version == 0x02;
    }


    /**
     * 将整个铁三分为铁三部分记录
     */
    private void processOneTriathlon(SparseArray<byte[]> oneTriathlonPackets) {

        // In a triathlon, the heads of the three parts sit at packets 1, 10 and 19 (9 packets
        // each), and all points follow from packet 28, one stream without the packets' first bytes.
        byte[] pointArray = removeFirstByteForEvery16Byte(getTriathlonPointArray(oneTriathlonPackets));
        // 将铁三点数组分为3份
        int offset = 0;

        // Stays null unless the first part's head parses. The cycling and running parts are saved
        // only when it is set, because they need its start time.
        TrackEntity trackEntity = null;

        for (int i = 0; i < 3; i++) {
            // 读取单个铁三部分的head
            Byte[] headArray = getOneTrackHeadFromPackets(oneTriathlonPackets, i * TRACK_HEAD_PACKETS + 1);
            TrackHead head = parseTrackHead(headArray, false);
            if (head != null) {
                // Each part owns pointCount*16 bytes of the shared point stream, taken in order.
                // For example, with point counts 100 and 50, the second part starts at byte 1600
                // and the third at byte 2400.
                int trackPointBytes = head.getPointCount() * TRACK_POINT_BYTES;

                byte[] partPointArray = ByteUtil.subArray(pointArray, offset, trackPointBytes);
                offset += trackPointBytes;

                TrackPoint point = parseTrackPoint(partPointArray);
                // 第一部分保存为track, 其余部分保存为铁三部分
                if (i == 0) {
                    // Only the first part becomes the track row. Its overall type is set to
                    // triathlon, so the mode-based type is not used.
                    trackEntity = buildTrackEntity(head, point);
                    trackEntity.setType(TrackConfig.TYPE_TRIATHLON);
                    TrackBiz.getInstance().saveTrackData(trackEntity);

                } else if (i == 1 && trackEntity != null) {
                    TriathlonEntity entity = buildTriathlonEntity(head, point);
                    entity.setIndex(TriathlonBiz.INDEX_CYCLING);
                    entity.setTrack_start(trackEntity.getStart());
                    TriathlonBiz.getInstance().saveTriathlonData(entity);

                } else if (i == 2 && trackEntity != null) {
                    TriathlonEntity entity = buildTriathlonEntity(head, point);
                    entity.setIndex(TriathlonBiz.INDEX_RUNNING);
                    entity.setTrack_start(trackEntity.getStart());
                    TriathlonBiz.getInstance().saveTriathlonData(entity);
                }
            }
        }

    }

    /**
     * 铁三的一部分
     */
    private void processOneTriathlonPart(SparseArray<byte[]> oneTriathlonPartPackets, TrackHead head) {
        if (head == null) {
            return;
        }

        Byte[] pointArray = getTrackPointArray(oneTriathlonPartPackets);
        parseTrackPoint(pointArray);
    }

    private void processOneTrack(SparseArray<byte[]> oneTrackPackets, TrackHead head) {
        if (head == null) {
            return;
        }

        Byte[] pointArray = getTrackPointArray(oneTrackPackets);
        TrackPoint point = parseTrackPoint(pointArray);

        TrackEntity entity = buildTrackEntity(head, point);
        entity.setType(TrackBiz.getType(entity.getMode()));
        TrackBiz.getInstance().saveTrackData(entity);
    }

    private TriathlonEntity buildTriathlonEntity(TrackHead head, TrackPoint point) {
        // The cast holds because passing true makes the builder create a TriathlonEntity.
        return (TriathlonEntity) buildTrackEntity(head, point, true);
    }

    private TrackEntity buildTrackEntity(TrackHead head, TrackPoint point) {
        return buildTrackEntity(head, point, false);
    }

    private TrackEntity buildTrackEntity(TrackHead head, TrackPoint point, boolean isTriathlon) {

        TrackEntity entity;
        // The flag only decides which class is created; both kinds are filled with the same
        // fields.
        if(isTriathlon == true){
            entity = new TriathlonEntity();
        }else{
            entity = new TrackEntity();
        }
        entity.setMeter(head.getMeter());
        entity.setKcal(head.getKcal());
        entity.setArea(head.getArea());
        entity.setCoordinate_array(point.getLatLongArray());
        entity.setAltitude_array(point.getAltitudArray());
        entity.setBpm_array(point.getHrmArray());
        entity.setEnd(head.getCompatEndDateTime());
        entity.setStart(head.getCompatStartDateTime());
        entity.setSpeed_array(point.getSpeedArray());
        entity.setStep(head.getStep());
        entity.setPerimeter(head.getPerimeter());
        entity.setMode(head.getMode());
        entity.setActive_sec(head.getActiveSecond());

        entity.setSpeed_avg(head.getSpeedAvg());
        entity.setSpeed_max(head.getSpeedMax());
        entity.setSpeed_min(head.getSpeedMin());

        entity.setV_speed_avg(head.getVerticalSpeedAvg());
        entity.setV_speed_max(head.getVerticalSpeedMax());
        entity.setV_speed_min(head.getVerticalSpeedMin());

        entity.setCadence_max(head.getCadenceMax());
        entity.setCadence_avg(head.getCadenceAvg());
        entity.setCadence_min(head.getCadenceMin());

        entity.setHrm_avg(head.getHrmAvg());
        entity.setHrm_max(head.getHrmMax());
        entity.setHrm_min(head.getHrmMin());

        entity.setTarget_kcal(head.getTargetKcal());
        entity.setTarget_km(head.getTargetKm());
        entity.setTarget_minute(head.getTargetMinute());
        entity.setTarget_step(head.getTargetStep());

        entity.setName(head.getTitle());
        // The total point count comes from the head, not from the number of records parsed.
        // processLapData uses it as the last lap's end point.
        entity.setTotal_point(head.pointCount);

        return entity;
    }

    private TrackPoint parseTrackPoint(Byte[] pointBytes) {
        // The packets are first joined into one byte array with the first byte of each packet
        // removed, then parsed as point records.
        return parseTrackPoint(removeFirstByteForEvery16Byte(pointBytes));
    }

    /** The point records without the packets' first bytes. */
    private TrackPoint parseTrackPoint(byte[] bytes) {
        StringBuilder hrmString = new StringBuilder();
        StringBuilder latLngString = new StringBuilder();
        StringBuilder altitudeString = new StringBuilder();
        StringBuilder speedString = new StringBuilder();

        // Only whole 16-byte records are read; a shorter remainder at the end is ignored.
        for (int i = 0; i <= bytes.length - TRACK_POINT_BYTES; i += TRACK_POINT_BYTES) {

            int index = i;

            // 14,15
            int magicEnd = ByteUtil.getUIntLessEndian(bytes[index + 14], bytes[index + 15]);
            // 校验
            if (magicEnd != TrackPoint.MAGIC_VALID) {
                if (L.isDebug) {
                    L.w("track point magic is wrong! expected:" + ByteUtil.toHexString(TrackPoint.MAGIC_VALID) + ", present:" + ByteUtil.toHexString(magicEnd));
                }
                // A record whose check value fails adds nothing to any of the four lists.
                continue;
            }

            // 0-3
            float lat = ByteUtil.getUIntLessEndian(bytes[index], bytes[++index], bytes[++index], bytes[++index]);

            // The raw 32-bit value is read as a signed number and scaled to degrees. For example,
            // raw 2234567 gives 22.34567, and raw 0xFFFFFFFF gives -1, which becomes -1e-5.
            lat = ByteUtil.unsignedToSigned((int) lat, 32) * 1e-5f;

            // 4-7
            float lng = ByteUtil.getUIntLessEndian(bytes[++index], bytes[++index], bytes[++index], bytes[++index]);
            lng = ByteUtil.unsignedToSigned((int) lng, 32) * 1e-5f;

            // 8-11
            float ati = ByteUtil.getUIntLessEndian(bytes[++index], bytes[++index], bytes[++index], bytes[++index]);
            // Altitude is signed and stored in tenths of a unit, so raw 1234 gives 123.4.
            ati = ByteUtil.unsignedToSigned((int) ati, 32) * 0.1f;
            // 12
            int hrm = ByteUtil.getUInt(bytes[++index]);
            // 13
            int speed = ByteUtil.getUInt(bytes[++index]);

            // Zero heart rates and zero or all-ones (raw -1) coordinates are left out, so those lists can be
            // shorter than the altitude and speed lists.
            if (hrm == 0) {
                if (L.isDebug) {
                    L.w("bpm=0");
                }
            } else {
                hrmString.append(hrm).append(",");
            }


            // valid lat lng
            if (lat != -1e-5f && lng != -1e-5f) {
                if (lat == 0.0 && lng == 0.0) {
                    if (L.isDebug) {
                        L.w("latitude and longitude is zero");
                    }
                } else {
                    // Each coordinate pair is written as "lat lng", and pairs are separated by
                    // commas. Every list ends with a trailing comma.
                    latLngString.append(lat).append(" ").append(lng).append(",");

                }
            } else {
                if (L.isDebug) {
                    L.w("latitude or longitude is 0xFF");
                }
            }

            // altitude string
            altitudeString.append(ati).append(",");
            // speedString
            speedString.append(speed).append(",");
        }

        if (L.isDebug) {
            L.d("parse track point finished...");
        }

        TrackPoint point = new TrackPoint();
        point.setAltitudArray(altitudeString.toString());
        point.setHrmArray(hrmString.toString());
        point.setLatLongArray(latLngString.toString());
        point.setSpeedArray(speedString.toString());

        return point;
    }

    /**
     * get track head array
     *
     * @return head bytes array
     */
    private Byte[] getTrackHeadArray(SparseArray<byte[]> allPacketsMap) {
        // The head of a plain or lap track takes the packets that begin at packet 1.
        return getOneTrackHeadFromPackets(allPacketsMap, 1);
    }

    /**
     * get track point array
     *
     * @return point bytes array
     */
    private Byte[] getTrackPointArray(SparseArray<byte[]> allPacketsMap) {
        // 取10至末尾
        return convert2ByteArray(allPacketsMap, 10, allPacketsMap.size());
    }

    /**
     * 铁三数据总的
     */
    private Byte[] getTriathlonPointArray(SparseArray<byte[]> allPacketsMap) {
        // 取28至末尾
        return convert2ByteArray(allPacketsMap, 28, allPacketsMap.size());
    }

    /**
     * For example, with 2 laps the points start at packet 14.
     */
    private Byte[] getLapPointArray(SparseArray<byte[]> allPacketsMap, int laps) {
        // 取10+(laps * 2)
        return convert2ByteArray(allPacketsMap, 10 + (laps * 2), allPacketsMap.size());
    }

    /**
     * For example, with 2 laps the lap heads are in packets 10 to 13, which is 4 packets for 2
     * heads of 30 bytes each.
     */
    private Byte[] getLapHeadArray(SparseArray<byte[]> allPacketsMap, int laps) {
        // 取10至9+(laps * 2)
        return convert2ByteArray(allPacketsMap, 10, 9 + (laps * 2));
    }

}
