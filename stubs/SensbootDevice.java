/*
 * Stand-in for the board's serial bootloader, for running the bootloader tool without a board.
 * It is not the board's firmware: it keeps its image slots in memory and answers each request
 * frame from them. Start it on the device end of a socat virtual serial line:
 *
 *   socat pty,raw,echo=0,link=/dev/ttyUSB9 pty,raw,echo=0,link=/tmp/sensboot &
 *   java stubs/SensbootDevice.java /tmp/sensboot [image.bin]
 *
 * It uses no project class, so a framing fault in the project is not mirrored here.
 */

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class SensbootDevice
{
	private static final int SLOT_SIZE = 0x40000;
	private static final int IDENT_SIZE = 128;
	private static final int NODE_ID = 1;

	private final Map<Integer, byte[]> slots = new HashMap<Integer, byte[]>();
	private final OutputStream out;
	private byte[] runningIdent;
	private int sequence = 0;

	public static void main(String[] args) throws IOException
	{
		if (args.length < 1) {
			System.err.println("usage: java stubs/SensbootDevice.java <serial device> [image.bin]");
			System.exit(2);
		}
		SensbootDevice device = new SensbootDevice(new FileOutputStream(args[0]));
		if (args.length > 1) {
			byte[] image = Files.readAllBytes(Paths.get(args[1]));
			System.arraycopy(image, 0, device.slot(0), 0, image.length);
		}
		device.runningIdent = Arrays.copyOf(device.slot(0), IDENT_SIZE);
		System.out.println("Device ready on " + args[0]);
		device.serve(new FileInputStream(args[0]));
	}

	SensbootDevice(OutputStream out)
	{
		this.out = out;
	}

	private byte[] slot(int imgNum)
	{
		byte[] slot = slots.get(imgNum);
		if (slot == null) {
			slot = new byte[SLOT_SIZE];
			Arrays.fill(slot, (byte) 0xFF);
			slots.put(imgNum, slot);
		}
		return slot;
	}

	/**
	 * Reads frames: 0xC0, 0x45, sequence, packet, CRC-16 low byte first, 0xC0, SLIP escapes inside.
	 */
	private void serve(InputStream in) throws IOException
	{
		ByteArrayOutputStream frame = new ByteArrayOutputStream();
		boolean escaped = false;
		int b;
		while ((b = in.read()) != -1) {
			if (b == 0xC0) {
				byte[] body = frame.toByteArray();
				frame.reset();
				escaped = false;
				if (body.length > 4) {
					int crc = (body[body.length - 2] & 0xFF) | (body[body.length - 1] & 0xFF) << 8;
					if (crc == crc16(body, body.length - 2)) {
						answer(Arrays.copyOfRange(body, 2, body.length - 2));
					} else {
						System.out.println("Frame dropped: bad CRC");
					}
				}
			} else if (escaped) {
				frame.write(b == 0xDC ? 0xC0 : b == 0xDD ? 0xDB : b);
				escaped = false;
			} else if (b == 0xDB) {
				escaped = true;
			} else {
				frame.write(b);
			}
		}
	}

	/**
	 * A request packet is 0x64, status, group, type, length, then the body: image number (2 bytes),
	 * offset (4) and length (2), little-endian, then any data.
	 */
	private void answer(byte[] packet) throws IOException
	{
		int group = packet[2] & 0xFF;
		int type = packet[3] & 0xFF;
		int imgNum = le(packet, 5, 2);
		byte[] slot = slot(imgNum);
		byte[] reply;
		if (group == 2 && type == 7) {
			reply = new byte[2 + 26];
			System.arraycopy(runningIdent, 12, reply, 2, 16);
			putLe(reply, 18, be(runningIdent, 76), 4);
			putLe(reply, 22, be(runningIdent, 0), 4);
			putLe(reply, 26, NODE_ID, 2);
			System.out.println("IDENT");
		} else if (group == 2 && type == 3) {
			int offset = le(packet, 7, 4);
			int length = le(packet, 11, 2);
			reply = new byte[2 + length];
			System.arraycopy(slot, offset, reply, 2, length);
			System.out.println("READ slot " + imgNum + " at " + offset + ", " + length + " bytes");
		} else if (group == 2 && type == 1) {
			Arrays.fill(slot, (byte) 0xFF);
			reply = new byte[2];
			System.out.println("ERASE slot " + imgNum);
		} else if (group == 2 && type == 2) {
			int offset = le(packet, 7, 4);
			int length = le(packet, 11, 2);
			System.arraycopy(packet, 13, slot, offset, length);
			reply = new byte[2];
		} else if (group == 1 && type == 5) {
			runningIdent = Arrays.copyOf(slot, IDENT_SIZE);
			reply = new byte[2];
			System.out.println("REPROGRAM from slot " + imgNum + ", image CRC-16 " + Integer.toHexString(crc16(slot, usedLength(slot))));
		} else if (group == 1 && type == 6) {
			reply = new byte[2];
			System.out.println("REBOOT");
		} else {
			reply = new byte[] {1, 0};
			System.out.println("Unknown request " + group + "/" + type);
		}
		reply[1] = (byte) imgNum;
		send(group, type, reply);
	}

	/**
	 * Reply packet: 0x64, status 0, group, type, payload length, payload; framed as requests are.
	 */
	private void send(int group, int type, byte[] payload) throws IOException
	{
		byte[] body = new byte[2 + 5 + payload.length + 2];
		body[0] = 0x45;
		body[1] = (byte) sequence++;
		body[2] = 0x64;
		body[4] = (byte) group;
		body[5] = (byte) type;
		body[6] = (byte) payload.length;
		System.arraycopy(payload, 0, body, 7, payload.length);
		putLe(body, body.length - 2, crc16(body, body.length - 2), 2);
		ByteArrayOutputStream frame = new ByteArrayOutputStream();
		frame.write(0xC0);
		for (byte b : body) {
			if ((b & 0xFF) == 0xC0 || (b & 0xFF) == 0xDB) {
				frame.write(0xDB);
				frame.write((b & 0xFF) == 0xC0 ? 0xDC : 0xDD);
			} else {
				frame.write(b);
			}
		}
		frame.write(0xC0);
		out.write(frame.toByteArray());
		out.flush();
	}

	/** CRC-16, polynomial 0x1021, initial value 0, not reflected, over the first length bytes. */
	private static int crc16(byte[] data, int length)
	{
		int crc = 0;
		for (int i = 0; i < length; i++) {
			crc ^= (data[i] & 0xFF) << 8;
			for (int bit = 0; bit < 8; bit++) {
				crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
			}
		}
		return crc & 0xFFFF;
	}

	/** Length up to the last byte that is not erased. */
	private static int usedLength(byte[] slot)
	{
		int length = slot.length;
		while (length > 0 && slot[length - 1] == (byte) 0xFF) {
			length--;
		}
		return length;
	}

	private static int le(byte[] data, int offset, int size)
	{
		int value = 0;
		for (int i = size - 1; i >= 0; i--) {
			value = (value << 8) | (data[offset + i] & 0xFF);
		}
		return value;
	}

	private static void putLe(byte[] data, int offset, int value, int size)
	{
		for (int i = 0; i < size; i++) {
			data[offset + i] = (byte) (value >> (8 * i));
		}
	}

	private static int be(byte[] data, int offset)
	{
		return (data[offset] & 0xFF) << 24 | (data[offset + 1] & 0xFF) << 16 | (data[offset + 2] & 0xFF) << 8 | (data[offset + 3] & 0xFF);
	}
}
