/*
 * Callback that receives the wheel whose user-driven scrolling has finished.
 */
package com.jaltatec.library.view.wheel;

/**
 * 用户滑动结束监听器
 */
public interface OnUserScrollListener {
    void onUserScrollingFinished(WheelView wheel);
}
