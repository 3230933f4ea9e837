/*
 * Empty binding class that declares no views, fields or methods.
 */
package com.quavaren.wallaby.databinding;

public final class FragmentRecordAudioV5Binding {
}
