package com.quavaren.wallaby;

import android.view.View;

/**
 * Has the same arguments as ListView item clicks: view, position and row id.
 */
public interface OnRecyclerAdapterItemClickListener {
    /**
     * Callback for when an item has been selected.
     *
     * @param view The clicked view
     * @param position The int position of the view in the adapter.
     * @param id The row id of the view in the adapter.
     */
    void onItemClick(final View view, final int position, final long id);
}
