/*
 * Abstract port with two packet hooks: one takes packets in, the other handles ready ones.
 */
package com.norvatix.connector.serial.layerX.comm;

public abstract class CommPort
{
    abstract public void processPacket(byte packet[]);

    abstract protected void onPacketReady(byte packet[]);
}
