/*
 * Moves the text right to left with a linear Scroller handed to the TextView. scroll starts one
 * pass, and run polls on each animation frame until the pass finishes. It then calls the listener
 * and, while continuous scrolling is on, starts the next pass. onLayout starts a pass when none is
 * running.
 */
package com.quavaren.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.LinearInterpolator;
import android.widget.Scroller;
import android.widget.TextView;

/**
 * Text view that scrolls its text horizontally, starting again when a scroll finishes while
 * continuous scrolling is on.
 *
 */
public class ScrollingTextView extends TextView implements Runnable {

	public interface ScrollingTextViewListener {
		void onScrollFinished();
	}
	
	public final Scroller _scroller;
	public ScrollingTextViewListener _listener;
	public float _speed = 15f;
	public boolean _continuousScrolling = true;
	
	public ScrollingTextView(Context context, AttributeSet attrs) {
		super(context, attrs);

		_scroller = new Scroller(context, new LinearInterpolator());
		setScroller(_scroller);
	}
	
	@Override
	public final void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		
		if (_scroller.isFinished()) {
			scroll();
		}
	}

	@Override
	public final void run() {
		if (_scroller.isFinished()) {
			if (_listener != null) {
				_listener.onScrollFinished();
			}
			
			if (_continuousScrolling) {
				scroll();
			}
		} else {
			// Not finished yet: checks again on the next animation frame.
			postOnAnimation(this);
		}
	}
	
	public final void scroll() {
		int visibleWidth = getWidth() - getPaddingLeft() - getPaddingRight();
		int textWidth = (int) getPaint().measureText(getText().toString());
		int scrollLength = visibleWidth + textWidth;

		// the speed is the scroll duration in milliseconds per pixel
		int durationMs = (int) (_speed * scrollLength);
		// Starts with the text at the right edge and ends when it has left the left edge. Example:
		// width 300, text 200, speed 15 gives scroll X from -300 to 200 over 7500 ms.
		_scroller.startScroll(-visibleWidth, 0, scrollLength, 0, durationMs);

		// Start scrolling
		post(this);
	}
	
	public void setContinuousScrolling(boolean continuousScrolling) {
		_continuousScrolling = continuousScrolling;
	}
		
	public void setListener(ScrollingTextViewListener listener) {
		_listener = listener;
	}
	
	public void setSpeed(float speed) {
		_speed = speed;
	}
}
