/*
 * Shows the about screen: an HTML about text and a block of clickable HTML links, both looked up
 * by string key. The toolbar is titled and given the menu icon once the activity exists. Views are
 * found in onCreateView, and most of those references are dropped again in onDestroyView.
 */
package com.peldafen.passenger.fragments;

import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.peldafen.passenger.R;
import com.peldafen.passenger.base.BaseFragment;
import com.peldafen.passenger.views.MenuToolbar;

public class AboutFragment extends BaseFragment {
    private MenuToolbar mMenuToolbar;
    private ViewGroup mRootView;
    private ViewGroup mTextContainer;
    private TextView mVersionText;
    private TextView mAboutText;
    private TextView mAboutLinks;

    public static AboutFragment getInstance(){
        return new AboutFragment();
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRootView = (ViewGroup) inflater.inflate(R.layout.fragment_about, container, false);
        mTextContainer = (ViewGroup) mRootView.findViewById(R.id.about_text_container);

        //display about text
        mAboutText = (TextView) mRootView.findViewById(R.id.about_text);
        // Newlines in the about text become <br> tags because Html.fromHtml treats raw newlines as
        // plain whitespace. The regex is an escaped newline character, so it matches each line
        // break.
        String aboutText = getString("about_text").replaceAll("\\\n", "<br>");
        mAboutText.setText(Html.fromHtml(aboutText));
        // When the rendered text is blank, the view is set to GONE so it takes no space in the
        // layout.
        if(mAboutText.getText().toString().trim().isEmpty())
            mAboutText.setVisibility(View.GONE);

        //display about links
        mAboutLinks = (TextView) mRootView.findViewById(R.id.about_links_text);
        // LinkMovementMethod makes taps on links in the HTML open them; without it the links
        // render but do not respond to touches.
        mAboutLinks.setMovementMethod(LinkMovementMethod.getInstance());
        mAboutLinks.setText(Html.fromHtml(getString("about_links_html")));

        // version text and toolbar views
        mVersionText = (TextView) mRootView.findViewById(R.id.about_version);
        mMenuToolbar = (MenuToolbar) mRootView.findViewById(R.id.menu_toolbar);

        return mRootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mRootView = null;
        mTextContainer = null;
        mVersionText = null;
        mAboutText = null;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Skips toolbar setup when the activity is missing or already finishing.
        if (getActivity() != null && !getActivity().isFinishing()) {
            mMenuToolbar.setTitle(getString("title_about"));
            mMenuToolbar.setLogo(R.drawable.ic_action_menu);
        }

    }
    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
