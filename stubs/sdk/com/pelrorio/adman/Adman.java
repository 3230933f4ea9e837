// Stand-in for the Pelrorio Adman SDK's Adman (not served by any registry): each load loads a blank voice ad and reports AD_READY
// to the listeners on its dispatcher, on the main thread; sendCanShow shows (plays) the loaded blank ad, which has no length.
package com.pelrorio.adman;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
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
    public final Handler _handler = new Handler(Looper.getMainLooper());
    public boolean _adLoaded;
    /** How many ads were shown */
    public int _shown;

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

    /** Loads a blank ad and reports AD_READY; the flag is not used here. */
    public void load(boolean unused) {
        Log.d(TAG, "load site " + _request.siteId + ", player " + _request.playerId + ": blank " + _request.type + " ad");
        _handler.post(() -> {
            _adLoaded = true;
            dispatcher.dispatch(new AdmanEvent(AdmanEvent.Type.AD_READY));
        });
    }

    public void sendCanShow() {
        Log.d(TAG, "sendCanShow: " + (_adLoaded ? "show the blank ad" : "no ad to show"));
        if (_adLoaded) {
            _adLoaded = false;
            _shown++;
        }
    }

    public void skip() {
        Log.d(TAG, "skip: no ad playing");
    }

    public void reset() {
        Log.d(TAG, "reset");
        _handler.removeCallbacksAndMessages(null);
        _adLoaded = false;
    }
}
