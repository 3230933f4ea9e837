// Stand-in for the Pelrorio Adman SDK's Adman (not served by any registry): loads no ad; each load reports CONTENT (no ad, go on with
// the content) to the listeners on its dispatcher, so the app carries on without an ad.
package com.pelrorio.adman;

import android.content.Context;
import android.util.Log;

import com.pelrorio.adman.event.AdmanEvent;
import com.pelrorio.adman.event.EventDispatcher;

import java.util.ArrayList;
import java.util.List;

public class Adman {
    private static final String TAG = "Adman";

    public final EventDispatcher dispatcher = new EventDispatcher();
    public final Context _context;
    public final AdmanRequest _request;
    public final List<Object> _modules = new ArrayList<>();

    public Adman(Context context, AdmanRequest request) {
        _context = context;
        _request = request;
    }

    /** Binds a module such as AdmanVoice or DefaultAdmanView. */
    public void bindModule(Object module) {
        _modules.add(module);
    }

    public void unbindModule(Object module) {
        _modules.remove(module);
    }

    /** Loads no ad and reports CONTENT; the flag is not used here. */
    public void load(boolean unused) {
        Log.d(TAG, "load site " + _request.siteId + ", player " + _request.playerId + ": no ad");
        dispatcher.dispatch(new AdmanEvent(AdmanEvent.Type.CONTENT));
    }

    public void sendCanShow() {
        Log.d(TAG, "sendCanShow: no ad to show");
    }

    public void skip() {
        Log.d(TAG, "skip: no ad playing");
    }

    public void reset() {
        Log.d(TAG, "reset");
    }
}
