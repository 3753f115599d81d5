/*
 * Languages coded 0 to 2; valueToEnum indexes values(), so declaration order must match the codes.
 */
package com.jaltatec.library.ble.protocol;

public enum Language {
	EN(0), CN(1), TW(2);
	private final int mValue;

	public static Language valueToEnum(final int value) {
		return values()[value];
	}

	Language(final int value) {
		mValue = value;
	}
	public int getValue() {
		return mValue;
	}
}
