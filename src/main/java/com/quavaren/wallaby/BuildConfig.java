package com.quavaren.wallaby;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
}
