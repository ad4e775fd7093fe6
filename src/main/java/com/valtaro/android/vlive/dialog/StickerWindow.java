/*
 * Shows a bottom popup with a three-column grid of stickers for one language from the cloud
 * config, a language picker overlay, and an upload button that opens the system document picker.
 * The language is stored as an index under the sticker_lang preference. Both initPop and
 * createLangView turn that index into a map key by walking the key set in order, so they depend on
 * the same iteration order. Entries ending in mp4 become video cells and the rest become
 * Picasso-loaded images. Tapping an image, or a video that is playing, hands the sticker to
 * LiveMainActivity and dismisses the popup.
 */
package com.valtaro.android.vlive.dialog;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.valtaro.android.vlive.R;
import com.valtaro.android.vlive.activity.LiveMainActivity;
import com.valtaro.android.vlive.cloud.AppCloudConfig;
import com.valtaro.android.vlive.config.UserSettings;
import com.valtaro.android.vlive.tracking.TrackingEventReport;
import com.valtaro.android.vlive.utils.BasePopupWindow;
import com.valtaro.android.vlive.utils.PreferenceUtils;
import com.valtaro.android.vlive.utils.ToastUtils;
import com.valtaro.android.vlive.utils.UIUtils;
import com.valtaro.android.vlive.widget.KaloVideoView;
import com.valtaro.android.vlive.widget.SpaceItemDecoration;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * 道具贴纸弹窗
 */
public class StickerWindow {
    private static final String TAG = "StickerWindow";
    private BasePopupWindow mPopWindow;
    private final Context mContext;
    private RecyclerView mRecyclerView;
    private RadioGroup mRadioGroup;
    private ScrollView mLangView;
    /**
     * Picasso keeps only a weak reference to a Target: this keeps the tapped sticker's load alive
     * after the window is dismissed, until it ends.
     */
    private static Target sStickerTarget;

    public StickerWindow(Context context) {
        this.mContext = context;
        initPop();
    }

    /**
     * Launches the system document picker for images or videos. The pick is delivered to the
     * activity's onActivityResult under REQUEST_PICK_STICKER, not to this window.
     */
    private void chooseImage() {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("image/*");
        String[] mimeTypes= {"image/*", "video/*"};
        intent.putExtra(Intent.EXTRA_MIME_TYPES,mimeTypes);
        ((Activity)mContext).startActivityForResult(intent, LiveMainActivity.REQUEST_PICK_STICKER);
    }

