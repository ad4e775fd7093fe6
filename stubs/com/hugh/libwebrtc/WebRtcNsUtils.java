/*
 * Stand-in for com.hugh.libwebrtc.WebRtcNsUtils (WebRTC noise suppression, Android native code):
 * a plain noise gate on blocks of 16-bit samples. Calls return 0 on success, -1 otherwise.
 */
package com.hugh.libwebrtc;

import java.util.HashMap;
import java.util.Map;

public class WebRtcNsUtils {
    private static final Map<Long, Gate> sGates = new HashMap<>();
    private static long sNextId = 1;

    private static class Gate {
        int sampleRate;
        /** Gain while the gate is closed, set by the policy. */
        float closedGain = 0.3f;
        /** Level of the quiet blocks: falls at once, rises slowly; the first block sets it. */
        float noiseFloor = Float.MAX_VALUE;
        float gain = 1f;
    }

    public static synchronized long WebRtcNsx_Create() {
        long id = sNextId++;
        sGates.put(id, new Gate());
        return id;
    }

    public static synchronized int WebRtcNsx_Init(long id, int sampleRate) {
        Gate gate = sGates.get(id);
        if (gate == null || sampleRate <= 0) {
            return -1;
        }
        gate.sampleRate = sampleRate;
        return 0;
    }

    /** Policy 0 (mild) to 3 (strongest): how far the gate turns a quiet block down. */
    public static synchronized int nsxSetPolicy(long id, int policy) {
        Gate gate = sGates.get(id);
        if (gate == null || policy < 0 || policy > 3) {
            return -1;
        }
        gate.closedGain = new float[]{0.5f, 0.3f, 0.18f, 0.1f}[policy];
        return 0;
    }

    /**
     * Gates one block: a block less than about 10 dB over the noise floor is turned down. The gain
     * moves linearly across the block, so the gate does not click.
     */
    public static synchronized int WebRtcNsx_Process(long id, short[] input, int numBands, short[] output) {
        Gate gate = sGates.get(id);
        if (gate == null || gate.sampleRate == 0 || input == null || output == null || output.length < input.length) {
            return -1;
        }
        int count = input.length;
        double energy = 0;
        for (short sample : input) {
            energy += sample * sample;
        }
        float rms = (float) Math.sqrt(energy / Math.max(count, 1));
        gate.noiseFloor = Math.max(1f, Math.min(rms, gate.noiseFloor * 1.001f));
        float target = rms < gate.noiseFloor * 3f ? gate.closedGain : 1f;
        for (int i = 0; i < count; i++) {
            float g = gate.gain + (target - gate.gain) * (i + 1) / count;
            output[i] = (short) (input[i] * g);
        }
        gate.gain = target;
        return 0;
    }
}
