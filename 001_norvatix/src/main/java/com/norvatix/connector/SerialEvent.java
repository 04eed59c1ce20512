/*
 * Runs a background thread that reads packets from a PacketSource and hands each one to a
 * listener. start opens the source before the thread runs and ignores any failure to open.
 * interrupt also closes the source, so a read that is blocked can end. The loop stops at the first
 * IOException that is not an InterruptedIOException, including one thrown by the listener.
 */
package com.norvatix.connector;

import com.norvatix.connector.serial.layerX.packet.PacketSource;

import java.io.IOException;
import java.io.InterruptedIOException;

public class SerialEvent extends Thread
{
    private PacketSource source = null;
    private SerialEventListener listener = null;
    /**
     * Volatile so the loop reads it fresh on every pass; only run itself clears it.
     */
    private volatile boolean running = true;

    public SerialEvent(PacketSource source, SerialEventListener listener)
    {
        this.source = source;
        this.listener = listener;
    }

    public void publishEvent(byte[] packet) throws IOException
    {
        if (listener != null)
        {
            listener.onEvent(packet);
        }
    }

    @Override
    public void start()
    {
        try
        {
            source.open(null);
        }
        catch (IOException e)
        {
        }
        // The thread starts even if open failed; its first read then decides whether the loop
        // ends.
        super.start();
    }

    @Override
    public void interrupt()
    {
        super.interrupt();
        try
        {
            source.close();
        }
        catch (IOException e)
        {
        }
    }

    @Override
    public void run()
    {
        while (running)
        {
            try
            {
                publishEvent(source.readPacket());
            }
            catch (InterruptedIOException e)
            {
                /* Restore the interrupted status */
                Thread.currentThread().interrupt();
            }
            catch (IOException e)
            {
                running = false;
            }
        }
    }
}
