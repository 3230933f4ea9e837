package com.quavaren.view;

import android.view.MotionEvent;
import android.view.View;

public final class YTPlayerViewLambda0 implements View.OnTouchListener
{
    public final YTPlayerView playerView;

    public YTPlayerViewLambda0(YTPlayerView playerView)
    {
        this.playerView = playerView;
    }

    @Override
    public final boolean onTouch(View view, MotionEvent motionEvent)
    {
        int action = motionEvent.getActionMasked();

        YTPlayerView.YTPlayerViewListener listener = playerView._listener;
        if (listener != null)
        {
            listener.onTouch();
        }

        if (action == MotionEvent.ACTION_UP)
        {
            view.performClick();
        }

        return false;
    }
}
