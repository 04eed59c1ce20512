/*
 * Checks that USBPort refuses to start while a matching adapter is already on the bus. The test
 * then checks that USBPort reports attach and detach of that adapter with the serial port's name
 * once the port's device link exists. socat creates and removes that link, so the test controls
 * when the adapter's port appears and disappears.
 */
package com.norvatix.connector.serial.layerX.comm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.usb.UsbDevice;
import javax.usb.UsbHostManager;

import org.junit.jupiter.api.Test;

import usb.StubUsbServices;

/**
 * USBPort on the USB bus stand-in (stubs/usb), with a socat link standing for the adapter's
 * serial port.
 */
class USBPortTest
{
    private static final String ADAPTER_PORT = "/dev/ttyUSB8";

    @Test
    void refusesAConnectedAdapterThenReportsAttachAndDetach() throws Exception
    {
        StubUsbServices bus = (StubUsbServices) UsbHostManager.getUsbServices();
        UsbDevice adapter = bus.plug("ACME", "USB UART");
        // The description matched is the manufacturer and product strings joined by a space.
        IOException refused = assertThrows(IOException.class, () -> new USBPort("ACME USB UART"));
        assertEquals("There are USB connected devices with ACME USB UART description", refused.getMessage());
        bus.unplug(adapter);

        USBPort port = new USBPort("ACME USB UART");
        List<String> events = new CopyOnWriteArrayList<String>();
        port.addListener(new USBPortListener()
        {
            public void onUsbDeviceAttached(String portName)
            {
                events.add("attached " + portName);
            }

            public void onUsbDeviceDetached(String portName)
            {
                events.add("detached " + portName);
            }
        });

        Process socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + ADAPTER_PORT, "pty,raw,echo=0,link=/tmp/usb-adapter-test")
                .inheritIO().start();
        try
        {
            // The link must exist before plugging, since the attach event is expected to name it
            // and getCOMPorts to list it.
            awaitLink(true);
            adapter = bus.plug("ACME", "USB UART");
            assertEquals(List.of("attached " + ADAPTER_PORT), events);
            assertTrue(Arrays.asList(USBPort.getCOMPorts()).contains(ADAPTER_PORT));
        }
        finally
        {
            // waitFor makes sure socat has exited before the test waits for its link to vanish.
            socat.destroy();
            socat.waitFor();
        }
        awaitLink(false);
        bus.unplug(adapter);
        // Detach reports the same port name even though the link is gone by then.
        assertEquals(List.of("attached " + ADAPTER_PORT, "detached " + ADAPTER_PORT), events);
    }

    private static void awaitLink(boolean present) throws InterruptedException
    {
        // Does not fail by itself: it returns after at most 100 checks 50 ms apart, whether or not
        // the link reached the wanted state.
        for (int i = 0; i < 100 && new File(ADAPTER_PORT).exists() != present; i++)
            Thread.sleep(50);
    }
}
