/*
 * Watches USB hot-plug events and reports serial port names that appear or vanish. The constructor
 * obtains the USB services and walks the device tree, counting devices whose manufacturer and
 * product strings, joined by a space, equal the filter. It fails if any such device is present;
 * otherwise it snapshots the current serial port names and registers a hot-plug listener. On each
 * attach or detach, the serial port list is read again and the difference goes to every
 * USBPortListener. The filter, the count and the services are static, so every instance shares
 * them.
 */
package com.norvatix.connector.serial.layerX.comm;

import gnu.io.CommPortIdentifier;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import javax.usb.UsbDevice;
import javax.usb.UsbDeviceDescriptor;
import javax.usb.UsbException;
import javax.usb.UsbHostManager;
import javax.usb.UsbHub;
import javax.usb.UsbServices;
import javax.usb.event.UsbServicesEvent;
import javax.usb.event.UsbServicesListener;

public class USBPort implements Runnable
{

    /**
     * Static, so a new instance replaces the filter that every other instance and processName use.
     */
    private static String descriptionFilter = "";

    /**
     * Filled by processName during the tree walk; the constructor resets it to 0 first.
     */
    private static int deviceCount = 0;

    private static UsbServices services = null;

    /**
     * Snapshot of serial port names, compared against a fresh list on each hot-plug event.
     */
    private ArrayList<String> comPorts = new ArrayList<String>();
    private ArrayList<String> filteredComPorts = new ArrayList<String>();

    private final Vector<USBPortListener> usbListeners = new Vector<USBPortListener>();

    public USBPort(String descriptionFilter) throws IOException
    {
        USBPort.descriptionFilter = descriptionFilter;
        try
        {
            services = UsbHostManager.getUsbServices();
        }
        catch (UsbException e)
        {
            throw new IOException("USB is not available!");
        }
        deviceCount = 0;
        // Any failure during the walk becomes an IOException, so construction fails there.
        getFilteredDeviceCount();
        if (deviceCount > 0)
            throw new IOException("There are USB connected devices with " + descriptionFilter + " description");
        else
        {
            deviceCount = 0;
            comPorts = getCOMPortsList();
            // Registered only when no matching device is present; from then on, events arrive on
            // the USB services thread.
            services.addUsbServicesListener(new HotPlugListener());
        }
    }

    private class HotPlugListener implements UsbServicesListener
    {

        public void usbDeviceAttached(UsbServicesEvent event)
        {
            // For example, with old ports [A, B] and a fresh list [A, B, C], newPorts ends as [C],
            // which is added to filteredComPorts and reported to each listener.
            ArrayList<String> newPorts = USBPort.getCOMPortsList();
            ArrayList<String> oldPorts = new ArrayList<String>();
            oldPorts.addAll(comPorts);
            comPorts.clear();
            comPorts.addAll(newPorts);
            newPorts.removeAll(oldPorts);
            filteredComPorts.addAll(newPorts);
            for (String port : newPorts)
            {
                // Listeners are iterated live under the lock, so a callback that adds or removes a
                // listener on this thread breaks the iteration.
                synchronized (usbListeners)
                {
                    Iterator<USBPortListener> i = usbListeners.iterator();
                    while (i.hasNext())
                    {
                        USBPortListener listener = i.next();
                        listener.onUsbDeviceAttached(port);
                    }
                }
            }
        }

        public void usbDeviceDetached(UsbServicesEvent event)
        {
            ArrayList<String> newPorts = USBPort.getCOMPortsList();
            ArrayList<String> oldPorts = new ArrayList<String>();
            oldPorts.addAll(comPorts);
            comPorts.clear();
            comPorts.addAll(newPorts);
            // For example, with old ports [A, B, C] and a fresh list [A, B], oldPorts ends as [C],
            // which is removed from filteredComPorts and reported.
            oldPorts.removeAll(newPorts);
            filteredComPorts.removeAll(oldPorts);
            for (String port : oldPorts)
            {
                synchronized (usbListeners)
                {
                    Iterator<USBPortListener> i = usbListeners.iterator();
                    while (i.hasNext())
                    {
                        USBPortListener listener = i.next();
                        listener.onUsbDeviceDetached(port);
                    }
                }
            }
        }

    }

    public void addListener(USBPortListener listener)
    {
        synchronized (usbListeners)
        {
            if (!usbListeners.contains(listener))
                usbListeners.add(listener);
        }
    }

    public void removeListener(USBPortListener listener)
    {
        synchronized (usbListeners)
        {
            usbListeners.remove(listener);
        }
    }

    /**
     * Enumerates the ports anew on each call, so the result reflects current gnu.io state.
     */
    public static String[] getCOMPorts()
    {
        ArrayList<String> portList = getCOMPortsList();
        String[] ports = new String[portList.size()];
        portList.toArray(ports);
        return ports;
    }

    private static void getFilteredDeviceCount() throws IOException
    {
        try
        {
            processDevice(services.getRootUsbHub());
        }
        catch (Exception e)
        {
            throw new IOException("USB fatal error ", e);
        }
    }

    private static void processDevice(UsbDevice device)
    {
        if (device.isUsbHub())
        {
            final UsbHub hub = (UsbHub) device;
            // The recursion depth follows the nesting of hubs; only devices that are not hubs are
            // checked against the filter.
            for (UsbDevice child : (List<UsbDevice>) hub.getAttachedUsbDevices())
            {
                processDevice(child);
            }
        }
        else
        {
            try
            {
                processName(device);
            }
            catch (Exception e)
            {
                // A device that fails to report its strings is logged and skipped, so the count
                // continues.
                System.err.println("Ignoring USB problematic device: " + e);
            }
        }
    }

    private static void processName(UsbDevice device) throws UnsupportedEncodingException, UsbException
    {
        final UsbDeviceDescriptor descriptor = device.getUsbDeviceDescriptor();
        final byte iManufacturer = descriptor.iManufacturer();
        final byte iProduct = descriptor.iProduct();
        // String index 0 means the device has no such string, so the device is not counted.
        if (iManufacturer == 0 || iProduct == 0)
            return;
        // For example, manufacturer string M and product string P give "M P", which must equal the
        // filter exactly.
        final String description = device.getString(iManufacturer) + " " + device.getString(iProduct);
        if (description.equals(descriptionFilter))
            deviceCount++;
    }

    private static ArrayList<String> getCOMPortsList()
    {
        ArrayList<String> ports = new ArrayList<String>();
        Enumeration portList = CommPortIdentifier.getPortIdentifiers();
        while (portList.hasMoreElements())
        {
            CommPortIdentifier portId = (CommPortIdentifier) portList.nextElement();
            if ((portId.getPortType() == CommPortIdentifier.PORT_SERIAL))
            {
                ports.add(portId.getName());
            }
        }
        return ports;
    }

    /**
     * Does no work besides sleeping in one-second steps until interrupted; events come through
     * HotPlugListener.
     */
    public void run()
    {
        try
        {
            while (true)
            {
                Thread.sleep(1000);
            }
        }
        catch (InterruptedException ex)
        {
            return;
        }
    }
}
