/*
 * Exercises Boot end to end. socat links two pseudo-terminals; the test opens one end, and the
 * SensbootDevice program serves the other with an image in slot 0 whose ident timestamp is
 * 1600000000. The test instance is both Boot's event listener and a GUILog listener, so pings,
 * flash completion, progress and log lines land in its own fields, which the tests poll with
 * timeouts. One device process serves all tests, so slot changes made by one test remain for the
 * next.
 */
package com.norvatix.bootloader.serial;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.norvatix.bootloader.gui.GUILog;
import com.norvatix.bootloader.gui.GUILogListener;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Boot against the device stand-in (stubs/SensbootDevice.java) over a socat virtual serial line.
 */
class BootTest implements BootListener, GUILogListener
{
	private static final String PORT = "/dev/ttyUSB7";
	private static final String DEVICE = "/tmp/sensboot-test";
	private static Process socat;
	private static Process device;

	@TempDir
	static File dir;

	private final Boot boot = new Boot();
	private final BlockingQueue<Long> pings = new LinkedBlockingQueue<Long>();
	private final CountDownLatch flashed = new CountDownLatch(1);
	private final List<String> log = new CopyOnWriteArrayList<String>();
	private volatile float progress;

	@BeforeAll
	static void startDevice() throws Exception
	{
		socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + PORT, "pty,raw,echo=0,link=" + DEVICE).inheritIO().start();
		// Waits up to 100 times 50 ms for socat to create both links before the device opens its
		// end.
		for (int i = 0; i < 100 && !(new File(PORT).exists() && new File(DEVICE).exists()); i++)
			Thread.sleep(50);
		String java = System.getProperty("java.home") + "/bin/java";
		// Launched in single-file source mode from a path relative to the working directory; the
		// device loads the image file into slot 0.
		device = new ProcessBuilder(java, "../stubs/SensbootDevice.java", DEVICE, image("old.bin", 1600000000, 600).getPath())
				.redirectErrorStream(true).start();
		BufferedReader out = new BufferedReader(new InputStreamReader(device.getInputStream()));
		// The first output line signals that the device is serving; the thread then copies the
		// rest of its output to the test's stdout.
		assertTrue(out.readLine().startsWith("Device ready"));
		new Thread(() -> out.lines().forEach(System.out::println)).start();
	}

	@AfterAll
	static void stopDevice()
	{
		device.destroy();
		socat.destroy();
	}

	@BeforeEach
	void listen()
	{
		boot.setOnEvent(this);
		GUILog.registerListener(this);
	}

	@Test
	void pingInjectAndPingAgainReportTheNewImage() throws Exception
	{
		boot.openPort(PORT);
		boot.ping(0);
		// The device answers an ident request with the big-endian value at byte 76 of its running
		// ident, which image wrote there.
		assertEquals(1600000000L, pings.poll(10, TimeUnit.SECONDS));
		assertTrue(log.stream().anyMatch(line -> line.startsWith("<INFO> Stored image 0:")), log.toString());

		boot.inject(0, image("new.bin", 1700000000, 300));
		assertTrue(flashed.await(20, TimeUnit.SECONDS), log.toString());
		assertEquals(1.0f, progress);
		assertTrue(log.contains("<INFO> Firmware injected"), log.toString());

		boot.ping(0);
		// The new timestamp shows only after the device has copied its running ident from the
		// written slot.
		assertEquals(1700000000L, pings.poll(10, TimeUnit.SECONDS));
		boot.closePort();
	}

	@Test
	void pingOfAnErasedSlotFindsNoValidImage() throws Exception
	{
		boot.openPort(PORT);
		boot.ping(2);
		awaitLog("<ERROR> No valid flash image was detected");
		assertTrue(pings.isEmpty());
		boot.closePort();
	}

	@Test
	void eraseAndRebootAreAnswered() throws Exception
	{
		boot.openPort(PORT);
		boot.erase(1);
		awaitLog("<INFO> Stored image 1 erased");
		boot.reboot();
		awaitLog("<INFO> Rebooting device ...");
		boot.closePort();
	}

	@Test
	void replyWithErrorIsLogged()
	{
		// Fed straight to the event handler with no port: 0x64, status 0, group 2, type 1, length
		// 2, then a payload whose first byte 1 must be logged as an error.
		new BootPacketEvent(boot, this).onEvent(new byte[] { 0x64, 0, 2, 1, 2, 1, 0 });
		assertEquals(List.of("<ERROR> Reply error"), log);
	}

	@Test
	void callsWithThePortClosedAreRefused()
	{
		// The port was never opened in this instance, so each call logs an error instead of
		// throwing.
		boot.ping(0);
		boot.erase(0);
		assertEquals(List.of("<ERROR> Serial port is closed", "<ERROR> Serial port is closed"), log);
	}

	/** An image whose first 128 bytes are a long ident with the given timestamp at byte 76. */
	private static File image(String name, int timestamp, int size) throws Exception
	{
		byte[] data = new byte[size];
		for (int i = 128; i < size; i++)
			data[i] = (byte) (i * 7);
		System.arraycopy("IMAGE".getBytes(), 0, data, 12, 5);
		// ByteBuffer writes big-endian by default, which matches how the device reads byte 76.
		ByteBuffer.wrap(data).putInt(76, timestamp);
		File file = new File(dir, name);
		Files.write(file.toPath(), data);
		return file;
	}

	private void awaitLog(String line) throws InterruptedException
	{
		// Polls up to 200 times 50 ms, about 10 s, before the final assertion.
		for (int i = 0; i < 200 && !log.contains(line); i++)
			Thread.sleep(50);
		assertTrue(log.contains(line), log.toString());
	}

	@Override
	public void onPingReceivedEvent(long timestamp)
	{
		pings.add(timestamp);
	}

	@Override
	public void onMemoryFlashedEvent()
	{
		flashed.countDown();
	}

	@Override
	public void onProgressEvent(float progress)
	{
		this.progress = progress;
	}

	@Override
	public void logChanged(String line)
	{
		log.add(line);
	}
}
