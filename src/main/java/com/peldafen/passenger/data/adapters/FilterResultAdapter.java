/*
 * Keeps one list, mDataList, which getView renders. update rebuilds it from the current filter's
 * source whenever the filter, the recent items, the bounds or either coordinate changes. Nearby
 * places arrive asynchronously: the constructor registers the adapter on the default EventBus, and
 * each AirportEvent replaces the nearby list on the main thread. EmptyViewEvent is posted true
 * when Nearby is chosen with no places yet, and false once places arrive, so a listener can show
 * or hide a loader.
 */
package com.peldafen.passenger.data.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.maps.android.SphericalUtil;
import com.peldafen.passenger.R;
import com.peldafen.passenger.data.models.Address;
import com.peldafen.passenger.data.models.FilterPlace;
import com.peldafen.passenger.data.models.POI;
import com.peldafen.passenger.events.AirportEvent;
import com.peldafen.passenger.events.EmptyViewEvent;

import java.util.ArrayList;
import java.util.Collections;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * The order screen's filter list. Nearby shows the places of the last nearby search (a loader
 * while none have come in), Recent the recent POIs and addresses, Filter3 the POIs nearest to
 * the position first, Filter4 the POIs inside the map bounds.
 */
public class FilterResultAdapter extends BaseAdapter {

    public enum Filter {
        Nearby, Recent, Filter3, Filter4
    }

    private LayoutInflater mInflater;
    private ArrayList<POI> mPoiList;
    private Filter mFilter;
    /**
     * Both stay 0 when the constructor gets a null location, and Filter3 then sorts by distance
     * from 0,0.
     */
    private double mLatitude, mLongitude;
    private LatLngBounds mBounds;
    private ArrayList<Object> mRecent = new ArrayList<>();
    private ArrayList<FilterPlace> mNearby = new ArrayList<>();
    /**
     * These are the rows on display. Every update clears and refills them, so no row survives a
     * change of filter.
     */
    private ArrayList<Object> mDataList = new ArrayList<>();

    public FilterResultAdapter(Context context, ArrayList<POI> poiList, Filter filter, LatLng location) {
        mInflater = LayoutInflater.from(context);
        mPoiList = poiList;
        if (location != null) {
            mLatitude = location.latitude;
            mLongitude = location.longitude;
        }
        // Registration happens before setFilter, whose update then runs once with the
        // constructor's values.
        EventBus.getDefault().register(this);
        setFilter(filter);
    }

    public void setFilter(Filter filter) {
        mFilter = filter;
        // The loader is signalled only while the nearby list is empty. Switching to Nearby after
        // places have arrived shows them at once.
        if (filter == Filter.Nearby && mNearby.isEmpty()) {
            EventBus.getDefault().post(new EmptyViewEvent(true));
        }
        update();
    }

    public void setmRecent(ArrayList<Object> recent) {
        mRecent = recent;
        update();
    }

    public void setBounds(LatLngBounds bounds) {
        mBounds = bounds;
        update();
    }

    public void setLatitude(double latitude) {
        mLatitude = latitude;
        update();
    }

    public void setLongitude(double longitude) {
        // Each coordinate setter runs update on its own. Setting both sorts twice, and the first
        // sort uses the new latitude with the old longitude.
        mLongitude = longitude;
        update();
    }

    /**
     * Only the displayed rows are emptied. The next setter call or AirportEvent rebuilds them from
     * the sources.
     */
    public void clear() {
        mDataList.clear();
        notifyDataSetChanged();
    }

    private void update() {
        mDataList.clear();
        if (mFilter == Filter.Nearby) {
            mDataList.addAll(mNearby);
        } else if (mFilter == Filter.Recent) {
            mDataList.addAll(mRecent);
        } else if (mFilter == Filter.Filter3) {
            LatLng position = new LatLng(mLatitude, mLongitude);
            // Sorting a copy leaves the caller's poiList order as it was. Distances are
            // great-circle metres, recomputed in every comparison.
            ArrayList<POI> pois = new ArrayList<>(mPoiList);
            Collections.sort(pois, (a, b) -> Double.compare(SphericalUtil.computeDistanceBetween(position, latLng(a)), SphericalUtil.computeDistanceBetween(position, latLng(b))));
            mDataList.addAll(pois);
        } else if (mFilter == Filter.Filter4 && mBounds != null) {
            for (POI poi : mPoiList) {
                if (mBounds.contains(latLng(poi))) {
                    mDataList.add(poi);
                }
            }
        }
        notifyDataSetChanged();
    }

    private static LatLng latLng(POI poi) {
        return new LatLng(poi.getGps().getLatitude(), poi.getGps().getLongitude());
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(AirportEvent event) {
        // The event's list becomes the nearby source as is. update refreshes the display even when
        // another filter is active, in which case it only rebuilds that filter's rows.
        mNearby = event.getData();
        update();
        EventBus.getDefault().post(new EmptyViewEvent(false));
    }

    @Override
    public int getCount() {
        return mDataList.size();
    }

    @Override
    public Object getItem(int position) {
        return mDataList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are list positions, so they change whenever the list is rebuilt.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // Rows are recycled, so the icon is reset to the default marker below before the type
            // checks can change it.
            convertView = mInflater.inflate(R.layout.listitem_poi, parent, false);
        }
        ImageView image = (ImageView) convertView.findViewById(R.id.img);
        TextView text = (TextView) convertView.findViewById(R.id.list_item_text);
        Object item = getItem(position);
        image.setImageResource(R.drawable.marker_search);
        if (item instanceof POI) {
            if ("airport".equals(((POI) item).getType())) {
                image.setImageResource(R.drawable.plane_search);
            } else if ("trainStation".equals(((POI) item).getType())) {
                image.setImageResource(R.drawable.train_search);
            }
            text.setText(((POI) item).getName());
        } else if (item instanceof FilterPlace) {
            text.setText(((FilterPlace) item).getName());
        } else if (item instanceof Address) {
            text.setText(((Address) item).getInternationalAlias());
        }
        return convertView;
    }
}
