/*
 * Tracks whether any activity is started, through a singleton that init registers for lifecycle
 * callbacks. Each start increments mCount and marks the app foreground at once. Each stop
 * decrements mCount and, 500 ms later on the main thread, marks background only if mCount is still
 * zero. getInstance returns null until init has run.
 */
package com.jaltatec.library.utils;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.jaltatec.library.utils.zhy.L;

public class Foreground implements Application.ActivityLifecycleCallbacks {
	public static final long BACKGROUND_CHECK_DELAY_MS = 500;
	private static Foreground sInstance;
	private final Handler mMainThreadHandler = new Handler(Looper.getMainLooper());
	private int mCount;
	private boolean mIsForeground = false;

	public static void init(Application application) {
		// Only the first call creates and registers the instance, and later calls do nothing.
		if (sInstance == null) {
			sInstance = new Foreground();
			application.registerActivityLifecycleCallbacks(sInstance);
		}
	}

	public static Foreground getInstance() {
		return sInstance;
	}

	public boolean isForeground() {
		return mIsForeground;
	}
	
	public boolean isBackground() {
		return !mIsForeground;
	}

	@Override
	public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

	}

	@Override
	public void onActivityStarted(Activity activity) {
		++mCount;
		// Cancels a pending background check, so a start within 500 ms of a stop keeps the app in
		// the foreground.
		mMainThreadHandler.removeCallbacksAndMessages(null);
		if (!mIsForeground) {
			mIsForeground = true;
			if (L.isDebug) {
				L.i("enter foreground.............................");
			}
		}
	}

	@Override
	public void onActivityResumed(Activity activity) {

	}

	@Override
	public void onActivityPaused(Activity activity) {

	}

	@Override
	public void onActivityStopped(Activity activity) {
		--mCount;
		// Only one delayed check is pending at a time, because each stop replaces the previous
		// one.
		mMainThreadHandler.removeCallbacksAndMessages(null);
		mMainThreadHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (mCount == 0) {
					mIsForeground = false;
					if (L.isDebug) {
						L.i("enter background.............................");
					}
				}
			}
		}, BACKGROUND_CHECK_DELAY_MS);
	}

	@Override
	public void onActivitySaveInstanceState(Activity activity,
			Bundle outState) {

	}

	@Override
	public void onActivityDestroyed(Activity activity) {

	}
}
