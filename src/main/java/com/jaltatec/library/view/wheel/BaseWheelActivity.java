/*
 * Abstract Activity that sets up wheel pickers supplied by a subclass through getWheel,
 * getWheelCount and getContent, and converts between their string entries and int or double
 * values. initWheel gives each wheel its string adapter, visible count, cycling and interpolator,
 * and registers this activity as its change, scroll and user-scroll listener; showWheel and
 * reloadWheel both go through it. Setters find a value's position in a wheel's content array and
 * move the wheel there, either at once or after a delay. The listener callbacks are empty hooks
 * for subclasses.
 */
package com.jaltatec.library.view.wheel;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.animation.AnticipateOvershootInterpolator;

/**
 * 基于Wheel的Activity基类，针对使用Wheel的场景做了简单封装
 */
public abstract class BaseWheelActivity extends Activity implements OnWheelScrollListener, OnWheelChangedListener, OnUserScrollListener {

	/**
	 * 默认情况下显示的WheelView条目数
	 */
	private static final int VISIBLE_ITEMS = 7;
	private static final String TAG = "BaseWheelActivity";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	/**
	 * Passing 0 for both arguments is MeasureSpec.UNSPECIFIED with size 0, so each wheel measures
	 * at its own preferred size.
	 */
	protected void measureWheelHeight() {
		for (int i = 0; i < getWheelCount(); i++) {
			getWheel(i).measure(0, 0);
		}
	}

	@Override
	public void onUserScrollingFinished(WheelView wheel) {

	}

	@Override
	public void onScrollingStarted(WheelView wheel) {

	}

	@Override
	public void onScrollingFinished(WheelView wheel) {

	}

	@Override
	public void onChanged(WheelView wheel, int oldValue, int newValue) {

	}

	protected abstract WheelView getWheel(int index);

	/**
	 * WheelView当前选中的值
	 */
	protected String getStringValue(int index) {
		return getWheel(index).getCurrentItemValue();
	}

	protected abstract String getStringValue();

	/**
	 * 上下WheelView数据滚动后，获取的值
	 */
	protected int getIntValue() {
		// Throws NumberFormatException if the selected entry is not an integer string, for example
		// "1.5".
		return Integer.parseInt(getStringValue());
	}

	/**
	 * 设置WheelView的值
	 */
	protected void setIntValue(int value) {
		setStringValue(String.valueOf(value));
	}

	/**
	 * 上下WheelView数据滚动后，获取的值
	 */
	protected double getDoubleValue() {
		return Double.parseDouble(getStringValue());
	}

	/**
	 * 设置WheelView的值
	 */
	protected void setDoubleValue(double value) {
		// String.valueOf(2.0) yields "2.0", so a match needs that exact entry in the content
		// array; an entry of "2" would not match.
		setStringValue(String.valueOf(value));
	}

	/**
	 * Exact string match by linear search; returns the first matching position, or -1 when no
	 * entry matches. value must be non-null because equals is called on it.
	 */
	private int getValueIndexOfContent(String value, int i) {
		String[] contents = getContent(i);
		for (int j = 0; j < contents.length; j++) {
			if (value.equals(contents[j])) {
				return j;
			}
		}
		return -1;
	}

	protected abstract void setStringValue(String value);

	protected void setStringValue(final String value, int i) {
		final int indexOfContent = getValueIndexOfContent(value, i);
		getWheel(i).setCurrentItem(indexOfContent, isAnimated(), false);
	}

	protected abstract int getWheelCount();

