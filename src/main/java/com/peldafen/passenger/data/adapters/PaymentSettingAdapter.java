/*
 * Feeds a ListView of payment choices from one flat list where stored payment data, payment
 * methods and null placeholder rows for section headers sit side by side. The constructor lays out
 * that list once. In the payment flow it puts a header before the stored data, then an optional
 * iDEAL-direct method with no header, then a header before the remaining methods, and it records
 * each header's position in a sorted set. getItemViewType reads that set and the item's class to
 * choose one of three row kinds, and getView inflates or reuses a row layout for that kind and
 * fills it. addItem and remove edit the flat list in place and keep the header positions in step.
 */
package com.peldafen.passenger.data.adapters;

import android.content.Context;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.peldafen.passenger.R;
import com.peldafen.passenger.base.Application;
import com.peldafen.passenger.data.Utils;
import com.peldafen.passenger.data.models.PaymentData;
import com.peldafen.passenger.data.models.PaymentMethod;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

public class PaymentSettingAdapter extends BaseAdapter {
    /**
     * View type ids; getViewTypeCount returns 3 to match them, so the list only recycles a row
     * into a row of the same kind.
     */
    private static final int TYPE_DATA = 0;
    private static final int TYPE_METHOD = 1;
    private static final int TYPE_HEADER = 2;

    private Context mContext;
    private LayoutInflater mInflater;
    private Application mApplication;
    /**
     * Rows in display order; a null entry marks a header row and carries no data of its own.
     */
    private List<Object> mData;
    /**
     * Positions in mData of the header rows; left null outside the payment flow, where the list
     * has no headers.
     */
    private TreeSet<Integer> mHeaders;
    /**
     * The stored payment data passed in; its size decides which header text getView shows.
     */
    private List<PaymentData> mPData;
    private List<PaymentMethod> mSimpleMethods;

    /**
     * Example in the payment flow with two stored entries d1 and d2 and methods A, iDEAL direct,
     * B: mData becomes null, d1, d2, iDEAL, null, A, B and mHeaders becomes {0, 4}. With
     * hideIdealDirect the iDEAL entry is dropped, which gives headers {0, 3}. The simpleMethods
     * list passed in is itself changed, since the iDEAL entry is removed from it.
     */
    public PaymentSettingAdapter(Context context, List<PaymentData> data, List<PaymentMethod> simpleMethods, boolean isPaymentFlow, boolean hideIdealDirect) {
        mContext = context;
        mApplication = Application.getSharedInstance();
        mData = new ArrayList<>();

        if (isPaymentFlow) {
            mHeaders = new TreeSet<>();

            if (data != null && data.size() > 0) {
                // A null placeholder goes in first, so its index, which is the size minus one, is
                // recorded as the header for the stored data.
                mData.add(null);
                mHeaders.add(mData.size() -1);
                mData.addAll(data);
                mPData = data;
            } else if (data != null) {
                mPData = data;
            } else {
                mPData = new ArrayList<>();
            }

            if (simpleMethods != null && simpleMethods.size() > 0) {
                // iDEAL direct is either shown without a header or hidden entirely
                for (PaymentMethod method : simpleMethods) {
                    // Only the first iDEAL-direct entry is handled; the break stops the for-each
                    // right after the list is changed under it.
                    if ("adyen_ideal_direct".equals(method.getTag())) {
                        if (!hideIdealDirect) {
                            mData.add(method);
                            simpleMethods.remove(method);
                            break;
                        } else {
                            simpleMethods.remove(method);
                            break;
                        }
                    }
                }

                // A second header is only added when some method is left after the iDEAL entry is
                // taken out, so a list holding just iDEAL direct shows it with no header.
                if (simpleMethods.size() > 0) {
                    mData.add(null);
                    mHeaders.add(mData.size() - 1);
                    mData.addAll(simpleMethods);
                    mSimpleMethods = simpleMethods;
                }
            } else if (simpleMethods != null) {
                mSimpleMethods = simpleMethods;
            } else {
                mSimpleMethods = new ArrayList<>();
            }

        } else if (!Utils.isNull(data)) {
            mData.addAll(data);
            mPData = data;
        }


        mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return mData == null ? 0 : mData.size();
    }