    /**
     * Fills the overlay with one radio button per key of the sticker map, in key-set order, and
     * checks and colors the one at the saved index. Clicking a button saves its index, hides the
     * overlay and loads that language's stickers into the grid.
     */
    private void createLangView() {
        mLangView.setVisibility(View.VISIBLE);
        updateTitle("Change Sticker Language");

        mRadioGroup = mPopWindow.getContentView().findViewById(R.id.lang_radioGroup);
        mRadioGroup.removeAllViews(); //去掉原来的，避免重复创建的时候累加
        Map<String, List<String>> stickers = AppCloudConfig.getInstance().getConfig().getStickers();
        Iterator<String> iter = stickers.keySet().iterator();
        int sticker_lang = PreferenceUtils.getInt("sticker_lang", 0);
        int count = 0;
        while (iter.hasNext()) {
            RadioButton btn = (RadioButton) ((Activity)mContext).getLayoutInflater().inflate(R.layout.item_sticker_lang_selector, null);
            RadioGroup.LayoutParams params = new RadioGroup.LayoutParams(UIUtils.dpToPx(160), ViewGroup.LayoutParams.WRAP_CONTENT);
            params.setMargins(0, UIUtils.dpToPx(12), 0, 0);
            // This is a fixed copy of count for the click listener, since count keeps changing and
            // an anonymous class can only capture effectively final locals.
            int k = count;
            btn.setText(iter.next());
            if (count == sticker_lang) {
                btn.setTextColor(0xFFFF0566);
                btn.setChecked(true);
            }
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mLangView.setVisibility(View.INVISIBLE);
                    updateTitle("Sticker");
                    PreferenceUtils.putInt("sticker_lang", k);
                    // This is the same index-to-key walk as in initPop. An index past the last key
                    // ends on the last key.
                    Iterator<String> iter = stickers.keySet().iterator();
                    int i = 0;
                    String langKey = "English";
                    while (iter.hasNext()) {
                        langKey = iter.next();
                        if (i++ == k)
                            break;
                    }

                    // A language with no stickers leaves the grid on its current list.
                    if (stickers.get(langKey) != null && stickers.get(langKey).size() > 0) {
                        GridAdapter ad = (GridAdapter)mRecyclerView.getAdapter();
                        ad.setData(stickers.get(langKey));
                        // setData sends no change notice, so the same adapter is set again to make
                        // the list bind the new data.
                        mRecyclerView.setAdapter(ad);
                    }
                }
            });
            mRadioGroup.addView(btn, params);
            count++;
        }
    }

    private void initPop() {
        View contentView = LayoutInflater.from(mContext).inflate(R.layout.sticker_window_layout, null);
        // The height ratio is the bottom panel height over the screen height, for example 800 /
        // 2400 = 0.33.
        mPopWindow = BasePopupWindow.create((Activity)mContext)
                .withHideClose(false)
                .withCallback(new BasePopupWindow.Callback() {
                    // While the language overlay is visible, a close tap only hides it and
                    // restores the title, returning true. Otherwise it returns false.
                    @Override
                    public boolean onCloseClick() {
                        //点关闭按钮时，除了要dismiss，还要判断是否当前显示的是亲查看语言返回到主界面
                        if (mLangView.getVisibility() == View.VISIBLE) {
                            mLangView.setVisibility(View.INVISIBLE);
                            updateTitle("Sticker");
                            return true;
                        }
                        return false;
                    }

                    @Override
                    public void onDismiss(boolean fromCancel) {

                    }
                })
                .withHeightRatio(UserSettings.mBottomPanelHeight / (UIUtils.getScreenHeight() * 1.0f))
                .withCustomContentView(contentView);
        mPopWindow.setDismiss(true);

        mLangView = contentView.findViewById(R.id.sticker_lang_select_view);
        // Raises the overlay above its siblings so it covers the grid when it is made visible.
        mLangView.bringToFront();
        TextView imageButton = contentView.findViewById(R.id.iv_btn_sticker_upload);
        imageButton.setStateListAnimator(null);

        imageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                TrackingEventReport.reportClickEvent("live_stream_page", "sticker_upload_btn");
                chooseImage();
                // The popup closes right after the picker launches, because the result goes to the
                // activity.
                dismiss();
            }
        });
        contentView.findViewById(R.id.sticker_language_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                createLangView();
            }
        });
        Map<String, List<String>> stickers = AppCloudConfig.getInstance().getConfig().getStickers();

        int sticker_lang = PreferenceUtils.getInt("sticker_lang", 0);
        Iterator<String> iter = stickers.keySet().iterator();
        // Example: with keys A, B, C and a saved index of 1, A is passed over as i becomes 1, then
        // B matches. With an empty map the key stays English.
        int i = 0;
        String langKey = "English";
        while (iter.hasNext()) {
            langKey = iter.next();
            if (i++ == sticker_lang)
                break;
        }

        mRecyclerView = contentView.findViewById(R.id.sticker_recylerView);
        final GridLayoutManager mgr = new GridLayoutManager(mContext, 3, GridLayoutManager.VERTICAL, false);
        mRecyclerView.setLayoutManager(mgr);
        GridAdapter adapter = new GridAdapter();
        // With no entries for the language, the adapter is attached empty, for a language picked
        // later.
        if (stickers.get(langKey) != null && stickers.get(langKey).size() > 0) {
            adapter.setData(stickers.get(langKey));
        }
        // View type 2 is the video cell. A pool size of 0 keeps video holders out of the recycled
        // pool, so new ones are created as needed.
        mRecyclerView.getRecycledViewPool().setMaxRecycledViews(2, 0);
        mRecyclerView.setAdapter(adapter);
        mRecyclerView.addItemDecoration(new SpaceItemDecoration(UIUtils.dpToPx(10)));
    }

    private void updateTitle(String title) {
        View contentView = mPopWindow.getContentView();
        TextView titleView = contentView.findViewById(R.id.sticker_window_title);
        titleView.setText(title);
    }

    public void dismiss() {
        if (mPopWindow != null) {
            mPopWindow.dismiss();
            // After this, show() finds null and the window cannot be shown again.
            mPopWindow = null;
        }
    }

    public void show() {
        if (mPopWindow != null && !mPopWindow.isShowing()) {
            mPopWindow.show(true);
        }
    }

    /**
     * Adapter over a list of image URLs and video ids. getItemViewType returns 1 for images and 2
     * for entries ending in mp4, and each type has its own layout and holder.
     */
    public class GridAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        public  class ImageHolder extends RecyclerView.ViewHolder {
            public ImageView imageView;
            public ImageHolder(View view) {
                super(view);
                imageView = view.findViewById(R.id.sticker_image);
            }
        }

        public class VideoHolder extends RecyclerView.ViewHolder {
            public KaloVideoView videoView;
            public VideoHolder(View view) {
                super(view);
                videoView = view.findViewById(R.id.sticker_video);
            }
        }

        private List<String> mList = new ArrayList<>();
        /**
         * Mutable copy of the last tapped image. Each new tap recycles the old copy and replaces
         * it.
         */
        private Bitmap mBitmap;

        /**
         * Keeps the given list itself rather than a copy, and sends no change notice. Callers
         * attach or re-attach the adapter afterwards.
         */
        public void setData(List list) {
            mList = list;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View contentView;
            RecyclerView.ViewHolder holder;
            if (viewType == 1) {
                View itemView = LayoutInflater.from(mContext).inflate(R.layout.item_grid_sticker_image, parent, false);
                contentView = itemView.findViewById(R.id.sticker_image);
                holder = new ImageHolder(itemView);
            } else {
                contentView= LayoutInflater.from(mContext).inflate(R.layout.item_grid_sticker_video, parent, false);
                contentView = contentView.findViewById(R.id.sticker_video);
                // For videos the holder wraps the inner sticker_video view itself. findViewById on
                // that view returns the view, since the id is its own.
                holder = new VideoHolder(contentView);
            }

            int columnSize = 3;
            int viewMargin = UIUtils.dpToPx(10);
            int screenWidth = UIUtils.getScreenWidth();
            // Side of a square cell: four gaps surround three columns. With a 1080 px screen and
            // 30 px margins, (1080 - 30 * 4) / 3 = 320 px.
            int size = (screenWidth - viewMargin * (columnSize + 1)) / columnSize;

            ViewGroup.LayoutParams layoutParams = contentView.getLayoutParams();
            layoutParams.width = size;
            layoutParams.height = size;

            return holder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            if (holder instanceof ImageHolder) {
                ImageView imageView = ((ImageHolder) holder).imageView;
                // Grid thumbnail, shown with a placeholder while it loads.
                Picasso.get().load(mList.get(position)).placeholder(R.drawable.kalo_placeholder).into(imageView);
                imageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Loads the same URL a second time, now into a Target, so the bitmap goes
                        // to the activity rather than to a view.
                        Picasso.get().load(mList.get(position)).into(sStickerTarget = new Target() {
                            @Override
                            public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                                // Clears the static field only if no later tap has replaced it
                                // with a newer Target.
                                if (sStickerTarget == this)
                                    sStickerTarget = null;
                                if (mBitmap != null)
                                    mBitmap.recycle();
                                // copy with true makes a separate, mutable bitmap held by this
                                // adapter.
                                mBitmap = bitmap.copy(bitmap.getConfig(), true);
                                ((LiveMainActivity)mContext).addStickBitmap(mBitmap, 0);
                            }

                            @Override
                            public void onBitmapFailed(Exception e, Drawable errorDrawable) {
                                if (sStickerTarget == this)
                                    sStickerTarget = null;

                            }

                            @Override
                            public void onPrepareLoad(Drawable placeHolderDrawable) {

                            }
                        });
                        // Runs right away, before the load completes. The Target, held in
                        // sStickerTarget, still delivers the bitmap to the activity afterward.
                        dismiss();
                    }
                });
            } else if (holder instanceof VideoHolder) {
                KaloVideoView videoView = ((VideoHolder)holder).videoView;
                // Clears the state left from any earlier binding before the new id is set, since a
                // holder can be bound more than once.
                videoView.reset();
                videoView.setVideoId(mList.get(position));
                videoView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        //这里要判断是否数据准备好的，没准备好的播放放要弹一个提示
                        if (videoView.isPlaying() == false) {
                            ToastUtils.debug("downloading...");
                            return;
                        }
                        ((LiveMainActivity)mContext).addStickVideo(videoView.getVideoId(), true);
                        // Only a playing video is added, by its id, before the popup closes.
                        dismiss();
                    }
                });
            }
        }

        @Override
        public int getItemViewType(int position) {
            // The suffix test is case-sensitive: a.mp4 is a video and a.MP4 is an image.
            if (mList.get(position).endsWith("mp4"))
                return 2;
            return 1;
        }

        @Override
        public int getItemCount() {
            return mList.size();
        }
    }
}
