/*
 * Encodes 16-bit PCM, two bytes per sample, into one G.711 mu-law byte per sample: pcm162ulaw
 * assembles each sample in the chosen byte order and linear2ulaw compresses it.
 */
package com.syvavio.android.sat.module;

/**
 * Converts 16-bit linear PCM to G.711 mu-law.
 */
public class TConversionTool {
    private static final int BIAS = 0x84;
    private static final int CLIP = 32635;

    public static void pcm162ulaw(byte[] in, int inOff, byte[] out, int outOff, int samples, boolean bigEndian) {
        for (int i = 0; i < samples; i++) {
            int lo = in[inOff + 2 * i] & 0xff;
            int hi = in[inOff + 2 * i + 1];
            int sample = bigEndian ? ((lo << 8) | (hi & 0xff)) : ((hi << 8) | lo);
            if (bigEndian) {
                sample = (short) sample;
            }
            out[outOff + i] = linear2ulaw(sample);
        }
    }

    private static byte linear2ulaw(int sample) {
        int sign = (sample >> 8) & 0x80;
        if (sign != 0) {
            sample = -sample;
        }
        if (sample > CLIP) {
            sample = CLIP;
        }
        sample += BIAS;
        int exponent = 7;
        for (int mask = 0x4000; (sample & mask) == 0 && exponent > 0; mask >>= 1) {
            exponent--;
        }
        // Example: 1000 plus the bias is 1132, whose highest set bit is bit 10, so the exponent is
        // 3 and the mantissa is (1132 >> 6) & 15 = 1; the result is ~0x31.
        int mantissa = (sample >> (exponent + 3)) & 0x0f;
        return (byte) ~(sign | (exponent << 4) | mantissa);
    }
}
