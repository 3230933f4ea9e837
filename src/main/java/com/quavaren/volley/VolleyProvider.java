package com.quavaren.volley;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;

/**
 * Implemented by the application and the activities that hand their Volley request queue and image loader
 * to the fragments and services they host.
 */
public interface VolleyProvider {

    RequestQueue getRequestQueue();

    ImageLoader getImageLoader();
}
