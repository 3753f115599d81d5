/*
 * Draws a vertical picker and turns touch into changes of the current item. Touch goes through a
 * GestureDetector: drags call doScroll directly, while flings and snaps run a Scroller whose
 * positions the animation runnable feeds to doScroll every 16 ms on the main looper. doScroll
 * keeps scrollingOffset under one row height by moving currentItem as whole rows pass. When
 * movement stops, justify snaps to the nearest item and finishScrolling tells the listeners. The
 * flags scrollingPerformed, userScrolling, justifying and notifyChanging, together with
 * targetItem, carry the state of one scroll between these steps.
 */
package com.jaltatec.library.view.wheel;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Interpolator;
import android.widget.Scroller;

import java.util.ArrayList;
import java.util.List;

/**
 * 滚轮选择器：adapter 的条目上下排列，当前条目在中间一行（标签跟在它后面）。拖动或快速滑动可以滚动，
 * 停下后对齐到最近的条目；循环滚轮从最后一个条目接回第一个。
 * <p>
 * Listeners: changing listeners hear each change of the current item; scrolling listeners hear the
 * start and end of a scroll (touch, fling or an animated setCurrentItem); user scrolling listeners
 * hear the end of a scroll the user made by touch.
 */
public class WheelView extends View {

	/**
	 * Length in ms of a snap or an animated setCurrentItem; a fling's length comes from the
	 * Scroller.
	 */
	private static final int SCROLL_DURATION = 400;
	private static final int FRAME_MILLIS = 16;

	private StringWheelAdapter adapter;
	private int currentItem;
	/**
	 * Sets the measured height in rows; onDraw also draws one partial row above and one below.
	 */
	private int visibleItems = 5;
	private boolean cyclic;
	private String label;
	private Interpolator interpolator;

	private final Paint itemPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint currentPaint;
	private final Paint labelPaint;
	/**
	 * Row height is twice the text size: 20sp at a font scale of 2 gives 40 px text and 80 px
	 * rows.
	 */
	private final int itemHeight;
	/**
	 * Half the text size, used for the side margins and the gap before the label.
	 */
	private final int padding;

	/** How far (px) the items are moved down from their rest place; within ±itemHeight. */
	private int scrollingOffset;
	/**
	 * Set by the first doScroll of a scroll and cleared by finishScrolling, so start and finish
	 * are each reported once.
	 */
	private boolean scrollingPerformed;
	/**
	 * Set on touch down; decides whether finishScrolling also tells the user scrolling listeners.
	 */
	private boolean userScrolling;
	/**
	 * Set while justify's snap runs, so the snap ends the scroll instead of snapping again.
	 */
	private boolean justifying;
	/**
	 * Whether item changes in the current scroll reach the changing listeners; an animated
	 * setCurrentItem may clear it, and finishScrolling sets it again.
	 */
	private boolean notifyChanging = true;
	/** The item an animated setCurrentItem ends on, or -1. */
	private int targetItem = -1;

	private final GestureDetector gestureDetector;
	private Scroller scroller;
	/**
	 * The Scroller's last y, so that doScroll gets only the step since the previous frame.
	 */
	private int lastScrollY;
	private final Handler handler = new Handler(Looper.getMainLooper());

	private final List<OnWheelChangedListener> changingListeners = new ArrayList<>();
	private final List<OnWheelScrollListener> scrollingListeners = new ArrayList<>();
	private final List<OnUserScrollListener> userScrollingListeners = new ArrayList<>();

	public WheelView(Context context) {
		this(context, null);
	}

