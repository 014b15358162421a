/*
 * A limit of bytes within seconds, built as withSize(number, unit) followed by withPeriod or
 * perUnit, and checked against a DataUsage by isExceeded. The shared NONE instance has both fields
 * set to -1 and never reports exceeded.
 */
package com.quadarix.app.mono.utils;

public class Threshold {
    public final long bytes;
    public final int seconds;

    private static final Threshold NONE = new Threshold(-1, -1);

    public static Threshold getNone() {
        return NONE;
    }

    public static Builder withSize(long number, SizeUnit unit) {
        return new Builder(unit.toBytes(number));
    }

    private Threshold(long bytes, int seconds) {
        this.bytes = bytes;
        this.seconds = seconds;
    }

    public static class Builder {
        private long size;

        private Builder(long size) {
            this.size = size;
        }

        public Threshold withPeriod(int period, TimeUnit timeUnit) {
            return new Threshold(this.size, timeUnit.toSeconds(period));
        }

        public Threshold perUnit(TimeUnit timeUnit) {
            // Covers one unit of time; for example, perUnit(HOUR) gives 3,600 seconds.
            return new Threshold(this.size, timeUnit.toSeconds(1));
        }
    }

    public boolean isExceeded(DataUsage usage) {
        if (this.bytes == -1 && this.seconds == -1) {
            return false;
        }

        // Special cases:
        // -> usage.seconds <= this.seconds && usage.bytes >= this.bytes
        //    e.g. 200mb in 1 hour, usage: 201mb in 45min
        // -> usage.seconds >= this.seconds && usage rate >= threshold rate
        //    e.g. 10mb in every 10 minutes, usage: 30mb in 20 minutes
        if ((this.seconds >= usage.seconds && this.bytes <= usage.bytes) ||
                (usage.seconds >= this.seconds && usage.bytes * this.seconds >= this.bytes * usage.seconds)) {
            // Rates are compared by cross-multiplying, so no division is needed: a threshold of 10
            // MB per 600 s against 30 MB in 1,200 s gives 30·600 ≥ 10·1,200, which is true.
            return true;
        }
        return false;
    }
}
