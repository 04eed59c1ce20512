/*
 * Decodes a big-endian identity block at fixed offsets: two 4-byte unsigned words, a page count, a
 * 2-byte CRC, four 16-byte text fields, then a timestamp and a hash. The constructor does all
 * decoding at once and the getters only return the stored results.
 */
package com.norvatix.bootloader.data;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

public class LongIdent {

    private long uidhash;
    private long size;
    private short pages;
    private short reserved;
    private int crc;
    private String appname;
    private String username;
    private String hostname;
    private String platform;
    private long timestamp;
    private long userhash;
    private byte[] rawdata;

    public LongIdent(byte[] packet) {

        // Masking with 0xFFFFFFFFL keeps a value as unsigned 32 bits, so bytes FF FF FF FF give
        // 4294967295 rather than -1.
        uidhash = ByteBuffer.wrap(Arrays.copyOfRange(packet, 0, 4)).order(ByteOrder.BIG_ENDIAN).getInt() & 0xFFFFFFFFL;
        size = ByteBuffer.wrap(Arrays.copyOfRange(packet, 4, 8)).order(ByteOrder.BIG_ENDIAN).getInt() & 0xFFFFFFFFL;
        // Only byte 8 is read, as a signed byte; no field reads byte 9.
        pages = ByteBuffer.wrap(Arrays.copyOfRange(packet, 8, 9)).order(ByteOrder.BIG_ENDIAN).get();
        crc = ByteBuffer.wrap(Arrays.copyOfRange(packet, 10, 12)).order(ByteOrder.BIG_ENDIAN).getShort() & 0xFFFF;
        // Text uses the platform default charset, and trim drops padding such as trailing NUL
        // bytes; copyOfRange zero-fills any part past the packet's end.
        appname = new String(Arrays.copyOfRange(packet, 12, 28)).trim();
        username = new String(Arrays.copyOfRange(packet, 28, 44)).trim();
        hostname = new String(Arrays.copyOfRange(packet, 44, 60)).trim();
        platform = new String(Arrays.copyOfRange(packet, 60, 76)).trim();
        timestamp = ByteBuffer.wrap(Arrays.copyOfRange(packet, 76, 80)).order(ByteOrder.BIG_ENDIAN).getInt() & 0xFFFFFFFFL;
        userhash = ByteBuffer.wrap(Arrays.copyOfRange(packet, 80, 84)).order(ByteOrder.BIG_ENDIAN).getInt() & 0xFFFFFFFFL;
        // Stores the caller's array itself, so later changes to it show through getRawData.
        rawdata = packet;
    }

    public long getUidHash() {
        return uidhash;
    }

    public long getSize() {
        return size;
    }

    public short getPages() {
        return pages;
    }

    public int getCRC() {
        return crc;
    }

    public String getAppName() {
        return appname;
    }

    public String getUserName() {
        return username;
    }

    public String getHostName() {
        return hostname;
    }

    public String getPlatform() {
        return platform;
    }

    public long getTimeStamp() {
        return timestamp;
    }

    public String getDate() {
        // The timestamp counts seconds, so it is scaled to milliseconds and formatted in the
        // default time zone.
        Date date = new Date(timestamp * 1000);
        return new SimpleDateFormat("MM/dd/yyyy HH:mm:ss").format(date);
    }

    public long getUserHash() {
        return userhash;
    }

    public byte[] getRawData() {
        return rawdata;
    }
}
