/*
 * Builds the two kinds of PacketSource: one over an in-memory LoopbackPort and one over a named
 * SerialPort at a baud rate. Each subclass supplies the port operations PacketSource calls, which
 * are open, close and raw write. Each subclass also registers itself as its port's listener in its
 * constructor, so bytes arriving on the port are fed into PacketSource.received, which assembles
 * frames and queues packets for readPacket.
 */
package com.norvatix.connector.serial.layerX.packet;

import com.norvatix.connector.serial.layerX.comm.CommPort;
import com.norvatix.connector.serial.layerX.comm.LoopbackPort;
import com.norvatix.connector.serial.layerX.comm.LoopbackPortListener;
import com.norvatix.connector.serial.layerX.comm.SerialPort;
import com.norvatix.connector.serial.layerX.comm.SerialPortListener;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class BuildSource
{
    /**
     * A source over a new LoopbackPort: write is the wire out, processPacket the wire in.
     */
    public static PacketSource makeLoopback()
    {
        return new LoopbackSource();
    }

    public static PacketSource makeSerial(String portName, int baudRate)
    {
        return new SerialSource(portName, baudRate);
    }

    /**
     * Its listener callback hands each loopback packet to received as one chunk; received keeps
     * partial frames, so a chunk need not hold a whole frame.
     */
    private static class LoopbackSource extends PacketSource implements LoopbackPortListener
    {
        private final LoopbackPort port = new LoopbackPort();

        LoopbackSource()
        {
            port.addListener(this);
        }

        public CommPort getCommPort()
        {
            return port;
        }

        protected void openPort()
        {
            port.connect();
        }

        protected void closePort()
        {
            port.disconnect();
        }

        protected void writeBytes(byte[] bytes)
        {
            port.write(bytes);
        }

        public void onLoopbackEvent(byte[] packet)
        {
            received(packet, packet.length);
        }
    }

    private static class SerialSource extends PacketSource implements SerialPortListener
    {
        private final SerialPort port;
        /**
         * Reused for every read: received consumes the bytes before the next read overwrites them,
         * so one read takes at most 256 bytes.
         */
        private final byte[] buffer = new byte[256];

        SerialSource(String portName, int baudRate)
        {
            port = new SerialPort(portName, baudRate);
            port.addListener(this);
        }

        public CommPort getCommPort()
        {
            return port;
        }

        protected void openPort() throws IOException
        {
            port.open();
        }

        protected void closePort()
        {
            port.close();
        }

        protected void writeBytes(byte[] bytes) throws IOException
        {
            // SerialPort.open leaves no stream when no port has the given name.
            OutputStream os = port.getOutputStream();
            if (os == null)
                throw new IOException("Serial port is not open");
            os.write(bytes);
            os.flush();
        }

        /**
         * The event type is not checked; any event drains whatever the input stream reports as
         * available.
         */
        public void onSerialEvent(int eventType)
        {
            try
            {
                InputStream is = port.getInputStream();
                // Loops while bytes remain, since one read may take fewer bytes than are
                // available.
                while (is.available() > 0)
                {
                    received(buffer, is.read(buffer));
                }
            }
            catch (IOException e)
            {
                // Bytes lost here leave a frame that fails its CRC and is dropped.
            }
        }
    }
}
