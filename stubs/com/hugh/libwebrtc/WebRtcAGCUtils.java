/*
 * Stand-in for com.hugh.libwebrtc.WebRtcAGCUtils (WebRTC automatic gain control, Android native
 * code): a plain gain that moves towards a target level on blocks of 16-bit samples. Calls return
 * 0 on success, -1 otherwise.
 */
package com.hugh.libwebrtc;

import java.util.HashMap;
import java.util.Map;

public class WebRtcAGCUtils {
    /** Blocks quieter than this (about -50 dBFS) are taken as silence and keep the gain. */
    private static final float SILENCE_RMS = 100f;

    private static final Map<Long, Agc> sAgcs = new HashMap<>();
    private static long sNextId = 1;

    private static class Agc {
        int sampleRate;
        int mode;
        float targetRms = 32767f * (float) Math.pow(10, -3 / 20.0);
        float maxGain = 10f;
        boolean limiter = true;
        float gain = 1f;
    }

    public static synchronized long WebRtcAgc_Create() {
        long id = sNextId++;
        sAgcs.put(id, new Agc());
        return id;
    }

    /** Mode 0 leaves the samples unchanged; modes 1 to 3 apply the gain. */
    public static synchronized int WebRtcAgc_Init(long id, int minLevel, int maxLevel, int mode, int sampleRate) {
        Agc agc = sAgcs.get(id);
        if (agc == null || minLevel < 0 || maxLevel <= minLevel || mode < 0 || mode > 3 || sampleRate <= 0) {
            return -1;
        }
        agc.mode = mode;
        agc.sampleRate = sampleRate;
        return 0;
    }

    /** Target level in dB below full scale (0..31), largest gain in dB (0..90), limiter on/off. */
    public static synchronized int agcSetConfig(long id, short targetLevelDbfs, short compressionGainDb,
                                                boolean limiterEnable) {
        Agc agc = sAgcs.get(id);
        if (agc == null || targetLevelDbfs < 0 || targetLevelDbfs > 31 || compressionGainDb < 0
                || compressionGainDb > 90) {
            return -1;
        }
        agc.targetRms = 32767f * (float) Math.pow(10, -targetLevelDbfs / 20.0);
        agc.maxGain = (float) Math.pow(10, compressionGainDb / 20.0);
        agc.limiter = limiterEnable;
        return 0;
    }

    /**
     * Processes the first samples of the block. The gain falls at once when a block is too loud and
     * rises slowly towards the target; with the limiter on, the block's peak is kept below full
     * scale, otherwise samples are clipped.
     */
    public static synchronized int agcProcess(long id, short[] input, int numBands, int samples, short[] output,
                                              int inMicLevel, int outMicLevel, int echo,
                                              boolean saturationWarning) {
        Agc agc = sAgcs.get(id);
        if (agc == null || agc.sampleRate == 0 || input == null || output == null || samples <= 0
                || samples > input.length || samples > output.length) {
            return -1;
        }
        if (agc.mode == 0) {
            System.arraycopy(input, 0, output, 0, samples);
            return 0;
        }
        double energy = 0;
        int peak = 1;
        for (int i = 0; i < samples; i++) {
            energy += input[i] * input[i];
            peak = Math.max(peak, Math.abs(input[i]));
        }
        float rms = (float) Math.sqrt(energy / samples);
        float previous = agc.gain;
        if (rms > SILENCE_RMS) {
            float wanted = Math.max(1f, Math.min(agc.maxGain, agc.targetRms / rms));
            agc.gain = wanted < agc.gain ? wanted : agc.gain + (wanted - agc.gain) * 0.05f;
        }
        if (agc.limiter) {
            agc.gain = Math.min(agc.gain, 32767f / peak);
        }
        for (int i = 0; i < samples; i++) {
            float g = previous + (agc.gain - previous) * (i + 1) / samples;
            output[i] = (short) Math.max(-32768, Math.min(32767, Math.round(input[i] * g)));
        }
        return 0;
    }
}
