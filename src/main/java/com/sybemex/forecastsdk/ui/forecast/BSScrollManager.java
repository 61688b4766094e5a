/*
 * Process-wide holder of the vertical offset shared by all forecast pages. Setting the offset
 * stores it and then calls every listener synchronously on the caller's thread. The copy-on-write
 * list lets listeners register or unregister during a notification; such a loop walks the list as
 * it was when the loop began.
 */
package com.sybemex.forecastsdk.ui.forecast;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Holds the vertical offset shared by every forecast page and passes each change to the pages.
 */
public final class BSScrollManager {

    private static BSScrollManager instance;

    private final CopyOnWriteArrayList<BSScrollListener> listeners = new CopyOnWriteArrayList<>();
    private float scrollYOffset = 0;

    /**
     * Synchronized lazy creation, so concurrent first calls still get a single instance.
     */
    public static synchronized BSScrollManager getInstance() {
        if (instance == null)
            instance = new BSScrollManager();
        return instance;
    }

    public float getScrollYOffset() {
        return scrollYOffset;
    }

    public void setScrollYOffset(float yVal) {
        scrollYOffset = yVal;
        for (BSScrollListener l : listeners) {
            l.scrollValueChanged(yVal);
        }
    }

    public void addScrollListener(BSScrollListener listener) {
        // Registering the same listener twice still yields one callback per change.
        listeners.addIfAbsent(listener);
    }

    public void removeScrollListener(BSScrollListener listener) {
        listeners.remove(listener);
    }
}
