/*
 * Receives each packet the SerialEvent thread reads from its source.
 */
package com.norvatix.connector;

import java.io.IOException;

public interface SerialEventListener
{
    public void onEvent(byte[] packet) throws IOException;
}
