/*
 * Plain holder that the app fills before making a BelletoManager; each timeout defaults to 10000
 * ms, ten seconds.
 */
package com.belleto.sdk;

import android.content.Context;

/**
 * What an app gives the SDK: its context, its keys, its listener and the request timeouts (ms).
 */
public class BelletoConfig {

	public Context context;
	public String appkey;
	public String appSecret;
	public BelletoListener listener;
	public int startTimeout = 10000;
	public int resumeTimeout = 10000;
	public int stopTimeout = 10000;
}
