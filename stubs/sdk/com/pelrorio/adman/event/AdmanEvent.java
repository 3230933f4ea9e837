// Stand-in for the Pelrorio Adman SDK's AdmanEvent (not served by any registry): an ad event, its type and its listener.
package com.pelrorio.adman.event;

public class AdmanEvent {
    /** Event kind the listeners of AdmanEvent register for on the dispatcher */
    public static final String TYPE = "AdmanEvent";

    public enum Type {
        AD_READY,
        CONTENT,
        STARTED,
        LOADING_ERROR,
        ALL_COMPLETED,
        RESET,
        STOPPED,
        CLICKED,
        COMPLETED,
        PAUSED
    }

    public interface Listener {
        void onAdmanEvent(AdmanEvent event);
    }

    public final Type type;

    public AdmanEvent(Type type) {
        this.type = type;
    }
}
