/*
 * Marker interface with no members, implemented by FeatureContainerFragment.
 */
package com.quavaren.wallaby.feature;

public interface FeatureWithNav {
}
