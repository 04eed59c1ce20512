/*
 * Stand-in for a USB bus, for the tests: a javax.usb services implementation whose root hub holds
 * the devices that its caller plugs in and unplugs, firing usbDeviceAttached and usbDeviceDetached
 * to its listeners. It is not a USB stack: it answers only what USBPort and UsbHostManager call,
 * and any other call throws UnsupportedOperationException. The tests' javax.usb.properties selects
 * it; the program itself runs on usb4java.
 */
package usb;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiFunction;

import javax.usb.UsbDevice;
import javax.usb.UsbDeviceDescriptor;
import javax.usb.UsbHub;
import javax.usb.UsbServices;
import javax.usb.event.UsbServicesEvent;
import javax.usb.event.UsbServicesListener;

public class StubUsbServices implements UsbServices
{
    private static final byte MANUFACTURER_INDEX = 1;
    private static final byte PRODUCT_INDEX = 2;

    private final List<UsbDevice> devices = new CopyOnWriteArrayList<UsbDevice>();
    private final List<UsbServicesListener> listeners = new CopyOnWriteArrayList<UsbServicesListener>();

    private final UsbHub rootHub = proxy(UsbHub.class, "root hub", (method, args) ->
    {
        switch (method)
        {
            case "isUsbHub":
            case "isRootUsbHub":
                return true;
            case "getAttachedUsbDevices":
                return new ArrayList<UsbDevice>(devices);
            default:
                return null;
        }
    });

    /**
     * Plugs a device into the root hub; its strings are reached through the descriptor's
     * iManufacturer and iProduct indexes.
     */
    public UsbDevice plug(String manufacturer, String product)
    {
        String[] strings = { null, manufacturer, product };
        UsbDeviceDescriptor descriptor = proxy(UsbDeviceDescriptor.class, "descriptor", (method, args) ->
                method.equals("iManufacturer") ? (Object) MANUFACTURER_INDEX
                        : method.equals("iProduct") ? (Object) PRODUCT_INDEX : null);
        UsbDevice device = proxy(UsbDevice.class, manufacturer + " " + product, (method, args) ->
        {
            switch (method)
            {
                case "isUsbHub":
                    return false;
                case "getUsbDeviceDescriptor":
                    return descriptor;
                case "getString":
                    // Only indexes 1 and 2 give a string here; index 0 gives null and so
                    // UnsupportedOperationException, and any larger index an
                    // ArrayIndexOutOfBoundsException, whereas a real javax.usb device fetches the
                    // string descriptor from the device itself.
                    return strings[(Byte) args[0]];
                default:
                    return null;
            }
        });
        devices.add(device);
        for (UsbServicesListener listener : listeners)
            listener.usbDeviceAttached(new UsbServicesEvent(this, device));
        return device;
    }

    public void unplug(UsbDevice device)
    {
        devices.remove(device);
        for (UsbServicesListener listener : listeners)
            listener.usbDeviceDetached(new UsbServicesEvent(this, device));
    }

    public UsbHub getRootUsbHub()
    {
        return rootHub;
    }

    public void addUsbServicesListener(UsbServicesListener listener)
    {
        listeners.add(listener);
    }

    public void removeUsbServicesListener(UsbServicesListener listener)
    {
        listeners.remove(listener);
    }

    public String getApiVersion()
    {
        return "1.0.2";
    }

    public String getImpVersion()
    {
        return "stand-in";
    }

    public String getImpDescription()
    {
        return "USB bus stand-in for the tests";
    }

    /**
     * An object of the given type whose methods answer as answer says; a null answer means the
     * stand-in does not offer that call.
     */
    @SuppressWarnings("unchecked")
    private static <T> T proxy(Class<T> type, String name, BiFunction<String, Object[], Object> answer)
    {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, (self, method, args) ->
        {
            switch (method.getName())
            {
                case "equals":
                    return self == args[0];
                case "hashCode":
                    return System.identityHashCode(self);
                case "toString":
                    return name;
                default:
                    Object value = answer.apply(method.getName(), args);
                    if (value == null)
                        throw new UnsupportedOperationException(method.getName() + " is not offered by the USB stand-in");
                    return value;
            }
        });
    }
}
