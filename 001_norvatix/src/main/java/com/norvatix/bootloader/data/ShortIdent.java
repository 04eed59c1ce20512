/*
 * Decodes a 26-byte little-endian identity record: a 16-byte name, then a 4-byte timestamp, a
 * 4-byte hash and a 2-byte node id.
 */
package com.norvatix.bootloader.data;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

public class ShortIdent {

    private String appname;
    private long timestamp;
    private long uidhash;
    private int nodeid;
    private byte[] rawdata;

    public ShortIdent(byte[] packet) {
        appname = new String(Arrays.copyOfRange(packet, 0, 16)).trim();
        // Little-endian order means bytes 01 00 00 00 give 1, and the mask keeps the value
        // unsigned.
        timestamp = ByteBuffer.wrap(Arrays.copyOfRange(packet, 16, 20)).order(ByteOrder.LITTLE_ENDIAN).getInt() & 0xFFFFFFFFL;
        uidhash = ByteBuffer.wrap(Arrays.copyOfRange(packet, 20, 24)).order(ByteOrder.LITTLE_ENDIAN).getInt() & 0xFFFFFFFFL;
        nodeid = ByteBuffer.wrap(Arrays.copyOfRange(packet, 24, 26)).order(ByteOrder.LITTLE_ENDIAN).getShort() & 0xFFFF;
        rawdata = packet;
    }

    public String getAppName() {
        return appname;
    }

    public long getTimeStamp() {
        return timestamp;
    }

    public String getDate() {
        // Seconds are multiplied by 1000 because Date expects milliseconds.
        Date date = new Date(timestamp * 1000);
        return new SimpleDateFormat("MM/dd/yyyy HH:mm:ss").format(date);
    }

    public long getUidHash() {
        return uidhash;
    }

    public int getNodeId() {
        return nodeid;
    }

    public byte[] getRawData() {
        return rawdata;
    }
}
