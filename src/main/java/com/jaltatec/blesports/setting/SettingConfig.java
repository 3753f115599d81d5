/*
 * Keeps the app's user, target, device and pairing settings in one SharedPreferences store and
 * exposes them through static getters and savers, with most getters falling back to a default when
 * their key was never written. Body measures and distance targets are stored twice, once metric
 * and once imperial, and the getters pick one copy by the stored unit, so the unit has to be saved
 * before values entered in it. Saving measures, the daily target or a new unit raises sync-needed
 * flags, which nothing here clears. ParameterVO objects carry the settings as a whole: the page
 * getters fill one from the store, and the page savers spread one back out through the
 * single-value savers. The stored firmware and hardware strings also drive a version
 * classification and a firmware file lookup.
 */
package com.jaltatec.blesports.setting;

import android.content.SharedPreferences;
import android.support.annotation.NonNull;

import com.jaltatec.blesports.BleSportsApplication;
import com.jaltatec.blesports.dfu.auto.DfuAutoActivity;
import com.jaltatec.blesports.util.Constants;
import com.jaltatec.library.utils.UnitConverter;
import com.jaltatec.library.utils.trinea.StringUtils;
import com.jaltatec.library.utils.zhy.L;

import java.util.Calendar;

public class SettingConfig {
    public static final String EXTRA_SETTING_VALUE = "extra_wheel_value";
    public static final String EXTRA_SETTING_TYPE = "extra_wheel_type";

    /**
     * Preference key names. Renaming a string makes values stored under the old name unreadable,
     * since each getter then falls back to its default.
     */
    public static final String KEY_BIKE_PERIMETER = "bikePerimeter";
    public static final String KEY_BIKE_CRANK = "bikeCrank";
    public static final String KEY_HEIGHT = "height";
    public static final String KEY_WEIGHT = "weight";
    public static final String KEY_AGE = "age";
    public static final String KEY_GENDER = "gender";
    public static final String KEY_TIMEZONE = "timezone";
    public static final String KEY_STRIDE = "stride";
    public static final String KEY_HEIGHT_IMPERIAL = "heightImperial";
    public static final String KEY_WEIGHT_IMPERIAL = "weightImperial";
    public static final String KEY_STRIDE_IMPERIAL = "strideImperial";
    public static final String KEY_PHSICAL_TYPE = "phsicalType";
    public static final String KEY_MODEL = "model";
    public static final String KEY_FIRMWARE = "firmware";
    public static final String KEY_HARDWARE = "hardware";
    public static final String KEY_DEVICE = "device";
    public static final String KEY_BIRTHDAY = "birthday";

    public static final String KEY_TARGET_VALUE = "targetValue";

    public static final String KEY_PAIRED_DEVICE_NAME = "pairedDeviceName";
    public static final String KEY_PAIRED_DEVICE_ADDRESS = "pairedDeviceAddress";
    public static final String KEY_UNIT = "unit";
    public static final String KEY_HRM_MINUTE = "hrmMinute";
    public static final String KEY_HRM_INTERVAL = "hrmInterval";


    public static final String KEY_USERINFO_SYNC_NEED = "userInfoSyncNeed";
    public static final String KEY_USERINFO_LAST_MODIFIED = "userInfoLastModified";


    public static final String KEY_TARGET_TYPE = "targetType";
    /**
     * The suffixes 1 to 4 equal the TARGET_TYPE_ codes below, so saveTarget(int, int) can build
     * the key as KEY_TARGET_VALUE plus the type: type 1 gives "targetValue1", the calories key.
     * Suffix 5 is not a target type; it holds the imperial copy of the distance.
     */
    public static final String KEY_CALORIES = "targetValue1";
    public static final String KEY_DISTANCE = "targetValue2";
    public static final String KEY_PACE = "targetValue3";
    public static final String KEY_MINUTE = "targetValue4";
    public static final String KEY_DISTANCE_IMPERIAL = "targetValue5";

    public static final String KEY_TARGET_SYNC_NEED = "targetSyncNeed";

    public static final int GENDER_MALE = 0;
    public static final int GENDER_FEMALE = 1;

