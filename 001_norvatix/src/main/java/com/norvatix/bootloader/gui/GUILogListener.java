package com.norvatix.bootloader.gui;

/**
 * This interface is implemented by the callers requiring log administration in
 * the GUI.
 * 
 */
public interface GUILogListener {

    /**
     * Notify the listener that a log output has been added.
     *
     * @param line the added log line.
     */
    public void logChanged(String line);
}
