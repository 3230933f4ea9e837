package com.quavaren.jacapush;

public final class BuildConfig {
}