    /**
     * Values the getters return when a key is absent. The metric and imperial defaults are
     * separate constants, not computed from each other: 180 cm against 70 in for height, 70 kg
     * against 154 lb for weight.
     */
    public static final int DFT_BIKE_PERIMETER = 1500;
    public static final int DFT_BIKE_CRANK = 150;
    public static final int DFT_HEIGHT = 180;
    public static final int DFT_WEIGHT = 70;
    public static final int DFT_AGE = 25;
    /**
     * 0 is GENDER_MALE, so a fresh store reports male.
     */
    public static final int DFT_GENDER = 0;
    public static final int DFT_TIMEZONE = 0;
    public static final int DFT_STRIDE = 50;
    public static final int DFT_HEIGHT_IMPERIAL = 70;
    public static final int DFT_WEIGHT_IMPERIAL = 154;
    public static final int DFT_HRM_MINUTE = 15;
    public static final int DFT_HRM_INTERVAL = 60;


    /**
     * Codes passed to savePhisical; only codes from 5 to 7 inclusive are stored, and any other
     * code leaves the stored one unchanged.
     */
    public static final int PHSICAL_TYPE_HEIGHT = 5;
    public static final int PHSICAL_TYPE_WEIGHT = 6;
    public static final int PHSICAL_TYPE_STRIDE = 7;

    public static final int DFT_STRIDE_IMPERIAL = 19;

    /**
     * DFT_UNIT equals UNIT_METRIC, so a store with no unit key reads as metric and each
     * unit-dependent getter returns the metric copy.
     */
    public static final int DFT_UNIT = 0;
    public static final int UNIT_METRIC = 0;
    public static final int UNIT_IMPERAL = 1;

    public static final String KEY_TARGET_TYPE_ONCE = "targetTypeOnce";
    /**
     * Session-target keys mirroring the daily ones with "Once" inserted; the suffixes again equal
     * the TARGET_TYPE_ codes, so saveTargetOnce(int, int) can append the type.
     */
    public static final String KEY_CALORIES_ONCE = "targetValueOnce1";
    public static final String KEY_DISTANCE_ONCE = "targetValueOnce2";
    public static final String KEY_PACE_ONCE = "targetValueOnce3";
    public static final String KEY_MINUTE_ONCE = "targetValueOnce4";
    public static final String KEY_DISTANCE_IMPERIAL_ONCE = "targetValueOnce5";
    public static final String KEY_TARGET_VALUE_ONCE = "targetValueOnce";

    public static final String KEY_TARGET_LAST_MODIFIED = "targetLastModified";

    /**
     * Target type codes; getTargetValue and getTargetValueOnce return 0 for any other code.
     */
    public static final int TARGET_TYPE_CALORIES = 1;
    public static final int TARGET_TYPE_DISTANCE = 2;
    public static final int TARGET_TYPE_PACE = 3;
    public static final int TARGET_TYPE_MINUTE = 4;

    /**
     * getDevice returns this when no device was saved, so isDevice199 is true on a fresh store.
     */
    public static final int DFT_DEVICE = Constants.DEVICE_199;
    public static final int DFT_CALORIES = 200;
    public static final int DFT_DISTANCE = 3;
    public static final int DFT_PACE = 10000;
    public static final int DFT_MINUTE = 60;
    public static final int DFT_DISTANCE_IMPERIAL = 2; // Mile
    /**
     * Both default types are pace, so a fresh store gives getTargetValue 10000 and
     * getTargetValueOnce 5000.
     */
    public static final int DFT_TARGET_TYPE = TARGET_TYPE_PACE;
    public static final int DFT_TARGET_TYPE_ONCE = TARGET_TYPE_PACE;
    public static final int DFT_PACE_ONCE = 5000;
    public static final int DFT_MINUTE_ONCE = 30;
    public static final int DFT_CALORIES_ONCE = 20;
    public static final int DFT_DISTANCE_IMPERIAL_ONCE = 1;
    public static final int DFT_DISTANCE_ONCE = 1;

    //最高心率/运动时间
    public static final int MIN_HRM_MINUTE = 1;
    public static final int MAX_HRM_MINUTE = 240;

    //心率采样间隔
    public static final int MIN_HRM_INTERVAL = 0;
    public static final int MAX_HRM_INTERVAL = 120;
    public static final int INTERVAL_HRM_INTERVAL = 5;

    public static final int WHEEL_HRM_MINUTE = 1;
    public static final int WHEEL_BIRTHDAY = 2;
    public static final int WHEEL_AGE = 3;
    public static final int WHEEL_HRM_TIMER = 4;

    public static final int INIT_YEAR = 1970;
    public static final int MIN_YEAR = 1900;
    /**
     * Read from the device clock once, when the class is loaded, and kept for the rest of the
     * process.
     */
    public static final int MAX_YEAR = Calendar.getInstance().get(Calendar.YEAR);
    public static final int MIN_MONTH = 1;
    public static final int MAX_MONTH = 12;
    public static final int MIN_DAY = 1;
    public static final int MAX_DAY = 31;

