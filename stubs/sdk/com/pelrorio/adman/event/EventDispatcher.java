// Stand-in for the Pelrorio Adman SDK's event dispatcher (not served by any registry): the type of Adman.dispatcher; passes AdmanEvents
// to the listeners added for AdmanEvent.TYPE.
package com.pelrorio.adman.event;

import java.util.ArrayList;
import java.util.List;

public class EventDispatcher {
    public final List<AdmanEvent.Listener> _listeners = new ArrayList<>();

    /** Only AdmanEvent.TYPE is dispatched; the priority is not used (the app adds one listener). */
    public void addListener(String type, AdmanEvent.Listener listener, int priority) {
        if (AdmanEvent.TYPE.equals(type)) {
            _listeners.add(listener);
        }
    }

    public void dispatch(AdmanEvent event) {
        for (AdmanEvent.Listener listener : new ArrayList<>(_listeners)) {
            listener.onAdmanEvent(event);
        }
    }
}
