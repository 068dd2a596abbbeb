/*
 * Lets the user score a ride from one to five stars with an optional note, then either posts a new
 * rating for the ride or patches an existing rating. onCreate creates an empty Rating,
 * onCreateView attaches listeners that copy the bar and note into it, and onActivityCreated fills
 * the screen and that rating from the arguments. The send button checks that a score is present,
 * picks patch or post by the update flag, and shows a confirmation dialog whose dismissal posts a
 * back NavigationEvent.
 */
package com.peldafen.passenger.fragments;

import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatEditText;
import android.support.v7.widget.AppCompatRatingBar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galdano.android.loopback.callbacks.VoidCallback;
import com.peldafen.passenger.R;
import com.peldafen.passenger.base.BaseFragment;
import com.peldafen.passenger.data.NavigationType;
import com.peldafen.passenger.data.Utils;
import com.peldafen.passenger.data.managers.Backend;
import com.peldafen.passenger.data.models.Driver;
import com.peldafen.passenger.data.models.Rating;
import com.peldafen.passenger.data.models.Ride;
import com.peldafen.passenger.events.NavigationEvent;

import java.util.HashMap;

import org.greenrobot.eventbus.EventBus;

public class RateFragment extends BaseFragment {

    private ViewGroup mRootView;
    private TextView mDriverName;
    private ViewGroup mButton;
    private AppCompatRatingBar mRatingBar;
    private AppCompatEditText mNote;
    private TextView mRateTitle;

    /**
     * Created empty in onCreate; the bar and note listeners keep its score and comment current,
     * and the rating id from the arguments is set for updates.
     */
    private Rating mRating;

    /**
     * True sends patchRating for the rating id from the arguments; false posts a new rating
     * against mRide.
     */
    private boolean mUpdateRating;

    /**
     * Read from the arguments; when it is absent the fragment pops itself, so the post path always
     * has a ride here.
     */
    private Ride mRide;

