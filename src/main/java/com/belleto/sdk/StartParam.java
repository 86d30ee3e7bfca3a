/*
 * Plain mutable holder; sid starts as "" rather than null, and the other fields start at zero or
 * null.
 */
package com.belleto.sdk;

/**
 * What the server's start and resume replies set: the session id, the audio time (ms) the next
 * resume waits for, the request number, the service type and the matrix config.
 */
public class StartParam {

	public String sid = "";
	public int retry;
	public int request_id;
	public int service_type;
	public int[] config;
}
