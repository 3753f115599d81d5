/*
 * Holds shared constants: device model names and numeric device codes, separator strings,
 * build-time flags, file names and a firmware lookup table. FIRMWARE_MAP is filled once by the
 * static block when the class loads. It maps a colon-joined key, or "default", to a firmware file
 * name.
 */
package com.jaltatec.blesports.util;

import java.util.HashMap;

public class Constants {
    public static final String MODEL_198 = "PD198N";
    public static final String MODEL_199 = "PD199N";
    public static final String MODEL_353 = "MG353N";
    public static final int DEVICE_198 = 198;
    public static final int DEVICE_199 = 199;
    public static final int DEVICE_353 = 353;
    public static final int DEVICE_199_3 = 1993;
    public static final String SETTING_FILE_NAME = "setting";
    public static final String COLON = ":";
    public static final String SEMICOLON = ";";
    public static final String SPACE = " ";
    public static final String COMMA = ",";
    public static final boolean IS_RUN_ON_PHONE = true;
    public static final boolean IS_INSERT_DEBUG_DATA = false;//向数据库插入调试数据
    public static final int SLEEP_BEGIN_HOUR = -4;

    public static final String TEMP_IMAGE_FILE = "IMG_Smart-iMovement.png";
    public static final String SYNC_SERVER_BASE = "https://www.sportsync.example/sync_web";

    public static final HashMap<String, String> FIRMWARE_MAP = new HashMap<>();

    static {
        FIRMWARE_MAP.put("default","Px199-ap-FW2.4.19-HW1.4.10-170114.hex");
        FIRMWARE_MAP.put("199:Nordic nRF51:2", "Px199-ap-FW2.4.19-HW1.4.10-170114.hex");
        FIRMWARE_MAP.put("353:2.15:3", "Mx353-ap-FW3.16-HW2.15-170409.hex");
        FIRMWARE_MAP.put("353:2.35:3", "MG353N-ap-FW3.13-HW2.35-161228.hex");
    }

    /**
     * Returns false for null and true only when the name begins with the fixed prefix; the match
     * is case-sensitive.
     */
    public static boolean isIllegalDevice(String devciceName) {
        return devciceName != null && devciceName.startsWith("ABPD199");
    }
}
