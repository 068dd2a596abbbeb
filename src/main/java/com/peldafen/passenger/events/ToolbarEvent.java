package com.peldafen.passenger.events;

import com.peldafen.passenger.data.ToolbarMode;

/**
 * Either sets the toolbar icon and mode, or (icon id 0) the call button's visibility.
 */
public class ToolbarEvent {
    public int mIconResId;
    public ToolbarMode mMode;
    public boolean mVisable;

    public ToolbarEvent(int iconResId, ToolbarMode mode) {
        this.mIconResId = iconResId;
        this.mMode = mode;
    }

    public ToolbarEvent(boolean visable) {
        this.mVisable = visable;
    }
}
