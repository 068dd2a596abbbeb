/*
 * A toolbar layout whose left button acts on the current ToolbarMode: it opens the drawer, posts a
 * BACK navigation event, or posts a CancelEvent. It joins the default EventBus once inflated and
 * again when attached, and leaves it when detached. A ToolbarEvent either changes the left icon
 * and mode or shows and hides a call button that dials the company phone number read from shared
 * preferences. Child views are looked up in onFinishInflate, so setters without null checks need
 * inflation to have finished.
 */
package com.peldafen.passenger.views;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galdano.android.remoting.BeanUtil;
import com.galdano.android.remoting.JsonUtil;
import com.peldafen.passenger.R;
import com.peldafen.passenger.base.Application;
import com.peldafen.passenger.data.NavigationType;
import com.peldafen.passenger.data.ToolbarMode;
import com.peldafen.passenger.data.models.Company;
import com.peldafen.passenger.events.CancelEvent;
import com.peldafen.passenger.events.DrawerEvent;
import com.peldafen.passenger.events.NavigationEvent;
import com.peldafen.passenger.events.ToolbarEvent;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONObject;
import org.json.JSONTokener;

public class MenuToolbar extends LinearLayout {

    private ImageButton mHamburger;
    private ImageButton mCall;
    private ImageButton mCancel;

    private TextView mTitle;

    private String mCompanyPhone;

    /**
     * Stays HAMBURGER until setMode or a ToolbarEvent with a nonzero icon changes it.
     */
    private ToolbarMode mMode = ToolbarMode.HAMBURGER;

    public MenuToolbar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public MenuToolbar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MenuToolbar(Context context) {
        super(context);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Registered during inflation, before attach, so events posted in between already reach
        // the toolbar.
        EventBus.getDefault().register(this);

        mHamburger = (ImageButton) findViewById(R.id.toolbar_hamburger);
        mTitle = (TextView) findViewById(R.id.toolbar_title);
        mCall = (ImageButton) findViewById(R.id.toolbar_call);
        mCancel = (ImageButton) findViewById(R.id.toolbar_cancel);

        // Each button is optional in the layout, so listeners are attached only to the ones found.
        if (mHamburger != null)
            mHamburger.setOnClickListener(view -> {
                switch (mMode) {
                    case HAMBURGER:
                        EventBus.getDefault().post(new DrawerEvent(true));
                        break;
                    case BACK:
                        EventBus.getDefault().post(new NavigationEvent(NavigationType.BACK));
                        break;
                    case CANCEL:
                        // In CANCEL mode the click posts only while the button is visible;
                        // clearLogo makes it invisible.
                        if (mHamburger.getVisibility() == VISIBLE)
                            EventBus.getDefault().post(new CancelEvent());
                        break;
                }
            });

        if (mCall != null)
            mCall.setOnClickListener(view -> {
                if (view.getVisibility() == VISIBLE) {
                    // mCompanyPhone is filled only by setCallVisablility(true); before that the
                    // link is "tel:null".
                    String link = "tel:" + mCompanyPhone;
                    Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(link));
                    // The dial intent is started from the application context, which needs
                    // FLAG_ACTIVITY_NEW_TASK to start an activity.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    Application.getSharedInstance().startActivity(intent);
                }
            });

        if (mCancel != null)
            mCancel.setOnClickListener(view -> EventBus.getDefault().post(new NavigationEvent(NavigationType.BACK)));
    }

    // Registered from inflation on; a detached toolbar leaves the bus and rejoins it if attached again.
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // EventBus throws when a subscriber registers twice, and registration already happened in
        // onFinishInflate, hence the check.
        if (!EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().register(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        // After this, toolbar events stop reaching this view until it is attached again.
        EventBus.getDefault().unregister(this);
        super.onDetachedFromWindow();
    }


    public void setTitle(String title) {
        mTitle.setText(title);
    }

    public void setLogo(int resId) {
        if (mHamburger != null)
            mHamburger.setImageResource(resId);
    }

    /**
     * No null checks, so this needs both buttons present and inflation done; GONE frees the call
     * button's space.
     */
    public void setCancel() {
        mCall.setVisibility(View.GONE);
        mCancel.setVisibility(View.VISIBLE);
    }

    public void clearLogo() {
        mHamburger.setVisibility(INVISIBLE);
    }

    public void setMode(ToolbarMode mode) {
        mMode = mode;
    }

    /**
     * mCall is looked up again in case this runs before onFinishInflate; if it is still missing, a
     * true argument does nothing, and neither does a false one.
     */
    public void setCallVisablility(boolean visable) {
        if (visable) {
            if (mCall == null) {
                mCall = (ImageButton) findViewById(R.id.toolbar_call);
            }

            if (mCall == null)
                return;

            mCall.setVisibility(VISIBLE);

            // The phone number is loaded once and then cached. An empty preference or a parse
            // failure sets visable to false, so the button just made visible is hidden again
            // below.
            if (mCompanyPhone == null) {
                String companyData = Application.getPrefString(R.string.shared_pref_company, "");
                if (!TextUtils.isEmpty(companyData)) {
                    try {
                        Company company = BeanUtil.objectFromMap(JsonUtil.fromJson((JSONObject) new JSONTokener(companyData).nextValue()), Company.class);
                        mCompanyPhone = company.getPhoneNumber();
                    } catch (Exception e) {
                        visable = false;
                        e.printStackTrace();
                    }
                } else {
                    visable = false;
                }
            }
        }

        if (!visable && mCall != null) {
            // INVISIBLE keeps the button's space in the layout, unlike the GONE used in setCancel.
            mCall.setVisibility(View.INVISIBLE);
        }
    }

    @Subscribe
    public void onEvent(ToolbarEvent event) {
        // A nonzero icon means an icon and mode update; zero means a call-button request. For
        // example, an event with icon 0 and mVisable true runs setCallVisablility(true).
        if (event.mIconResId != 0) {
            setLogo(event.mIconResId);
            // The mode changes even when there is no left button and setLogo did nothing.
            mMode = event.mMode;
        } else {
            setCallVisablility(event.mVisable);
        }
    }

    public ToolbarMode getMode() {
        return mMode;
    }
}
