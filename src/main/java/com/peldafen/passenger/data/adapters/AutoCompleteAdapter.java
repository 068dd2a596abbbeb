/*
 * Feeds an autocomplete dropdown with a merged list: the user's home address first, then cached
 * points of interest whose names contain the typed text, then Places API predictions fetched
 * synchronously inside the filter's background step. The constructor starts two asynchronous
 * loads, one filling mPOIList and one looking up the current user's address and putting it at the
 * top of mDataList. Bounds that arrive on the event bus are used by later prediction queries.
 * getView picks a row layout and icon from each item's runtime type, and the filter's
 * convertResultToString decides what text goes into the input when a row is chosen.
 */
package com.peldafen.passenger.data.adapters;

import android.content.Context;
import android.text.TextPaint;
import android.text.style.CharacterStyle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.data.DataBufferUtils;
import com.google.android.gms.location.places.AutocompleteFilter;
import com.google.android.gms.location.places.AutocompletePrediction;
import com.google.android.gms.location.places.AutocompletePredictionBuffer;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.location.places.Places;
import com.google.android.gms.maps.model.LatLngBounds;
import com.squareup.picasso.Picasso;
import com.galdano.android.loopback.callbacks.ListCallback;
import com.galdano.android.loopback.callbacks.ObjectCallback;
import com.peldafen.passenger.R;
import com.peldafen.passenger.base.BackgroundExecutor;
import com.peldafen.passenger.data.Utils;
import com.peldafen.passenger.data.managers.Backend;
import com.peldafen.passenger.data.models.Address;
import com.peldafen.passenger.data.models.POI;
import com.peldafen.passenger.data.models.User;
import com.peldafen.passenger.events.BoundsEvent;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class AutoCompleteAdapter extends BaseAdapter implements Filterable {
    private static final String TAG = "GOOGLEAPICLIENT";
    /**
     * Mixed-type backing list holding Address, POI and AutocompletePrediction items; getCount,
     * getItem and the rewrite in publishResults all lock on this list object.
     */
    private ArrayList<Object> mDataList;
    private GoogleApiClient mGoogleApiClient;
    /**
     * Stays null until a BoundsEvent with non-null bounds arrives, so queries made before that
     * pass null bounds to the Places call.
     */
    private LatLngBounds mBounds;
    private AutocompleteFilter mFilter;
    private Context mContext;
    private LayoutInflater mInflater;
    /**
     * Set once the user's address lookup succeeds; publishResults puts it back at index 0 on each
     * non-empty update, and getView compares against it by reference to choose the home row.
     */
    private Address mHomeAddress;

    /**
     * Cached POIs, replaced as a whole on a successful fetch; stays empty if fetchPoi is false or
     * the fetch fails, and filtering then yields predictions only.
     */
    ArrayList<POI> mPOIList = new ArrayList<>();

    public AutoCompleteAdapter(Context context, GoogleApiClient googleApiClient,
                               AutocompleteFilter autocompleteFilter,boolean fetchPoi) {
        mContext = context;
        mGoogleApiClient = googleApiClient;
        mFilter = autocompleteFilter;
        mDataList = new ArrayList<>();
        mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // When fetchPoi is set, the cached POI list is loaded on a background executor, and its
        // success callback clears mPOIList and then refills it.
        if (fetchPoi) {
            BackgroundExecutor.executeOnBackground(() -> {
                Backend.getDefault().getCompanyManager().getPOIRepository().fetchCacheAll(new ListCallback<POI>() {
                    @Override
                    public void onSuccess(List<POI> list) {
                        mPOIList.clear();
                        mPOIList.addAll(list);
                        Log.e("autocomplete", "onSuccess: poi fetchCache all");
                    }

                    @Override
                    public void onError(Throwable throwable) {
                        Log.e("autocomplete", "onError: poi fetchall " + throwable);
                    }
                });
            });
        }
        // Two chained lookups, first the current user and then that user's address by id; the home
        // row appears only when both succeed and the address is non-null, and an error at either
        // step is ignored, so the list simply has no home entry.
        Backend.getDefault().getUserManager().getUserRepository().findById(Backend.getDefault().getUserManager().getCurrentUserId(), new ObjectCallback<User>() {
            @Override
            public void onSuccess(User user) {
                if (!Utils.isNull(user.getAddressId())) {
                    Backend.getDefault().getOrderManager().getAddressRepository().findById(user.getAddressId(), new ObjectCallback<Address>() {
                        @Override
                        public void onSuccess(Address addressResult) {
                            if (addressResult != null) {
                                mHomeAddress = addressResult;
                                // Inserted at the front so the home address shows before any rows
                                // already present; publishResults keeps it in that place on later
                                // updates.
                                mDataList.add(0,mHomeAddress);
                                notifyDataSetChanged();
                            }
                        }

                        @Override
                        public void onError(Throwable throwable) {

                        }
                    });
                }
            }

            @Override
            public void onError(Throwable throwable) {

            }
        });

        // The screen that owns the adapter unregisters it when it is destroyed.
        EventBus.getDefault().register(this);
    }

    @Override
    public int getCount() {
        synchronized (mDataList) {
            return mDataList.size();
        }
    }

    @Override
    public Object getItem(int position) {
        synchronized (mDataList) {
            return mDataList.get(position);
        }
    }

    @Override
    public long getItemId(int position) {
        // Ids are plain positions, so the same id can name a different item after each filter
        // update.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        // Rows come in three shapes: POI rows with an icon chosen by type, the home Address row
        // with a home icon, and everything else, which is cast to AutocompletePrediction.
        Object item = this.getItem(position);
        Holder holder;
        if (item instanceof POI) {
            TextView textView;

            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.listitem_poi, parent, false);
                holder = new Holder(convertView);
            } else {
                holder = (Holder) convertView.getTag();
            }
            textView = holder.mTextview;

            POI poi = (POI) item;

            // Only the types airport and trainStation get their own icons; any other type, or a
            // null one, falls back to the generic marker.
            if ("airport".equals(poi.getType())) {
                Picasso.with(mContext).load(R.drawable.plane_search).into(holder.mImgView);
            } else if ("trainStation".equals(poi.getType())) {
                Picasso.with(mContext).load(R.drawable.train_search).into(holder.mImgView);
            } else {
                Picasso.with(mContext).load(R.drawable.marker_search).into(holder.mImgView);
            }

            textView.setText(poi.getName());
            return convertView;
        } else if (item instanceof Address) {
            // Reference comparison: only the exact object held in mHomeAddress gets the home row.
            if (item == mHomeAddress) {
                TextView textView;
                if (convertView == null) {
                    convertView = mInflater.inflate(R.layout.listitem_poi, parent, false);
                    holder = new Holder(convertView);
                } else {
                    holder = (Holder) convertView.getTag();
                }
                textView = holder.mTextview;
                Picasso.with(mContext).load(R.drawable.home).into(holder.mImgView);
                textView.setText(((Address) item).getInternationalAlias());
                return convertView;
            }
        }

        final AutocompletePrediction prediction = (AutocompletePrediction) item;
        TextView textView;

        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.listitem_autocomplete, parent, false);
            holder = new Holder(convertView);
        } else {
            holder = (Holder) convertView.getTag();
        }
        textView = holder.mTextview;
        Picasso.with(mContext).load(R.drawable.marker_search).into(holder.mImgView);
        for (int i = 0; i < prediction.getPlaceTypes().size(); i++) {
            if (prediction.getPlaceTypes().get(i).equals(Place.TYPE_AIRPORT)) {
                Log.d("test", " woopwoop ");
            }
        }

        String primaryText = "";
        // The CharacterStyle passed here does nothing in updateDrawState, so the spans it would
        // set on matched text change nothing; only the plain string is kept.
        primaryText = prediction.getPrimaryText(new CharacterStyle() {
            @Override
            public void updateDrawState(final TextPaint drawState) {
            }
        }).toString();

        String secondaryText = "";
        secondaryText = prediction.getSecondaryText(new CharacterStyle() {
            @Override
            public void updateDrawState(final TextPaint drawState) {
            }
        }).toString();

        // if there is a comma in the string just show the part before it
        String city = "";
        // For a secondary text of "Amsterdam, Netherlands" the part before the first comma gives
        // "Amsterdam", and a primary text of "Damrak" then renders as "Amsterdam, Damrak"; a
        // secondary text without a comma is shown whole.
        if (secondaryText.contains(",")) {
            int comma = secondaryText.indexOf(",");
            city = secondaryText.substring(0, comma);
            secondaryText = city;
        }
        textView.setText(String.format("%s, %s", secondaryText, primaryText));

        return convertView;
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults results = new FilterResults();
                // performFiltering runs on the Filter's worker thread, which lets the blocking
                // Places call run here; a null constraint returns empty results, which
                // publishResults treats as no match.
                if (constraint != null) {
                    ArrayList<AutocompletePrediction> predictions = getAutoCompleet(constraint);
                    ArrayList<Object> dataList = new ArrayList<>();
                    if (mPOIList != null) {
                        // Case-insensitive substring match: typing "air" matches a POI named "Main
                        // Airport" because both strings are lowercased before contains.
                        String searchQuery = constraint.toString().toLowerCase();
                        for (POI poi : mPOIList) {
                            if (poi.getName() != null && poi.getName().toLowerCase().contains(searchQuery)) {
                                dataList.add(poi);
                            }
                        }
                    }
                    // POI matches come before predictions; a null prediction list, from a
                    // disconnected client or a failed status, leaves only the POI matches.
                    if (predictions != null) {
                        dataList.addAll(predictions);
                    }
                    results.values = dataList;
                    results.count = dataList.size();
                }
                return results;
            }

            @Override
            protected void publishResults(CharSequence contraints, FilterResults results) {
                // Zero results only invalidate the view and leave mDataList unchanged, so the
                // earlier rows stay in the backing list.
                if (results != null && results.count > 0) {
                    if (mDataList != null) {
                        synchronized (mDataList) {
                            mDataList.clear();
                            // The home address is added again first each time, so it heads every
                            // non-empty result.
                            if (mHomeAddress != null) {
                                mDataList.add(0,mHomeAddress);
                            }
                            mDataList.addAll((Collection<?>) results.values);
                        }
                    } else {
                        // A null list is replaced by a fresh one before locking, because
                        // synchronized on a null reference would throw.
                        mDataList = new ArrayList<>();
                        synchronized (mDataList) {
                            if (mHomeAddress != null) {
                                mDataList.add(0,mHomeAddress);
                            }
                            mDataList.addAll((Collection<?>) results.values);
                        }
                    }
                    notifyDataSetChanged();
                } else {
                    notifyDataSetInvalidated();
                }
            }

            @Override
            public CharSequence convertResultToString(Object resultValue) {
                // Sets the text placed in the input when a row is picked: the full prediction
                // text, the POI name or the address alias; getFullText(null) returns that text
                // with no styling applied.
                if (resultValue instanceof AutocompletePrediction) {
                    return ((AutocompletePrediction) resultValue).getFullText(null);
                } else if (resultValue instanceof POI) {
                    return ((POI) resultValue).getName();
                } else if (resultValue instanceof Address) {
                    return ((Address)resultValue).getInternationalAlias();
                } else {
                    return super.convertResultToString(resultValue);
                }
            }
        };
    }

    @Override
    public int getViewTypeCount() {
        // POI rows report view type 1; home address and prediction rows both report type 0.
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        Object o = getItem(position);
        if (o instanceof POI) {
            return 1;
        } else {
            return 0;
        }
    }

    /**
     * Blocks the calling thread for up to 60 seconds while waiting for predictions, so it must run
     * off the main thread, as it does from performFiltering. Returns null when the client is not
     * connected or the status is not a success; on success freezeAndClose copies the predictions
     * into a list and closes the buffer.
     */
    public ArrayList<AutocompletePrediction> getAutoCompleet(CharSequence input) {
        if (mGoogleApiClient.isConnected()) {
            Log.i(TAG, "starting autocompleet query for: " + input);
            PendingResult<AutocompletePredictionBuffer> results =
                    Places.GeoDataApi
                            .getAutocompletePredictions(mGoogleApiClient, input.toString(),
                                    mBounds, mFilter);

            AutocompletePredictionBuffer autocompletePredictions = results
                    .await(60, TimeUnit.SECONDS);

            final Status status = autocompletePredictions.getStatus();
            if (!status.isSuccess()) {
                Toast.makeText(mContext, "Error contacting API: " + status.toString(),
                        Toast.LENGTH_SHORT).show();
                // The buffer is released on the failure path as well, so it is not left open.
                autocompletePredictions.release();
                return null;

            }
            Log.i(TAG, "Query completed. received: " + autocompletePredictions.getCount() + " predictions.");
            return DataBufferUtils.freezeAndClose(autocompletePredictions);
        }
        Log.d(TAG, "Google api client is not connected");
        return null;
    }

    /**
     * EventBus calls this for each posted BoundsEvent; null bounds are ignored, so the last known
     * bounds keep applying to later queries.
     */
    @Subscribe
    public void onEvent(BoundsEvent boundsEvent) {

        if (boundsEvent.bounds != null) {
            mBounds = boundsEvent.bounds;
        }
    }

    /**
     * View holder kept as the row's tag so recycled rows skip findViewById; every layout inflated
     * in getView must contain the img and list_item_text ids.
     */
    class Holder {
        TextView mTextview;
        ImageView mImgView;

        Holder(View convertView) {
            mImgView = (ImageView) convertView.findViewById(R.id.img);
            mTextview = (TextView) convertView.findViewById(R.id.list_item_text);
            convertView.setTag(this);
        }
    }
}
