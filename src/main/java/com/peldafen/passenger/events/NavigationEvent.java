/*
 * Describes one navigation request as a set of public, mutable fields. Each constructor fills a
 * different subset of them, and every field it skips keeps its default: 0 for ints, false for the
 * flag and null for references. Receivers must therefore check which fields are meaningful for the
 * given type. The mStringIds list is never set by any constructor and can only be assigned
 * directly.
 */
package com.peldafen.passenger.events;

import android.content.Context;
import android.os.Bundle;

import com.peldafen.passenger.data.NavigationType;

import java.util.ArrayList;

public class NavigationEvent {
    public NavigationType mType;
    public int mStringId;
    public ArrayList<Integer> mStringIds;
    public Context mContext;
    public int mContainerId;
    public ArrayList<Integer> mAnimList;
    public boolean mAddBackstack;
    public Bundle mArgs;

    /**
     * Sets only the type; mStringId and mContainerId stay 0 and every reference field stays null.
     */
    public NavigationEvent(NavigationType type) {
        this.mType = type;
    }

    /**
     * Type, string id and context only; the container, animations and backstack flag stay at their
     * defaults.
     */
    public NavigationEvent(NavigationType type, int stringId, Context context) {
        this.mType = type;
        this.mStringId = stringId;
        this.mContext = context;
    }

    /**
     * Fragment-style variant: sets the container id, the animation list and the backstack flag.
     * mContext and mArgs stay null.
     */
    public NavigationEvent(NavigationType type, int stringId, int containerId, ArrayList<Integer> animList, boolean addBackstack) {
        this.mType = type;
        this.mStringId = stringId;
        this.mContainerId = containerId;
        this.mAnimList = animList;
        this.mAddBackstack = addBackstack;
    }

    /**
     * Runs the five-argument constructor first, then adds the argument bundle; this is the only
     * constructor that sets mArgs.
     */
    public NavigationEvent(NavigationType type, int stringId, int containerId, ArrayList<Integer> animList, boolean addBackstack, Bundle args) {
        this(type, stringId, containerId, animList, addBackstack);
        this.mArgs = args;
    }
}