    //年龄
    public static final int MIN_AGE = 5;
    public static final int MAX_AGE = 120;
    /**
     * Its first four digits match INIT_YEAR; getBirthday returns this string when no birthday was
     * saved.
     */
    public static final String DFT_BIRTHDAY = "19700101";

    /**
     * Setting kind codes 8 to 14, distinct from each other and from the PHSICAL_TYPE_ codes 5 to
     * 7.
     */
    public static final int TYPE_UNIT = 8;

    public static final int TYPE_BIKE_PERIMETER = 13;
    public static final int TYPE_BIKE_CRANK = 14;
    public static final int TYPE_HRM_INTERVAL = 12;
    public static final int TYPE_TIME_ZONE = 11;
    public static final int TYPE_GENDER = 10;
    public static final int TYPE_AGE = 9;
    public static final int DFT_PHSICAL_TYPE = PHSICAL_TYPE_HEIGHT;
    /**
     * Cached store, fetched on first use by getConfig rather than at class load.
     */
    private static SharedPreferences config;


    /**
     * Every accessor below goes through here. If BleSportsApplication.getConfig() returns null,
     * the field stays null, the next call asks again, and the calling accessor fails on the null
     * store.
     */
    private static SharedPreferences getConfig() {
        if (config == null) {
            config = BleSportsApplication.getConfig();
        }
        return config;
    }

    /**
     * Defaults to false, so a fresh store reports nothing to sync until a saver raises the flag.
     */
    public static boolean isUserInfoSyncNeeded() {
        return getConfig().getBoolean(KEY_USERINFO_SYNC_NEED, false);
    }

    public static void saveUserInfoSyncNeeded(boolean isSyncNeeded) {
        getConfig().edit().putBoolean(KEY_USERINFO_SYNC_NEED, isSyncNeeded).apply();
    }

    public static String getUserInfoLastModified() {
        return getConfig().getString(KEY_USERINFO_LAST_MODIFIED, "");
    }

    public static void saveUserInfoLastModified(String lastModified) {
        getConfig().edit().putString(KEY_USERINFO_LAST_MODIFIED, lastModified).apply();
    }


    /**
     * Kept apart from the user-info flag so measures and targets can be marked separately:
     * savePhisical raises that one, saveTarget this one, and saveUnit both.
     */
    public static boolean isTargetSyncNeeded() {
        return getConfig().getBoolean(KEY_TARGET_SYNC_NEED, false);
    }

    public static void saveTargetSyncNeeded(boolean isSyncNeeded) {
        getConfig().edit().putBoolean(KEY_TARGET_SYNC_NEED, isSyncNeeded).apply();
    }

    public static String getTargetLastModified() {
        return getConfig().getString(KEY_TARGET_LAST_MODIFIED, "");
    }

    public static void saveTargetLastModified(String lastModified) {
        getConfig().edit().putString(KEY_TARGET_LAST_MODIFIED, lastModified).apply();
    }


    public static String getBirthday() {
        return getConfig().getString(KEY_BIRTHDAY, DFT_BIRTHDAY);
    }

    public static void saveBirthday(String birthday) {
        getConfig().edit().putString(KEY_BIRTHDAY, birthday).apply();
    }

    public static int getGender() {
        return getConfig().getInt(KEY_GENDER, SettingConfig.DFT_GENDER);
    }

    public static void saveGender(int gender) {
        getConfig().edit().putInt(KEY_GENDER, gender).apply();
    }

    public static int getHrmMinute() {
        return getConfig().getInt(KEY_HRM_MINUTE, DFT_HRM_MINUTE);
    }

    public static void saveHrmMinute(int minute) {
        getConfig().edit().putInt(KEY_HRM_MINUTE, minute).apply();
    }

    public static int getHrmInterval() {
        return getConfig().getInt(KEY_HRM_INTERVAL, DFT_HRM_INTERVAL);
    }

    public static void saveHrmInterval(int minute) {
        getConfig().edit().putInt(KEY_HRM_INTERVAL, minute).apply();
    }

    public static int getAge() {
        return getConfig().getInt(KEY_AGE, SettingConfig.DFT_AGE);
    }

    public static void saveAge(int age) {
        getConfig().edit().putInt(KEY_AGE, age).apply();
    }

    public static int getTimeZone() {
        return getConfig().getInt(KEY_TIMEZONE, SettingConfig.DFT_TIMEZONE);
    }

