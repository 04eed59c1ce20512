package com.norvatix.connector.serial.layerX.comm;

public interface LoopbackPortListener
{
    /**
     * Receives packets given to processPacket.
     */
    public void onLoopbackEvent(byte packet[]);
}
