/*
 * Chooses the int-array resource that supplies the title bar's drop-down entries. The choice
 * depends on the stored device model, and for model 199 also on its stored firmware variant.
 */
package com.jaltatec.blesports;

import android.content.Context;
import android.content.res.Resources;

import com.jaltatec.blesports.setting.SettingConfig;
import com.jaltatec.blesports.util.Constants;

public class TitleBarUtil {
    /**
     * 根据设备型号和固件版本返回标题栏下拉菜单要显示的项
     */
    public static int[] getSpinnerFilter(Context context){
        Resources resources = context.getResources();
        int[] filters = null;
        // Any device value other than the three listed leaves filters null, so callers get null
        // rather than an empty array.
        switch (SettingConfig.getDevice()) {
            case Constants.DEVICE_198:
                filters = resources.getIntArray(R.array.dropdown_filter_198);
                break;
            case Constants.DEVICE_199:
                SettingConfig.Firmware199 firmware199 = SettingConfig.getFirmware199();
                filters = getFilter199(firmware199, resources);
                break;
            case Constants.DEVICE_353:
                filters = resources.getIntArray(R.array.dropdown_filter_353);
                break;
            default:
        }
        return filters;
    }

    /**
     * Switching on a null firmware value throws NullPointerException before any case is tested.
     */
    private static int[] getFilter199(SettingConfig.Firmware199 firmware199, Resources resources) {
        int[] filters;
        switch (firmware199) {
            case NO_HRM:
                // The 199 variant without heart rate reuses the model 198 entries.
                filters = resources.getIntArray(R.array.dropdown_filter_198);
                break;
            case HRM:
                filters = resources.getIntArray(R.array.dropdown_filter_199_hrm);
                break;
            case TIMER_HRM:
                filters = resources.getIntArray(R.array.dropdown_filter_199_hrm_timer);
                break;
            case DYNAMIC_HRM:
                filters = resources.getIntArray(R.array.dropdown_filter_199_hrm_dynamic);
                break;
            case UV:
                filters = resources.getIntArray(R.array.dropdown_filter_199_uv);
                break;
            default:
                // An enum value with no case here throws, while the outer method returns null for
                // an unknown device.
                throw new IllegalStateException("device 199 firmware version is wrong");
        }
        return filters;
    }
}
