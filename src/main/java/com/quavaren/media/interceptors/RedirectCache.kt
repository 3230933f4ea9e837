package com.quavaren.media.interceptors

internal interface RedirectCache<K, V>
