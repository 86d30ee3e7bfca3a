/*
 * Process-wide mutable statics read by the SDK; nothing here resets them, so
 * BelletoJobsTest.tearDown restores the ones its tests change.
 */
package com.belleto.sdk.utils;

/**
 * The SDK's settings. An app points it at its server with BelletoUtils.saveIp or setServer.
 */
public class BelletoSdk {

	/** The recognition server's address, host or host:port. */
	public static String IP_DEFAULT = "localhost";
	/** Whether an address has been stored. */
	public static boolean IsHasIp = false;
	/** Path of file and buffer recognition. */
	public static String IP_FUNCTION1 = "/recognize/file";
	/** Path of live recognition; the appkey is appended to it. */
	public static String IP_FUNCTION2 = "/recognize/live?appkey=";
	public static String SEARCH_PARTNER = "default";
	public static String TAG_PARTNER = "default";
	/** A full URL for file and buffer recognition; empty uses IP_DEFAULT and IP_FUNCTION1. */
	public static String SERVERS_NAME_TAG = "";
	/** The server's host name, resolved when no address is stored. */
	public static String SERVERS_DEFAULT = "localhost";
	/** Whether requests carry the device's coordinates. */
	public static boolean IsLocation = false;
}
