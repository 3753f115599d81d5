package com.jaltatec.library.ble.protocol;

/**
 * Weather shown on the device. Each field is sent as one byte.
 */
public class WeatherData extends AData {
    public Type type;
    /** Degrees Celsius. */
    public int temperature;
    /** PM2.5 in µg/m³. */
    public int pm25;

    public enum Type {
        SUNNY(0), CLOUDY(1), OVERCAST(2), RAIN(3), SNOW(4), FOG(5);

        private final int mValue;

        Type(final int value) {
            mValue = value;
        }

        public int getValue() {
            return mValue;
        }
    }
}
