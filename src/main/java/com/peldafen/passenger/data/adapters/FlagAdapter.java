package com.peldafen.passenger.data.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.peldafen.passenger.R;
import com.peldafen.passenger.base.Application;

/**
 * Country codes (e.g. "NL"), each shown with its flag, the drawable "flag_" plus the lower-cased
 * code (flag_nl).
 */
public class FlagAdapter extends ArrayAdapter<String> {

    public FlagAdapter(Context context, String[] countries) {
        super(context, R.layout.listitem_poi, R.id.list_item_text, countries);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = super.getView(position, convertView, parent);
        ((ImageView) row.findViewById(R.id.img)).setImageResource(getResId(getItem(position), "drawable"));
        return row;
    }

    /**
     * The flag resource of a country code; 0 when there is none.
     */
    public int getResId(String country, String resType) {
        return Application.getSharedInstance().getResId("flag_" + country, resType);
    }
}
