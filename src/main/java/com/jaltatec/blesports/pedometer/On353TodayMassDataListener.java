/*
 * When a transfer completes, joins its packets into one track head and parses it without a track
 * number. A parsed head is passed to BlePedoOperation to be broadcast as today's data. An empty
 * packet set, or a head that fails to parse, is only logged in debug builds and nothing is
 * broadcast.
 */
package com.jaltatec.blesports.pedometer;

import android.util.SparseArray;

import com.jaltatec.blesports.gps.track.OnTrackHeadMassDataListener;
import com.jaltatec.blesports.gps.track.TrackHeadSmall;
import com.jaltatec.library.utils.zhy.L;

public class On353TodayMassDataListener extends OnTrackHeadMassDataListener {

    @Override
    protected void allPacketsReceived(SparseArray<byte[]> allPacketsMapMap) {
        // 解析，通知界面显示
        if (isEmptyData(allPacketsMapMap)) {
            if (L.isDebug) L.w("allPacketsReceived: is empty data----------------");
        } else {
            // 组合成一条完整的数据
            Byte[] bytes = getTrackHeadSmallFromPackets(allPacketsMapMap);
            TrackHeadSmall headSmall = parseTrackHeadSmallNoTrackNumber(bytes);
            // A null head means the joined bytes could not be parsed, so no broadcast is sent.
            if (headSmall == null) {
                if (L.isDebug) L.w("allPacketsReceived: head is null .");
            } else {
                BlePedoOperation.getInstance().send353TodayBroadcast(headSmall);
            }
        }
    }

    @Override
    protected boolean shouldSetAccurateTimeout() {
        return false;
    }
}
