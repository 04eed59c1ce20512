package com.norvatix.bootloader.util;

public class CommonUtils {

    /**
     * Two hex digits a byte, e.g. {0x64, -1} gives "64FF".
     */
    public static String bytesToHexString(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            // The mask turns a negative byte into 0 to 255, e.g. -1 prints as FF.
            sb.append(String.format("%02X", b & 0xff));
        }
        return sb.toString();
    }

    /**
     * CRC-16 with polynomial 0x1021, initial value 0, not reflected.
     */
    public static int computeCRC(byte[] data) {
        int crc = 0;
        for (byte b : data) {
            // Each byte is folded into the top 8 bits of the 16-bit register.
            crc ^= (b & 0xff) << 8;
            for (int i = 0; i < 8; i++) {
                crc = ((crc & 0x8000) != 0) ? (crc << 1) ^ 0x1021 : crc << 1;
            }
        }
        // The shifts let crc grow past 16 bits; only the low 16 bits are the checksum.
        return crc & 0xffff;
    }
}
