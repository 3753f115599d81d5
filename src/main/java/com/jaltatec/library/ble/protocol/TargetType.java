/*
 * Goal kinds numbered 1 to 4. valueToEnum indexes by value - 1, which relies on the declaration
 * order matching the numbers.
 */
package com.jaltatec.library.ble.protocol;

public enum TargetType {
    CALORIE(1), DISTANCE(2), STEP(3), MINUTE(4);

    private final int mValue;

    public static TargetType valueToEnum(int value) {
        TargetType[] values = TargetType.values();
        // Values outside 1-4 throw ArrayIndexOutOfBoundsException; 3 maps to values[2], which is
        // STEP.
        return values[value - 1];
    }

    TargetType(int value) {
        mValue = value;
    }

    public int getValue() {
        return mValue;
    }
}
