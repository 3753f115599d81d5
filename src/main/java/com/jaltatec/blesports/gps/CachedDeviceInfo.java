/*
 * Keeps phone-side copies of the track, route and POI records stored on a device. Each entry is
 * keyed by its start-time string and carries a slot index, a name and, for POIs, an icon. Device
 * reads fill the lists through the addXxxFromDevice methods, which skip start times already
 * present. Phone-side saves go through addOrEditRouteDataFromPhone and addOrEditPoiDataFromPhone,
 * which either update a matching entry or insert a new one in start-time order and renumber every
 * slot from 1. getOrCreateRouteIndex and getOrCreatePoiIndex pick the slot a record would take,
 * and the isXxxChanged methods compare a record with its cached copy.
 */
package com.jaltatec.blesports.gps;

import com.jaltatec.blesports.db.PoiEntity;
import com.jaltatec.blesports.db.RouteEntity;
import com.jaltatec.library.utils.trinea.StringUtils;
import com.jaltatec.library.utils.zhy.L;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class CachedDeviceInfo {
    private static final String TAG = CachedDeviceInfo.class.getSimpleName();
    /**
     * The track limit only bounds the scan in getTrackIndex. The route and POI limits drive
     * eviction in the phone-side adders and size the slot table in getOrCreateIndex, so slot
     * indexes run from 1 to the limit.
     */
    public static final int TRACK_MAX_SIZE = 50;
    public static final int ROUTE_MAX_SIZE = 50;
    public static final int POI_MAX_SIZE = 50;

    /**
     * Every adder checks for an existing start time first, so each list holds at most one entry
     * per start time.
     */
    private List<CachedData> trackDatas = new ArrayList<>();
    private List<CachedData> routeDatas = new ArrayList<>();
    private List<PoiCachedData> poiDatas = new ArrayList<>();

    /**
     * Silently ignored when a track with this start time is cached. Tracks have no size cap here
     * and grow until clearTrackCache.
     */
    public void addTrackData(int index, String startTime, String name) {
        if (!isTrackStartTimeExist(startTime)) {
            CachedData data = new TrackCachedData(index, startTime, name);
            this.trackDatas.add(data);
        }

    }

    public void clearTrackCache() {
        this.trackDatas.clear();
    }

    public int getRouteSize() {
        return this.routeDatas.size();
    }

    public int getPoiSize() {
        return this.poiDatas.size();
    }

    public void clearRouteCache() {
        this.routeDatas.clear();
    }

    /**
     * Keeps the index the device reported. Because duplicates are dropped, the first index read
     * for a start time wins.
     */
    public void addRouteDataFromDevice(int index, String startTime, String name) {
        if (!isRouteStartTimeExist(startTime)) {
            CachedData data = new RouteCachedData(index, startTime, name);
            this.routeDatas.add(data);
        }

    }

    /**
     * The caller must already know the start time is absent. The method evicts the first entry
     * when full, inserts before the first entry with a later start time or appends, then
     * renumbers. Example: cached "A" (index 5) and "C" (index 9), new "B": B is inserted at
     * position 1, and the indexes become 1, 2, 3.
     */
    private void addRouteDataFromPhone(String startTime, String name) {
        if (L.isDebug) {
            L.d(" device route size=" + routeDatas.size());
        }

        // Evicting before inserting keeps the size at or below ROUTE_MAX_SIZE. The entry removed
        // is whatever sits at position 0, which after any phone-side insert is the smallest start
        // time.
        if (routeDatas.size() >= ROUTE_MAX_SIZE)
            this.routeDatas.remove(0);

        int i = 0;
        CachedData data;
        for (; i < routeDatas.size(); i++) {
            data = routeDatas.get(i);
            // Order comes from String.compareTo, so it is lexicographic. An equal start time is
            // placed after the existing ones.
            if (startTime.compareTo(data.startTime) >= 0) {
                continue;
            } else {
                CachedData newOne = new RouteCachedData(-1, startTime, name);
                routeDatas.add(i, newOne);
                if (L.isDebug) {
                    L.d(" new ordered index=" + (i + 1));
                }
                break;
            }
        }
        // i equals the size only when the loop finished without inserting, which includes the
        // empty list. After an insert the list has grown, so i stays below the size.
        if (i == routeDatas.size()) {
            CachedData newOne = new CachedData(-1, startTime, name);
            this.routeDatas.add(newOne);
        }
        // Renumbering replaces device-assigned indexes with positions, so after this every entry's
        // index is its position plus one.
        for (int j = 0; j < this.routeDatas.size(); j++) {
            data = this.routeDatas.get(j);
            data.index = (j + 1);
        }
    }

    /**
     * 如果phone缓存已存在改记录，就获取其对应的记录索引，
     * 如果phone缓存不存在该记录，则把该记录保存到phone缓存，并按时间排序
     *
     * @param startTime - 记录开始时间
     * @param name      - 备注
     * @return Phone缓存中存在该记录，返回该记录索引，否则返回255，即字节最大值，拿来区分
     */
    public int addOrEditRouteDataFromPhone(String startTime, String name) {
        // Matching uses the start time only. A hit renames the entry in place and returns its
        // index. A miss inserts the record and returns 255, which can never collide with a slot
        // index from 1 to 50.
        for (CachedData data : this.routeDatas) {
            if (data.startTime.equals(startTime)) {
                data.name = name;
                if (L.isDebug) {
                    L.i(" is edit route............index=" + data.index);
                }
                return data.index;
            }
        }

        // new data
        if (L.isDebug) {
            L.i(" is new route...........");
        }
        // The insert renumbers the whole list, so indexes returned earlier for other routes may
        // have shifted.
        addRouteDataFromPhone(startTime, name);

        if (L.isDebug) {
            printDatas(routeDatas);
        }
        return 255;
    }

    public void addPoiDataFromDevice(int index, String startTime, String name, int icon) {
        if (!isPoiStartTimeExist(startTime)) {
            PoiCachedData data = new PoiCachedData(index, startTime, name, icon);
            this.poiDatas.add(data);
        }
    }

    private void addPoiDataFromPhone(String startTime, String name, int icon) {
        if (L.isDebug) {
            L.i(" device poi size=" + poiDatas.size());
        }

        if (poiDatas.size() >= POI_MAX_SIZE) {     // 满了移除旧的
            this.poiDatas.remove(0);
        }

        int i = 0;
        PoiCachedData data;
        // Same ordered insert and renumbering as addRouteDataFromPhone, carrying the icon along.
        for (; i < poiDatas.size(); i++) {
            data = poiDatas.get(i);
            if (startTime.compareTo(data.startTime) >= 0) {
                continue;
            } else {
                PoiCachedData newOne = new PoiCachedData(-1, startTime, name, icon);
                poiDatas.add(i, newOne);
                if (L.isDebug) {
                    L.d(" new ordered index=" + (i + 1));
                }
                break;
            }
        }
        if (i == poiDatas.size()) {
            PoiCachedData newOne = new PoiCachedData(-1, startTime, name, icon);
            this.poiDatas.add(newOne);
        }
        for (int j = 0; j < this.poiDatas.size(); j++) {
            data = this.poiDatas.get(j);
            data.index = (j + 1);
        }
    }

    /**
     * 如果phone缓存已存在该记录，就获取其对应的记录索引，
     * 如果phone缓存不存在该记录，则把该记录保存到phone缓存，并按时间排序
     *
     * @param startTime - 记录开始时间
     * @param name      - 备注
     * @return 如果phone缓存存在该记录，返回索引，否则返回255
     */
    public int addOrEditPoiDataFromPhone(String startTime, String name, int newEditIcon) {
        // edit
        for (PoiCachedData data : this.poiDatas) {
            // Matches on start time only and overwrites both the name and the icon.
            if (data.startTime.equals(startTime)) {
                data.name = name;
                data.icon = newEditIcon;
                if (L.isDebug) {
                    L.d(" is edit poi............index=" + data.index);
                }
                return data.index;
            }
        }

        // new data
        if (L.isDebug) {
            L.d(" is new poi...........");
        }
        addPoiDataFromPhone(startTime, name, newEditIcon);

        if (L.isDebug) {
            printDatas(poiDatas);
        }
        return 255;
    }

    public void clearPoiCache() {
        this.poiDatas.clear();
    }

    public void clearAllCache() {
        clearTrackCache();
        clearRouteCache();
        clearPoiCache();
    }

    /**
     * Only the first TRACK_MAX_SIZE entries are searched. Returns -1 when the start time is
     * absent, unlike getRouteIndex and getPoiIndex, which return 255.
     */
    public int getTrackIndex(String startTime) {
        for (int i = 0; i < this.trackDatas.size() && i < TRACK_MAX_SIZE; i++) {
            CachedData data = this.trackDatas.get(i);
            if (data.startTime.equals(startTime)) {
                return data.index;
            }
        }

        return -1;
    }

    /**
     * 编辑记录时，先定位到该记录，再更改相应属性
     *
     * @param index     - 缓存索引
     * @param startTime - 记录开始时间
     * @param name      - 记录备注
     */
    public void editTrackData(int index, String startTime, String name) {
        // The record is located by start time, not by index. The index argument replaces the
        // stored one, and no match leaves the cache unchanged.
        for (CachedData data : this.trackDatas) {
            if (data.startTime.equals(startTime)) {
                data.index = index;
                data.name = name;
                break;
            }
        }
    }

    /**
     * 获取路线记录索引。
     * 如果phone缓存记录中存在该记录，就返回其值，
     * 如果phone缓存记录中不存在该记录，就根据当前最大索引值，设置其为该值加一，如果已没有未知索引且满了，则设置其为索引最老的值（开始时间差异最大值）
     *
     * @param startTime - 开始时间
     * @return 记录索引
     */
    public int getOrCreateRouteIndex(String startTime) {
        return getOrCreateIndex(startTime, routeDatas, ROUTE_MAX_SIZE);
    }

    public int getOrCreatePoiIndex(String startTime) {
        return getOrCreateIndex(startTime, poiDatas, POI_MAX_SIZE);
    }

    /**
     * Returns the cached index if the start time is present. Otherwise it chooses a slot for a new
     * record without adding it. Every scanned entry's index must lie between 1 and maxRecord,
     * because it is used to mark the slot table.
     */
    private <E extends CachedData> int getOrCreateIndex(String startTime, List<E> cachedDatas, int maxRecord) {
        if (L.isDebug) {
            printAllDatas();
        }
        int index;
        int max = 0;
        // 记录最老的记录
        String earlistSTime = "99999999";
        int indexEarlistTime = 0;
        // A non-zero value at position k means slot k+1 is in use. A byte holds every slot number
        // up to 50.
        byte[] indexes = new byte[maxRecord];         // 已使用的索引

        // At most maxRecord entries are examined.
        for (int i = 0; i < cachedDatas.size() && i < maxRecord; i++) {
            CachedData data = cachedDatas.get(i);
            if (data.startTime.equals(startTime)) {
                index = data.index;
                if (L.isDebug)
                    L.e(TAG, "getOrCreateIndex: [edit] index=" + index);
                return index;
            } else {
                indexes[data.index - 1] = (byte) data.index;
                if (max < data.index)
                    max = data.index;
                if (earlistSTime.compareTo(data.startTime) > 0) {
                    earlistSTime = data.startTime;
                    indexEarlistTime = data.index;
                }
            }
        }

        // With a limit of 50: a full list reuses the earliest entry's slot; entries with indexes
        // 1, 2, 3 give 4; entries with indexes 1, 2, 50 give max 50, so the first gap, 3, is used;
        // an empty list gives 1.
        if (isFull(cachedDatas, maxRecord)) {
            index = indexEarlistTime;
            if (L.isDebug)
                L.e(TAG, "getOrCreateIndex: [new full] index=" + index);
        } else if (max < maxRecord) {
            index = max + 1;
            if (L.isDebug)
                L.e(TAG, "getOrCreateIndex: [new index<50] index=" + index);
        } else {
            index = getFirstUnusedIndex(indexes);
            if (L.isDebug)
                L.e(TAG, "getOrCreateIndex: [new unused index] index=" + index);
        }

        return index;
    }

    /**
     * Slot numbers are 1-based. Returns -1 only when every slot is marked.
     */
    private int getFirstUnusedIndex(byte[] indexes) {
        for (int i = 0; i < indexes.length; i++) {
            if (indexes[i] == 0) {
                return i + 1;
            }
        }
        return -1;
    }

    public boolean isRouteFull() {
        return isFull(routeDatas, ROUTE_MAX_SIZE);
    }

    public boolean isPoiFull() {
        return isFull(poiDatas, POI_MAX_SIZE);
    }

    private <E extends CachedData> boolean isFull(List<E> cachedDatas, int maxRecord) {
        return cachedDatas.size() >= maxRecord;
    }

    public boolean isTrackStartTimeExist(String startTime) {
        return isStartTimeExist(trackDatas, startTime);
    }

    public boolean isRouteStartTimeExist(String startTime) {
        return isStartTimeExist(routeDatas, startTime);
    }

    public boolean isPoiStartTimeExist(String startTime) {
        return isStartTimeExist(poiDatas, startTime);
    }

    private <E extends CachedData> boolean isStartTimeExist(List<E> cachedDatas, String startTime) {
        for (CachedData data : cachedDatas) {
            if (data.startTime.equals(startTime)) {
                return true;
            }
        }
        return false;
    }

    /**
     * A route counts as unchanged only if some cached entry has the same start time and name.
     * indexOf relies on CachedData.equals, so an uncached start time also counts as changed.
     */
    public boolean isRouteChanged(String startTime, String name) {
        CachedData data = new CachedData(-1, startTime, name);
        boolean isChanged = routeDatas.indexOf(data) == -1;
        L.d("isChanged=%s, routeStartTime=%s, routeName=%s", isChanged, startTime, name);

        return isChanged;
    }

    public boolean isRouteChanged(RouteEntity routeEntity) {
        return isRouteChanged(routeEntity.getStart(), routeEntity.getName());
    }

    private <T extends CachedData> void printDatas(List<T> datas) {
        if (L.isDebug) {
            L.d("datas=%s", StringUtils.toString(datas));
        }
    }

    public void printAllDatas() {
        if (L.isDebug) {
            L.i("print track cached device Datas: ---------------------");
            printDatas(trackDatas);
            L.i("print route cached device Datas: ---------------------");
            printDatas(routeDatas);
            L.i("print poi cached device Datas: ---------------------");
            printDatas(poiDatas);
        }
    }

    public boolean isPoiChanged(PoiEntity poiEntity) {
        return isPoiChanged(poiEntity.getStart(), poiEntity.getName(), poiEntity.getIcon());
    }

    /**
     * Like the route check, but PoiCachedData.equals also requires the icon to match.
     */
    public boolean isPoiChanged(String startTime, String name, int icon) {
        CachedData data = new PoiCachedData(-1, startTime, name, icon);
        boolean isChanged = poiDatas.indexOf(data) == -1;
        if (L.isDebug) {
            L.d("isChanged=%s, poiStartTime=%s, poiName=%s, poiIcon=%d", isChanged, startTime, name, icon);
        }

        return isChanged;
    }

    /**
     * Reports a change only for a cached track with the same start time whose name differs from a
     * non-null name. An unknown start time or a null name gives false.
     */
    public boolean isTrackChanged(String startTime, String name) {
        boolean isChanged = false;
        for (CachedData data : trackDatas) {
            if (data.startTime.equals(startTime)) {
                if (name != null && !data.name.equals(name)) {
                    isChanged = true;
                }
                break;
            }
        }
        if (L.isDebug) {
            L.d("isChanged=%s, trackStartTime=%s, trackName=%s", isChanged, startTime, name);
        }

        return isChanged;
    }

    public int getRouteIndex(String startTime) {
        return getIndex(startTime, routeDatas);
    }

    public int getPoiIndex(String startTime) {
        return getIndex(startTime, poiDatas);
    }

    /**
     * Returns 255 when the start time is absent, the same value the addOrEdit methods return for a
     * new record.
     */
    private <E extends CachedData> int getIndex(String startTime, List<E> cachedDatas) {
        int index;

        if (L.isDebug) {
            printAllDatas();
        }

        for (int i = 0; i < cachedDatas.size(); i++) {
            CachedData data = cachedDatas.get(i);
            if (data.startTime.equals(startTime)) {
                index = data.index;
                if (L.isDebug)
                    L.d("getOrCreateIndex: [edit] index=" + index);
                return index;
            }
        }

        return 255;     // not found
    }

    /**
     * Shared entry type for all three lists. The slot index is mutable and is rewritten by
     * renumbering and editTrackData.
     */
    private class CachedData {
        int index;
        String name;
        String startTime;

        public CachedData(int index, String startTime, String name) {
            this.index = index;
            this.name = name;
            this.startTime = startTime;
        }

        @Override
        public boolean equals(Object o) {
            // Equality ignores the index, so two entries with different slots but the same start
            // time and name are equal. Any other object falls back to identity.
            if (o instanceof CachedData) {
                CachedData obj = (CachedData) o;
                return this.startTime.equals(obj.startTime) && this.name.equals(obj.name);
            } else {
                return super.equals(o);
            }
        }

        @Override
        public String toString() {
            return String.format(Locale.US, "cache data: index=%d, startTime=%s, name=%s", index, startTime, name);
        }
    }

    private class TrackCachedData extends CachedData {
        public TrackCachedData(int index, String startTime, String name) {
            super(index, startTime, name);
        }

        @Override
        public String toString() {
            return String.format(Locale.US, "track cache data: index=%d, startTime=%s, name=%s", index, startTime, name);
        }
    }

    private class RouteCachedData extends CachedData {
        public RouteCachedData(int index, String startTime, String name) {
            super(index, startTime, name);
        }

        @Override
        public String toString() {
            return String.format(Locale.US, "route cache data: index=%d, startTime=%s, name=%s", index, startTime, name);
        }
    }

    private class PoiCachedData extends CachedData {
        int icon;

        public PoiCachedData(int index, String startTime, String name, int icon) {
            super(index, startTime, name);
            this.icon = icon;
        }

        @Override
        public boolean equals(Object o) {
            // Two POIs must also share the icon. Against any other CachedData, the comparison
            // falls back to start time and name.
            if (o instanceof PoiCachedData) {
                PoiCachedData data = (PoiCachedData) o;
                return startTime.equals(data.startTime) && name.equals(data.name) && icon == data.icon;
            } else {
                return super.equals(o);
            }
        }

        @Override
        public String toString() {
            return String.format(Locale.US, "poi cache data: index=%d, startTime=%s, name=%s, icon=%d", index,
                    startTime, name, icon);
        }
    }
}
