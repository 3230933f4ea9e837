/*
 * Hands incoming intents to Jacapush only when the application implements PushManagerInterface and
 * reports JACAPUSH as its provider. Push links then come back through openPushLink, which either
 * opens a screen by id or shows the link as a website.
 */
package com.quavaren.wallaby;

import android.content.Intent;
import android.net.Uri;

import com.quavaren.push.Jacapush;
import com.quavaren.wallaby.data.AppConfig;
import com.quavaren.wallaby.feature.FeatureColors;

public class MainActivity extends MainCommonActivity implements Jacapush.PushLinkHandler {

    @Override
    public final void onCheckIntent(Intent intent) {
        if (getApplication() instanceof PushManagerInterface &&
                ((PushManagerInterface)getApplication()).getPushMessagingProvider() == PushProvider.JACAPUSH) {
            Jacapush.getInstance().handleIntent(intent, this);
        }
    }

    /**
     * Deep links: jav4-[screenId]
     *
     * @param link Link from Push Message
     */
    @Override
    public final void openPushLink(String link) {
        Uri uri = Uri.parse(link);
        if (uri.getScheme() != null && uri.getScheme().startsWith("jav4-")) {
            String screenId = uri.getHost();
            showFeatureFromLink(screenId);
        } else {
            AppConfig config = _appConfig;
            if (config != null) {
                FeatureColors colors = config.getHomeFeature()._colors;
                showWebsite(colors._foreground, colors._background, link);
            } else {
                showWebsite(0xff000000, 0xffffffff, link);
            }
        }
    }
}
