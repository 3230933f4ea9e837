/*
 * Network-loaded image view that notifies an optional listener each time a bitmap is set on it.
 */
package com.quavaren.wallaby.volley;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;

import com.android.volley.toolbox.NetworkImageView;

public class NotifyNetworkImageView extends NetworkImageView {

    public NotifyNetworkImageViewListener _listener;

    public interface NotifyNetworkImageViewListener {
        void onBitmapLoaded();
    }

    protected NotifyNetworkImageView() {
        super(null, null);
    }

    public NotifyNetworkImageView(Context context) {
        super(context, null);
    }

    public NotifyNetworkImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setNotifyNetworkImageViewListener(NotifyNetworkImageViewListener listener) {
        this._listener = listener;
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        super.setImageBitmap(bm);
        if (this._listener != null) {
            this._listener.onBitmapLoaded();
        }
    }
}