    public static void saveTimeZone(int timezone) {
        getConfig().edit().putInt(KEY_TIMEZONE, timezone).apply();
    }

    public static int getBikePerimeter() {
        return getConfig().getInt(KEY_BIKE_PERIMETER, SettingConfig.DFT_BIKE_PERIMETER);
    }

    public static void saveBikePerimeter(int perimeter) {
        getConfig().edit().putInt(KEY_BIKE_PERIMETER, perimeter).apply();
    }

    /**
     * Stored with putFloat, and the int default 150 is widened to 150.0f. SharedPreferences keeps
     * the stored type, so reading this key with getInt would throw ClassCastException.
     */
    public static float getBikeCrank() {
        return getConfig().getFloat(KEY_BIKE_CRANK, SettingConfig.DFT_BIKE_CRANK);
    }

    public static void saveBikeCrank(float crank) {
        getConfig().edit().putFloat(KEY_BIKE_CRANK, crank).apply();
    }

    /**
     * Checks the given code, not the stored one; any code other than 0, not only UNIT_IMPERAL,
     * counts as non-metric.
     */
    public static boolean isMetric(int unit) {
        return unit == UNIT_METRIC;
    }

    public static boolean isMetric() {
        return getUnit() == UNIT_METRIC;
    }

    public static int getUnit() {
        return getConfig().getInt(KEY_UNIT, DFT_UNIT);
    }

    /**
     * Defaults to PHSICAL_TYPE_HEIGHT when savePhisical has never stored an in-range code.
     */
    public static int getPhsicalType() {
        return getConfig().getInt(KEY_PHSICAL_TYPE, DFT_PHSICAL_TYPE);
    }

    public static void saveUnit(int unit) {
        // Both checks read the old unit before saveUnitNoSync writes the new one. apply updates
        // the in-memory values at once, so after the write getUnit would return the new unit and
        // neither flag would be raised. Saving the unit already stored, such as 0 over 0, leaves
        // both flags as they were.
        if (!isUserInfoSyncNeeded() && unit != getUnit()) {
            saveUserInfoSyncNeeded(true);
        }
        if (!isTargetSyncNeeded() && unit != getUnit()) {
            saveTargetSyncNeeded(true);
        }
        saveUnitNoSync(unit);
    }

    /**
     * Writes the unit without touching either sync flag. The stored metric and imperial copies are
     * not converted; only the copy the getters read changes.
     */
    public static void saveUnitNoSync(int unit) {
        getConfig().edit().putInt(KEY_UNIT, unit).apply();
    }

    public static int getHeight() {
        // Picks the copy matching the stored unit. savePhisical writes both copies together, so
        // switching units needs no conversion here.
        return isMetric() ? getHeightMetric() : getHeightImperial();
    }

    public static int getWeight() {
        return isMetric() ? getWeightMetric() : getWeightImperial();
    }

    public static int getStride() {
        return isMetric() ? getStrideMetric() : getStrideImperial();
    }

    public static int getHeightMetric() {
        return getConfig().getInt(KEY_HEIGHT, SettingConfig.DFT_HEIGHT);
    }

    public static int getWeightMetric() {
        return getConfig().getInt(KEY_WEIGHT, SettingConfig.DFT_WEIGHT);
    }

    public static int getStrideMetric() {
        return getConfig().getInt(KEY_STRIDE, SettingConfig.DFT_STRIDE);
    }

    public static int getHeightImperial() {
        return getConfig().getInt(KEY_HEIGHT_IMPERIAL, SettingConfig.DFT_HEIGHT_IMPERIAL);
    }

    public static int getWeightImperial() {
        return getConfig().getInt(KEY_WEIGHT_IMPERIAL, SettingConfig.DFT_WEIGHT_IMPERIAL);
    }

    public static int getStrideImperial() {
        return getConfig().getInt(KEY_STRIDE_IMPERIAL, SettingConfig.DFT_STRIDE_IMPERIAL);
    }

    public static int getTargetType() {
        return getConfig().getInt(KEY_TARGET_TYPE, SettingConfig.DFT_TARGET_TYPE);
    }

    public static int getTargetKcal() {
        return getConfig().getInt(KEY_CALORIES, DFT_CALORIES);
    }

    public static int getTargetDistance() {
        return isMetric() ? getTargetDistanceMetric() : getTargetDistanceImperial();
    }

    public static int getTargetDistanceMetric() {
        return getConfig().getInt(KEY_DISTANCE, DFT_DISTANCE);
    }

