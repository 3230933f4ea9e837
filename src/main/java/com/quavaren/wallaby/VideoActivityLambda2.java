/*
 * Forwards a click on one of VideoActivity's control buttons, chosen by classId, to the activity,
 * with one listener instance per button. Play/pause keeps the controls up with a 5000 argument,
 * the other controls with the default call, and sharing shows no controls.
 */
package com.quavaren.wallaby;

import android.view.View;

/**
 * VideoActivity's buttons: 0 play/pause, 1 previous, 2 next, 3 autoplay, 4 favourite, 5 share.
 */
public final class VideoActivityLambda2 implements View.OnClickListener {
    public final VideoActivity activity;
    public final int classId;

    public VideoActivityLambda2(VideoActivity activity, int classId) {
        this.activity = activity;
        this.classId = classId;
    }

    @Override
    public final void onClick(View view) {
        VideoActivity video = activity;
        switch (classId) {
            case 0:
                video.doPauseResume();
                video.showControls(5000);
                break;
            case 1:
                video.selectItem(video._selectedIndex - 1);
                video.showControls();
                break;
            case 2:
                video.selectItem(video._selectedIndex + 1);
                video.showControls();
                break;
            case 3:
                video.setAutoPlay(!video._autoPlay);
                video.showControls();
                break;
            case 4:
                video.onFavoriteClick(view);
                video.showControls();
                break;
            // Id 5 and any other id share; nothing happens while no item is loaded.
            default:
                if (video._item != null) {
                    video.shareItem(video._item);
                }
                break;
        }
    }
}