    @Override
    public Object getItem(int position) {
        return mData.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemViewType(int position) {

        // Header positions are checked before the item's class, because a header row's item is
        // null and would otherwise fall through to TYPE_DATA.
        if (mHeaders != null && mHeaders.contains(position)) {
            return TYPE_HEADER;
        }

        if (getItem(position) instanceof PaymentMethod) {
            return TYPE_METHOD;
        } else {
            return TYPE_DATA;
        }
    }

    @Override
    public int getViewTypeCount() {
        return 3;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        final Holder holder;
        final HeaderHolder headerHolder;
        final int type = getItemViewType(position);

        // A recycled row already carries the holder for its own view type as its tag, set in the
        // holder constructors, so it is only cast back; a new row is inflated and gets a fresh
        // holder.
        if (convertView != null) {
            switch (type) {
                case TYPE_DATA:
                    holder = (Holder) convertView.getTag();
                    headerHolder = null;
                    break;
                case TYPE_METHOD:
                    holder = (Holder) convertView.getTag();
                    headerHolder = null;
                    break;
                case TYPE_HEADER:
                    holder = null;
                    headerHolder = (HeaderHolder) convertView.getTag();
                    break;
                default:
                    headerHolder = null;
                    holder = null;
                    break;
            }
        } else {
            switch (type) {
                case TYPE_DATA:
                    // Data rows and method rows share one layout and the same Holder; only the way
                    // they are filled differs.
                    convertView = mInflater.inflate(R.layout.paymentmethod_list_item, parent
                            , false);
                    holder = new Holder(convertView);
                    headerHolder = null;
                    break;
                case TYPE_METHOD:
                    convertView = mInflater.inflate(R.layout.paymentmethod_list_item, parent
                            , false);
                    holder = new Holder(convertView);
                    headerHolder = null;
                    break;
                case TYPE_HEADER:
                    convertView = mInflater.inflate(R.layout.paymentmethod_list_header, parent, false);
                    headerHolder = new HeaderHolder(convertView);
                    holder = null;
                    break;
                default:
                    convertView = null;
                    holder = null;
                    headerHolder = null;
                    break;
            }
        }
        int res = 0;
        boolean picassoLoaded = false;

        switch (type) {
            case TYPE_DATA:

                // The row gets the default marker when the id stored in shared preferences,
                // trimmed, is non-empty and equals this entry's id.
                String defaultPaymentId = Application.getPrefString(R.string.shared_pref_default_paymentmethod, "").trim();

                if (!defaultPaymentId.isEmpty() && defaultPaymentId.equals(((PaymentData) getItem(position)).getId())) {
                    holder.defaultMethod.setVisibility(View.VISIBLE);
                } else {
                    holder.defaultMethod.setVisibility(View.GONE);
                }

                final PaymentData pData = (PaymentData) getItem(position);

                // The card, bank, account and paypal branches each set the loader and both texts'
                // visibility, because the row may be recycled from another entry. Card and bank
                // rows show the label above the card number, or the holder name when the label is
                // null or empty.
                if ("card".equals(pData.getType()) || "bank".equals(pData.getType())) {
                    holder.loader.setVisibility(View.GONE);
                    holder.topText.setVisibility(View.VISIBLE);
                    holder.botText.setVisibility(View.VISIBLE);
                    if (!Utils.isNull(pData.getCardNumber())) {
                        holder.botText.setText(pData.getCardNumber());
                    }

                    if (!Utils.isNull(pData.getLabel()) && !pData.getLabel().isEmpty()) {
                        holder.topText.setText(pData.getLabel());
                    } else {
                        holder.topText.setText(pData.getHolderName());
                    }
                } else if ("account".equals(pData.getType())) {
                    holder.topText.setVisibility(View.VISIBLE);
                    holder.loader.setVisibility(View.GONE);
                    holder.botText.setVisibility(View.VISIBLE);

                    // Only an accepted on-account entry shows the holder name, matched ignoring
                    // case; any other status shows the pending string.
                    if ("accepted".equalsIgnoreCase(pData.getOnAccountStatus())) {
                        holder.botText.setText(pData.getHolderName());
                    } else {
                        holder.botText.setText(mApplication.getString("on_account_pending"));
                    }

                    holder.topText.setText(mApplication.getString("on_account"));
                } else if ("paypal".equals(pData.getType())) {
                    holder.topText.setVisibility(View.VISIBLE);
                    holder.loader.setVisibility(View.GONE);
                    holder.botText.setVisibility(View.GONE);
                    if (!Utils.isNull(pData.getLabel()) && !pData.getLabel().isEmpty()) {
                        holder.topText.setText(pData.getLabel());
                    } else {
                        holder.topText.setText(pData.getHolderName());
                    }

                    holder.icon.setImageResource(R.drawable.icon_paypal);

                } else {

                    // Any other type whose data is empty is shown as still processing: the spinner
                    // is on and the default marker is hidden, even if it matched above.
                    if (pData.getData().isEmpty()) {
                        holder.topText.setVisibility(View.GONE);
                        holder.botText.setVisibility(View.VISIBLE);
                        holder.botText.setText(mApplication.getString("processing_paymentdata"));
                        holder.loader.setVisibility(View.VISIBLE);
                        holder.defaultMethod.setVisibility(View.GONE);
                    }

                }

                // A card brand becomes a mipmap name with the ady_card_ prefix added when it is
                // missing. So brand visa looks up ady_card_visa, while ady_card_visa is used as it
                // is.
                if ("card".equals(pData.getType()) && pData.getBrand() != null) {
                    if (!pData.getBrand().startsWith("ady_card_")) {
                        String icon = String.format("ady_card_%s", pData.getBrand());
                        res = Application.getSharedInstance().getResId(icon, "mipmap");
                    } else {
                        res = Application.getSharedInstance().getResId(pData.getBrand(), "mipmap");
                    }
                } else if ("bank".equals(pData.getType()) && pData.getBrand() != null) {
                    // A bank brand that is a web URL is loaded into the icon by Picasso, and
                    // picassoLoaded stops the code below from setting another image. Otherwise the
                    // brand with spaces removed names a drawable, so Some Bank looks up SomeBank,
                    // and the ideal drawable is used when Utils.isNull reports no id.
                    if (Patterns.WEB_URL.matcher(pData.getBrand()).matches()) {
                        Picasso.with(mContext).load(pData.getBrand()).into(holder.icon);
                        picassoLoaded = true;
                    } else {
                        res = Application.getSharedInstance().getResId(pData.getBrand().replace(" ", ""), "drawable");
                        if (Utils.isNull(res)) {
                            res = R.drawable.ideal;
                        }
                    }
                } else if ("account".equals(pData.getType())) {
                    res = R.drawable.rekening;
                }

                // When no icon id came out of the type checks, the icon is looked up as a drawable
                // named by the tag of the entry's payment method id. If that also finds nothing,
                // the icon is left unchanged.
                if (!Utils.isNull(res) && !picassoLoaded) {
                    holder.icon.setImageResource(res);
                } else if (!picassoLoaded) {
                    String methodTag = Application.getSharedInstance().getPaymentMethodTag(pData.getPaymentMethodId());
                    if (!Utils.isNull(methodTag)) {
                        int iconId = Application.getSharedInstance().getResId(methodTag, "drawable");
                        if (!Utils.isNull(iconId)) {
                            holder.icon.setImageResource(iconId);
                        }
                    }

                }

                break;
            case TYPE_METHOD:
                // Only methods from the simple-payment library are filled in; any other library
                // leaves the row as it was inflated or reused.
                if ("simple-payment".equals(((PaymentMethod) getItem(position)).getLibrary())) {

                    PaymentMethod method = (PaymentMethod) getItem(position);
                    if ("creditcard_in_cab".equals(method.getTag())) {
                        holder.icon.setImageResource(R.drawable.creditcard);
                    } else if ("cash_in_cab".equals(method.getTag())) {
                        holder.icon.setImageResource(R.drawable.cash);
                    } else if ("debitcard_in_cab".equals(method.getTag())) {
                        holder.icon.setImageResource(R.drawable.pin);
                    } else if ("moneta".equals(method.getTag())) {
                        holder.icon.setImageResource(R.drawable.moneta);
                    }else if ("adyen_ideal_direct".equals(((PaymentMethod) getItem(position)).getTag())) {
                        holder.icon.setImageResource(R.drawable.ideal);
                    }

                    // The method tag also serves as the key of the localized name shown in the
                    // bottom text, while the top text is hidden.
                    holder.botText.setText(Application.getSharedInstance().getString(((PaymentMethod) mData.get(position)).getTag()));
                    holder.topText.setVisibility(View.GONE);
                }
                break;
            case TYPE_HEADER:
                // Worked case with two stored entries and headers at 0 and 4: position 0 is below
                // the stored count 2, so it reads pay_in_app; position 4 is not, so it reads
                // or_pay_in_taxi. With no stored data the only header reads pay_in_taxi.
                if (position < mPData.size() && mPData.size() > 0) {
                    headerHolder.header.setText(mApplication.getString("pay_in_app"));
                } else if (mPData.size() > 0) {
                    headerHolder.header.setText(mApplication.getString("or_pay_in_taxi"));
                } else {
                    headerHolder.header.setText(mApplication.getString("pay_in_taxi"));
                }
                // Header rows get no click handling of their own.
                convertView.setClickable(false);
                convertView.setOnClickListener(null);
                break;
            default:
                break;
        }

        return convertView;
    }

    /**
     * Replaces the row at listPos with pData rather than inserting it, so the row count and the
     * header positions stay the same; listPos must be a valid index.
     */
    public void addItem(PaymentData pData, int listPos) {
        mData.remove(listPos);
        mData.add(listPos, pData);
        notifyDataSetChanged();
    }

    /**
     * Example: with headers {0, 4}, removing row 2 gives {0, 3}, so the second header keeps
     * pointing at the same placeholder.
     */
    public void remove(int listPos) {
        mData.remove(listPos);
        // Headers after the removed row move up by one with it.
        if (mHeaders != null) {
            // A new set is built rather than editing mHeaders while iterating over it.
            TreeSet<Integer> headers = new TreeSet<>();
            for (int header : mHeaders) {
                headers.add(header > listPos ? header - 1 : header);
            }
            mHeaders = headers;
        }
        notifyDataSetChanged();
    }

    /**
     * Caches the views of a payment row and stores itself as the view's tag, which getView reads
     * back when the row is reused.
     */
    private class Holder {
        TextView topText;
        TextView botText;
        ImageView icon;
        ProgressBar loader;
        TextView defaultMethod;

        public Holder(View view) {
            this.icon = (ImageView) view.findViewById(R.id.paymentdata_item_icon);
            this.topText = (TextView) view.findViewById(R.id.paymentdata_item_top_text);
            this.botText = (TextView) view.findViewById(R.id.paymentdata_item_bottom_text);
            this.defaultMethod = (TextView) view.findViewById(R.id.default_paymentmethod);
            // The default label text is set once here, since it is the same for every row.
            this.defaultMethod.setText(Application.getSharedInstance().getString("paymentdata_default"));
            this.loader = (ProgressBar) view.findViewById(R.id.loading_indicator);

            view.setTag(this);
        }
    }

    /**
     * Uses the same tag-based caching for header rows, holding only the header text view.
     */
    private class HeaderHolder {
        TextView header;

        public HeaderHolder(View view) {
            this.header = (TextView) view.findViewById(R.id.method_header);

            view.setTag(this);
        }
    }
}
