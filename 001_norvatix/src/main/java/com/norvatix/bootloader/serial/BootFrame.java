/*
 * Names the status, group and type codes of bootloader frames and builds frames through
 * GenericFrame. Type codes repeat across the two groups, so a type means something only together
 * with its group, which is why onEvent switches on the group first.
 */
package com.norvatix.bootloader.serial;

import com.norvatix.connector.serial.frames.GenericFrame;

public class BootFrame extends GenericFrame
{
	/**
	 * Compared with the first byte of a reply payload; BootPacketEvent treats any value other than
	 * SENSBOOT_SUCCESS as a reply error.
	 */
	public static final int SENSBOOT_SUCCESS = 0;
	public static final int SENSBOOT_ERROR = 1;
	
	/** Group message identifiers */
	public static final int SENSBOOT_CMD_GROUP = 1;
	public static final int SENSBOOT_FLASH_GROUP = 2;

	/** Command frame types */
	public static final int SENSBOOT_CMD_STOP_TYPE = 1;
	public static final int SENSBOOT_CMD_LOCAL_STOP_TYPE = 2;
	public static final int SENSBOOT_CMD_ONLY_DISSEMINATE_TYPE = 3;
	public static final int SENSBOOT_CMD_DISSEMINATE_AND_REPROGRAM_TYPE = 4;
	public static final int SENSBOOT_CMD_REPROGRAM_TYPE = 5;
	public static final int SENSBOOT_CMD_REBOOT_TYPE = 6;

	/** Flash frame types */
	public static final int SENSBOOT_FLASH_ERASE_TYPE = 1;
	public static final int SENSBOOT_FLASH_WRITE_TYPE = 2;
	public static final int SENSBOOT_FLASH_READ_TYPE = 3;
	public static final int SENSBOOT_FLASH_CRC_TYPE = 4;
	public static final int SENSBOOT_FLASH_ADDR_TYPE = 5;
	public static final int SENSBOOT_FLASH_SYNC_TYPE = 6;
	public static final int SENSBOOT_FLASH_IDENT_TYPE = 7;

	/**
	 * onEvent builds frames from received bytes with the lead byte removed, while Boot.write uses
	 * the size constructor and then sets each field.
	 */
	public BootFrame(byte[] data)
	{
		super(data);
	}
	
	public BootFrame(int dataLength)
	{
		super(dataLength);
	}
}
