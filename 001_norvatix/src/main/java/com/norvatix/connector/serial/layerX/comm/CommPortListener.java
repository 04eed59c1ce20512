/*
 * Receives each packet a LoopbackPort passes to onPacketReady.
 */
package com.norvatix.connector.serial.layerX.comm;

public interface CommPortListener
{
    public void onCommEvent(byte packet[]);
}
