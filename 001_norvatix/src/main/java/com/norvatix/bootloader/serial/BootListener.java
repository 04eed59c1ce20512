/*
 * Callbacks for a valid ping, a finished flash, and write progress.
 */
package com.norvatix.bootloader.serial;

public interface BootListener
{
	public void onPingReceivedEvent(long timestamp);
	public void onMemoryFlashedEvent();
	public void onProgressEvent(float progress);
}
