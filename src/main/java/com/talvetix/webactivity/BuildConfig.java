package com.talvetix.webactivity;

public final class BuildConfig {
}
