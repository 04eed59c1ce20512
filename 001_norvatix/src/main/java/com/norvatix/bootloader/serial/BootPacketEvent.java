/*
 * Handles each packet the serial reader delivers: it strips the lead byte, parses the frame and
 * the reply, and advances a small state machine that chains further requests through Boot. A ping
 * is an ident request followed by a flash read. An inject is a flash read, an erase, a run of
 * slice writes and a second flash read. The state field says which flow a reply belongs to,
 * rawData keeps ident bytes across replies, and the image fields track the write position. Replies
 * that end a flow or fail go through publishSuccessEvent or publishErrorEvent, which set S_IDLE
 * again.
 */
package com.norvatix.bootloader.serial;

import com.norvatix.bootloader.data.LongIdent;
import com.norvatix.bootloader.data.ShortIdent;
import com.norvatix.bootloader.gui.GUIAction;
import com.norvatix.bootloader.gui.GUILog;
import com.norvatix.bootloader.util.CommonUtils;
import com.norvatix.connector.SerialEventListener;

import java.util.Arrays;

class BootPacketEvent implements SerialEventListener
{
	// Packet payload
	public static final int SENSBOOT_SERIAL_DATA_LENGTH = 20; // bytes
	
	// Boot state enumerate type
	private enum BootState {S_IDLE, S_INJECT, S_DUMP, S_PING, S_ERASE, S_REBOOT, S_REPROGRAM}
	
	private Boot cmd = null; // Command processor
	private BootListener listener = null; // Event listener
	
	/**
	 * Decides how a flash read or erase reply is interpreted, since the same reply type serves
	 * several flows.
	 */
	private BootState state; // Current boot state
	/**
	 * Index 0 holds the first ident reply (the short ident for a ping, the current image ident for
	 * an inject) and index 1 the second flash read, or null until that read arrives.
	 */
	private byte[][] rawData; // Raw data bytes from boot message
	private byte[] image; // Updater image
	private long startTime; // Update start time
	private long offset; // Updater packet payload offset
	/**
	 * Size of the slice last sent; the write reply advances offset and length by it, so it must
	 * match what the last request carried.
	 */
	private int payloadLen; // Updater packet payload length
	/**
	 * Image bytes not yet acknowledged by a write reply.
	 */
	private int length; // Updater packet payload length remaining
	private int total_length; // Total image length
	
	public BootPacketEvent(Boot cmd, BootListener listener)
	{
		this.cmd = cmd;
		this.listener = listener;
		this.rawData = new byte[2][];
		this.state = BootState.S_IDLE;
	}
	
	private boolean verifyFlashIdent(LongIdent ident)
	{
		// Accepts an ident only when the CRC computed over its first ten raw bytes equals its
		// stored CRC and the sixteen bytes at 0x0c to 0x1b are not all 0xFF; the hex string is
		// upper-cased so the comparison ignores case.
		if ((ident != null) && (CommonUtils.computeCRC(Arrays.copyOfRange(ident.getRawData(), 0x00, 0x0a)) == ident.getCRC()) &&
				(!CommonUtils.bytesToHexString(Arrays.copyOfRange(ident.getRawData(), 0x0c, 0x1c)).toUpperCase().equals("FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF"))) {
			return true;
		} else {
			return false;
		}
	}
	
	private byte[] getPayload()
	{
		// Each slice is min(length, 20) bytes from the current offset. For a 45-byte image the
		// slices are 20, 20 and 5 bytes at offsets 0, 20 and 40.
		if (this.length >= SENSBOOT_SERIAL_DATA_LENGTH) {
			this.payloadLen = SENSBOOT_SERIAL_DATA_LENGTH;
		} else {
			this.payloadLen = length;
		}	
		return Arrays.copyOfRange(this.image, (int) this.offset, (int) this.offset + this.payloadLen); // Extract image data
	}
	