    public static RateFragment getInstance() {
        return new RateFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mRating = Backend.getDefault().getOrderManager().getmRatingRepository().createObject(new HashMap<>());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRootView = (ViewGroup) inflater.inflate(R.layout.fragment_rate_ride,container, false);
        mButton = (ViewGroup) mRootView.findViewById(R.id.rate_ride_button);
        mDriverName = (TextView) mRootView.findViewById(R.id.rate_ride_driver_name);
        TextView driver = (TextView) mRootView.findViewById(R.id.rate_ride_driver);
        driver.setText("driver");
        TextView text = (TextView) mRootView.findViewById(R.id.rate_text);
        text.setText(getString("send_rating"));

        mRatingBar = (AppCompatRatingBar) mRootView.findViewById(R.id.rate_ride_ratebar);
        mNote = (AppCompatEditText) mRootView.findViewById(R.id.rate_ride_note);
        mNote.setHint(getString("edittext_empty_rate_ride"));
        mRateTitle = (TextView) mRootView.findViewById(R.id.rate_ride_date);

        final RateFragment fragment = this;
        mButton.setOnClickListener((view) -> {
            // Sending is refused only when the rating has no score and the bar is below one star;
            // an untouched bar at 0 with no score shows the dialog and returns.
            if (Utils.isNull(fragment.mRating.getScore())
                    && (Utils.isNull(fragment.mRatingBar.getRating()) || fragment.mRatingBar.getRating() < 1)) {
                new android.app.AlertDialog.Builder(fragment.getActivity())
                        .setTitle(fragment.getString("no_rating_title"))
                        .setMessage(fragment.getString("no_rating_msg"))
                        .setPositiveButton(fragment.getString("ok"), null)
                        .show();

                return;
            }
            // The score is taken again from the bar and truncated to int, so a rating of 3.5 is
            // sent as 3.
            fragment.mRating.setScore((int) fragment.mRatingBar.getRating());
            fragment.showLoader("loading");

            if (fragment.mUpdateRating) {
                Backend.getDefault().getOrderManager().getmRatingRepository().patchRating(fragment.mRating, new VoidCallback() {
                    @Override
                    public void onSuccess() {

                        fragment.hideLoader("loading");
                        // The request can finish after the activity has gone, so the dialog is
                        // skipped then, but only after the loader is hidden.
                        if (fragment.getActivity() == null || fragment.getActivity().isFinishing()) {
                            return;
                        }

                        new AlertDialog.Builder(fragment.getActivity())
                                .setNeutralButton(android.R.string.ok, null)
                                .setMessage(fragment.getString("rating_updated"))
                                .setOnDismissListener(dialogInterface -> {
                                    EventBus.getDefault().post(new NavigationEvent(NavigationType.BACK));
                                }).show();
                    }

                    @Override
                    public void onError(Throwable throwable) {

                        fragment.hideLoader("loading");

                        fragment.showError(throwable);
                    }
                });
            } else {
                Backend.getDefault().getOrderManager().getRideRepository().postRating(fragment.mRating, fragment.mRide.getId(), new VoidCallback() {
                    @Override
                    public void onSuccess() {

                        fragment.hideLoader("loading");
                        if (fragment.getActivity() == null || fragment.getActivity().isFinishing()) {
                            return;
                        }

                        new AlertDialog.Builder(fragment.getActivity())
                                .setNeutralButton(android.R.string.ok, null)
                                .setMessage(fragment.getString("rating_send"))
                                .setOnDismissListener(dialogInterface -> {
                                    EventBus.getDefault().post(new NavigationEvent(NavigationType.BACK));
                                }).show();
                    }

                    @Override
                    public void onError(Throwable throwable) {
                        fragment.hideLoader("loading");
                        fragment.showError(throwable);
                    }
                });
            }
        });

        // Maximum and star count are both 5, so each star is one point.
        mRatingBar.setMax(5);
        mRatingBar.setNumStars(5);

        mRatingBar.setOnRatingBarChangeListener((ratingBar, rating, fromUser) -> {
            // Also fires when onActivityCreated calls setRating, so a score passed in for an
            // update reaches mRating without the user touching the bar.
            fragment.mRating.setScore((int) rating);
        });

        mNote.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // The comment is stored trimmed; a note set from the arguments in
                // onActivityCreated triggers this too, so an unchanged note is still sent.
                mRating.setComment(editable.toString().trim());
            }
        });

        return mRootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Nothing is filled in when the activity is finishing.
        if (getActivity() != null && !getActivity().isFinishing()) {
            if (getArguments().getSerializable(getString(R.string.bundle_ride)) != null) {
                mRide = (Ride) getArguments().getSerializable(getString(R.string.bundle_ride));

                if (getArguments().getSerializable(getString(R.string.bundle_driver)) != null) {
                    Driver driver = (Driver) getArguments().getSerializable(getString(R.string.bundle_driver));
                    mDriverName.setText(driver.getFname() + " " + driver.getLname());
                }
                mRateTitle.setText(getString("rate_title"));


                if (getArguments().getString(getString(R.string.rating_note)) != null) {
                    mNote.setText(getArguments().getString(getString(R.string.rating_note)));
                }

                // The update flag defaults to false, so a missing argument leads to posting a new
                // rating.
                mUpdateRating = getArguments().getBoolean(getString(R.string.rating_update), false);

                // The rating id defaults to null for a new rating.
                mRating.setId(getArguments().getString(getString(R.string.rating_id), null));
                // Setting the bar calls the rating-bar listener, which copies this value into
                // mRating; with the default of 0 the score is set to 0.
                mRatingBar.setRating(getArguments().getInt(getString(R.string.rating_amount), 0));
            } else {
                // Without a ride there is nothing to rate, so the fragment removes itself.
                getFragmentManager().popBackStack();
            }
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
        // Drops the references to the views and to the rating once the fragment is destroyed.
        mRootView = null;
        mDriverName = null;
        mButton = null;
        mRating = null;
        mNote = null;
        mRateTitle = null;
    }
}
