package com.peldafen.passenger.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

/**
 * Watches the touches passing to its children without taking them: a finger moving over the
 * layout starts a drag, lifting it (or a cancel) ends it. The listener hears each change.
 */
public class InterceptingRelativeLayout extends RelativeLayout {
    public boolean isDragging;
    private DraggingListener mDraggingListener;

    public interface DraggingListener {
        void onDragging(boolean dragging);
    }

    public InterceptingRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDraggingListener(DraggingListener draggingListener) {
        mDraggingListener = draggingListener;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                setDragging(true);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                setDragging(false);
                break;
        }
        return super.dispatchTouchEvent(event);
    }

    private void setDragging(boolean dragging) {
        if (isDragging != dragging) {
            isDragging = dragging;
            if (mDraggingListener != null) {
                mDraggingListener.onDragging(dragging);
            }
        }
    }
}
