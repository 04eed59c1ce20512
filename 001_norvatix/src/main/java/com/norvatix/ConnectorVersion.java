package com.norvatix;

/**
 * Norvatix Serial Connector version.
 * 
 */

public class ConnectorVersion 
{
	/** Norvatix Serial Connector version */
	public static final String CONNECTOR_VERSION = "3.0";
}
