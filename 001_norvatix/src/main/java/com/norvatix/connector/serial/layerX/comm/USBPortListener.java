/*
 * Receives a serial port name each time one appears or disappears.
 */
package com.norvatix.connector.serial.layerX.comm;

public interface USBPortListener
{
    public void onUsbDeviceAttached(String portName);

    public void onUsbDeviceDetached(String portName);
}
