package com.melrodor.sdk.other;

/**
 * Splits a byte into its bits.
 */
public final class BitUtil {

    private BitUtil() {
    }

    /**
     * Index i holds bit i (0 the lowest), as 0 or 1.
     */
    public static byte[] toBits(byte value) {
        byte[] bits = new byte[8];
        for (int i = 0; i < 8; i++) {
            bits[i] = (byte) ((value >> i) & 1);
        }
        return bits;
    }
}
