package com.quavaren.media.interceptors

import android.os.SystemClock
import okhttp3.HttpUrl

/**
 * A [RedirectCache] of URLs whose entries expire [ttlMillis] after they were put, so a changed target is
 * picked up again.
 */
internal class ExpiringRedirectCache(private val ttlMillis: Long) : RedirectCache<HttpUrl, HttpUrl> {

    private class Entry(val target: HttpUrl, val expiresAt: Long)

    private val entries = HashMap<HttpUrl, Entry>()

    @Synchronized
    override fun get(key: HttpUrl): HttpUrl? {
        val entry = entries[key] ?: return null
        /**
         * Uses elapsedRealtime so expiry is not affected by wall-clock changes. An expired entry
         * is dropped when it is read, not by a sweep.
         */
        if (SystemClock.elapsedRealtime() >= entry.expiresAt) {
            entries.remove(key)
            return null
        }
        return entry.target
    }

    @Synchronized
    override fun put(key: HttpUrl, value: HttpUrl) {
        // A repeated put restarts the timer: with ttlMillis 60000, a put at 1000 expires at 61000.
        entries[key] = Entry(value, SystemClock.elapsedRealtime() + ttlMillis)
    }

    @Synchronized
    override fun remove(key: HttpUrl) {
        entries.remove(key)
    }
}