	/**
	 * WheelView内容的动画，是否采用动画滑动到当前选择的值
	 */
	protected void setStringValue(final String value, int i, boolean animation) {
		// The index is looked up now, so the delayed move uses the content as it was at call time.
		final int indexOfContent = getValueIndexOfContent(value, i);
		final int wheelIndex = i;
		if (animation) {
			// The Handler binds to the calling thread's Looper, so this must be called on a thread
			// that has one, normally the UI thread.
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					getWheel(wheelIndex).setCurrentItem(indexOfContent, true);
				}
			}, getAnimateDelayMills());
		} else {
			getWheel(i).setCurrentItem(indexOfContent);
		}
	}

	protected int getWheelIndex(WheelView wheel) {
		for (int i = 0; i < getWheelCount(); i++) {
			// Relies on WheelView.equals; returns -1 for a wheel that is not one of this
			// activity's wheels.
			if (getWheel(i).equals(wheel)) {
				return i;
			}
		}
		return -1;
	}

	protected abstract String[] getContent(int i);

	protected int getAnimateDelayMills() {
		return 250;
	}

	protected void setIntValue(int value, int i) {
		setStringValue(String.valueOf(value), i);
	}

	protected void setIntValue(int value, int i, boolean animation) {
		setStringValue(String.valueOf(value), i, animation);
	}

	protected void setDoubleValue(double value, int i) {
		setStringValue(String.valueOf(value), i);
	}

	protected void setDoubleValue(double value, int i, boolean animation) {
		setStringValue(String.valueOf(value), i, animation);
	}

	protected boolean isCyclic() {
		return true;
	}

	protected boolean isAnimated() {
		return true;
	}

	protected int getVisibleItems() {
		return VISIBLE_ITEMS;
	}

	private void initWheel(int i) {
		WheelView wheel = getWheel(i);
		String[] contents = getContent(i);
		wheel.setVisibleItems(getVisibleItems());// 显示条目数
		wheel.setCyclic(isCyclic());// 是否循环滚动
		wheel.setInterpolator(new AnticipateOvershootInterpolator());
		setWheelAdapter(wheel, contents);// 设置显示数据
		// 先移除再绑定监听器，避免重复注册
		wheel.removeScrollingListener(this);
		wheel.removeChangingListener(this);
		wheel.removeUserScrollingListener(this);
		wheel.addChangingListener(this);
		wheel.addScrollingListener(this);
		wheel.addUserScrollingListener(this);
	}

	/**
	 * Reapplies all settings and the adapter, then clamps the selection into the new range; for
	 * example, with 5 items and current item 7 the wheel moves to 4.
	 */
	protected void reloadWheel(int i) {
		initWheel(i);
		WheelView wheelView = getWheel(i);
		int currentItem = wheelView.getCurrentItem();
		int itemsCount = wheelView.getAdapter().getItemsCount();
		if (currentItem < 0) {
			wheelView.setCurrentItem(0, false, false);
		} else if (currentItem >= itemsCount) {
			wheelView.setCurrentItem(itemsCount - 1, false, false);
		}
	}

	/**
	 * Reloads only the wheels after i; with 3 wheels and i = 0, wheels 1 and 2 are reloaded, and
	 * wheel 0 is left as it is.
	 */
	protected void reloadSucceedWheel(int i) {
		for (int j = i + 1; j < getWheelCount(); j++) {
			reloadWheel(j);
		}
	}

	/**
	 * 刷新WheelView的Adapter数据
	 */
	protected void setContent(String[] contents, int wheelIndex) {
		WheelView wheel = getWheel(wheelIndex);
		setWheelAdapter(wheel, contents);
	}

	private void setWheelAdapter(WheelView wheel, String[] strContents) {
		wheel.setAdapter(new StringWheelAdapter(strContents));
	}

	/**
	 * 显示指定的Wheel，其余的Wheel隐藏
	 */
	protected void showWheel(int... indexes) {
		for (int j = 0; j < getWheelCount(); j++) {
			if (isShownWheel(indexes, j)) {
				initWheel(j);
				showWheelOfIndex(j);
			} else {
				hideWheelOfIndex(j);
			}
		}
	}

	private void hideWheelOfIndex(int j) {
		hide(getWheel(j));
	}

	private void showWheelOfIndex(int j) {
		show(getWheel(j));
	}

	private boolean isShownWheel(int[] indexes, int index) {
		for (int k : indexes) {
			if (k == index) {
				return true;
			}
		}
		return false;
	}

	private void show(WheelView wheel) {
		wheel.setVisibility(View.VISIBLE);
	}

	private void hide(WheelView wheel) {
		wheel.setVisibility(View.GONE);
	}

	/**
	 * WheelView获取值
	 */
	protected int getIntValue(int i) {
		return Integer.parseInt(getStringValue(i));
	}

	protected double getDoubleValue(int i) {
		return Double.parseDouble(getStringValue(i));
	}

	/**
	 * WheelView后面的标签
	 */
	protected void setLabel(String valueLabel, int i) {
		getWheel(i).setLabel(valueLabel);
	}

	/**
	 * valueLabelRes is a string resource id, resolved through getString.
	 */
	protected void setLabel(int valueLabelRes, int i) {
		getWheel(i).setLabel(getString(valueLabelRes));
	}
}
