/*
 * Stores, for each sport type, a list of grid item keys in SharedPreferences as a comma-separated
 * string, and reads each list back as an int array. getOptionKey maps a type constant to its
 * preference key. getOption(int) goes through that key to getOption(String), which parses the
 * stored string, or returns the item_filter resource array when nothing is stored. setOption
 * writes the same string form back. When the stored version is below CURR_VERSION, checkOption
 * removes all four stored lists so that the next reads return the resource defaults. The
 * preferences object is fetched from the application on first use and cached in a static field.
 */
package com.jaltatec.blesports.gps.track;

import android.content.SharedPreferences;
import android.util.Log;

import com.jaltatec.blesports.BleSportsApplication;
import com.jaltatec.blesports.R;

/**
 * 管理运动数据的过滤选择配置.
 */
public class TrackConfig {
	public static final String COMMA = ",";
	private static final String TAG = "TrackConfig";

	/** 配置文件的各个配置项的key值. */
	public static final String KEY_RUNNING_OPTION = "runningOption";
	public static final String KEY_HIKING_OPTION = "hikingOption";
	public static final String KEY_CYCLING_OPTION = "cyclingOption";
	public static final String KEY_SWIMMING_OPTION = "swimmingOption";
	public static final String KEY_VERSION = "optionVersion";

	/** 定义各类运动类型，值必须是小于 TYPE_THRESHOLD 的. */
	public static final int TYPE_RUNNING = 0;
	public static final int TYPE_HIKING = 1;
	public static final int TYPE_CYCLING = 2;
	public static final int TYPE_SWIMMING = 3;
	
	/** 划分各类运动类型的界限. */
	public static final int TYPE_THRESHOLD = 100;
	
	/** 三项运动的类型. */
	public static final int TYPE_TRIATHLON = 4;
	
	// 当前的配置文件版本号
	private static final int CURR_VERSION = 1;
	/** 配置文件. */
	private static SharedPreferences config;

	/**
	 * 返回配置文件.
	 */
	private static SharedPreferences getConfig() {
		// Fetched once, then reused by every later read and write in this class.
		if (config == null) {
			config = BleSportsApplication.getConfig();
		}
		return config;
	}

	/**
	 * Any type without a case, TYPE_TRIATHLON included, gets an empty key, and getOption looks
	 * that key up like any other.
	 */
	public static String getOptionKey(int type) {
		String ret = "";
		switch (type) {
		case TYPE_CYCLING:
			ret = KEY_CYCLING_OPTION;
			break;
		case TYPE_HIKING:
			ret = KEY_HIKING_OPTION;
			break;
		case TYPE_RUNNING:
			ret = KEY_RUNNING_OPTION;
			break;
		case TYPE_SWIMMING:
			ret = KEY_SWIMMING_OPTION;
			break;
		default:
			break;
		}
		return ret;
	}

	/**
	 * getOption from prekey name.
	 * 
	 * @return int[]
	 */
	public static int[] getOption(String key) {
		// A null default tells "never stored" apart from a stored empty string, so only a missing
		// key falls back to the resource array.
		String str = getConfig().getString(key, null);
		int[] ret;
		if (str == null) {
			ret = BleSportsApplication.getInstance().getResources()
					.getIntArray(R.array.item_filter);
		} else {
			// str cannot be null here.
			if (str.equals("")) {
				// An empty string is what setOption writes for a null or empty array, so the user
				// chose no items; the grid then shows nothing rather than the defaults.
				ret = new int[0];
			} else {
				// setOption leaves a trailing comma, and String.split drops trailing empty
				// strings: "3,1,5," splits into ["3","1","5"], length 3. A piece that is not a
				// decimal integer makes parseInt throw NumberFormatException.
				String[] strArray = str.split(COMMA);
				ret = new int[strArray.length];
				Log.d(TAG, "getOption: str=" + str + ", array length="
						+ strArray.length);
				for (int i = 0; i < strArray.length; i++) {
					ret[i] = Integer.parseInt(strArray[i]);
				}
			}
		}
		return ret;
	}

	/**
	 * getOption with specific sport type.
	 */
	public static int[] getOption(int type) {
		return getOption(getOptionKey(type));
	}

	public static int[] getRunningOption() {
		return getOption(KEY_RUNNING_OPTION);
	}

	public static int[] getHikingOption() {
		return getOption(KEY_HIKING_OPTION);
	}

	public static int[] getRidingOption() {
		return getOption(KEY_CYCLING_OPTION);
	}

	public static void setOption(String key, int[] filterIndexs) {
		StringBuilder sb = new StringBuilder();
		// A null array writes the same empty string as an empty array.
		for (int i = 0; filterIndexs != null && i < filterIndexs.length; i++) {
			sb.append(filterIndexs[i]);
			sb.append(COMMA);
		}
		// apply() updates the in-memory preferences at once and writes to disk in the background,
		// so a getOption right after this sees the new value.
		getConfig().edit().putString(key, sb.toString()).apply();
	}

	public static void setRunningOption(int[] filterIndexs) {
		setOption(KEY_RUNNING_OPTION, filterIndexs);
	}

	public static void setHikingOption(int[] filterIndexs) {
		setOption(KEY_HIKING_OPTION, filterIndexs);
	}

	public static void setRidingOption(int[] filterIndexs) {
		setOption(KEY_CYCLING_OPTION, filterIndexs);
	}

	public static int getVersion() {
		// Returns 0 when no version was ever written, so on a fresh install checkOption sees 1 > 0
		// and resets.
		return getConfig().getInt(KEY_VERSION, 0);
	}

	public static void checkOption() {
		if (CURR_VERSION > getVersion()) {
			// Removing the keys and writing the new version go into one edit. After it, every
			// getOption falls back to the resource default.
			getConfig().edit().remove(KEY_HIKING_OPTION)
					.remove(KEY_RUNNING_OPTION).remove(KEY_CYCLING_OPTION)
					.remove(KEY_SWIMMING_OPTION)
					.putInt(KEY_VERSION, CURR_VERSION).apply();
		}
	}

	public static String getTypeDesc(int type) {
		// An int always formats as a decimal string, so this path never throws
		// NumberFormatException.
		return getTypeDesc("" + type);
	}

	/**
	 * type must be a decimal integer, or parseInt throws NumberFormatException. Only types 0 to 2
	 * have a description string here; other types get an empty string.
	 */
	public static String getTypeDesc(String type) {
		int tp = Integer.parseInt(type);
		int resId = 0;
		switch (tp) {
		case TYPE_RUNNING:
			resId = R.string.running;
			break;
		case TYPE_HIKING:
			resId = R.string.hiking;
			break;
		case TYPE_CYCLING:
			resId = R.string.riding;
			break;
		default:
			break;
		}
		if (resId == 0) {
			return "";
		}
		return BleSportsApplication.getInstance().getResources()
				.getString(resId);
	}
}
