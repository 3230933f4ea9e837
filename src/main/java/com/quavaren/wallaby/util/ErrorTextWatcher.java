/*
 * Serves as a TextWatcher whose three callbacks do nothing and are final, so subclasses cannot add
 * behavior through them.
 */
package com.quavaren.wallaby.util;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * Simple implementation of an empty TextWatcher.
 */
public class ErrorTextWatcher implements TextWatcher {
    @Override
    public final void beforeTextChanged(CharSequence sequence, int start, int count, int after) {

    }

    @Override
    public final void onTextChanged(CharSequence sequence, int start, int before, int count) {

    }

    @Override
    public final void afterTextChanged(Editable editable) {
    }
}
