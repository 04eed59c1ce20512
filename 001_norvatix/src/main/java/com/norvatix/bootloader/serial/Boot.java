/*
 * Sends bootloader requests over a serial port and leaves the replies to a BootPacketEvent running
 * on a SerialEvent thread. openPort opens the port at 115200 baud and starts that thread, and the
 * public commands only log an error while the port is closed. Each request packs a
 * BootRequestPacket and goes through write, which frames it under a group and type and puts one
 * lead byte in front. Multi-step work such as injecting an image is driven by the reply handler,
 * which calls back into the synchronized request methods. setOnEvent must run before openPort,
 * because the handler is given the listener when the port opens.
 */
package com.norvatix.bootloader.serial;

import com.norvatix.bootloader.gui.GUILog;
import com.norvatix.bootloader.util.CommonUtils;
import com.norvatix.connector.SerialEvent;
import com.norvatix.connector.serial.layerX.packet.BuildSource;
import com.norvatix.connector.serial.layerX.packet.PacketSource;

import java.io.File;
import java.io.IOException;

public class Boot
{
	private PacketSource pSource; // Serial packet source
	private SerialEvent sEvent; // Packet event listener
	private BootListener listener;
	private boolean isConnected = false;
	/**
	 * Written by the caller thread in inject and read by the reply thread when the erase reply
	 * arrives, hence volatile.
	 */
	private volatile File imageFile;

	private static final int SENSBOOT_MAX_PAGES = 128;
	/**
	 * getFlashIdent reads this many bytes from offset 0 of the chosen image, and the reply handler
	 * decodes them as a LongIdent.
	 */
	private static final int SENSBOOT_IDENT_SIZE = 128; // bytes
	private static final int SENSBOOT_IDENT_OFFSET = 0x00000000; // bytes

	public void openPort(String portName)
	{
		if (!this.isConnected) {
			this.pSource = BuildSource.makeSerial(portName, 115200);

			// The handler receives the listener as it stands at this moment; a later setOnEvent
			// only changes the field here and does not reach it.
			this.sEvent = new SerialEvent(this.pSource, new BootPacketEvent(this, listener));
			this.sEvent.start();
			GUILog.add("Serial port is open");
			isConnected = true;
		}
	}
	
	public void closePort()
	{
		if (this.isConnected) {
			// Only the reader thread is interrupted and dropped; pSource is kept, and the next
			// openPort builds a new one.
			this.sEvent.interrupt();
			this.sEvent = null;
			GUILog.add("Serial port is closed");
			isConnected = false;
		}
	}
	
	public boolean isPortOpen()
	{
		return this.isConnected;
	}
	
	/**
	 * Starts a two-step ping: an ident request whose reply makes the handler request the 128-byte
	 * flash read.
	 */
	public void ping(int imgNum)
	{
		if (this.isConnected) {
			this.getProgramIdent(imgNum);
		} else {
			GUILog.err("Serial port is closed");
		}
	}
	
	public File getImage()
	{
		return this.imageFile;
	}
	
	/**
	 * Only stores the file and reads the current ident; the reply handler then erases the image,
	 * writes the file in slices and reads the ident back.
	 */
	public void inject(int imgNum, File image)
	{
		if (this.isConnected) {
			if (image != null) {
				this.imageFile = image;
				this.getFlashIdent(imgNum);
			} else {
				GUILog.err("Image not found");
			}
		} else {
			GUILog.err("Serial port is closed");
		}
	}
	
	public void erase(int imgNum)
	{
		if (this.isConnected) {
			this.eraseFlashImage(imgNum);
		} else {
			GUILog.err("Serial port is closed");
		}
	}
	
	public void reprogram(int imgNum)
	{
		if (this.isConnected) {
			this.reprogramDevice(imgNum);
		} else {
			GUILog.err("Serial port is closed");
		}
	}
	
	public void reboot()
	{
		if (this.isConnected) {
			this.rebootDevice();
		} else {
			GUILog.err("Serial port is closed");
		}
	}
	
	public void setOnEvent(BootListener listener)
	{
		this.listener = listener;
	}

	public synchronized void getProgramIdent(int imgNum)
	{
		// Offset and length are zero, so the request carries only the image number.
		this.write(BootFrame.SENSBOOT_FLASH_GROUP, BootFrame.SENSBOOT_FLASH_IDENT_TYPE, new BootRequestPacket(imgNum, 0L, 0).getPacket());
	}
	
	public synchronized void getFlashIdent(int imgNum)
	{
		this.write(BootFrame.SENSBOOT_FLASH_GROUP, BootFrame.SENSBOOT_FLASH_READ_TYPE, new BootRequestPacket(imgNum, Boot.SENSBOOT_IDENT_OFFSET, Boot.SENSBOOT_IDENT_SIZE).getPacket());
	}
	
	public synchronized void injectFlashImage(int imgNum, long offset, byte[] data)
	{
		this.write(BootFrame.SENSBOOT_FLASH_GROUP, BootFrame.SENSBOOT_FLASH_WRITE_TYPE, new BootRequestPacket(imgNum, offset, data).getPacket());
	}
	
	public synchronized void eraseFlashImage(int imgNum)
	{
		this.write(BootFrame.SENSBOOT_FLASH_GROUP, BootFrame.SENSBOOT_FLASH_ERASE_TYPE, new BootRequestPacket(imgNum, 0L, 0).getPacket());
	}
	
	public synchronized void reprogramDevice(int imgNum)
	{
		this.write(BootFrame.SENSBOOT_CMD_GROUP, BootFrame.SENSBOOT_CMD_REPROGRAM_TYPE, new BootRequestPacket(imgNum).getPacket());
	}
	
	public synchronized void rebootDevice()
	{
		this.write(BootFrame.SENSBOOT_CMD_GROUP, BootFrame.SENSBOOT_CMD_REBOOT_TYPE, new BootRequestPacket(0).getPacket());
	}

	/**
	 * Frame is status 0, group, type, length, payload; DEFAULT_MESSAGE_SIZE in the size is that
	 * four-byte header. The serial packet is 0x64 followed by the frame.
	 */
	private void write(int group, int type, byte[] data)
	{
		// Every caller is a synchronized method, so frames sent from the caller thread and from
		// the reply thread are not interleaved.
		try
		{
			// A 25 ms pause comes before every send, including each slice of an injection; an
			// interrupt is only printed and the send goes ahead.
			try { Thread.sleep(25); } catch (InterruptedException e) { e.printStackTrace(); }

			// Build frame
			BootFrame frame = new BootFrame(BootFrame.DEFAULT_MESSAGE_SIZE + data.length);
			frame.setMsgStatus(0);
			frame.setMsgGroup(group);
			frame.setMsgType(type);
			frame.setMsgLength(data.length);
			frame.setPayload(data);
			
			// Build packet
			byte[] msg = frame.getData();
			byte[] packet = new byte[msg.length + 1];
			// onEvent likewise drops the first byte of each received packet before parsing the
			// frame.
			packet[0] = (byte) 0x64;
			System.arraycopy(msg, 0, packet, 1, msg.length);
			this.pSource.writePacket(packet);
			System.out.println("Sending data ... " + CommonUtils.bytesToHexString(packet));
		}
		catch (IOException ex) {
			GUILog.err("Data transmission failure: " + ex.getMessage());
		}
	}
}
