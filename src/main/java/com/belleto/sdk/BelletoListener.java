/*
 * In the tests a success or a failure is always followed by end, and a cancel gives end alone.
 */
package com.belleto.sdk;

import com.belleto.sdk.utils.BelletoMusicTrack;

/**
 * What an app hears from a recognition. BelletoManager calls it on the thread that made the manager.
 */
public interface BelletoListener {

	void onRecognizeSuccess(BelletoMusicTrack[] results, String reply);

	void onRecognizeFail(int code, String msg);

	void onRecognizeEnd();
}
