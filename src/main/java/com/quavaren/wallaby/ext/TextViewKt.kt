/*
 * Caps a TextView's maxLines at the number of whole lines that fit its laid-out height minus
 * vertical padding, so no line is partly clipped. The shared AtomicReference keeps the last height
 * seen, so the line count is recomputed only when that height changes.
 */
package com.quavaren.wallaby.ext

import android.view.View
import android.widget.TextView

import java.util.concurrent.atomic.AtomicReference

class FullLinesLayoutListener(
    private val textView: TextView,
    private val lastHeight: AtomicReference<Int?>
): View.OnLayoutChangeListener {
    override fun onLayoutChange(
        v: View?,
        left: Int,
        top: Int,
        right: Int,
        bottom: Int,
        oldLeft: Int,
        oldTop: Int,
        oldRight: Int,
        oldBottom: Int
    ) {
        // Ensure no partial lines are shown because of extra padding
        val availableHeight = bottom - top - textView.paddingBottom - textView.paddingTop
        if (availableHeight != lastHeight.get()) {
            lastHeight.set(availableHeight)

            if (availableHeight > 0) {
                val fontMetrics = textView.paint?.fontMetrics
                val lineHeight = fontMetrics?.let { it.bottom - it.top } ?: 0f

                if (lineHeight > 0) {
                    // For example, 100 px of space with 18 px lines gives 5.55, which is truncated
                    // to 5; at least one line is always allowed.
                    val lines = (availableHeight / lineHeight).toInt().coerceAtLeast(1)
                    textView.maxLines = lines
                }
            }
        }
    }
}