	public WheelView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// 20sp in pixels, which follows the user's font scale.
		float textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 20, getResources().getDisplayMetrics());
		itemPaint.setTextSize(textSize);
		itemPaint.setTextAlign(Paint.Align.CENTER);
		itemPaint.setColor(Color.GRAY);
		// Copies of itemPaint keep its size and centring, and change only colour, weight,
		// alignment and size.
		currentPaint = new Paint(itemPaint);
		currentPaint.setColor(Color.BLACK);
		currentPaint.setTypeface(Typeface.DEFAULT_BOLD);
		labelPaint = new Paint(currentPaint);
		labelPaint.setTextAlign(Paint.Align.LEFT);
		labelPaint.setTextSize(textSize * 0.7f);
		itemHeight = (int) (textSize * 2);
		padding = (int) (textSize / 2);
		scroller = new Scroller(context);
		gestureDetector = new GestureDetector(context, gestureListener);
		gestureDetector.setIsLongpressEnabled(false);
	}

	public StringWheelAdapter getAdapter() {
		return adapter;
	}

	/** The current item stays, cut to the last item when the new list is shorter. */
	public void setAdapter(StringWheelAdapter adapter) {
		this.adapter = adapter;
		// Example: item 7 with a new 5-item list becomes 4, and an empty list gives 0.
		if (currentItem >= getItemsCount()) {
			currentItem = Math.max(0, getItemsCount() - 1);
		}
		// Width depends on the item texts, so the view is measured again.
		requestLayout();
		invalidate();
	}

	private int getItemsCount() {
		return adapter == null ? 0 : adapter.getItemsCount();
	}

	public int getCurrentItem() {
		return currentItem;
	}

	/** The text of the current item, or null when there is none. */
	public String getCurrentItemValue() {
		return adapter == null ? null : adapter.getItem(currentItem);
	}

	public void setCurrentItem(int index) {
		setCurrentItem(index, false);
	}

	public void setCurrentItem(int index, boolean animated) {
		setCurrentItem(index, animated, true);
	}

	/**
	 * An index outside the items leaves the wheel as it is. Animated, the wheel scrolls to the item
	 * (scrolling listeners hear it). notifyChanged false keeps the changing listeners out of it.
	 */
	public void setCurrentItem(int index, boolean animated, boolean notifyChanged) {
		// A non-zero offset lets a call for the current index still settle the wheel onto it.
		if (index < 0 || index >= getItemsCount() || (index == currentItem && scrollingOffset == 0)) {
			return;
		}
		// Ends any fling or snap in progress, which also drops a pending targetItem.
		stopAnimation();
		userScrolling = false;
		if (animated) {
			notifyChanging = notifyChanged;
			targetItem = index;
			// Positive distance moves rows down towards lower indexes: from item 5 to item 2, with
			// 80 px rows and no offset, the wheel scrolls 240 px.
			startScroll((currentItem - index) * itemHeight - scrollingOffset, interpolator);
		} else {
			// Clears a half-done scroll without telling the scrolling listeners.
			scrollingPerformed = false;
			justifying = false;
			scrollingOffset = 0;
			setItem(index, notifyChanged);
			invalidate();
		}
	}

	private void setItem(int index, boolean notify) {
		int old = currentItem;
		currentItem = index;
		// Listeners hear only a real change, and the loop runs over a copy so that a listener may
		// remove itself.
		if (notify && old != index) {
			for (OnWheelChangedListener l : new ArrayList<>(changingListeners)) {
				l.onChanged(this, old, index);
			}
		}
	}

	public void setCyclic(boolean cyclic) {
		this.cyclic = cyclic;
		invalidate();
	}

	/** Used by the animated setCurrentItem. */
	public void setInterpolator(Interpolator interpolator) {
		this.interpolator = interpolator;
	}

	public void setLabel(String label) {
		this.label = label;
		requestLayout();
		invalidate();
	}

	public void setVisibleItems(int count) {
		visibleItems = count;
		requestLayout();
		invalidate();
	}

	public void addChangingListener(OnWheelChangedListener listener) {
		changingListeners.add(listener);
	}

	public void removeChangingListener(OnWheelChangedListener listener) {
		changingListeners.remove(listener);
	}

	public void addScrollingListener(OnWheelScrollListener listener) {
		scrollingListeners.add(listener);
	}

	public void removeScrollingListener(OnWheelScrollListener listener) {
		scrollingListeners.remove(listener);
	}

	public void addUserScrollingListener(OnUserScrollListener listener) {
		userScrollingListeners.add(listener);
	}

	public void removeUserScrollingListener(OnUserScrollListener listener) {
		userScrollingListeners.remove(listener);
	}

	// ------------------------------ scrolling ------------------------------

	private final GestureDetector.SimpleOnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener() {
		@Override
		public boolean onDown(MotionEvent e) {
			// A touch stops any animation and makes this scroll the user's; returning true lets
			// the detector report scrolls and flings.
			stopAnimation();
			userScrolling = true;
			notifyChanging = true;
			return true;
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			// distanceY is the old y minus the new y, so dragging the finger down gives a positive
			// delta and moves the rows down.
			doScroll((int) -distanceY);
			return true;
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			lastScrollY = 0;
			scroller = new Scroller(getContext());
			// The y range is effectively unbounded, so only velocity decides how far the fling
			// goes; the runnable snaps after it stops.
			scroller.fling(0, 0, 0, (int) velocityY, 0, 0, -Integer.MAX_VALUE / 2, Integer.MAX_VALUE / 2);
			handler.postDelayed(animation, FRAME_MILLIS);
			return true;
		}
	};

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Consumes touches on an empty wheel without scrolling.
		if (getItemsCount() == 0) {
			return true;
		}
		int action = event.getActionMasked();
		// An up that ends a fling is taken by the detector and snaps later from the runnable; any
		// other up or cancel snaps now.
		if (!gestureDetector.onTouchEvent(event) && (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL)) {
			justify();
		}
		return true;
	}

	/** Moves the items by delta px (down when positive), passing items as it goes. */
	private void doScroll(int delta) {
		int count = getItemsCount();
		if (count == 0) {
			return;
		}
		if (!scrollingPerformed) {
			scrollingPerformed = true;
			for (OnWheelScrollListener l : new ArrayList<>(scrollingListeners)) {
				l.onScrollingStarted(this);
			}
		}
		scrollingOffset += delta;
		// Whole rows passed, truncated towards zero: an offset of 170 with 80 px rows passes 2
		// rows and leaves 10.
		int passed = scrollingOffset / itemHeight;
		int pos = currentItem - passed;
		if (cyclic) {
			// Wraps in both directions: with 5 items, pos -1 becomes 4.
			pos = (pos % count + count) % count;
		} else {
			pos = Math.max(0, Math.min(count - 1, pos));
		}
		setItem(pos, notifyChanging);
		scrollingOffset -= passed * itemHeight;
		// At the first item the rows can go no further down, and at the last item no further up,
		// so the overshoot is dropped.
		if (!cyclic && (pos == 0 && scrollingOffset > 0 || pos == count - 1 && scrollingOffset < 0)) {
			scrollingOffset = 0;
		}
		invalidate();
	}

	/** Settles on the item nearest the middle row. */
	private void justify() {
		justifying = true;
		// With 80 px rows, an offset of 30 moves back 30 to the same item, while 50 moves on by
		// 30, which doScroll turns into the previous item.
		int delta = -scrollingOffset;
		if (Math.abs(scrollingOffset) > itemHeight / 2) {
			delta = scrollingOffset > 0 ? itemHeight - scrollingOffset : -itemHeight - scrollingOffset;
		}
		if (delta == 0) {
			finishScrolling();
		} else {
			// Snaps use the Scroller's default interpolator.
			startScroll(delta, null);
		}
	}

	private void startScroll(int distance, Interpolator interpolator) {
		lastScrollY = 0;
		// A new Scroller each time, because its interpolator can be set only when it is
		// constructed.
		scroller = new Scroller(getContext(), interpolator);
		scroller.startScroll(0, 0, 0, distance, SCROLL_DURATION);
		handler.postDelayed(animation, FRAME_MILLIS);
	}

	private void stopAnimation() {
		handler.removeCallbacks(animation);
		scroller.forceFinished(true);
		targetItem = -1;
	}

	private final Runnable animation = new Runnable() {
		@Override
		public void run() {
			// Advances the Scroller to the present time before its position is read.
			scroller.computeScrollOffset();
			int y = scroller.getCurrY();
			int delta = y - lastScrollY;
			lastScrollY = y;
			if (delta != 0) {
				doScroll(delta);
			}
			// Keeps stepping until the Scroller ends. Then an animated setCurrentItem lands on its
			// target, a finished snap ends the scroll, and a finished fling or drag animation
			// snaps.
			if (!scroller.isFinished()) {
				handler.postDelayed(this, FRAME_MILLIS);
			} else if (targetItem >= 0) {
				// the ends of a non-cyclic list can hold back part of the way; land on the target
				scrollingOffset = 0;
				setItem(targetItem, notifyChanging);
				targetItem = -1;
				finishScrolling();
			} else if (justifying) {
				finishScrolling();
			} else {
				justify();
			}
		}
	};

	private void finishScrolling() {
		justifying = false;
		// Flags are reset before the listeners run, so a listener that starts a new scroll sees
		// fresh state.
		boolean byUser = userScrolling;
		userScrolling = false;
		notifyChanging = true;
		invalidate();
		// A scroll that never moved was never started, so the listeners hear nothing.
		if (!scrollingPerformed) {
			return;
		}
		scrollingPerformed = false;
		for (OnWheelScrollListener l : new ArrayList<>(scrollingListeners)) {
			l.onScrollingFinished(this);
		}
		if (byUser) {
			for (OnUserScrollListener l : new ArrayList<>(userScrollingListeners)) {
				l.onUserScrollingFinished(this);
			}
		}
	}

	// ------------------------------ layout and drawing ------------------------------

	private float getMaxItemWidth() {
		float max = 0;
		for (int i = 0; i < getItemsCount(); i++) {
			// Measured with the bold paint, so the widest item still fits when it is current.
			max = Math.max(max, currentPaint.measureText(adapter.getItem(i)));
		}
		return max;
	}

	private float getLabelWidth() {
		// The label's width plus the gap in front of it.
		return label == null ? 0 : padding + labelPaint.measureText(label);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Example: the widest item is 60 px, there is no label and the padding is 20, which gives
		// 100 px.
		int width = (int) (getMaxItemWidth() + getLabelWidth()) + 2 * padding;
		// resolveSize keeps the wanted size unless the parent's spec caps it or fixes it.
		setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(itemHeight * visibleItems, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int count = getItemsCount();
		// Items are centred in the space to the left of the label.
		float x = (getWidth() - getLabelWidth()) / 2f;
		int centerY = getHeight() / 2;
		// Offset from a row's centre to the text baseline, so the text sits vertically centred in
		// the row.
		float baseline = -(currentPaint.ascent() + currentPaint.descent()) / 2;
		// Two lines frame the middle row as the selection.
		canvas.drawLine(0, centerY - itemHeight / 2, getWidth(), centerY - itemHeight / 2, itemPaint);
		canvas.drawLine(0, centerY + itemHeight / 2, getWidth(), centerY + itemHeight / 2, itemPaint);
		// One extra row on each side draws items as they scroll in: 5 visible items draw rows -3
		// to 3.
		int half = visibleItems / 2 + 1;
		for (int i = -half; i <= half && count > 0; i++) {
			int index = currentItem + i;
			if (cyclic) {
				index = (index % count + count) % count;
			}
			// Without cyclic, indexes past either end give null and are skipped.
			String text = adapter.getItem(index);
			if (text != null) {
				// scrollingOffset shifts every row together, and only row 0 uses the current
				// paint.
				canvas.drawText(text, x, centerY + i * itemHeight + scrollingOffset + baseline, i == 0 ? currentPaint : itemPaint);
			}
		}
		if (label != null) {
			// The label starts padding px to the right of the widest item's right edge.
			canvas.drawText(label, x + getMaxItemWidth() / 2 + padding, centerY + baseline, labelPaint);
		}
	}
}
