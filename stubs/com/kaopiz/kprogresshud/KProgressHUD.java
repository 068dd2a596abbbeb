// Stand-in for KProgressHUD (not served by any registry): a dialog with a spinner and a label.
package com.kaopiz.kprogresshud;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * Shows a busy dialog built from platform widgets: a ProgressBar with a label under it, in a
 * padded vertical layout on a transparent, untitled dialog. Unlike the KProgressHUD library,
 * setAnimationSpeed ignores its scale, and ANNULAR_DETERMINATE only turns off the ProgressBar's
 * indeterminate mode instead of drawing a ring.
 */
public class KProgressHUD {

    public enum Style {
        SPIN_INDETERMINATE, ANNULAR_DETERMINATE
    }

    private final Dialog mDialog;
    private final LinearLayout mWindow;
    private final ProgressBar mSpinner;
    private final TextView mLabel;

    private KProgressHUD(Context context) {
        mDialog = new Dialog(context);
        mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        mSpinner = new ProgressBar(context);
        mLabel = new TextView(context);
        mLabel.setTextColor(Color.WHITE);
        mLabel.setVisibility(View.GONE);
        mWindow = new LinearLayout(context);
        mWindow.setOrientation(LinearLayout.VERTICAL);
        mWindow.setGravity(Gravity.CENTER);
        int padding = (int) (20 * context.getResources().getDisplayMetrics().density);
        mWindow.setPadding(padding, padding, padding, padding);
        mWindow.addView(mSpinner);
        mWindow.addView(mLabel);
        mDialog.setContentView(mWindow);
    }

    public static KProgressHUD create(Context context) {
        return new KProgressHUD(context);
    }

    public static KProgressHUD create(Context context, Style style) {
        return new KProgressHUD(context).setStyle(style);
    }

    public KProgressHUD setStyle(Style style) {
        mSpinner.setIndeterminate(style == Style.SPIN_INDETERMINATE);
        return this;
    }

    public KProgressHUD setLabel(String label) {
        mLabel.setText(label);
        mLabel.setVisibility(View.VISIBLE);
        return this;
    }

    public KProgressHUD setCancellable(boolean cancellable) {
        mDialog.setCancelable(cancellable);
        return this;
    }

    /** The platform spinner turns at its own speed, which is scale 1. */
    public KProgressHUD setAnimationSpeed(int scale) {
        return this;
    }

    public KProgressHUD setWindowColor(int color) {
        GradientDrawable background = new GradientDrawable();
        background.setColor(color);
        background.setCornerRadius(10 * mWindow.getResources().getDisplayMetrics().density);
        mWindow.setBackground(background);
        return this;
    }

    public KProgressHUD setDimAmount(float dimAmount) {
        mDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        mDialog.getWindow().setDimAmount(dimAmount);
        return this;
    }

    public KProgressHUD setMaxProgress(int maxProgress) {
        mSpinner.setMax(maxProgress);
        return this;
    }

    public void setProgress(int progress) {
        mSpinner.setProgress(progress);
    }

    public KProgressHUD show() {
        mDialog.show();
        return this;
    }

    public boolean isShowing() {
        return mDialog.isShowing();
    }

    public void dismiss() {
        mDialog.dismiss();
    }
}