    public static int getTargetMinute() {
        return getConfig().getInt(KEY_MINUTE, DFT_MINUTE);
    }

    public static int getTargetPace() {
        return getConfig().getInt(KEY_PACE, DFT_PACE);
    }

    public static int getTargetDistanceImperial() {
        return getConfig().getInt(KEY_DISTANCE_IMPERIAL, DFT_DISTANCE_IMPERIAL);
    }

    /**
     * Returns the value for the stored target type only. On a fresh store the type is pace (3),
     * which gives 10000; a type outside 1 to 4 gives 0.
     */
    public static int getTargetValue() {
        int value = 0;
        int targetType = getTargetType();
        switch (targetType) {
            case SettingConfig.TARGET_TYPE_CALORIES:
                value = getTargetKcal();
                break;
            case SettingConfig.TARGET_TYPE_DISTANCE:
                // Distance is the only target kept in two units, so it follows the stored unit
                // just as getTargetDistance does.
                value = isMetric() ? getTargetDistanceMetric() : getTargetDistanceImperial();
                break;
            case SettingConfig.TARGET_TYPE_PACE:
                value = getTargetPace();
                break;
            case SettingConfig.TARGET_TYPE_MINUTE:
                value = getTargetMinute();
                break;

            default:
                break;
        }
        return value;
    }

    /**
     * Builds page 1, then copies only the bike perimeter and crank from a separately built page 2;
     * the unit both pages read comes from the same store.
     */
    public static ParameterVO getPedometerParameter() {
        ParameterVO ret = getParameterPage1();
        ParameterVO page2 = getParameterPage2();
        ret.setBikePerimeter(page2.getBikePerimeter());
        ret.setBikeCrank(page2.getBikeCrank());
        return ret;
    }

    @NonNull
    public static ParameterVO getParameterPage1() {
        ParameterVO ret = new ParameterVO();
        ret.setHeight(getHeight());
        ret.setStride(getStride());
        ret.setTargetType(getTargetType());
        ret.setTargetValue(getTargetValue());
        ret.setUnit(getUnit());
        ret.setWeight(getWeight());
        ret.setAge(getAge());
        ret.setGender(getGender());
        ret.setTimeZone(getTimeZone());
        ret.setHrmInterval(getHrmInterval());
        ret.setTargetTypeOnce(getTargetTypeOnce());
        ret.setTargetValueOnce(getTargetValueOnce());
        return ret;
    }

    public static ParameterVO getParameterPage2() {
        ParameterVO ret = new ParameterVO();
        ret.setUnit(getUnit());
        ret.setBikePerimeter(getBikePerimeter());
        ret.setBikeCrank(getBikeCrank());
        return ret;
    }

    /**
     * The three values are taken in the stored unit, and the other unit's copies are derived with
     * the UnitConverter NoRound methods. For example, with the unit set to imperial a height of 70
     * goes under KEY_HEIGHT_IMPERIAL as given and its converted value under KEY_HEIGHT. Call
     * saveUnit first when the values were entered in a different unit.
     */
    public static void savePhisical(int phsicalType, int heightInt, int weightInt, int strideInt) {
        int height;
        int weight;
        int stride;
        int heightImperial;
        int weightImperail;
        int strideImperial;

        if (isMetric()) {
            height = heightInt;
            weight = weightInt;
            stride = strideInt;
            heightImperial = UnitConverter.cmToInchNoRound(heightInt);
            weightImperail = UnitConverter.kgToPoundNoRound(weightInt);
            strideImperial = UnitConverter.cmToInchNoRound(strideInt);
        } else {
            heightImperial = heightInt;
            weightImperail = weightInt;
            strideImperial = strideInt;
            height = UnitConverter.inchToCmNoRound(heightInt);
            weight = UnitConverter.poundToKgNoRound(weightInt);
            stride = UnitConverter.inchToCmNoRound(strideInt);
        }

        SharedPreferences.Editor editor = getConfig().edit();

        // Codes outside 5 to 7 are dropped, so callers may pass any difference code without
        // overwriting the stored type.
        if (PHSICAL_TYPE_HEIGHT <= phsicalType && phsicalType <= PHSICAL_TYPE_STRIDE) {
            editor.putInt(KEY_PHSICAL_TYPE, phsicalType);
        }

        // All six values go through one editor and one apply, so a reader never sees a metric copy
        // from this call beside an imperial copy from an older one.
        editor.putInt(KEY_HEIGHT, height)
                .putInt(KEY_HEIGHT_IMPERIAL, heightImperial)
                .putInt(KEY_WEIGHT, weight)
                .putInt(KEY_WEIGHT_IMPERIAL, weightImperail)
                .putInt(KEY_STRIDE, stride)
                .putInt(KEY_STRIDE_IMPERIAL, strideImperial)
                .apply();
        // Raised on every call, even when the values equal those already stored.
        if (!isUserInfoSyncNeeded()) {
            saveUserInfoSyncNeeded(true);
        }

    }

