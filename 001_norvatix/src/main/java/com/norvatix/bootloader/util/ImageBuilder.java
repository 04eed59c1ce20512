/*
 * Constants for a boot image: an 11-byte header, four record type codes, and page geometry where
 * 48 packets of 23 payload bytes give 48 * 23 = 1104 bytes per page, with at most 128 pages.
 */
package com.norvatix.bootloader.util;

public class ImageBuilder
{
	private static final int IMG_HEADER_SIZE = 11;

	private static final int RECORD_TYPE_DATA = 0x00;
	private static final int RECORD_TYPE_END_OF_FILE = 0x01;
	private static final int RECORD_TYPE_EXTENDED_SEGMENT_ADDRESS = 0x02;
	private static final int RECORD_TYPE_START_SEGMENT_ADDRESS = 0x03;

	public static final int IMAGE_PACKTES_PER_PAGE = 48;
	public static final int IMAGE_PACKET_PAYLOAD_SIZE = 23;
	public static final int IMAGE_BYTES_PER_PAGE = IMAGE_PACKTES_PER_PAGE * IMAGE_PACKET_PAYLOAD_SIZE;
	public static final int IMAGE_MAX_PAGES = 128;
	public static final int IMAGE_IDENT_SIZE = 128;

}
