package com.norvatix.bootloader.serial;

/**
 * Little-endian request bodies: 2-byte image number, then for flash requests a 4-byte offset and a
 * 2-byte length.
 */
public class BootRequestPacket
{
	private byte[] packet;
	
	public BootRequestPacket(int imgNum)
	{
		this.packet = new byte[2]; // SENSBOOT_CMD packet data length = 2 byte - In LE format
		this.packet[0] = (byte) (imgNum & 0xff); // Image number LSB - In LE format
		this.packet[1] = (byte) ((imgNum >> 8) & 0xff); // Image number MSB - In LE format
	}
	
	public BootRequestPacket(int imgNum, long offset, int length)
	{
		// Offset is cut to 32 bits and length to 16 bits; higher bits are dropped.
		this.packet = new byte[8]; // SENSBOOT_FLASH packet data length = 8 byte - In LE format
		this.packet[0] = (byte) (imgNum & 0xff); // Image number LSB - In LE format
		this.packet[1] = (byte) ((imgNum >> 8) & 0xff); // Image number MSB - In LE format
		this.packet[2] = (byte) (offset & 0xffL); // OFFSET LSB - In LE format
		this.packet[3] = (byte) ((offset >> 8) & 0xffL); // OFFSET byte 1 - In LE format
		this.packet[4] = (byte) ((offset >> 16) & 0xffL); // OFFSET byte 2 - In LE format
		this.packet[5] = (byte) ((offset >> 24) & 0xffL); // OFFSET MSB - In LE format
		this.packet[6] = (byte) (length & 0xff); // LENGTH LSB - In LE format
		this.packet[7] = (byte) ((length >> 8) & 0xff); // LENGTH MSB - In LE format
	}
	
	/**
	 * Write request: the 8-byte header and then the data, with length taken from the buffer; null
	 * sends length 0.
	 */
	public BootRequestPacket(int imgNum, long offset, byte[] buffer)
	{
		int length = 0;
		
		if (buffer != null) {
			length = buffer.length;
			this.packet = new byte[8 + length];
			System.arraycopy(buffer, 0, this.packet, 8, length); // INJECTION_PAYLOAD
		} else {
			this.packet = new byte[8]; // SENSBOOT_FLASH packet data length = 8 byte - In LE format
		}
		this.packet[0] = (byte) (imgNum & 0xff); // Image number LSB - In LE format
		this.packet[1] = (byte) ((imgNum >> 8) & 0xff); // Image number MSB - In LE format
		this.packet[2] = (byte) (offset & 0xffL); // OFFSET LSB - In LE format
		this.packet[3] = (byte) ((offset >> 8) & 0xffL); // OFFSET byte 1 - In LE format
		this.packet[4] = (byte) ((offset >> 16) & 0xffL); // OFFSET byte 2 - In LE format
		this.packet[5] = (byte) ((offset >> 24) & 0xffL); // OFFSET MSB - In LE format
		this.packet[6] = (byte) (length & 0xff); // LENGTH LSB - In LE format
		this.packet[7] = (byte) ((length >> 8) & 0xff); // LENGTH MSB - In LE format
	}
	
	public byte[] getPacket()
	{
		return this.packet;
	}
}
