/*
 * Demo that loops a canned packet through an in-memory port. App gets a loopback source, registers
 * itself on the source's port, starts a SerialEvent bound to the source and to itself, prints cmd
 * as hex, then writes rsp. Each comm event on the port makes onCommEvent push rsp back into the
 * port, and onEvent prints any packet delivered to this listener.
 */
package com.norvatix;

import com.norvatix.connector.SerialEvent;
import com.norvatix.connector.SerialEventListener;
import com.norvatix.connector.serial.layerX.comm.CommPortListener;
import com.norvatix.connector.serial.layerX.comm.LoopbackPort;
import com.norvatix.connector.serial.layerX.packet.BuildSource;
import com.norvatix.connector.serial.layerX.packet.PacketSource;

import java.io.IOException;

public class Main implements SerialEventListener, CommPortListener 
{
	PacketSource source;
	SerialEvent event;
	LoopbackPort port;
	
	byte cmd[] = {100, 0, 2, 7, 8, 1, 0, 0, 0, 0, 0, 0, 0};
	
	byte rsp[] = {
-64, 69, 6, 100, 0, 2, 7, 28, 0, 1, 85, 
78, 75, 78, 79, 87, 78, 0, 0, 0, 0, 0, 
0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 
0, 8, 34, 7, -76, -64 };
	
	public static void main(String[] args) throws Exception
	{
		new Main().App();
	}

	public void App() throws IOException
	{
		source = BuildSource.makeLoopback();		
		port = (LoopbackPort)source.getCommPort();
		// The cast only works if makeLoopback backs the source with a LoopbackPort; registering
		// before the write puts the comm callback in place first.
		port.addListener(this);
		
		event = new SerialEvent(source, this); 
		event.start();

		StringBuilder sb = new StringBuilder();
		// Masking with 0xff makes each signed byte unsigned before formatting, so 100 prints as 64
		// and -64 as c0.
		for (byte b : cmd) sb.append(String.format("%02x", b & 0xff));
		System.out.println("Command: " + sb.toString());
		
		source.writePacket(rsp);
	}
	
	
	@Override
	public void onEvent(byte[] packet) 
	{
		StringBuilder sb = new StringBuilder();
		for (byte b : packet) sb.append(String.format("%02x", b & 0xff));
		System.out.println("Response: " + sb.toString());
	}
	
	@Override
	public void onCommEvent(byte[] packet) 
	{			
		// The incoming packet is ignored; every comm event is answered with the same rsp array.
		port.processPacket(rsp);
	}
}
