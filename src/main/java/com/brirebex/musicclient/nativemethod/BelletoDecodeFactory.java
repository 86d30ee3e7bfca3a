/*
 * The match is exact and case-sensitive, so "MP3" gives null; aac and m4a share one decoder class.
 */
package com.brirebex.musicclient.nativemethod;

public class BelletoDecodeFactory {

	/** The decoder of a type that BelletoTagRecognizer finds: mp3, aac or m4a; else null. */
	public static IBelletoDecoder getBelletoDecoder(String type) {
		if ("mp3".equals(type)) {
			return new BelletoMP3DecoderImpl();
		}
		if ("aac".equals(type) || "m4a".equals(type)) {
			return new BelletoAACDecoderImpl();
		}
		return null;
	}
}