	public void publishSuccessEvent(int imgNum, byte[][] data)
	{
		StringBuilder out;
		
		// Nothing is logged or signalled without a listener. In that case the first step of an
		// inject also falls through to S_IDLE, so the erase reply that follows is handled as a
		// plain erase and no image is written.
		if (this.listener != null) {
			if (this.state.equals(BootState.S_PING)) {
				ShortIdent si = new ShortIdent(data[0]); // Get short info
				if (si != null) {
					out = new StringBuilder(
							"Currently Executing:\n" +
							"   App Name: " + si.getAppName() + "\n" +
							"   Compiled On: " + si.getDate() + "\n" +
							"   UID Hash: " + String.format("0x%8s", Long.toHexString(si.getUidHash()).toUpperCase()).replace(' ', '0') + "L\n" +
							"   Node ID: " + si.getNodeId()
							);
					GUILog.add(out.toString());
				}
				LongIdent li = new LongIdent(data[1]); // Get long info
				// Only a ping checks the stored ident, and onPingReceivedEvent fires only when the
				// check passes, with the ident's timestamp.
				if (this.verifyFlashIdent(li)) {
					out = new StringBuilder(
							"Stored image " + imgNum + ":\n" +
							"   UID Hash: " + String.format("0x%8s", Long.toHexString(li.getUidHash()).toUpperCase()).replace(' ', '0') + "L\n" +
							"   Size: " + li.getSize() + "\n" +
							"   Pages: " + li.getPages() + "\n" +
							"   CRC: " + String.format("0x%4s", Long.toHexString(li.getCRC()).toUpperCase()).replace(' ', '0') + "\n" +
							"   App Name: " + li.getAppName() + "\n" +
							"   User Name: " + li.getUserName() + "\n" +
							"   Hostname: " + li.getHostName() + "\n" +
							"   Platform: " + li.getPlatform() + "\n" +
							"   Compiled On: " + li.getDate() + "\n" +
							"   User Hash: " + String.format("0x%8s", Long.toHexString(li.getUserHash()).toUpperCase()).replace(' ', '0') + "L"
							);
					GUILog.add(out.toString());
					this.listener.onPingReceivedEvent(li.getTimeStamp()); // Signal ping received
					GUILog.add("Ping received");
				} else {
					GUILog.err("No valid flash image was detected");
				}
			} else if (this.state.equals(BootState.S_INJECT)) {
				// data[1] is null after the first flash read of an inject, when only the current
				// ident is known; after the written image is read back it holds the new ident.
				if (data[1] == null) {
					LongIdent li = new LongIdent(data[0]);
					if (li != null) {
						out = new StringBuilder(
								"Current stored image " + imgNum + ":\n" +
								"   UID Hash: " + String.format("0x%8s", Long.toHexString(li.getUidHash()).toUpperCase()).replace(' ', '0') + "L\n" +
								"   Size: " + li.getSize() + "\n" +
								"   Pages: " + li.getPages() + "\n" +
								"   CRC: " + String.format("0x%4s", Long.toHexString(li.getCRC()).toUpperCase()).replace(' ', '0') + "\n" +
								"   App Name: " + li.getAppName() + "\n" +
								"   User Name: " + li.getUserName() + "\n" +
								"   Hostname: " + li.getHostName() + "\n" +
								"   Platform: " + li.getPlatform() + "\n" +
								"   Compiled On: " + li.getDate() + "\n" +
								"   User Hash: " + String.format("0x%8s", Long.toHexString(li.getUserHash()).toUpperCase()).replace(' ', '0') + "L"
								);
						GUILog.add(out.toString());
						GUILog.add("Injecting new image ...");
						// Returning skips the reset at the end, so the state stays S_INJECT for
						// the erase and write replies that follow.
						return; // Keep inject state while flashing
					} else {
						GUILog.err("No valid flash image was detected");
					}
				} else {
					LongIdent li = new LongIdent(data[1]);
					if (li != null) {
						out = new StringBuilder(
								"New stored image " + imgNum + ":\n" +
								"   UID Hash: " + String.format("0x%8s", Long.toHexString(li.getUidHash()).toUpperCase()).replace(' ', '0') + "L\n" +
								"   Size: " + li.getSize() + "\n" +
								"   Pages: " + li.getPages() + "\n" +
								"   CRC: " + String.format("0x%4s", Long.toHexString(li.getCRC()).toUpperCase()).replace(' ', '0') + "\n" +
								"   App Name: " + li.getAppName() + "\n" +
								"   User Name: " + li.getUserName() + "\n" +
								"   Hostname: " + li.getHostName() + "\n" +
								"   Platform: " + li.getPlatform() + "\n" +
								"   Compiled On: " + li.getDate() + "\n" +
								"   User Hash: " + String.format("0x%8s", Long.toHexString(li.getUserHash()).toUpperCase()).replace(' ', '0') + "L"
								);
						GUILog.add(out.toString());
						GUILog.add("Firmware injected");
					} else {
						GUILog.err("No valid flash image was detected");
					}
				}
				// Elapsed time is truncated to whole seconds, so 2500 ms of transfer count as 2
				// seconds in the printed rate.
				long elapsed_time = (System.currentTimeMillis() - this.startTime) / 1000L;
				GUILog.add(this.total_length + " bytes in " + elapsed_time + " seconds (" + (float) this.total_length / (float) elapsed_time + " bytes/s)");
				this.listener.onMemoryFlashedEvent(); // Signal memory flashed
			} else if (this.state.equals(BootState.S_ERASE)) {
				GUILog.add("Stored image " + imgNum + " erased");
			} else if (this.state.equals(BootState.S_REPROGRAM)) {
				GUILog.add("Reprogramming device ...");
			} else if (this.state.equals(BootState.S_REBOOT)) {
				GUILog.add("Rebooting device ...");
			}
		}
		this.state = BootState.S_IDLE; // Reset state after completion
	}
	
