package com.quavaren.media.interceptors

import okhttp3.HttpUrl

private class ExpiringRedirectCache : RedirectCache<HttpUrl, HttpUrl>
