/*
 * WheelView calls each method once per scroll, from doScroll and finishScrolling.
 */
package com.jaltatec.library.view.wheel;

/**
 * 滚轮滚动监听器：用户拖动、惯性滑动或带动画的 setCurrentItem 开始和结束时调用
 */
public interface OnWheelScrollListener {
    void onScrollingStarted(WheelView wheel);

    void onScrollingFinished(WheelView wheel);
}
