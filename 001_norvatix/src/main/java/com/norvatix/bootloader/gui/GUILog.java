package com.norvatix.bootloader.gui;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Logging composite.
 * 
 */
public class GUILog {

    /**
     * Static list shared by the whole app; not synchronized, so register, unregister and log from
     * one thread.
     */
    private static ArrayList<GUILogListener> mListeners = new ArrayList<>();

    /**
     * Adds a listener to the log output delegated to the listeners.
     *
     * @param listener listener to be added if not already registered.
     */
    public static void registerListener(GUILogListener listener) {
        // Duplicate registration is ignored, so each listener gets a message once.
        if (!mListeners.contains(listener)) {
            mListeners.add(listener);
        }
    }

    /**
     * Removes the listener specified by listener.
     *
     * @param listener listener to be removed.
     */
    public static void unregisterListener(GUILogListener listener) {
        mListeners.remove(listener);
    }

    /**
     * Notifies all the listeners there are available messages.
     *
     * @param message message to be notified by listeners.
     */
    private static void notifyListeners(String message) {
        // Never null, since the field is set at class load.
        if (mListeners != null) {
            Iterator<GUILogListener> listener = mListeners.iterator();
            while (listener.hasNext()) {
                // Listeners that register or unregister during this loop raise
                // ConcurrentModificationException.
                listener.next().logChanged(message);
            }
        }
    }

    /**
     * Writes an info message to the already added listeners.
     *
     * @param message info message.
     */
    public static void add(String message) {
        // Prefix marks severity; GUIController adds the time stamp.
        notifyListeners("<INFO> " + message);
    }

    /**
     * Writes an error message to the already added listeners.
     *
     * @param message error message.
     */
    public static void err(String message) {
        notifyListeners("<ERROR> " + message);
    }

}
