package com.quadarix.app.mono.utils;

/**
 * Data this app moved over the network in one measuring window: how many bytes, over how many
 * seconds.
 */
public class DataUsage {
    public final long bytes;
    public final int seconds;

    public DataUsage(long bytes, int seconds) {
        this.bytes = bytes;
        this.seconds = seconds;
    }

    /**
     * For example "12345678 bytes in 3600 seconds".
     */
    public String describe() {
        return bytes + " bytes in " + seconds + " seconds";
    }
}