    /**
     * Stores the type and every daily target value at once. Distance is taken in the stored unit
     * and converted for the other copy as in savePhisical; pace, minutes and calories have a
     * single copy each.
     */
    public static void saveTarget(int targetType, int pace, int kcal, int minute, int distance) {
        int km;
        int mile;

        if (isMetric()) {
            km = distance;
            mile = UnitConverter.kmToMileNoRound(distance);
        } else {
            mile = distance;
            km = UnitConverter.mileToKmNoRound(distance);
        }


        getConfig().edit().putInt(KEY_TARGET_TYPE, targetType)
                .putInt(KEY_DISTANCE, km)
                .putInt(KEY_DISTANCE_IMPERIAL, mile)
                .putInt(KEY_PACE, pace)
                .putInt(KEY_MINUTE, minute)
                .putInt(KEY_CALORIES, kcal)
                .apply();

        if (!isTargetSyncNeeded()) {
            saveTargetSyncNeeded(true);
        }
    }


    public static void saveTarget(int targetType, int targetValue) {
        // Distance writes both unit copies so getTargetDistance stays correct after a later unit
        // change.
        if (targetType == SettingConfig.TARGET_TYPE_DISTANCE) {
            int km;
            int mile;
            if (isMetric()) {
                km = targetValue;
                mile = UnitConverter.kmToMileNoRound(targetValue);
            } else {
                mile = targetValue;
                km = UnitConverter.mileToKmNoRound(targetValue);
            }
            getConfig().edit().putInt(KEY_TARGET_TYPE, targetType)
                    .putInt(KEY_DISTANCE, km)
                    .putInt(KEY_DISTANCE_IMPERIAL, mile)
                    .apply();
        } else {
            // Builds the key from the type code: type 4 gives "targetValue4", which is KEY_MINUTE.
            // A type outside 1 to 4 writes a key that no getter here reads.
            String key = KEY_TARGET_VALUE + targetType;
            getConfig().edit().putInt(KEY_TARGET_TYPE, targetType)
                    .putInt(key, targetValue)
                    .apply();
        }

        if (!isTargetSyncNeeded()) {
            saveTargetSyncNeeded(true);
        }
    }


    /**
     * Page 1 is saved before page 2. Page 2 calls saveUnit again with the same unit, which then
     * finds no change and raises no flag.
     */
    public static void savePedometerParamter(ParameterVO param) {
        saveParameterPage1(param);
        saveParameterPage2(param);
    }

    public static void saveParameterPage1(ParameterVO param) {
        // Evaluated against the stored settings before anything is written, so the incoming values
        // are compared with the old ones. savePhisical keeps the result only if it lies between 5
        // and 7.
        int phsicalType = getPedometerParameter().getDifference(param);
        // Must come before the measures and targets, because savePhisical and saveTarget read
        // isMetric to decide which unit the incoming numbers are in.
        saveUnit(param.getUnit());
        savePhisical(phsicalType, param.getHeight(), param.getWeight(), param.getStride());
        saveTarget(param.getTargetType(), param.getTargetValue());
        saveAge(param.getAge());
        saveGender(param.getGender());
        saveTimeZone(param.getTimeZone());
        saveHrmInterval(param.getHrmInterval());
        // Saved last. Unlike saveTarget, this saver raises no sync flag.
        saveTargetOnce(param.getTargetTypeOnce(), param.getTargetValueOnce());

    }

    public static void saveParameterPage2(ParameterVO param) {
        saveUnit(param.getUnit());
        saveBikePerimeter(param.getBikePerimeter());
        saveBikeCrank(param.getBikeCrank());
    }


    public static int getDevice() {
        return getConfig().getInt(KEY_DEVICE, DFT_DEVICE);
    }

    public static void saveDevice(int device) {
        getConfig().edit().putInt(KEY_DEVICE, device).apply();
    }


    public enum TargetType {
        DAILY,
        ONCE
    }

