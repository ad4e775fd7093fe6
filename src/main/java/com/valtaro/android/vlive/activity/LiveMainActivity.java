package com.valtaro.android.vlive.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.valtaro.android.vlive.R;
import com.valtaro.android.vlive.camera.CameraParams;
import com.valtaro.android.vlive.config.UserSettings;
import com.valtaro.android.vlive.dialog.BeautifyWindow;
import com.valtaro.android.vlive.dialog.ClarifyWindow;
import com.valtaro.android.vlive.dialog.StickerWindow;
import com.valtaro.android.vlive.render.FrameRenderer;
import com.valtaro.android.vlive.tracking.LiveInfoTracker;
import com.valtaro.android.vlive.tracking.TrackingEventReport;
import com.valtaro.android.vlive.utils.UIUtils;
import com.valtaro.android.vlive.widget.CameraView;
import com.valtaro.android.vlive.widget.LiveTopPanel;
import com.valtaro.android.vlive.widget.MyStickerView;
import com.valtaro.android.vlive.widget.StickerImageView;
import com.valtaro.android.vlive.widget.StickerVideoView;
import com.valtaro.android.vlive.widget.StreamUrlView;
import com.valtaro.android.vlive.widget.VideoStickerContainer;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;

/**
 * The live screen: camera preview, stickers, stream URL form, top panel and the bottom panel that
 * opens the beauty, quality and sticker windows.
 */
public class LiveMainActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * Request code StickerWindow uses for the document picker.
     */
    public static final int REQUEST_PICK_STICKER = 1001;
    private static final int STICKER_WIDTH_DP = 160;

    private CameraView mCameraView;
    private VideoStickerContainer mStickerContainer;
    private View mBottomPanel;
    /**
     * Layout of the first StreamUrlView, reused for the one shown again after a live ends.
     */
    private ViewGroup.LayoutParams mStreamUrlParams;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.live_main_activity_layout);
        TrackingEventReport.getInstance(this).mLivePageEnterTs = System.currentTimeMillis();
        TrackingEventReport.resolveIp(this);

        mCameraView = findViewById(R.id.camera_view);
        mStickerContainer = findViewById(R.id.live_sticker_container);
        mBottomPanel = findViewById(R.id.live_bottom_panel);
        mStreamUrlParams = findViewById(R.id.stream_url_view).getLayoutParams();
        findViewById(R.id.btn_live_beautify).setOnClickListener(this);
        findViewById(R.id.btn_live_clarify).setOnClickListener(this);
        findViewById(R.id.btn_live_sticker).setOnClickListener(this);
        ((LiveTopPanel) findViewById(R.id.live_top_panel)).setCameraView(mCameraView);

        mCameraView.setActivityOrFragment(new WeakReference<Object>(this));
        mCameraView.openCamera(new CameraParams());

        // The sticker window sizes itself by the panel's height, known after the first layout.
        mBottomPanel.post(new Runnable() {
            @Override
            public void run() {
                UserSettings.mBottomPanelHeight = mBottomPanel.getHeight();
            }
        });
    }

    @Override
    public void onClick(View v) {
        // Each window can be shown only once, so every tap builds a new one.
        int id = v.getId();
        if (id == R.id.btn_live_beautify) {
            new BeautifyWindow(this).show();
        } else if (id == R.id.btn_live_clarify) {
            new ClarifyWindow(this).show();
        } else if (id == R.id.btn_live_sticker) {
            new StickerWindow(this).show();
        }
    }

    public void onSettingClick() {
        mBottomPanel.setVisibility(View.VISIBLE);
        mStickerContainer.setLock(false);
    }

    public void onDoneClick() {
        mBottomPanel.setVisibility(View.GONE);
        mStickerContainer.setLock(true);
    }

    /**
     * Reports the session and brings back the URL form and the bottom panel for the next live.
     */
    public void onLiveEnd() {
        LiveInfoTracker.getInstance().report(FrameRenderer.getInstance().getStickerCount(),
                UserSettings.getVideoQuality());
        ViewGroup root = findViewById(R.id.live_root_layout);
        root.addView(new StreamUrlView(this), mStreamUrlParams);
        onSettingClick();
    }

    /**
     * StickerWindow recycles the bitmap it passed before once it passes a new one, so the sticker
     * draws its own copy.
     */
    public void addStickBitmap(Bitmap bitmap, int n) {
        StickerImageView sticker = new StickerImageView(this);
        sticker.setImage(bitmap.copy(bitmap.getConfig(), false));
        int width = UIUtils.dpToPx(STICKER_WIDTH_DP);
        addSticker(sticker, width, width * bitmap.getHeight() / bitmap.getWidth());
    }

    /**
     * A green clip is tagged so that FrameRenderer draws it with the green-matting program.
     */
    public void addStickVideo(String url, boolean green) {
        StickerVideoView sticker = new StickerVideoView(this);
        if (green) {
            sticker.getMainView().setTag("green");
        }
        sticker.setVideo(url);
        int width = UIUtils.dpToPx(STICKER_WIDTH_DP);
        addSticker(sticker, width, width);
    }

    /**
     * Centres the sticker over the picture and focuses it. MyStickerView insets its main view by
     * 12dp on each side, so that border is added to the picture's size.
     */
    private void addSticker(MyStickerView sticker, int width, int height) {
        int border = UIUtils.dpToPx(24);
        mStickerContainer.addView(sticker,
                new FrameLayout.LayoutParams(width + border, height + border, Gravity.CENTER));
        mStickerContainer.setFocus(sticker);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQUEST_PICK_STICKER || resultCode != RESULT_OK
                || data == null || data.getData() == null) {
            return;
        }
        Uri uri = data.getData();
        String type = getContentResolver().getType(uri);
        if (type != null && type.startsWith("video/")) {
            addStickVideo(uri.toString(), false);
            return;
        }
        try (InputStream in = getContentResolver().openInputStream(uri)) {
            Bitmap bitmap = BitmapFactory.decodeStream(in);
            if (bitmap != null) {
                addStickBitmap(bitmap, 0);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        mCameraView.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            UIUtils.fullScreen(getWindow());
        }
    }
}
