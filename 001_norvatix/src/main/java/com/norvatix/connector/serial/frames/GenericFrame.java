/*
 * Fixed byte layout over a Message buffer, with 8-bit fields read and written in bits through
 * getUIntBEElement and setUIntBEElement. Byte 0 holds status, byte 1 group, byte 2 type and byte 3
 * length. The payload runs from byte 4 to the end of the buffer. Each constructor passes its size
 * or source to Message and then calls typeSet with DEFAULT_MESSAGE_TYPE. The static offset and
 * size methods give each field's position in bytes and in bits.
 */
package com.norvatix.connector.serial.frames;

import com.norvatix.connector.serial.layerX.message.Message;

public class GenericFrame extends Message
{
    /**
     * Equals the four header bytes, so a frame built with the default size has no payload:
     * getPayload computes 4 - 4 = 0 elements.
     */
    public static final int DEFAULT_MESSAGE_SIZE = 4;
    /**
     * Passed to typeSet in every constructor.
     */
    public static final int DEFAULT_MESSAGE_TYPE = -1;

    // Constructor
    public GenericFrame()
    {
        super(DEFAULT_MESSAGE_SIZE);
        typeSet(DEFAULT_MESSAGE_TYPE);
    }

    public GenericFrame(int data_length)
    {
        super(data_length);
        typeSet(DEFAULT_MESSAGE_TYPE);
    }

    public GenericFrame(int data_length, int base_offset)
    {
        super(data_length, base_offset);
        typeSet(DEFAULT_MESSAGE_TYPE);
    }

    public GenericFrame(byte[] data)
    {
        super(data);
        typeSet(DEFAULT_MESSAGE_TYPE);
    }

    public GenericFrame(byte[] data, int base_offset)
    {
        super(data, base_offset);
        typeSet(DEFAULT_MESSAGE_TYPE);
    }

    public GenericFrame(byte[] data, int base_offset, int data_length)
    {
        super(data, base_offset, data_length);
        typeSet(DEFAULT_MESSAGE_TYPE);
    }

    public GenericFrame(Message msg, int base_offset)
    {
        // This overload takes its length from DEFAULT_MESSAGE_SIZE, so the view covers only the
        // four header bytes.
        super(msg, base_offset, DEFAULT_MESSAGE_SIZE);
        typeSet(DEFAULT_MESSAGE_TYPE);
    }

    public GenericFrame(Message msg, int base_offset, int data_length)
    {
        super(msg, base_offset, data_length);
        typeSet(DEFAULT_MESSAGE_TYPE);
    }

    // Field msg_status's methods
    public static boolean isSignedMsgStatus()
    {
        return false;
    }

    public static boolean isArrayMsgStatus()
    {
        return false;
    }

    public static int offsetMsgStatus()
    {
        return 0;
    }

    public static int offsetBitsMsgStatus()
    {
        return 0;
    }

    public int getMsgStatus()
    {
        // Offsets here are in bits: status starts at bit 0 and spans 8 bits.
        return (int) getUIntBEElement(offsetBitsMsgStatus(), 8);
    }

    public void setMsgStatus(int value)
    {
        setUIntBEElement(offsetBitsMsgStatus(), 8, value);
    }

    public static int sizeMsgStatus()
    {
        return 1;
    }

    public static int sizeBitsMsgStatus()
    {
        return 8;
    }

    // Field msg_group's methods
    public static boolean isSignedMsgGroup()
    {
        return false;
    }

    public static boolean isArrayMsgGroup()
    {
        return false;
    }

    public static int offsetMsgGroup()
    {
        return 1;
    }

    public static int offsetBitsMsgGroup()
    {
        return 8;
    }

    public int getMsgGroup()
    {
        return (int) getUIntBEElement(offsetBitsMsgGroup(), 8);
    }

    public void setMsgGroup(int value)
    {
        setUIntBEElement(offsetBitsMsgGroup(), 8, value);
    }

    public static int sizeMsgGroup()
    {
        return 1;
    }

