package com.quavaren.volley;

import com.android.volley.DefaultRetryPolicy;

/**
 * The retry policy of the feed requests: a longer timeout than Volley's default (feeds can be large and slow)
 * and one retry with a doubled timeout.
 */
public class QuavaRenRetryPolicy extends DefaultRetryPolicy {

    public static final int TIMEOUT_MS = 15000;
    public static final int MAX_RETRIES = 1;
    public static final float BACKOFF_MULTIPLIER = 1f;

    public QuavaRenRetryPolicy() {
        super(TIMEOUT_MS, MAX_RETRIES, BACKOFF_MULTIPLIER);
    }
}
