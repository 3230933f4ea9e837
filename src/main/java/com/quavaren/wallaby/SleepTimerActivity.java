/*
 * Activity that only hosts the sleep timer dialog and finishes itself once the dialog reports it
 * closed, so the dialog can be opened from outside the app's normal screens.
 */
package com.quavaren.wallaby;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

public class SleepTimerActivity extends AppCompatActivity implements SleepTimerDialogFragment.SleepTimerDialogCloseListener {
    @Override
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        SleepTimerDialogFragment sleepTimerDialogFragment = new SleepTimerDialogFragment();
        // The listener must be set before show, since the fragment notifies it on cancel and
        // dismiss.
        sleepTimerDialogFragment._closeListener = this;
        sleepTimerDialogFragment.show(getSupportFragmentManager(), "sleep timer dialog");
    }

    @Override
    public final void onSleepTimerDialogClose() {
        finish();
    }
}
