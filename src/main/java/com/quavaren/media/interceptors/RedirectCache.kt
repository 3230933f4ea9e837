package com.quavaren.media.interceptors

/**
 * Remembers where a request was sent on to (an HTTP redirect, or a playlist's stream), so the next
 * request for the same key can go straight there.
 */
internal interface RedirectCache<K, V> {

    /** The remembered target of [key], or null when there is none (or it has expired). */
    fun get(key: K): V?

    fun put(key: K, value: V)

    /** Forgets [key], e.g. when its remembered target failed. */
    fun remove(key: K)
}
