/*
 * ItemTouchHelper callback for swipe-to-delete lists. Only left swipes are enabled, and a row must
 * travel 70% of its width to count as swiped. While it moves, a red background with a white trash
 * icon is painted in the gap opened at the row's right side. The colour, clear paint, icon and its
 * size are resolved once in the constructor and reused on every frame. Subclasses must still
 * supply the abstract callbacks, such as onMove and onSwiped.
 */
package com.quavaren.wallaby.util;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.radio.station.WAVA.FM.R;

public abstract class RecyclerItemTouchHelper extends ItemTouchHelper.Callback {

    public final int backgroundColor;
    public final Paint mClearPaint;
    /**
     * A single drawable, recoloured and re-bounded on each frame instead of allocating in the draw
     * path.
     */
    public final ColorDrawable mBackground = new ColorDrawable();
    public final Drawable deleteDrawable;
    /**
     * Zero when the icon resource could not be loaded, in which case no icon is drawn.
     */
    public final int intrinsicWidth;
    public final int intrinsicHeight;

    public RecyclerItemTouchHelper(Context context) {
        backgroundColor = ContextCompat.getColor(context, R.color.swipe_delete_red);
        mClearPaint = new Paint();
        mClearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        deleteDrawable = ContextCompat.getDrawable(context, R.drawable.trash_icon_white);
        if (deleteDrawable != null) {
            intrinsicWidth = deleteDrawable.getIntrinsicWidth();
            intrinsicHeight = deleteDrawable.getIntrinsicHeight();
        } else {
            intrinsicWidth = 0;
            intrinsicHeight = 0;
        }
    }

    @Override
    public final int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        // only allow swiping to the left
        return makeMovementFlags(0, ItemTouchHelper.LEFT);
    }

    @Override
    public final float getSwipeThreshold(RecyclerView.ViewHolder viewHolder) {
        // A fraction of the item's size: a 1000 px wide row must move 700 px before the swipe
        // counts.
        return 0.7f;
    }

    @Override
    public final void onChildDraw(Canvas c,
                            RecyclerView recyclerView,
                            RecyclerView.ViewHolder viewHolder,
                            float dX, float dY,
                            int actionState,
                            boolean isCurrentlyActive) {
        // The default drawing translates the row by dX before the background is painted.
        super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);

        View itemView = viewHolder.itemView;
        int height = itemView.getHeight();
        if (dX == 0 && !isCurrentlyActive) {
            // swipe cancelled: clear the area behind the item
            c.drawRect(itemView.getRight() + dX, itemView.getTop(), itemView.getRight(), itemView.getBottom(), mClearPaint);
            super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
            return;
        } else {

            mBackground.setColor(backgroundColor);
            // dX is negative for a left swipe. With right 1080 and dX -300, the red area spans x
            // 780 to 1080, exactly the uncovered gap.
            mBackground.setBounds(itemView.getRight() + (int) dX, itemView.getTop(), itemView.getRight(), itemView.getBottom());
            mBackground.draw(c);

            if (deleteDrawable != null) {
                // The icon is centred vertically and inset from the right edge by the same margin.
                // With height 200 and a 48 px icon, the margin is 76, so the icon spans right-124
                // to right-76 horizontally and top+76 to top+124 vertically.
                int tempMarginLocal = (height - intrinsicHeight) / 2;
                int deleteIconTop = itemView.getTop() + tempMarginLocal;
                int deleteIconLeft = itemView.getRight() - tempMarginLocal - intrinsicWidth;
                int deleteIconMarginRight = itemView.getRight() - tempMarginLocal;
                int deleteIconBottom = deleteIconTop + intrinsicHeight;

                deleteDrawable.setBounds(deleteIconLeft, deleteIconTop, deleteIconMarginRight, deleteIconBottom);
                deleteDrawable.draw(c);
            }

        }
    }
}
