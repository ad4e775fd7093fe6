/*
 * Builds a popup from a fixed container layout with a close icon, configures it through chained
 * with* methods after create, and shows it at the bottom, in the centre or full screen. Showing
 * sets the host Activity's window alpha and dim flag. Every dismissal goes through the wrapping
 * DismissListener, which restores full alpha, runs this class's onDismiss and then any caller
 * listener. dismiss only closes when setDismiss(true) was called or when the call comes straight
 * from dispatchKeyEvent, while forceDismiss always closes. The Activity is held weakly and cleared
 * on dismiss, so a dismissed instance no longer shows.
 */
package com.valtaro.android.vlive.utils;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.PopupWindow;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.valtaro.android.vlive.R;

import java.lang.ref.WeakReference;

public class BasePopupWindow extends PopupWindow implements View.OnClickListener, PopupWindow.OnDismissListener {
    private static final float DEFAULT_ALPHA = 1f;
    private static final float DEFAULT_HEIGHT_RATIO = 0.5f;
    /**
     * Weak so the popup does not keep the Activity alive; it is cleared in onDismiss, after which
     * every show method returns without showing.
     */
    private final WeakReference<Activity> activityWeakReference;
    private final ViewGroup container;
    private final ImageView closeIcon;

    /**
     * Written to the host window's alpha when showing; exactly 1 clears the dim flag and any other
     * value sets it.
     */
    private float alpha = DEFAULT_ALPHA;
    /**
     * Fraction of screen height used by the portrait bottom show: with the default 0.5 and a
     * 2000-pixel screen the popup is 1000 pixels tall.
     */
    private float heightRatio = DEFAULT_HEIGHT_RATIO;

    private Callback callback;
    /**
     * Passed to Callback.onDismiss; it starts true and is set false only when the close icon is
     * tapped, and no shown code sets it back.
     */
    private boolean isOutSideClick = true;
    /**
     * 是否可以dismiss这个Window。
     */
    private boolean canDismiss;

    private BasePopupWindow(Activity activity) {
        super(activity);
        activityWeakReference = new WeakReference<>(activity);
        this.setAnimationStyle(R.style.Animation_AppCompat_Dialog);
        this.setFocusable(true);
        this.setOutsideTouchable(true);
        this.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        // Inflated without a parent, so caller content later goes into base_pop_container inside
        // this root.
        View popContainerView = LayoutInflater.from(activity).inflate(R.layout.vlive_popup_container, null, false);
        this.setContentView(popContainerView);
        container = popContainerView.findViewById(R.id.base_pop_container);
        closeIcon = popContainerView.findViewById(R.id.btn_pop_close);
        closeIcon.setOnClickListener(this);

        // Goes through the overridden setOnDismissListener, so this instance ends up wrapped;
        // because the wrapped listener is a BasePopupWindow, the wrapper calls onDismiss only
        // once.
        this.setOnDismissListener(this);
    }

    private BasePopupWindow addContentView(View contentView) {
        container.addView(contentView);
        return this;
    }

    public static BasePopupWindow create(@NonNull Activity activity) {
        return new BasePopupWindow(activity);
    }

    private BasePopupWindow hideDefaultIcon(boolean hide) {
        closeIcon.setVisibility(hide ? View.GONE : View.VISIBLE);
        return this;
    }

    private BasePopupWindow setAlpha(float alpha) {
        this.alpha = alpha;
        return this;
    }

    private BasePopupWindow setCallback(Callback callback) {
        this.callback = callback;
        return this;
    }

    private BasePopupWindow setHeightRatio(float heightRatio) {
        this.heightRatio = heightRatio;
        return this;
    }

    /**
     * Sets the alpha on the host window's attributes and toggles FLAG_DIM_BEHIND, so 1 clears it
     * and 0.5 adds it; setAttributes at the end applies the changed params.
     */
    private void setWindowAlpha(Activity activity, float alpha) {
        Window window = activity.getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        params.alpha = alpha;
        if (alpha == 1) {
            window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

        } else {
            window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        }
        window.setAttributes(params);
    }

    @Override
    public void dismiss() {
        // With canDismiss false the stack is read: frame 1 is the direct caller, so only a call
        // made from a method named dispatchKeyEvent closes, and taps on the close icon or outside
        // touches are ignored.
        if (canDismiss) {
            forceDismiss();
        } else {
            StackTraceElement[] stackTraceElements = new Exception().getStackTrace();
            // 只允许由按键事件触发的dismiss
            if (stackTraceElements.length >= 2 && "dispatchKeyEvent".equals(stackTraceElements[1].getMethodName())) {
                forceDismiss();
                return;
            }
        }
    }

    /**
     * Skips both the canDismiss flag and the caller check.
     */
    public void forceDismiss() {
        super.dismiss();
    }

    @Override
    public void onClick(View v) {
        // The flag is cleared first so Callback.onDismiss reports a close-icon dismissal; a
        // callback returning true keeps the popup open, and dismiss still applies the canDismiss
        // rule.
        int id = v.getId();
        if (id == R.id.btn_pop_close) {
            isOutSideClick = false;
            if (callback != null) {
                if (!callback.onCloseClick()) {
                    // 返回false 才dismiss
                    dismiss();
                }
            } else {
                dismiss();
            }
        }
    }

    @Override
    public void onDismiss() {
        // Runs from the DismissListener wrapper after the window alpha has been restored; clearing
        // the reference here makes later show calls return early.
        if (activityWeakReference != null) {
            activityWeakReference.clear();
        }
        if (callback != null) {
            callback.onDismiss(isOutSideClick);
        }
    }

    /**
     * @param canDismiss 是否可以dismiss ^_^
     */
    public void setDismiss(boolean canDismiss) {
        this.canDismiss = canDismiss;
    }

