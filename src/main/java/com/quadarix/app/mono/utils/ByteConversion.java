package com.quadarix.app.mono.utils;

/**
 * Tag ids as read from NfcAdapter.EXTRA_ID, written as hex for the callers that turn them into
 * the decimal RFID numbers the server stores.
 */
public final class ByteConversion {

    private static final char[] HEX = "0123456789ABCDEF".toCharArray();

    private ByteConversion() {
    }

    /**
     * Two uppercase hex digits per byte, first byte first, with no prefix: {0x04, 0xA1} gives
     * "04A1". This is the form ScanNfcPrimeTask builds for the same tags, so ids written by the
     * tag screens match the ones it looks up.
     */
    public static String bytesToHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            sb.append(HEX[(b & 0xFF) >>> 4]).append(HEX[b & 0x0F]);
        }
        return sb.toString();
    }
}
