/*
 * Adds a delay to the filtering of an AutoCompleteTextView. Each performFiltering call cancels the
 * pending filter task and schedules a new one through BackgroundExecutor.executeOnMainThread with
 * a delay of 1000, so within that window only the latest text reaches the parent's filtering. A
 * back key press while the field has focus clears the focus before the input method handles the
 * key.
 */
package com.peldafen.passenger.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.AutoCompleteTextView;

import com.peldafen.passenger.base.BackgroundExecutor;

public class CustomAutoComplete extends AutoCompleteTextView {
    /**
     * Filter task still waiting to run; replaced on every performFiltering call so it can be
     * cancelled by the next one.
     */
    private Runnable runnable;

    public CustomAutoComplete(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    public CustomAutoComplete(Context context, AttributeSet attributeSet, int defStyleAttr) {
        super(context, attributeSet, defStyleAttr);
    }

    public CustomAutoComplete(Context context, AttributeSet attributeSet, int defStyleAttr, int defStyleRes) {
        super(context, attributeSet, defStyleAttr, defStyleRes);
    }

    public CustomAutoComplete(Context context) {
        super(context);
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent keyEvent) {
        if (keyCode == KeyEvent.KEYCODE_BACK && this.hasFocus()) {
            clearFocus();
        }
        // The key is still passed on, so the default back handling happens after the focus is
        // cleared.
        return super.onKeyPreIme(keyCode, keyEvent);
    }

    @Override
    protected void performFiltering(final CharSequence text, final int keyCode) {
        // Cancelling the earlier task means fast typing yields one filter run for the last text
        // rather than one per keystroke.
        if (runnable != null)
            BackgroundExecutor.cancel(runnable);
        runnable = new Runnable() {
            @Override
            public void run() {
                realPerformFiltering(text, keyCode);
            }
        };
        BackgroundExecutor.executeOnMainThread(runnable, 1000);
    }

    /**
     * Calls the parent's filtering directly, so any caller of this public method skips the delay.
     */
    public void realPerformFiltering(CharSequence charSequence, int keyCode) {
        super.performFiltering(charSequence, keyCode);

    }


}
