package com.quavaren.wallaby.volley;

import android.graphics.Bitmap;

import com.android.volley.toolbox.NetworkImageView;

public class NotifyNetworkImageView extends NetworkImageView {

    public NotifyNetworkImageViewListener _listener;

    public interface NotifyNetworkImageViewListener {
        void onBitmapLoaded();
    }

    protected NotifyNetworkImageView() {
        super(null, null);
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
