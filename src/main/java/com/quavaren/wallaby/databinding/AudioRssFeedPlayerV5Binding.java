/*
 * Only declares a final class that has no members and holds nothing.
 */
package com.quavaren.wallaby.databinding;

public final class AudioRssFeedPlayerV5Binding {}
