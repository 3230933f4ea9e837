/*
 * Immutable prompt text, two button labels and a play-allowed flag; @JvmField exposes them as
 * plain Java fields.
 */
package com.quavaren.wallaby.data

data class PlayLimitPrompt(
    @JvmField val message: String,
    @JvmField val signUpButton: String,
    @JvmField val skipButton: String,
    @JvmField val isPlayAllowed: Boolean
)
