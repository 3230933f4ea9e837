/*
 * Declares an empty final class; it stores nothing and binds no views.
 */
package com.quavaren.wallaby.databinding;

public final class AudioPlayer56Binding {}
