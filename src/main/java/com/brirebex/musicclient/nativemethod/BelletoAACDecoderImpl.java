/*
 * Decodes an audio file to bytes through a native library loaded once per class, keeping the
 * sample rate and channel count for the getters, which give 48000 and 2 before any decode.
 */
package com.brirebex.musicclient.nativemethod;

public class BelletoAACDecoderImpl implements IBelletoDecoder {
    
    private int sampleRate = 48000;
    private int channelsNum = 2;
    
    static {
        try {
            System.loadLibrary("decodeaac");
        } catch (Exception e) {
            System.err.println("loadLibrary decodeaac error!");
        }
    }
    
    @Override
    public byte[] decodeFile(String fileName, int playTime, boolean withMedia) {
        // Null or empty names return null without a native call, leaving the stored format
        // unchanged.
        if (fileName == null || "".equals(fileName)) {
            return null;
        }
        Integer tSampRate = new Integer(48000);
        Integer tChannels = new Integer(2);
        byte[] ret = native_decode(fileName, playTime, tSampRate, tChannels,
                withMedia);
        // Takes the values both Integer objects hold after the native call.
        sampleRate = tSampRate;
        channelsNum = tChannels;
        return ret;
    }
    
    private static native byte[] native_decode(String param, int task,
            Integer rate, Integer channel, boolean bMedia);
    
    @Override
    public int getSampleRate() {
        return sampleRate;
    }
    
    @Override
    public int getChannelsNum() {
        return channelsNum;
    }
    
}
