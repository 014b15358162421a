// Placeholder for the build tool's string-protection runtime: decodes nothing, it only turns each number into a value made from that number (not the hidden text) so that the code runs.
package protect.strings.codec;

public final class StringDecoder {
    private StringDecoder() {
    }

    public static String decode(long value) {
        return "x" + Long.toString(Math.abs(value), 36);
    }
}