	public void publishErrorEvent(String errMsg)
	{
		// Logs only when a listener is set, but always ends the current flow by returning to
		// S_IDLE.
		if (this.listener != null) {
			GUILog.err(errMsg);
		}
		this.state = BootState.S_IDLE; // Reset state after completion
	}

	@Override
	public void onEvent(byte[] packet)
	{
		System.out.println("Receiving data ..." + CommonUtils.bytesToHexString(packet));
		
		// Drops the first byte, matching the lead byte that write puts before each outgoing frame.
		byte[] msg = new byte[packet.length - 1];
		System.arraycopy(packet, 1, msg, 0, msg.length);
		BootFrame frame = new BootFrame(msg); // Build message
		// BootReplyPacket reads the first two payload bytes unconditionally, so a shorter payload
		// throws here.
		BootReplyPacket replyPacket = new BootReplyPacket(frame.getPayload()); // Parse payload
		switch (frame.getMsgGroup()) { // Get group identifier
		case BootFrame.SENSBOOT_CMD_GROUP:
			switch (frame.getMsgType()) {
			// Command types this tool never sends are answered with an error that also ends the
			// current flow.
			case BootFrame.SENSBOOT_CMD_STOP_TYPE:
				this.publishErrorEvent("Invalid command type");
				break;
			case BootFrame.SENSBOOT_CMD_LOCAL_STOP_TYPE:
				this.publishErrorEvent("Invalid command type");
				break;
			case BootFrame.SENSBOOT_CMD_ONLY_DISSEMINATE_TYPE:
				this.publishErrorEvent("Invalid command type");
				break;
			case BootFrame.SENSBOOT_CMD_DISSEMINATE_AND_REPROGRAM_TYPE:
				this.publishErrorEvent("Invalid command type");
				break;
			case BootFrame.SENSBOOT_CMD_REPROGRAM_TYPE:
				// Any status byte other than SENSBOOT_SUCCESS ends the flow with a reply error.
				if (replyPacket.getError() == BootFrame.SENSBOOT_SUCCESS) {
					this.state = BootState.S_REPROGRAM;
					this.publishSuccessEvent(replyPacket.getImgNum(), null);
				} else {
					this.publishErrorEvent("Reply error");
				}
				break;
			case BootFrame.SENSBOOT_CMD_REBOOT_TYPE:
				if (replyPacket.getError() == BootFrame.SENSBOOT_SUCCESS) {
					this.state = BootState.S_REBOOT;
					// Logging only; the image number of a reboot reply is not used.
					this.publishSuccessEvent(0, null);
				} else {
					this.publishErrorEvent("Reply error");
				}
				break;
			default:
				this.publishErrorEvent("Invalid command type");
				break;
			}
			break;
		case BootFrame.SENSBOOT_FLASH_GROUP:
			switch (frame.getMsgType()) {
			case BootFrame.SENSBOOT_FLASH_ERASE_TYPE:
				if (replyPacket.getError() == BootFrame.SENSBOOT_SUCCESS) {
					// During an inject the erase is the second step: the whole file is read, the
					// counters are reset and the first slice is sent, and each write reply then
					// sends the next.
					if (this.state.equals(BootState.S_INJECT)) {
						try {
							// Reads the file Boot stored in inject; any exception, such as an
							// unreadable file, ends the flow with its message.
							this.image = GUIAction.readBinaryFile(this.cmd.getImage(), 0, (int) this.cmd.getImage().length());
							this.startTime = System.currentTimeMillis(); // Generate start time
							this.total_length = this.image.length; // Calculate total length
							this.length = this.total_length;
							this.offset = 0; // Reset payload offset
							// An empty file sends nothing and ends the flow.
							if (this.length > 0) {
								this.cmd.injectFlashImage(replyPacket.getImgNum(), this.offset, this.getPayload());
							} else {
								this.publishErrorEvent("Invalid image file");
							}
						} catch (Exception ex) {
							this.publishErrorEvent(ex.getMessage());
						}
					} else {
						// Outside an inject the erase was a standalone request and only gets
						// logged.
						this.state = BootState.S_ERASE;
						this.publishSuccessEvent(replyPacket.getImgNum(), null);
					}
				} else {
					this.publishErrorEvent("Reply error");
				}
				break;
			case BootFrame.SENSBOOT_FLASH_WRITE_TYPE:
				if (replyPacket.getError() == BootFrame.SENSBOOT_SUCCESS) {
					// Advances by the slice just acknowledged. With 45 bytes, after the first
					// reply length is 25, offset 20 and progress 20/45, about 0.44; after the
					// third, length is 0 and progress 1.0.
					this.length = this.length - this.payloadLen;
					this.offset += this.payloadLen;
					if (this.listener != null) {
						this.listener.onProgressEvent(((float) this.total_length - (float) this.length) / (float) this.total_length); // Signal programming progress
					}
					// Once nothing remains the ident is read back, and that reply finishes the
					// inject.
					if (this.length > 0) {
						this.cmd.injectFlashImage(replyPacket.getImgNum(), this.offset, this.getPayload());
					} else {
						this.cmd.getFlashIdent(replyPacket.getImgNum());
					}
				} else {
					this.publishErrorEvent("Reply error");
				}
				break;
			case BootFrame.SENSBOOT_FLASH_READ_TYPE:
				if (replyPacket.getError() == BootFrame.SENSBOOT_SUCCESS) {
					// A flash read reply is the second step of a ping, the final read-back of an
					// inject, or, in any other state, the first step of an inject started by
					// Boot.inject.
					if (this.state.equals(BootState.S_PING)) {
						this.rawData[1] = replyPacket.getData();
						this.publishSuccessEvent(replyPacket.getImgNum(), this.rawData);
					} else if (this.state.equals(BootState.S_INJECT)) {
						this.rawData[1] = replyPacket.getData();
						this.publishSuccessEvent(replyPacket.getImgNum(), this.rawData);
					} else {
						// Set first so publishSuccessEvent takes the inject branch and keeps
						// S_INJECT for the erase requested next.
						this.state = BootState.S_INJECT;
						this.rawData[0] = replyPacket.getData();
						this.rawData[1] = null;
						this.publishSuccessEvent(replyPacket.getImgNum(), this.rawData);
						this.cmd.eraseFlashImage(replyPacket.getImgNum());
					}
				} else {
					this.publishErrorEvent("Reply error");
				}
				break;
			case BootFrame.SENSBOOT_FLASH_CRC_TYPE:
				this.publishErrorEvent("Invalid command type");
				break;
			case BootFrame.SENSBOOT_FLASH_ADDR_TYPE:
				this.publishErrorEvent("Invalid command type");
				break;
			case BootFrame.SENSBOOT_FLASH_SYNC_TYPE:
				this.publishErrorEvent("Invalid command type");
				break;
			case BootFrame.SENSBOOT_FLASH_IDENT_TYPE:
				if (replyPacket.getError() == BootFrame.SENSBOOT_SUCCESS) {
					// An ident reply starts a ping: the short ident goes to rawData[0] and the
					// 128-byte flash read is requested for the same image.
					this.state = BootState.S_PING;
					this.rawData[0] = replyPacket.getData();
					this.rawData[1] = null;
					this.cmd.getFlashIdent(replyPacket.getImgNum());
				} else {
					this.publishErrorEvent("Reply error");
				}
				break;
			default:
				this.publishErrorEvent("Invalid command type");
				break;
			}
			break;
		default:
			this.publishErrorEvent("Invalid command type");
			break;
		}
	}
}
