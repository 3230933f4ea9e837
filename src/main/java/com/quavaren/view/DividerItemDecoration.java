/*
 * Draws thin horizontal lines between the items of a RecyclerView, using a fixed vertical
 * orientation set in the constructor. getItemOffsets reserves a gap of _size pixels above every
 * item except adapter position 0. onDraw fills that gap with a rectangle in the given color,
 * shortened by the start and end margins. The one _bounds rectangle is reused for every line.
 */
package com.quavaren.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

import androidx.annotation.ColorInt;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class DividerItemDecoration extends RecyclerView.ItemDecoration {
	public final int _orientation;
	public final int _size;
	public final Paint _paint;

	public final int _startMargin;
	public final int _endMargin;
	public final Rect _bounds;

	public DividerItemDecoration(Context context, @ColorInt int color, int startMargin, int endMargin) {
		_orientation = LinearLayoutManager.VERTICAL;
		Resources resources = context.getResources();
		// About one density-independent pixel rounded to whole pixels: density 2.625 gives 3.125,
		// truncated to 3; density 0.75 gives 1.
		_size = (int) (resources.getDisplayMetrics().density + 0.5f);
		_paint = new Paint();
		_paint.setColor(color);

		_startMargin = startMargin;
		_endMargin = endMargin;
		_bounds = new Rect();
	}
	
	@Override
	public final void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
		// no divider before the first item
		if (parent.getChildAdapterPosition(view) == 0) {
			return;
		}

		if (_orientation == LinearLayoutManager.VERTICAL) {
			outRect.top = _size;
		} else {
			outRect.left = _size;
		}
	}
	
	@Override
	public final void onDraw(Canvas c, RecyclerView parent) {
		Paint paint = _paint;
		int size = _size;

		int endMargin = _endMargin;

		Rect bounds = _bounds;

		int startMargin = _startMargin;

		if (_orientation == LinearLayoutManager.VERTICAL) {
			bounds.left = parent.getPaddingLeft() + startMargin;
			bounds.right = parent.getWidth() - parent.getPaddingRight() - endMargin;
			final int childCount = parent.getChildCount();

			// Counts attached children from the second one, so no line is drawn above whichever
			// child is first on screen.
			for (int i = 1; i < childCount; i++) {
				final View child = parent.getChildAt(i);
				final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
				// The child's top already includes the decoration offset plus its top margin, so
				// subtracting the margin and then _size places the line exactly in the reserved
				// gap.
				bounds.bottom = child.getTop() - params.topMargin;
				bounds.top = bounds.bottom - size;
				c.drawRect(bounds, paint);
			}
		} else {
			bounds.top = parent.getPaddingTop() + startMargin;
			bounds.bottom = parent.getHeight() - parent.getPaddingBottom() - endMargin;
			final int childCount = parent.getChildCount();

			for (int i = 1; i < childCount; i++) {
				final View child = parent.getChildAt(i);
				final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
				bounds.right = child.getLeft() - params.leftMargin;
				bounds.left = bounds.right - size;
				c.drawRect(bounds, paint);
			}
		}
	}
}