    /**
     * Values returned by getFirmware199, listed from the lowest version range to the highest;
     * getFirmware199 never returns UNKNOWN.
     */
    public enum Firmware199 {
        UNKNOWN,
        NO_HRM,
        HRM,
        TIMER_HRM,
        DYNAMIC_HRM,
        UV
    }

    public static Firmware199 getFirmware199() {

        // The stored version is the empty string when none was saved.
        String version = getFirmwareVersion();
        if (L.isDebug) L.i("device firmware version=%s", version);
        Firmware199 fw = Firmware199.HRM;
        if (version != null) {
            // Versions are compared part by part, checked from the highest bound down, so the
            // first match wins. For example "3.1" sorts at or above "3" and gives DYNAMIC_HRM, and
            // "2.5" sorts above "2.4.15" and gives TIMER_HRM, but "2.4.9" sorts below it. A version
            // that matches no branch, such as an empty one or "0.9", keeps the HRM value set above.
            if (DfuAutoActivity.compareVersions(version, "4") >= 0) fw = Firmware199.UV;
            else if (DfuAutoActivity.compareVersions(version, "3") >= 0) fw = Firmware199.DYNAMIC_HRM;
            else if (DfuAutoActivity.compareVersions(version, "2.4.15") >= 0) fw = Firmware199.TIMER_HRM;
            else if (DfuAutoActivity.compareVersions(version, "2") >= 0) fw = Firmware199.HRM;
            else if (DfuAutoActivity.compareVersions(version, "1") >= 0) fw = Firmware199.NO_HRM;
        }

        return fw;
    }

    /**
     * Builds a key from the device code, the stored hardware string and only the first character
     * of the firmware version, and falls back to the map's "default" entry when the key has no
     * file. For example, hardware "A" with firmware "2.4.15" gives "<device>:A:2"; firmware "10.1"
     * also keeps only "1"; an empty firmware leaves the key ending in a colon.
     */
    public static String getDefaultFirmware() {
        String softwareVersion = getFirmwareVersion();
        // substring(0, 1) would throw on an empty string, so it runs only when a version is
        // stored.
        if (softwareVersion.length() > 0)
            softwareVersion = softwareVersion.substring(0, 1);
        String key = StringUtils.formatUS("%d:%s:%s", getDevice(), getHardwareVersion(), softwareVersion);
        String file = Constants.FIRMWARE_MAP.get(key);
        // Still null if the map has no "default" entry either.
        if (file == null) file = Constants.FIRMWARE_MAP.get("default");
        return file;
    }

    public static String getFirmwareVersion() {
        return getConfig().getString(KEY_FIRMWARE, "");
    }

    public static void saveFirmwareVersion(String firmwareVersion) {
        getConfig().edit().putString(KEY_FIRMWARE, firmwareVersion).apply();
    }

    public static String getModel() {
        return getConfig().getString(KEY_MODEL, "");
    }

    public static void saveModel(String model) {
        getConfig().edit().putString(KEY_MODEL, model).apply();
    }

    public static String getHardwareVersion() {
        return getConfig().getString(KEY_HARDWARE, "");
    }

    public static void saveHardwareVersion(String hardwareVersion) {
        getConfig().edit().putString(KEY_HARDWARE, hardwareVersion).apply();
    }

    /**
     * Each device check compares the stored code, which is DFT_DEVICE when none was saved.
     */
    public static boolean isDevice198() {
        return getDevice() == Constants.DEVICE_198;
    }

    public static boolean isDevice199() {
        return getDevice() == Constants.DEVICE_199;
    }

    public static boolean isDevice353() {
        return getDevice() == Constants.DEVICE_353;
    }

    public static String getPairedDeviceName() {
        // Defaults to null rather than an empty string, matching the address getter that
        // isBondDevice tests.
        return getConfig().getString(KEY_PAIRED_DEVICE_NAME, null);
    }

    public static void savePairedDeviceName(String pairedDeviceName) {
        getConfig().edit().putString(KEY_PAIRED_DEVICE_NAME, pairedDeviceName).apply();
    }

    public static String getPairedDeviceAddress() {
        return getConfig().getString(KEY_PAIRED_DEVICE_ADDRESS, null);
    }

    public static void savePairedDeviceAddress(String pairedDeviceAddress) {
        getConfig().edit().putString(KEY_PAIRED_DEVICE_ADDRESS, pairedDeviceAddress).apply();
    }

    /**
     * Bonding is judged by the address alone, so a stored name without an address counts as not
     * bonded. Saving a null address removes the key, because putString with null acts as remove,
     * and this then returns false.
     */
    public static boolean isBondDevice() {
        return getPairedDeviceAddress() != null;
    }

