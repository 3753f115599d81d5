/*
 * Base for the protocol data objects: toString renders any instance as pretty-printed JSON through
 * fastjson, with dates as yyyy-MM-dd HH:mm:ss, and the MASK constants give one bit per weekday,
 * from Sunday at bit0.
 */
package com.jaltatec.library.ble.protocol;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;

public abstract class AData {
    /** bit0 */
    public static final int MASK_SUNDAY = 1;
    /** bit1 */
    public static final int MASK_MONDAY = 2;
    /** bit2 */
    public static final int MASK_TUESDAY = 4;
    /** bit3 */
    public static final int MASK_WEDNESDAY = 8;
    /** bit4 */
    public static final int MASK_THURSDAY = 16;
    /** bit5 */
    public static final int MASK_FRIDAY = 32;
    /** bit6 */
    public static final int MASK_SATURDAY = 64;

    @Override
    public String toString() {
        return JSON.toJSONStringWithDateFormat(this, "yyyy-MM-dd HH:mm:ss",
                SerializerFeature.PrettyFormat);
    }

}
