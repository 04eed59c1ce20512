package com.norvatix.connector.serial.layerX.message;

import java.util.Arrays;

/**
 * A view of length bytes of a byte array, starting at a base offset; fields are addressed in bits
 * from that base offset.
 */
public class Message
{
    private byte[] data;
    private int baseOffset;
    private int dataLength;
    private int amType;

    public Message(int length)
    {
        this(new byte[length]);
    }

    public Message(int length, int baseOffset)
    {
        // Allocates baseOffset spare bytes in front of the message, which then covers bytes
        // baseOffset to baseOffset + length - 1.
        this(new byte[baseOffset + length], baseOffset, length);
    }

    public Message(byte[] data)
    {
        this(data, 0, data.length);
    }

    public Message(byte[] data, int baseOffset)
    {
        this(data, baseOffset, data.length - baseOffset);
    }

    public Message(byte[] data, int baseOffset, int length)
    {
        this.data = data;
        this.baseOffset = baseOffset;
        this.dataLength = length;
    }

    /**
     * Shares the data of msg, so writes through either message show in both.
     */
    public Message(Message msg, int baseOffset, int length)
    {
        // Offsets add up, so a view of a view starts at the sum of both base offsets.
        this(msg.data, msg.baseOffset + baseOffset, length);
    }

    public void typeSet(int type)
    {
        this.amType = type;
    }

    /**
     * A copy of the message's bytes.
     */
    public byte[] getData()
    {
        return Arrays.copyOfRange(data, baseOffset, baseOffset + dataLength);
    }

    /**
     * Reads length bits at bit offset, most significant bit first, as an unsigned number.
     */
    public long getUIntBEElement(int offset, int length)
    {
        checkBounds(offset, length);
        long value = 0;
        for (int bit = offset; bit < offset + length; bit++)
        {
            // Bit 0 is the top bit of the first byte; e.g. offset 4, length 8 over {0x12, 0x34}
            // gives 0x23.
            value = (value << 1) | ((data[baseOffset + bit / 8] >> (7 - bit % 8)) & 1);
        }
        return value;
    }

    /**
     * Writes the low length bits of value at bit offset, most significant bit first.
     */
    public void setUIntBEElement(int offset, int length, long value)
    {
        checkBounds(offset, length);
        for (int bit = offset; bit < offset + length; bit++)
        {
            int mask = 0x80 >> (bit % 8);
            // Takes value's bits from the top down, so the last bit written is value's bit 0.
            if (((value >> (offset + length - 1 - bit)) & 1) != 0)
                data[baseOffset + bit / 8] |= mask;
            else
                data[baseOffset + bit / 8] &= ~mask;
        }
    }

    private void checkBounds(int offset, int length)
    {
        // The limit is the view's length in bits, not the array's; e.g. dataLength 2 allows bits 0
        // to 15.
        if (offset < 0 || length < 0 || offset + length > dataLength * 8)
            throw new ArrayIndexOutOfBoundsException("Bits " + offset + " to " + (offset + length) + " are outside the message");
    }
}