    public interface onItemSelectListener {
        void onItemSelect(String movieName);
    }

    public void show() {
        show(false);
    }

    /**
     * @param isLandscape 为true时高度自适应内容，
     *                    否则按heightRatio占屏幕高度显示在底部。
     */
    public void show(boolean isLandscape) {
        // Returns silently when the Activity is gone, finishing or destroyed, or when an earlier
        // dismiss cleared the reference.
        Activity activity = activityWeakReference.get();
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
            return;
        }
        View parentView = activity.getWindow().findViewById(android.R.id.content);
        setWindowAlpha(activity, alpha);
        // Landscape wraps the content; portrait uses screen height times heightRatio, truncated to
        // an int.
        if (isLandscape) {
            this.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        } else {
            this.setHeight((int) (UIUtils.getScreenHeight() * heightRatio));
        }
        this.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        // The popup is shown unfocusable, the immersive full-screen flags are set on its content,
        // and only then is it made focusable, with update applying that change to the already
        // shown window.
        this.setFocusable(false);
        this.showAtLocation(parentView, Gravity.BOTTOM, 0, 0);
        View contentView = getContentView();
        int uiOptions = View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        contentView.setSystemUiVisibility(uiOptions);
        this.setFocusable(true);
        this.update();
    }

    /**
     * 在屏幕中央显示
     */
    public void showCenter() {
        Activity activity = activityWeakReference.get();
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
            return;
        }
        View parentView = activity.getWindow().findViewById(android.R.id.content);
        DisplayMetrics dm = new DisplayMetrics();
        activity.getWindow().getWindowManager().getDefaultDisplay().getMetrics(dm);
        setWindowAlpha(activity, alpha);
        // Integer arithmetic at 64/75 of the screen width: a 1080-pixel screen gives 1080*64/75 =
        // 921.
        this.setWidth(UIUtils.getScreenWidth() * 64 / 75);
        this.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        this.showAtLocation(parentView, Gravity.CENTER, 0, 0);
    }


    /**
     * Follows the same sequence as the portrait bottom show, but fills the parent in both
     * directions.
     */
    public void showFullScreen() {
        Activity activity = activityWeakReference.get();
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
            return;
        }
        View parentView = activity.getWindow().findViewById(android.R.id.content);
        DisplayMetrics dm = new DisplayMetrics();
        activity.getWindow().getWindowManager().getDefaultDisplay().getMetrics(dm);
        setWindowAlpha(activity, alpha);
        this.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        this.setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
        this.setFocusable(false);
        this.showAtLocation(parentView, Gravity.BOTTOM, 0, 0);
        View contentView = getContentView();
        int uiOptions = View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        contentView.setSystemUiVisibility(uiOptions);
        this.setFocusable(true);
        this.update();
    }

    public BasePopupWindow withBackgroundAlpha(float alpha) {
        return setAlpha(alpha);
    }

    public BasePopupWindow withCallback(@Nullable Callback callback) {
        return setCallback(callback);
    }

    /**
     * 添加ContentView
     *
     * @param contentView contentView
     */
    public BasePopupWindow withCustomContentView(View contentView) {
        return addContentView(contentView);
    }

    /**
     * 设置dismissListener
     *
     * @param dismissListener dismissListener
     */
    public BasePopupWindow withDismissListener(@Nullable OnDismissListener dismissListener) {
        // Replaces the internal listener, but the override wraps the given one, and because it is
        // not a BasePopupWindow the wrapper still runs this class's onDismiss first; null only
        // skips the caller step.
        this.setOnDismissListener(dismissListener);
        return this;
    }

    public BasePopupWindow withHeightRatio(float heightRatio) {
        return setHeightRatio(heightRatio);
    }

    public BasePopupWindow withHideClose(boolean hide) {
        return hideDefaultIcon(hide);
    }

    @Override
    public void setOnDismissListener(OnDismissListener onDismissListener) {
        DismissListener dismissListener = new DismissListener(onDismissListener);
        super.setOnDismissListener(dismissListener);
    }

    /**
     * Every listener passed to setOnDismissListener, including this popup from the constructor, is
     * wrapped here, so restoring alpha and the internal onDismiss always run.
     */
    public class DismissListener implements OnDismissListener {
        private final OnDismissListener onDismissListener;

        public DismissListener(OnDismissListener onDismissListener) {
            this.onDismissListener = onDismissListener;
        }

        @Override
        public void onDismiss() {
            // The Activity is read before BasePopupWindow.this.onDismiss clears the reference;
            // swapping these steps would leave the host window dimmed.
            Activity activity = activityWeakReference.get();
            if (activity != null) {
                setWindowAlpha(activity, DEFAULT_ALPHA);
            }
            // 根据监听者的类型判断是否还需要走本身的onDismiss方法
            if (!(onDismissListener instanceof BasePopupWindow)) {
                // When the wrapped listener is this popup itself, its onDismiss runs in the next
                // step instead, so it still runs once.
                BasePopupWindow.this.onDismiss();
            }
            if (onDismissListener != null) {
                onDismissListener.onDismiss();
            }
        }
    }

    /**
     * A no-op adapter whose onCloseClick returns false, so a tap on the close icon goes on to
     * dismiss.
     */
    public static class SimpleCallback implements Callback {
        @Override
        public boolean onCloseClick() {
            return false;
        }

        @Override
        public void onDismiss(boolean isOutSideClick) {

        }
    }

    public interface Callback {
        /**
         * @return 如果返回true，则PopupWindow不会dismiss
         * 否则直接调用默认dismiss
         */
        boolean onCloseClick();

        /**
         * @param isOutSideClick 是否外部点击dismiss
         */
        void onDismiss(boolean isOutSideClick);
    }


}
