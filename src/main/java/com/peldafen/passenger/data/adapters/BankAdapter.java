/*
 * Shows a list of payment issuers, one row per string map, using the map's issuer_name value both
 * as the row label and to find the row's icon drawable by name.
 */
package com.peldafen.passenger.data.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.peldafen.passenger.R;
import com.peldafen.passenger.base.Application;

import java.util.ArrayList;
import java.util.HashMap;

public class BankAdapter extends BaseAdapter {
    private LayoutInflater mInflater;
    private ArrayList<HashMap<String, String>> mData;
    private Context mContext;

    public BankAdapter(Context context, ArrayList<HashMap<String, String>> data) {
        mContext = context;
        mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mData = data;
    }
    @Override
    public int getCount() {
        return mData.size();
    }

    @Override
    public HashMap<String, String> getItem(int position) {
        return mData.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        Holder h;

        // Recycled rows reuse the Holder stored in their tag; new rows are inflated and get a
        // fresh one.
        if (convertView != null) {
            h = (Holder) convertView.getTag();
        } else {
            convertView = mInflater.inflate(R.layout.listitem_ideal_banks, parent, false);
            h = new Holder(convertView);
        }

        final HashMap<String, String> data = getItem(position);
        // The icon is found by resource name: issuer_name lowercased with its spaces removed, so
        // "Some Bank" looks up a drawable named "somebank" through Application.getResId.
        h.icon.setImageResource(Application.getSharedInstance()
                .getResId(
                        data.get("issuer_name").toLowerCase().replace(" ", ""),
                        "drawable"));
        h.name.setText(data.get("issuer_name"));

        return convertView;
    }

    /**
     * Caches both child views and stores itself as the row's tag, which the recycled-row branch in
     * getView reads back.
     */
    private class Holder {
        ImageView icon;
        TextView name;

        public Holder(View row) {
            icon = (ImageView) row.findViewById(R.id.bank_icon);
            name = (TextView) row.findViewById(R.id.bank_name);
            row.setTag(this);
        }
    }
}
