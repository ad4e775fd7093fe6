// Stand-in for the phone's H.264 and AAC encoders, on Robolectric's MediaCodec. An encoder first
// puts out its codec config (SPS and PPS, or the AAC AudioSpecificConfig); each frame swapped into
// a video encoder's input surface comes out as an H.264 access unit stamped with the clock, a key
// frame every I-frame interval; signalEndOfInputStream ends the output. The AAC encoder's output
// is the PCM put in. As a phone's microphone fills its buffers in real time, making an AAC encoder
// also paces the microphone's reads at its sample rate.
package phone;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecInfo.CodecProfileLevel;
import android.media.MediaFormat;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaCodec;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.locks.LockSupport;

@Implements(MediaCodec.class)
public class MediaCodecShadow extends ShadowMediaCodec {
    private static final Map<Surface, MediaCodecShadow> sInputSurfaces = Collections.synchronizedMap(new WeakHashMap<>());
    private static final byte[] START_CODE = {0, 0, 0, 1};
    private static final long[] sMicNextNs = {0};

    private String mType;
    private boolean mEncoder;
    private int mFrames;

    @Implementation
    protected void __constructor__(String name, boolean nameIsType, boolean encoder) {
        if (encoder && MediaFormat.MIMETYPE_AUDIO_AAC.equals(name)) {
            // Robolectric's default 512-byte buffers can't hold a 2048-byte frame of PCM.
            addEncoder(name, new CodecConfig(16384, 16384, (in, out) -> out.put(in)));
            ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
                @Override
                public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                    long now = System.nanoTime();
                    sMicNextNs[0] = Math.max(sMicNextNs[0], now)
                            + size * 1_000_000_000L / (record.getSampleRate() * record.getChannelCount());
                    LockSupport.parkNanos(sMicNextNs[0] - now);
                    return size;
                }
            });
        }
        super.__constructor__(name, nameIsType, encoder);
        mType = name;
        mEncoder = encoder;
    }

    @Implementation
    protected String getCanonicalName() {
        return "c2.phone." + mType.substring(mType.indexOf('/') + 1) + (mEncoder ? ".encoder" : ".decoder");
    }

    @Implementation
    protected MediaCodecInfo getOwnCodecInfo() {
        MediaFormat format = new MediaFormat();
        format.setString(MediaFormat.KEY_MIME, mType);
        CodecProfileLevel[] levels = new CodecProfileLevel[0];
        if (MediaFormat.MIMETYPE_VIDEO_AVC.equals(mType)) {
            levels = new CodecProfileLevel[]{new CodecProfileLevel(), new CodecProfileLevel()};
            levels[0].profile = CodecProfileLevel.AVCProfileBaseline;
            levels[1].profile = CodecProfileLevel.AVCProfileHigh;
            levels[0].level = levels[1].level = CodecProfileLevel.AVCLevel41;
        }
        return MediaCodecInfoBuilder.newBuilder().setName(getCanonicalName()).setIsEncoder(mEncoder)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(format)
                        .setIsEncoder(mEncoder).setProfileLevels(levels)
                        .setColorFormats(new int[]{MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface}).build())
                .build();
    }

    @Implementation
    protected void native_start() {
        super.native_start();
        if (mEncoder) {
            mFrames = 0;
            MediaFormat format = getInputFormat();
            queue(mType.startsWith("video/") ? avcConfig(format) : aacConfig(format), MediaCodec.BUFFER_FLAG_CODEC_CONFIG, 0);
        }
    }

    @Implementation
    protected Surface createInputSurface() {
        Surface surface = new Surface();
        sInputSurfaces.put(surface, this);
        return surface;
    }

    @Implementation
    protected void signalEndOfInputStream() {
        queue(new byte[0], MediaCodec.BUFFER_FLAG_END_OF_STREAM, System.nanoTime() / 1000);
    }

    /** A frame was swapped into an EGL window surface over the given window. */
    static void frameSwapped(Object window) {
        MediaCodecShadow codec = window == null ? null : sInputSurfaces.get(window);
        if (codec != null) {
            MediaFormat format = codec.getInputFormat();
            int keyInterval = format.getNumber(MediaFormat.KEY_FRAME_RATE, 30).intValue()
                    * format.getNumber(MediaFormat.KEY_I_FRAME_INTERVAL, 1).intValue();
            boolean key = codec.mFrames++ % Math.max(keyInterval, 1) == 0;
            byte[] frame = key ? new byte[]{0, 0, 0, 1, 0x65, (byte) 0x88, (byte) 0x84, 0x00, 0x20}
                    : new byte[]{0, 0, 0, 1, 0x41, (byte) 0x9a, 0x02, 0x00, 0x40};
            codec.queue(frame, key ? MediaCodec.BUFFER_FLAG_KEY_FRAME : 0, System.nanoTime() / 1000);
        }
    }

    /** Hands data to Robolectric's codec as an input buffer of its own; no free buffer drops it. */
    private void queue(byte[] data, int flags, long ptsUs) {
        int index = native_dequeueInputBuffer(0);
        if (index >= 0) {
            ByteBuffer buffer = getBuffer(true, index);
            buffer.clear();
            buffer.put(data);
            native_queueInputBuffer(index, 0, data.length, ptsUs, flags);
        }
    }

    /** Annex-B SPS (baseline or the high profile asked for, at the configured size) and PPS. */
    private static byte[] avcConfig(MediaFormat format) {
        int width = format.getInteger(MediaFormat.KEY_WIDTH);
        int height = format.getInteger(MediaFormat.KEY_HEIGHT);
        boolean high = format.getInteger(MediaFormat.KEY_PROFILE, 0) == CodecProfileLevel.AVCProfileHigh;
        int mbWidth = (width + 15) / 16;
        int mbHeight = (height + 15) / 16;
        String crop = mbWidth * 16 == width && mbHeight * 16 == height ? "0"
                : "1" + ue(0) + ue((mbWidth * 16 - width) / 2) + ue(0) + ue((mbHeight * 16 - height) / 2);
        String sps = "01100111" + (high ? "0110010000000000" : "0100001011000000") + "00101001" + ue(0)
                + (high ? ue(1) + ue(0) + ue(0) + "00" : "")
                + ue(0) + ue(2) + ue(1) + "0" + ue(mbWidth - 1) + ue(mbHeight - 1) + "11" + crop + "0";
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(START_CODE);
        out.writeBytes(rbsp(sps));
        out.writeBytes(START_CODE);
        out.writeBytes(new byte[]{0x68, (byte) 0xce, 0x3c, (byte) 0x80});
        return out.toByteArray();
    }

    /** Exp-Golomb code of v, as bits. */
    private static String ue(int v) {
        String bits = Integer.toBinaryString(v + 1);
        return "0".repeat(bits.length() - 1) + bits;
    }

    /** Bits with the stop bit, padded to bytes. */
    private static byte[] rbsp(String bits) {
        bits += "1";
        bits += "0".repeat((8 - bits.length() % 8) % 8);
        byte[] bytes = new byte[bits.length() / 8];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(bits.substring(i * 8, i * 8 + 8), 2);
        }
        return bytes;
    }

    /** AudioSpecificConfig: object type, sampling frequency index, channels. */
    private static byte[] aacConfig(MediaFormat format) {
        int rate = Arrays.asList(96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000, 7350)
                .indexOf(format.getInteger(MediaFormat.KEY_SAMPLE_RATE));
        int config = format.getInteger(MediaFormat.KEY_AAC_PROFILE, CodecProfileLevel.AACObjectLC) << 11
                | (rate & 0xf) << 7 | format.getInteger(MediaFormat.KEY_CHANNEL_COUNT) << 3;
        return new byte[]{(byte) (config >> 8), (byte) config};
    }
}
