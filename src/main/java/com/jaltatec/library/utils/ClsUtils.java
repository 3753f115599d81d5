package com.jaltatec.library.utils;

/**
 * Reflection helper.
 */
public class ClsUtils {

	private ClsUtils() {
	}

	/**
	 * @param className fully qualified class name
	 * @return the loaded class
	 */
	public static Class<?> creatClassObject(String className) throws ClassNotFoundException {
		return Class.forName(className);
	}
}
