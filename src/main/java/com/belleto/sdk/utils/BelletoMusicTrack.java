/*
 * Plain holder that BelletoJSON fills; a missing name becomes "".
 */
package com.belleto.sdk.utils;

/**
 * One matched track of a reply.
 */
public class BelletoMusicTrack {

	public String md5sum;
	public String name;
}
