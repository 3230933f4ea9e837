/*
 * Declares a final class with no fields or methods, holding no views.
 */
package com.quavaren.wallaby.databinding;

public final class FeedImageSmallListItemV5Binding {}
