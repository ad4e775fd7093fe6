package com.valtaro.android.vlive.encode;

import android.media.AudioFormat;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;

import com.valtaro.android.vlive.cloud.AppCloudConfig;

import java.io.IOException;

/**
 * Mono AAC encoder fed with 16-bit PCM buffers by the microphone encoder; output goes to the
 * session's muxer.
 */
public class AudioEncoderCore extends AndroidEncoder {
    private static final String MIME_TYPE = MediaFormat.MIMETYPE_AUDIO_AAC;

    public final int mSampleRate;
    public final int mChannelConfig = AudioFormat.CHANNEL_IN_MONO;

    public AudioEncoderCore(SessionConfig config) throws IOException {
        mMuxer = config.getMuxer();
        mSampleRate = config.mAudioSamplerate;
        // The cloud config's AAC profile is a MediaCodec AAC object type; 0 means the default LC.
        int aacProfile = AppCloudConfig.getInstance().getConfig().getAudioSettings().getAacProfile();
        MediaFormat format = MediaFormat.createAudioFormat(MIME_TYPE, mSampleRate, 1);
        format.setInteger(MediaFormat.KEY_AAC_PROFILE,
                aacProfile > 0 ? aacProfile : MediaCodecInfo.CodecProfileLevel.AACObjectLC);
        format.setInteger(MediaFormat.KEY_BIT_RATE, config.mAudioBitrate);
        format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 16384);

        mEncoder = MediaCodec.createEncoderByType(MIME_TYPE);
        mEncoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        mEncoder.start();
    }

    public MediaCodec getMediaCodec() {
        return mEncoder;
    }
}
