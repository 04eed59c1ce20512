/*
 * Splits a reply payload into a status byte, a one-byte image number and the remaining bytes,
 * leaving data null when the payload has two bytes or fewer.
 */
package com.norvatix.bootloader.serial;

public class BootReplyPacket
{	
	private int error;
	private int imgNum;
	private byte[] data;
	
	public BootReplyPacket(byte[] data)
	{
		this.error = data[0];
		this.imgNum = data[1];
		if (data.length > 2) {
			this.data = new byte[data.length - 2];
			System.arraycopy(data, 2, this.data, 0, this.data.length);
		}
	}
	
	public int getError()
	{
		return this.error;
	}
	
	public int getImgNum()
	{
		return this.imgNum;
	}
	
	public byte[] getData()
	{
		return this.data;
	}
}
