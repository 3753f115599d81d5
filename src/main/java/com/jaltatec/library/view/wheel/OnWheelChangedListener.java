/*
 * WheelView calls onChanged with the old and new index, only when they differ.
 */
package com.jaltatec.library.view.wheel;

/**
 * 滚轮当前条目改变监听器
 */
public interface OnWheelChangedListener {
    void onChanged(WheelView wheel, int oldValue, int newValue);
}
