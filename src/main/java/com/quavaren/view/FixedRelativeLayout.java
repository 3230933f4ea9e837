/*
 * Measures like a RelativeLayout, but turns an unspecified height into an at-most height of the
 * largest size a measure spec can hold.
 */
package com.quavaren.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

public class FixedRelativeLayout extends RelativeLayout {

	/**
	 * (1 << 30) - 1 is the largest value the size bits of a MeasureSpec can store.
	 */
	public static final int AT_MOST_UNSPECIFIED = View.MeasureSpec.makeMeasureSpec((1 << 30) - 1, View.MeasureSpec.AT_MOST);

	public FixedRelativeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	@Override
	public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec)	{
		int heightMode = View.MeasureSpec.getMode(heightMeasureSpec);

		if (heightMode == View.MeasureSpec.UNSPECIFIED) {
			heightMeasureSpec = AT_MOST_UNSPECIFIED;
		}
		
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
}
