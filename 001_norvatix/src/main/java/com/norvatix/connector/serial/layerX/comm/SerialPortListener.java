/*
 * Receives the gnu.io event type when serial data becomes available.
 */
package com.norvatix.connector.serial.layerX.comm;

public interface SerialPortListener
{
    public void onSerialEvent(int eventType);
}
