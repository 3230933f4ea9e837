package com.quavaren.view;

import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.IdRes;

import java.util.Locale;

/**
 * A controller for a progress ring.
 *
 * Updates a label with the progress of a {@link ProgressBar}, either as a percentage or as the
 * raw progress value, and can tint the bar's drawable.
 *
 */
public class ProgressRingController implements View.OnClickListener {
    public interface OnClickListener {
        void onClick(ProgressRingController controller);
    }

    /**
     * Captured once at class load, so later locale changes do not affect labels.
     */
    public static final Locale DEFAULT_LOCALE = Locale.getDefault();

    public final ProgressBar _progressBar;
    public final TextView _label;
    public final boolean _showPercentage;
    public final View _container;

    public OnClickListener _onClickListener;
    public Object _tag;

    public ProgressRingController(View container,
                                  @IdRes int progressBarId,
                                  @IdRes int labelId) {

        // Both views are looked up once, so the ids must exist inside the container.
        ProgressBar progressBar = container.findViewById(progressBarId);
        TextView label = container.findViewById(labelId);

        _container = container;
        // The whole container is the click target. Clicks reach _onClickListener only when one is
        // set.
        _container.setOnClickListener(this);

        _progressBar = progressBar;
        _label = label;
        _showPercentage = true;

        // -1 shows the bar's current progress.
        updateLabel(-1);
    }

    @Override
    public void onClick(View v) {
        OnClickListener listener = _onClickListener;
        if (listener != null) {
            listener.onClick(this);
        }
    }

    /**
     * Apply the colors to the progress bar
     *
     * A LayerDrawable gets the colors on its background and progress layers; any other drawable
     * is tinted with the foreground color.
     *
     * @param foreground the progress foreground color
     * @param background the progress background color
     */
    public final void setProgressColors(int foreground, int background) {
        Drawable progressBackground = _progressBar.getProgressDrawable();

        // The background layer takes the background colour and the progress layer the foreground
        // colour. A missing layer is skipped.
        if (progressBackground instanceof LayerDrawable) {
            LayerDrawable layerDrawable = (LayerDrawable) progressBackground;
            Drawable backgroundDrawable = layerDrawable.findDrawableByLayerId(android.R.id.background);

            if (backgroundDrawable != null) {
                backgroundDrawable.setColorFilter(background, PorterDuff.Mode.MULTIPLY);
            }

            Drawable progressDrawable = layerDrawable.findDrawableByLayerId(android.R.id.progress);
            if (progressDrawable != null) {
                progressDrawable.setColorFilter(foreground, PorterDuff.Mode.MULTIPLY);
            }
        } else {
            progressBackground.setColorFilter(foreground, PorterDuff.Mode.MULTIPLY);
        }
    }

    /**
     * Sets the label text to the progress percentage, or to the raw progress if percentages are off
     *
     * @param progress The progress, or -1 to use the current progress.
     */
    public final void updateLabel(int progress) {
        // Any negative value means the current progress.
        progress = progress < 0 ? _progressBar.getProgress() : progress;
        if (_showPercentage) {
            // Example: progress 37 of max 50 gives 74%. "%1.0f" rounds to whole numbers, so 1 of 3
            // shows "33%".
            float percent = (((float) progress) / _progressBar.getMax()) * 100f;
            _label.setText(String.format(DEFAULT_LOCALE, "%1.0f%%", percent));
        } else {
            _label.setText(String.valueOf(progress));
        }
    }
}
