/*
 * Turns counts in decimal size units into bytes; singular and plural names share one factor.
 */
package com.quadarix.app.mono.utils;

public enum SizeUnit {
    BYTE(1),
    BYTES(1),
    KILOBYTE(1_000),
    KILOBYTES(1_000),
    MEGABYTE(1_000_000),
    MEGABYTES(1_000_000),
    GIGABYTE(1_000_000_000),
    GIGABYTES(1_000_000_000);

    private int scale;

    SizeUnit(int scale) {
        this.scale = scale;
    }

    public long toBytes(long value) {
        // The int scale widens to long first, so 3 GIGABYTES gives 3,000,000,000 without int
        // overflow.
        return this.scale * value;
    }

}
