package com.quavaren.view;

import android.webkit.ValueCallback;

import org.json.JSONArray;
import org.json.JSONException;

public final class YTPlayerViewLambda1 implements ValueCallback<String>
{
    public final int classId;
    public final ValueCallback callback;

    public YTPlayerViewLambda1(ValueCallback callback, int classId)
    {
        this.classId = classId;
        this.callback = callback;
    }

    @Override
    public final void onReceiveValue(String value)
    {
        switch (classId)
        {
            case 0:
                // Video Progress / Total
                try
                {
                    JSONArray result = new JSONArray(value);
                    if (result.length() == 2)
                    {
                        int duration = (int) (result.getInt(0) * 1000L);
                        int progress = (int) (result.getDouble(1) * 1000L);
                        callback.onReceiveValue(new Integer[]{duration, progress});
                        return;
                    }
                }
                catch (JSONException ignored)
                {
                }
                callback.onReceiveValue(null);
                break;

            case 1:
                // Video Progress
                try
                {
                    int progress = (int) (Float.parseFloat(value) * 1000L);
                    callback.onReceiveValue(progress);
                }
                catch (NumberFormatException e)
                {
                    callback.onReceiveValue(0);
                }
                break;

            default:
                // Video Duration
                try
                {
                    int duration = Integer.parseInt(value) * 1000;
                    callback.onReceiveValue(duration);
                }
                catch (NumberFormatException e)
                {
                    callback.onReceiveValue(-1);
                }
        }
    }
}
