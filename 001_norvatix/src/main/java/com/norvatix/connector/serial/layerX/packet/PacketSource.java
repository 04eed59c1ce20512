/*
 * Turns packets into framed bytes for a port and framed bytes back into packets. writePacket adds
 * the protocol byte, a running sequence byte and a CRC, escapes the frame and hands it to the
 * subclass's writeBytes. The subclass feeds incoming bytes to received, which rebuilds frames
 * across calls, checks their CRC and queues good packets. readPacket blocks on this object's
 * monitor until received queues a packet or close clears the open flag.
 */
package com.norvatix.connector.serial.layerX.packet;

import com.norvatix.bootloader.util.CommonUtils;
import com.norvatix.connector.serial.layerX.comm.CommPort;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.LinkedList;

/**
 * Frames packets on a port: 0xC0, protocol byte, sequence byte, packet, CRC-16 low byte first,
 * 0xC0, with 0xC0 and 0xDB inside the frame escaped as in SLIP.
 */
public abstract class PacketSource
{
    private static final int FRAME_FLAG = 0xC0;
    private static final int FRAME_ESCAPE = 0xDB;
    private static final int ESCAPED_FLAG = 0xDC;
    private static final int ESCAPED_ESCAPE = 0xDD;
    private static final int PROTOCOL = 0x45;

    /**
     * Packets wait here in arrival order; every access to the queue holds this object's monitor.
     */
    private final LinkedList<byte[]> packets = new LinkedList<byte[]>();
    private final ByteArrayOutputStream frame = new ByteArrayOutputStream();
    /**
     * Kept across calls, so an escape byte at the end of one chunk applies to the first byte of
     * the next chunk.
     */
    private boolean escaped = false;
    /**
     * Volatile because writePacket reads it without holding the monitor.
     */
    private volatile boolean open = false;
    /**
     * Only the low 8 bits go on the wire, so after 255 the next frame carries 0.
     */
    private int sequence = 0;
    private PrintStream messages;

    public abstract CommPort getCommPort();

    protected abstract void openPort() throws IOException;

    protected abstract void closePort() throws IOException;

    /**
     * Sends bytes out on the wire.
     */
    protected abstract void writeBytes(byte[] bytes) throws IOException;

    /**
     * Dropped frames are reported to messages unless it is null.
     */
    public void open(PrintStream messages) throws IOException
    {
        this.messages = messages;
        openPort();
        // Set only after openPort returns, so a port that fails to open leaves the source closed.
        open = true;
    }

    public void close() throws IOException
    {
        // The flag changes and readers are woken under the monitor, before the port is closed, so
        // a blocked readPacket returns with an IOException.
        synchronized (this)
        {
            open = false;
            notifyAll();
        }
        closePort();
    }

    /**
     * Blocks until a packet arrives; throws an IOException once the source is closed.
     */
    public synchronized byte[] readPacket() throws IOException
    {
        while (open && packets.isEmpty())
        {
            try
            {
                wait();
            }
            catch (InterruptedException e)
            {
                throw new InterruptedIOException();
            }
        }
        // Checked before the queue: once the source is closed, even packets already queued are not
        // returned.
        if (!open)
            throw new IOException("Packet source is closed");
        return packets.removeFirst();
    }

    public void writePacket(byte[] packet) throws IOException
    {
        if (!open)
            throw new IOException("Packet source is not open");
        // Two leading bytes and two CRC bytes are added. A one-byte packet {100} gives 0x45, the
        // sequence, 100, then the CRC of those first three bytes, low byte first.
        byte[] body = new byte[packet.length + 4];
        body[0] = (byte) PROTOCOL;
        body[1] = (byte) sequence++;
        System.arraycopy(packet, 0, body, 2, packet.length);
        int crc = CommonUtils.computeCRC(Arrays.copyOf(body, body.length - 2));
        body[body.length - 2] = (byte) crc;
        body[body.length - 1] = (byte) (crc >> 8);

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(FRAME_FLAG);
        for (byte b : body)
        {
            if ((b & 0xff) == FRAME_FLAG || (b & 0xff) == FRAME_ESCAPE)
            {
                out.write(FRAME_ESCAPE);
                out.write((b & 0xff) == FRAME_FLAG ? ESCAPED_FLAG : ESCAPED_ESCAPE);
            }
            else
                out.write(b);
        }
        out.write(FRAME_FLAG);
        writeBytes(out.toByteArray());
    }

    /**
     * Takes bytes as they come in from the wire; a frame may arrive over several calls. Frames with
     * no packet or a wrong CRC are dropped.
     */
    protected synchronized void received(byte[] bytes, int length)
    {
        for (int i = 0; i < length; i++)
        {
            int b = bytes[i] & 0xff;
            if (b == FRAME_FLAG)
            {
                // A flag both ends one frame and starts the next, so back-to-back flags give an
                // empty body, which is discarded without a message.
                byte[] body = frame.toByteArray();
                frame.reset();
                escaped = false;
                // More than 4 bytes means at least one packet byte after the protocol, sequence
                // and CRC bytes; the protocol and sequence bytes themselves are not checked.
                if (body.length > 4 && CommonUtils.computeCRC(Arrays.copyOf(body, body.length - 2))
                        == ((body[body.length - 2] & 0xff) | (body[body.length - 1] & 0xff) << 8))
                {
                    packets.add(Arrays.copyOfRange(body, 2, body.length - 2));
                    notifyAll();
                }
                else if (body.length > 0 && messages != null)
                    messages.println("Frame dropped: " + CommonUtils.bytesToHexString(body));
            }
            else if (escaped)
            {
                frame.write(b == ESCAPED_FLAG ? FRAME_FLAG : b == ESCAPED_ESCAPE ? FRAME_ESCAPE : b);
                escaped = false;
            }
            else if (b == FRAME_ESCAPE)
                escaped = true;
            else
                frame.write(b);
        }
    }
}
