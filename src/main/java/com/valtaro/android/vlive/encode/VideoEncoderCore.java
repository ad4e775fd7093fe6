package com.valtaro.android.vlive.encode;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.view.Surface;

import com.valtaro.android.vlive.cloud.AppCloudConfig;

import java.io.IOException;

/**
 * H.264 encoder fed through its input surface; output goes to the session's muxer.
 */
public class VideoEncoderCore extends AndroidEncoder {
    private static final String MIME_TYPE = MediaFormat.MIMETYPE_VIDEO_AVC;
    private static final int IFRAME_INTERVAL = 2; // seconds between key frames

    private Surface mInputSurface;

    public VideoEncoderCore(int width, int height, int bitRate, int frameRate, SessionConfig config) throws IOException {
        mMuxer = config.getMuxer();
        MediaFormat format = MediaFormat.createVideoFormat(MIME_TYPE, width, height);
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        format.setInteger(MediaFormat.KEY_BIT_RATE, bitRate);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, frameRate);
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, IFRAME_INTERVAL);

        mEncoder = MediaCodec.createEncoderByType(MIME_TYPE);
        if (AppCloudConfig.getInstance().getConfig().isHighprofile()) {
            setHighProfile(format);
        }
        mEncoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        mInputSurface = mEncoder.createInputSurface();
        mEncoder.start();
    }

    /**
     * Asks for High profile, at the level the chosen codec lists for it, when the codec offers it.
     */
    private void setHighProfile(MediaFormat format) {
        for (MediaCodecInfo info : new MediaCodecList(MediaCodecList.REGULAR_CODECS).getCodecInfos()) {
            if (!info.isEncoder() || !info.getName().equals(mEncoder.getName())) {
                continue;
            }
            for (MediaCodecInfo.CodecProfileLevel pl : info.getCapabilitiesForType(MIME_TYPE).profileLevels) {
                if (pl.profile == MediaCodecInfo.CodecProfileLevel.AVCProfileHigh) {
                    format.setInteger(MediaFormat.KEY_PROFILE, pl.profile);
                    format.setInteger(MediaFormat.KEY_LEVEL, pl.level);
                    return;
                }
            }
        }
    }

    @Override
    public Surface getInputSurface() {
        return mInputSurface;
    }

    @Override
    public void signalEndOfStream() {
        mEncoder.signalEndOfInputStream();
    }

    @Override
    public void release() {
        super.release();
        if (mInputSurface != null) {
            mInputSurface.release();
            mInputSurface = null;
        }
    }
}
