package com.quavaren.exomediaservice;

public final class BuildConfig {
}
