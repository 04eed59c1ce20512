/*
 * Moves packets in memory without a device. write hands a packet to onPacketReady, which delivers
 * it to every CommPortListener, while processPacket delivers packets to every
 * LoopbackPortListener. Each listener list is a Vector guarded by its own lock and ignores a
 * second registration of an equal listener. Delivery iterates over a copy of the list. connect and
 * disconnect do nothing.
 */
package com.norvatix.connector.serial.layerX.comm;

import java.util.Iterator;
import java.util.Vector;

public class LoopbackPort extends CommPort
{

    private final Vector<LoopbackPortListener> loopbackListeners = new Vector<LoopbackPortListener>();

    private final Vector<CommPortListener> commListeners = new Vector<CommPortListener>();

    public LoopbackPort()
    {
    }

    public void connect()
    {

    }

    public void disconnect()
    {

    }

    public void write(byte[] packet)
    {
        // Delivery is synchronous: every CommPortListener runs on the caller's thread before write
        // returns.
        onPacketReady(packet);
    }

    public void addListener(LoopbackPortListener listener)
    {
        synchronized (loopbackListeners)
        {
            // contains uses equals, so a listener equal to one already registered is not added
            // twice.
            if (!loopbackListeners.contains(listener))
                loopbackListeners.add(listener);
        }
    }

    public void removeListener(SerialPortListener listener)
    {
        synchronized (loopbackListeners)
        {
            loopbackListeners.remove(listener);
        }
    }

    public void addListener(CommPortListener listener)
    {
        synchronized (commListeners)
        {
            if (!commListeners.contains(listener))
                commListeners.add(listener);
        }
    }

    public void removeListener(CommPortListener listener)
    {
        synchronized (commListeners)
        {
            commListeners.remove(listener);
        }
    }

    public void processPacket(byte[] packet)
    {
        // A copy is iterated, so a listener added or removed from another thread meanwhile does
        // not break delivery.
        Iterator<LoopbackPortListener> i = new Vector<LoopbackPortListener>(loopbackListeners).iterator();
        while (i.hasNext())
        {
            LoopbackPortListener listener = i.next();
            listener.onLoopbackEvent(packet);
        }
    }

    public void onPacketReady(byte[] packet)
    {
        // Same copy-then-iterate pattern as processPacket, so a listener may add or remove
        // listeners during its own callback.
        Iterator<CommPortListener> i = new Vector<CommPortListener>(commListeners).iterator();
        while (i.hasNext())
        {
            CommPortListener listener = i.next();
            listener.onCommEvent(packet);
        }
    }
}
