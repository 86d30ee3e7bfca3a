/*
 * The tests read the sample rate and channel count after decodeFile, to turn the byte count into
 * milliseconds or to resample the audio.
 */
package com.brirebex.musicclient.nativemethod;

/**
 * Decodes an audio file to interleaved 16-bit little-endian PCM.
 */
public interface IBelletoDecoder {

	/** The first playTime seconds of the file (all of it for 0); null when it can't be decoded. */
	byte[] decodeFile(String fileName, int playTime, boolean withMedia);

	int getSampleRate();

	int getChannelsNum();
}
