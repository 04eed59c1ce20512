/*
 * Tests PacketSource over a loopback port: processPacket pushes bytes in as if from the wire, and
 * readPacket returns what the framing rebuilt. JUnit makes a new instance for each test, so every
 * test gets a fresh source whose sequence starts at 0.
 */
package com.norvatix.connector.serial.layerX.packet;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.norvatix.connector.serial.layerX.comm.CommPortListener;
import com.norvatix.connector.serial.layerX.comm.LoopbackPort;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

@Timeout(10)
class PacketSourceTest
{
    private final PacketSource source = BuildSource.makeLoopback();
    private final LoopbackPort port = (LoopbackPort) source.getCommPort();

    /** A frame as it comes from the board: 0xC0, 0x45, sequence, packet, CRC 0xB407 low byte first, 0xC0. */
    private static final byte[] FRAME = {
        -64, 69, 6, 100, 0, 2, 7, 28, 0, 1, 85, 78, 75, 78, 79, 87, 78, 0, 0, 0, 0, 0,
        0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 8, 34, 7, -76, -64 };

    @Test
    void frameSplitOverSeveralReadsGivesOnePacket() throws IOException
    {
        source.open(null);
        // FRAME has 39 bytes. This split puts the CRC's high byte and the closing flag in the last
        // chunk, so the packet appears only after the third call.
        port.processPacket(Arrays.copyOfRange(FRAME, 0, 5));
        port.processPacket(Arrays.copyOfRange(FRAME, 5, 37));
        port.processPacket(Arrays.copyOfRange(FRAME, 37, FRAME.length));
        // Indices 3 to 35 are the 33 packet bytes, between the sequence byte and the CRC.
        assertArrayEquals(Arrays.copyOfRange(FRAME, 3, FRAME.length - 3), source.readPacket());
    }

    @Test
    void flagAndEscapeBytesAreEscapedOnTheWireAndRestoredOnRead() throws IOException
    {
        ByteArrayOutputStream wire = new ByteArrayOutputStream();
        // Collects the bytes the source writes to the port, so the frame can be inspected as sent.
        port.addListener((CommPortListener) packet -> wire.write(packet, 0, packet.length));
        source.open(null);
        byte[] packet = { 100, (byte) 0xC0, 1, (byte) 0xDB, 2 };
        source.writePacket(packet);

        byte[] sent = wire.toByteArray();
        byte[] inside = Arrays.copyOfRange(sent, 1, sent.length - 1);
        assertEquals((byte) 0xC0, sent[0]);
        assertEquals((byte) 0xC0, sent[sent.length - 1]);
        assertEquals(-1, indexOf(inside, (byte) 0xC0));
        // The body 0x45, 0, 100, 0xC0, 1, 0xDB, 2 is escaped to 45 00 64 DB DC 01 DB DD 02, so the
        // first 0xDB is at index 3, 0xDC at 4 and 0xDD at 7.
        assertEquals(3, indexOf(inside, (byte) 0xDB));
        assertEquals((byte) 0xDC, inside[4]);
        assertEquals((byte) 0xDD, inside[7]);

        port.processPacket(sent);
        assertArrayEquals(packet, source.readPacket());
    }

    @Test
    void frameWithBadCrcIsDropped() throws IOException
    {
        source.open(null);
        byte[] bad = FRAME.clone();
        // Flips one bit of a payload byte, 85 to 84, so the CRC no longer matches.
        bad[10] ^= 1;
        port.processPacket(bad);
        // The bad frame's leading flag only closes an empty frame, and its trailing flag drops the
        // frame; only the good frame is queued.
        port.processPacket(FRAME);
        assertArrayEquals(Arrays.copyOfRange(FRAME, 3, FRAME.length - 3), source.readPacket());
    }

    @Test
    void closedSourceRefusesReadsAndWrites() throws IOException
    {
        assertThrows(IOException.class, () -> source.writePacket(new byte[] { 100 }));
        source.open(null);
        source.close();
        assertThrows(IOException.class, source::readPacket);
        assertThrows(IOException.class, () -> source.writePacket(new byte[] { 100 }));
    }

    private static int indexOf(byte[] data, byte value)
    {
        for (int i = 0; i < data.length; i++)
            if (data[i] == value)
                return i;
        return -1;
    }
}
