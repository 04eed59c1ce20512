/*
 * Wraps a gnu.io serial port. open finds the serial identifier whose name equals portName, opens
 * it, sets the baud rate with 8 data bits, 1 stop bit and no parity, and registers this object for
 * data-available notices. On each such notice, every SerialPortListener receives only the event
 * type. The bytes themselves are read by the caller through getInputStream. The CommPort packet
 * hooks are empty here.
 */
package com.norvatix.connector.serial.layerX.comm;

import gnu.io.CommPortIdentifier;
import gnu.io.PortInUseException;
import gnu.io.SerialPortEvent;
import gnu.io.SerialPortEventListener;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Vector;

public class SerialPort extends CommPort implements SerialPortEventListener
{

    private gnu.io.SerialPort port;
    private OutputStream os;
    private InputStream is;

    private final Vector<SerialPortListener> serialListeners = new Vector<SerialPortListener>();

    private String portName;
    private int baudRate;
    private int dataBits;
    private int stopBits;
    private int parity;

    public SerialPort(String portName, int baudRate)
    {
        this.portName = portName;
        this.baudRate = baudRate;
        this.dataBits = gnu.io.SerialPort.DATABITS_8;
        this.stopBits = gnu.io.SerialPort.STOPBITS_1;
        this.parity = gnu.io.SerialPort.PARITY_NONE;
    }

    /**
     * Null until open has found and opened the named port.
     */
    public InputStream getInputStream()
    {
        return is;
    }

    public OutputStream getOutputStream()
    {
        return os;
    }

    public void open() throws IOException
    {
        try
        {
            // connect to the specified serial port
            port = null;
            // If no identifier matches, port stays null and open returns without error, leaving
            // the streams as they were.
            Enumeration portList = CommPortIdentifier.getPortIdentifiers();
            while (portList.hasMoreElements())
            {
                CommPortIdentifier portId = (CommPortIdentifier) portList.nextElement();
                if ((portId.getPortType() == CommPortIdentifier.PORT_SERIAL) && portId.getName().equals(portName))
                {
                    // The first argument is the owner name recorded for the port; the call waits
                    // up to 2000 ms for the port to be released before failing with
                    // PortInUseException.
                    port = (gnu.io.SerialPort) portId.open("serial madness", 2000);
                    os = port.getOutputStream();
                    is = port.getInputStream();
                    // Set after the streams are fetched; an unsupported combination throws and is
                    // handled by the generic catch.
                    port.setSerialPortParams(baudRate, dataBits, stopBits, parity);
                    port.addEventListener(this);
                    port.notifyOnDataAvailable(true);
                }
            }
        }
        catch (PortInUseException e)
        {
            throw new IOException(
                    "Serial port " + portName + " already in use. Try quiting any programs that may be using it.");
        }
        catch (Exception e)
        {
            // Any other failure, including bad parameters, closes the port it opened and becomes
            // an IOException with the cause kept.
            close();
            throw new IOException("Error opening serial port " + portName, e);
        }
    }

    public void close()
    {
        // Leaves port, is and os set, so a later getInputStream still returns the stream from
        // before close.
        if (port != null) port.close();
    }

    public void addListener(SerialPortListener listener)
    {
        synchronized (serialListeners)
        {
            if (!serialListeners.contains(listener))
                serialListeners.add(listener);
        }
    }

    public void removeListener(SerialPortListener listener)
    {
        synchronized (serialListeners)
        {
            serialListeners.remove(listener);
        }
    }

    /**
     * Called on the gnu.io event thread and synchronized on this, so notices are handled one at a
     * time.
     */
    public synchronized void serialEvent(SerialPortEvent event)
    {
        if (event.getEventType() == SerialPortEvent.DATA_AVAILABLE)
        {
            // Listeners are notified from a copy, so one may deregister during its own callback.
            Iterator<SerialPortListener> i = new Vector<SerialPortListener>(serialListeners).iterator();
            while (i.hasNext())
            {
                SerialPortListener listener = i.next();
                listener.onSerialEvent(event.getEventType());
            }
        }
    }

    public void finalize()
    {
        // The port is closed first, then each stream.
        if (port != null) port.close();
        port = null;

        try
        {
            if (is != null) is.close();
            if (os != null) os.close();
        }
        catch (IOException e)
        {
            // If a stream fails to close, is and os keep their references.
            return;
        }

        is = null;
        os = null;
    }

    @Override
    public void onPacketReady(byte[] packet)
    {
    }

    @Override
    public void processPacket(byte[] packet)
    {
    }
}
