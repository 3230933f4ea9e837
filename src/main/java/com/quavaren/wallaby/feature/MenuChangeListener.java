package com.quavaren.wallaby.feature;

/**
 * Notified when the menu has changed.
 */
public interface MenuChangeListener {

    /**
     * Called after the menu has changed. It carries no detail of what changed.
     */
    void onMenuChange();
}