    /**
     * Same layout as the five-value saveTarget, but under the session keys. The string literals
     * below equal KEY_DISTANCE_ONCE, KEY_DISTANCE_IMPERIAL_ONCE, KEY_PACE_ONCE, KEY_MINUTE_ONCE
     * and KEY_CALORIES_ONCE, so a change to those constants must be repeated here. No sync flag is
     * raised.
     */
    public static void saveTargetOnce(int targetType, int pace, int kcal, int minute, int distance) {
        int km;
        int mile;

        if (isMetric()) {
            km = distance;
            mile = UnitConverter.kmToMileNoRound(distance);
        } else {
            mile = distance;
            km = UnitConverter.mileToKmNoRound(distance);
        }


        getConfig().edit().putInt(KEY_TARGET_TYPE_ONCE, targetType)
                .putInt("targetValueOnce2", km)
                .putInt("targetValueOnce5", mile)
                .putInt("targetValueOnce3", pace)
                .putInt("targetValueOnce4", minute)
                .putInt("targetValueOnce1", kcal)
                .apply();

    }


    public static void saveTargetOnce(int targetType, int targetValue) {
        // Distance stores both unit copies, as in saveTarget(int, int), so getTargetDistanceOnce
        // follows later unit changes.
        if (targetType == SettingConfig.TARGET_TYPE_DISTANCE) {
            int km;
            int mile;
            if (isMetric()) {
                km = targetValue;
                mile = UnitConverter.kmToMileNoRound(targetValue);
            } else {
                mile = targetValue;
                km = UnitConverter.mileToKmNoRound(targetValue);
            }
            getConfig().edit().putInt(KEY_TARGET_TYPE_ONCE, targetType)
                    .putInt(KEY_DISTANCE_ONCE, km)
                    .putInt(KEY_DISTANCE_IMPERIAL_ONCE, mile)
                    .apply();
        } else {
            // With type 1 the key is "targetValueOnce1", which is KEY_CALORIES_ONCE; the pace and
            // minute keys follow the same pattern.
            String key = KEY_TARGET_VALUE_ONCE + targetType;
            getConfig().edit().putInt(KEY_TARGET_TYPE_ONCE, targetType)
                    .putInt(key, targetValue)
                    .apply();
        }

    }

    public static int getTargetTypeOnce() {
        return getConfig().getInt(KEY_TARGET_TYPE_ONCE, SettingConfig.DFT_TARGET_TYPE_ONCE);
    }

    public static int getTargetKcalOnce() {
        return getConfig().getInt(KEY_CALORIES_ONCE, DFT_CALORIES_ONCE);
    }

    /**
     * Chooses the session distance copy matching the stored unit.
     */
    public static int getTargetDistanceOnce() {
        return isMetric() ? getTargetDistanceMetricOnce() : getTargetDistanceImperialOnce();
    }

    public static int getTargetDistanceMetricOnce() {
        return getConfig().getInt(KEY_DISTANCE_ONCE, DFT_DISTANCE_ONCE);
    }

    public static int getTargetMinuteOnce() {
        return getConfig().getInt(KEY_MINUTE_ONCE, DFT_MINUTE_ONCE);
    }

    public static int getTargetPaceOnce() {
        return getConfig().getInt(KEY_PACE_ONCE, DFT_PACE_ONCE);
    }

    public static int getTargetDistanceImperialOnce() {
        return getConfig().getInt(KEY_DISTANCE_IMPERIAL_ONCE, DFT_DISTANCE_IMPERIAL_ONCE);
    }

    /**
     * Mirrors getTargetValue for the session target. A fresh store gives pace 5000, and a type
     * outside 1 to 4 gives 0.
     */
    public static int getTargetValueOnce() {
        int value = 0;
        int targetType = getTargetTypeOnce();
        switch (targetType) {
            case SettingConfig.TARGET_TYPE_CALORIES:
                value = getTargetKcalOnce();
                break;
            case SettingConfig.TARGET_TYPE_DISTANCE:
                value = isMetric() ? getTargetDistanceMetricOnce() : getTargetDistanceImperialOnce();
                break;
            case SettingConfig.TARGET_TYPE_PACE:
                value = getTargetPaceOnce();
                break;
            case SettingConfig.TARGET_TYPE_MINUTE:
                value = getTargetMinuteOnce();
                break;

            default:
                break;
        }
        return value;
    }

}