    public static int sizeBitsMsgGroup()
    {
        return 8;
    }

    // Field msg_type's methods
    public static boolean isSignedMsgType()
    {
        return false;
    }

    public static boolean isArrayMsgType()
    {
        return false;
    }

    public static int offsetMsgType()
    {
        return 2;
    }

    public static int offsetBitsMsgType()
    {
        return 16;
    }

    public int getMsgType()
    {
        // Reads byte 2 of the buffer, which is a separate value from the one passed to typeSet.
        return (int) getUIntBEElement(offsetBitsMsgType(), 8);
    }

    public void setMsgType(int value)
    {
        setUIntBEElement(offsetBitsMsgType(), 8, value);
    }

    public static int sizeMsgType()
    {
        return 1;
    }

    public static int sizeBitsMsgType()
    {
        return 8;
    }

    // Field msg_length's methods
    public static boolean isSignedMsgLength()
    {
        return false;
    }

    public static boolean isArrayMsgLength()
    {
        return false;
    }

    public static int offsetMsgLength()
    {
        return 3;
    }

    public static int offsetBitsMsgLength()
    {
        return 24;
    }

    public int getMsgLength()
    {
        return (int) getUIntBEElement(offsetBitsMsgLength(), 8);
    }

    public void setMsgLength(int value)
    {
        setUIntBEElement(offsetBitsMsgLength(), 8, value);
    }

    public static int sizeMsgLength()
    {
        return 1;
    }

    public static int sizeBitsMsgLength()
    {
        return 8;
    }

    // Field payload's methods
    public static boolean isSignedPayload()
    {
        return false;
    }

    public static boolean isArrayPayload()
    {
        return true;
    }

    /**
     * Byte offset of payload element index, starting at bit 32; for example, index 3 gives 32 + 24
     * = 56 bits, which is byte 7. A negative index throws before any arithmetic.
     */
    public static int offsetPayload(int index)
    {
        int offset = 32;
        if (index < 0) throw new ArrayIndexOutOfBoundsException();
        offset += index * 8;
        return offset / 8;
    }

    public static int offsetBitsPayload(int index)
    {
        int offset = 32;
        if (index < 0) throw new ArrayIndexOutOfBoundsException();
        offset += index * 8;
        return offset;
    }

    public byte[] getPayload()
    {
        // The element count comes from the buffer length, not from msg_length; for example, a
        // 27-byte buffer yields 27 - 4 = 23 elements.
        int size = getData().length - offsetPayload(0);
        byte[] value = new byte[size];
        for (int index = 0; index < size; index++)
        {
            // The cast keeps the low 8 bits, so stored values 128 to 255 come back as negative
            // bytes; getShortPayload keeps them as 0 to 255.
            value[index] = (byte) getElementPayload(index);
        }
        return value;
    }

    public void setPayload(byte[] value)
    {
        // Null is ignored. Writing starts at byte 4 for value.length elements, and msg_length is
        // left unchanged.
        if (value != null)
        {
            for (int index = 0; index < value.length; index++)
            {
                setElementPayload(index, value[index]);
            }
        }
    }

    public short[] getShortPayload()
    {
        int size = getData().length - offsetPayload(0);
        short[] value = new short[size];
        for (int index = 0; index < size; index++)
        {
            value[index] = getElementPayload(index);
        }
        return value;
    }

    public void setShortPayload(short[] value)
    {
        if (value != null)
        {
            for (int index = 0; index < value.length; index++)
            {
                setElementPayload(index, value[index]);
            }
        }
    }

    /**
     * Each element is one unsigned byte read at bit 32 + 8 * index.
     */
    public short getElementPayload(int index)
    {
        return (short) getUIntBEElement(offsetBitsPayload(index), 8);
    }

    public void setElementPayload(int index, short value)
    {
        setUIntBEElement(offsetBitsPayload(index), 8, value);
    }

    public static int elementSizePayload()
    {
        return 1;
    }

    public static int elementSizeBitsPayload()
    {
        return 8;
    }

}
