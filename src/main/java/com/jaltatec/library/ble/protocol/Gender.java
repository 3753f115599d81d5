/*
 * Two genders coded 0 and 1; valueToGender indexes values(), so any other code throws.
 */
package com.jaltatec.library.ble.protocol;

public enum Gender {
    MALE(0), FEMALE(1);

    public static Gender valueToGender(final int value) {
        return values()[value];
    }
    private final int mValue;

    Gender(final int value) {
        mValue = value;
    }

    public int getValue() {
        return mValue;
    }
}
