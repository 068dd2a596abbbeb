/*
 * Builds the row list for a vehicle picker and renders it as three kinds of rows. The constructor
 * copies the given vehicle types into one mixed list. It then either moves the first vehicle that
 * can only be prebooked behind a text header, or appends, for each supplier company, a supplier
 * row followed by available copies of the unavailable vehicles that company offers.
 * getItemViewType tells the row kind from the class of each entry, and getView uses it to pick a
 * layout and holder, so the order set by the constructor is the order the user sees. getAmount and
 * getNormalAmount turn amounts stored in hundredths into the price and struck-through price texts.
 */
package com.peldafen.passenger.data.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Paint;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.galdano.android.remoting.BeanUtil;
import com.peldafen.passenger.R;
import com.peldafen.passenger.base.Application;
import com.peldafen.passenger.data.Utils;
import com.peldafen.passenger.data.models.Supplier;
import com.peldafen.passenger.data.models.VehicleType;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.joda.time.DateTime;

public class VehicleAdapter extends BaseAdapter {

    private Context mContext;
    private LayoutInflater mInflater;
    /**
     * Mixed row entries in display order: VehicleType for vehicle rows, Supplier for a company row
     * heading its alternatives, and String for the prebook header; getItemViewType relies on
     * exactly these classes.
     */
    private List<Object> mData = new ArrayList<>();
    /**
     * Source of the localized label texts, looked up by key throughout the adapter.
     */
    private Application mApplication = Application.getSharedInstance();

    /**
     * Works on mData in place while scanning vehicleTypes, so index i points to the same vehicle
     * in both lists until the first change; the scan stops at the first vehicle that can only be
     * prebooked.
     */
    public VehicleAdapter(Context context, List<VehicleType> vehicleTypes) {
        mData.addAll(vehicleTypes);
        mContext = context;
        mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        boolean showAlternatives = true;
        HashMap<String, ArrayList<VehicleType>> alternatives = new HashMap<>();

        for (int i = 0; i < vehicleTypes.size(); i++) {
            VehicleType vehicle = vehicleTypes.get(i);

            // A vehicle that can only be prebooked moves behind a header and hides all alternatives
            if ("unavailable_time".equalsIgnoreCase(vehicle.getAvailability())) {

                // remove(int) takes the entry at position i, and since nothing has been added to
                // mData yet, that entry is this same vehicle, which is then re-added at the end
                // after the header string.
                mData.remove(i);
                mData.add(mApplication.getString("vehicle_only_prebook"));
                mData.add(vehicle);

                // Vehicles after this one are not scanned at all, and any alternatives already
                // collected stay in the map without being shown.
                showAlternatives = false;
                break;
            }

            // Only vehicles that are neither available nor prebook-only yield alternatives; the
            // original stays in mData and getView draws it dimmed and disabled.
            if (!"available".equalsIgnoreCase(vehicle.getAvailability())) {
                if (vehicle.getSupplier() != null && !vehicle.getSupplier().isEmpty()) {
                    // Each supplier offering this vehicle becomes an available alternative, grouped by company
                    for (Supplier supplier : vehicle.getSupplier()) {
                        // A fresh one-entry list per supplier, so each alternative carries only
                        // the supplier whose amount and etp it was given.
                        List<Supplier> supplierList = new ArrayList<>();
                        supplierList.add(supplier);
                        // Alternatives are keyed by company id, so two vehicles offered by the
                        // same company end up in that company's single list, in scan order.
                        if (alternatives.containsKey(supplier.getCompanyId())) {
                            ArrayList<VehicleType> possibleVehicles = alternatives.get(supplier.getCompanyId());
                            // The alternative is rebuilt from the original's map and then marked
                            // available at that supplier's amount. The map brings all the original's
                            // suppliers, which setSupplier would append to, so they are cleared first.
                            VehicleType alteratnativeVehicle = BeanUtil.<VehicleType>objectFromMap((HashMap<String, Object>) vehicle.toMap(), VehicleType.class);

                            alteratnativeVehicle.setAvailability("available");
                            alteratnativeVehicle.setAmount(supplier.getAmount());
                            alteratnativeVehicle.setEtp(supplier.getEtp());
                            alteratnativeVehicle.getSupplier().clear();
                            alteratnativeVehicle.setSupplier(supplierList);
                            alteratnativeVehicle.setAlternative(true);
                            possibleVehicles.add(alteratnativeVehicle);

                            alternatives.put(supplier.getCompanyId(), possibleVehicles);
                        } else {
                            // The first supplier seen for a company starts its list; the
                            // alternative is built the same way as in the branch above.
                            ArrayList<VehicleType> possibleVehicles = new ArrayList<>();
                            VehicleType alteratnativeVehicle = BeanUtil.<VehicleType>objectFromMap((HashMap<String, Object>) vehicle.toMap(), VehicleType.class);
                            alteratnativeVehicle.setAvailability("available");
                            alteratnativeVehicle.setAmount(supplier.getAmount());
                            alteratnativeVehicle.setEtp(supplier.getEtp());
                            alteratnativeVehicle.getSupplier().clear();
                            alteratnativeVehicle.setSupplier(supplierList);
                            alteratnativeVehicle.setAlternative(true);
                            possibleVehicles.add(alteratnativeVehicle);
                            alternatives.put(supplier.getCompanyId(), possibleVehicles);
                        }
                    }
                }
            }
        }
        // HashMap iteration order is not defined, so the order of company groups in the list is
        // not fixed either; within a group the order follows the scan.
        if (alternatives.size() > 0 && showAlternatives) {
            for (String key : alternatives.keySet()) {
                if (!alternatives.get(key).isEmpty()) {
                    if (!alternatives.get(key).get(0).getSupplier().isEmpty()) {
                        // The first alternative's single supplier stands for the whole company and
                        // becomes the supplier row placed above that company's vehicles.
                        mData.add(alternatives.get(key).get(0).getSupplier().get(0));
                        mData.addAll(alternatives.get(key));
                    }
                }
            }
        }
    }

    @Override
    public int getCount() {
        return mData.size();
    }

    @Override
    public Object getItem(int i) {
        return mData.get(i);
    }

    @Override
    public long getItemId(int i) {
        // Ids are plain positions, so an id only means something for the list this adapter was
        // built with.
        return i;
    }

    @SuppressLint("WrongConstant")
    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        // Each row keeps its holder as its tag, and getTag() is cast to the holder class that
        // matches the view type of position i.
        Holder holder = null;
        HeaderPrebookHolder preHolder = null;
        HeaderHolder footHolder = null;
        View rowView = view;
        if (getItemViewType(i) == 0) {
            if (rowView == null) {
                rowView = mInflater.inflate(R.layout.vehicle_item, viewGroup, false);
                holder = new Holder(rowView);
                rowView.setTag(holder);
            } else {
                holder = (Holder) rowView.getTag();
            }
            VehicleType vehicle = (VehicleType) getItem(i);
            // The icon is a drawable looked up by the name the vehicle carries; a result of 0 or
            // less means no match, and the load is skipped.
            int resId = Application.getSharedInstance().getResId(vehicle.getIcon(), "drawable");
            if (resId > 0) {
                Picasso.with(mContext)
                        .load(resId)
                        .into(holder.vehicleIcon);
            }

            // Index 0 is the left compound drawable: if the layout puts an icon there, the number
            // alone is shown, otherwise it is wrapped in the max and people labels.
            if (null != holder.maxCapacity.getCompoundDrawables()[0]) {
                holder.maxCapacity.setText(vehicle.getMaxPeople());
            } else {
                holder.maxCapacity.setText(String.format("%s %s %s", mApplication.getString("vehicle_max"), vehicle.getMaxPeople(), mApplication.getString("vehicle_people")));
            }
            holder.vehicleType.setText(Application.getSharedInstance().getString(vehicle.getTag()));
            if (getAmount(i) != null) {
                holder.price.setText(getAmount(i));
            }

            // A non-fixed vehicle with neither an amount nor a default amount is priced by the
            // meter, so the price field is hidden and only the on_meter heading shows.
            if (!vehicle.isFixedAmount()) {
                if (Utils.isNull(vehicle.getAmount()) && Utils.isNull(vehicle.getDefaultAmount())) {
                    holder.priceHeader.setText(mApplication.getString("on_meter"));
                    holder.price.setVisibility(View.GONE);
                } else {
                    holder.priceHeader.setText(mApplication.getString("estimated_price"));
                    holder.price.setVisibility(View.VISIBLE);
                }
            }else{
                holder.priceHeader.setText(mApplication.getString("fixed_price"));
                holder.price.setVisibility(View.VISIBLE);
            }

            // The struck-through price is shown only when the current amount is below the default
            // amount; a recycled row may have hidden it for its earlier vehicle.
            if (vehicle.getAmount() != null && vehicle.getDefaultAmount() != null) {
                if (vehicle.getAmount() < vehicle.getDefaultAmount()) {
                    holder.priceNormal.setText(getNormalAmount(i));
                    holder.priceNormal.setVisibility(View.VISIBLE);
                } else {
                    holder.priceNormal.setVisibility(View.GONE);
                }
            } else {
                holder.priceNormal.setVisibility(View.GONE);
            }

            // The luggage count is shown only when present and not empty; otherwise the field is
            // hidden so a recycled row does not keep an earlier vehicle's value.
            if ((!Utils.isNull(vehicle.getMaxSuitcases())) && !vehicle.getMaxSuitcases().isEmpty()) {
                holder.maxLugage.setText(vehicle.getMaxSuitcases());
                holder.maxLugage.setVisibility(View.VISIBLE);
            } else {
                holder.maxLugage.setVisibility(View.GONE);
            }

            if ("ftax".equals(vehicle.getIcon())) {
                holder.extraInfo.setVisibility(View.VISIBLE);
                holder.extraInfo.setText(mApplication.getString("bike_taxi_area"));
            } else {
                holder.extraInfo.setVisibility(View.GONE);
            }

            // Available rows are drawn opaque and enabled; every alternative built in the
            // constructor lands here because it was marked available.
            if ("available".equalsIgnoreCase(vehicle.getAvailability())) {
                holder.rootview.setAlpha(1.0f);
                rowView.setEnabled(true);
                if (!Utils.isNull(vehicle.getEtp())) {
                    // Minutes run from two minutes before now to the etp, truncated by integer
                    // division and padded to two digits: an etp 5 minutes from now gives 7
                    // minutes, shown as 07.
                    final DateTime previous = Utils.getNow().minusMinutes(2);
                    String etpMin = String.format("%02d", (vehicle.getEtp().getMillis() - previous.getMillis()) / DateUtils.MINUTE_IN_MILLIS);
                    holder.availability.setText(String.format(mApplication.getString("vehicle_etp"), etpMin));
                }

            } else if ("unavailable_time".equalsIgnoreCase(vehicle.getAvailability())) {
                // getEtp() is used here without a null check, so a prebook-only vehicle needs an
                // etp. Today covers etps strictly after 00:00:00.001 of the current day and
                // strictly before that time on the next day; any other etp is shown with the
                // date_format pattern, and the HH:mm time always follows.
                String availabilty;
                final DateTime startOfThisDay = DateTime.now().withMillisOfDay(1);
                final DateTime startOfNextDay = DateTime.now().withMillisOfDay(1).plusDays(1);
                if (vehicle.getEtp().isAfter(startOfThisDay) && vehicle.getEtp().isBefore(startOfNextDay)) {
                    availabilty = mApplication.getString("today");
                } else {
                    availabilty = vehicle.getEtp().toString(mApplication.getString("date_format"));
                }
                String time = vehicle.getEtp().toString("HH:mm");
                holder.availability.setText(String.format(mApplication.getString("unavailable_time"), availabilty, time));
                holder.rootview.setAlpha(1.0f);
                rowView.setEnabled(true);

            } else {
                // Any other availability value is dimmed to 30% opacity and the row is disabled.
                holder.availability.setText(mApplication.getString("vehicletype_unavailable"));
                holder.rootview.setAlpha(0.3f);
                rowView.setEnabled(false);
            }
        } else if (getItemViewType(i) == 1) {
            if (rowView == null) {
                // Supplier rows use the footer layout, show only the company logo and are
                // disabled.
                rowView = mInflater.inflate(R.layout.vehicle_list_footer, viewGroup, false);
                footHolder = new HeaderHolder(rowView);
                rowView.setTag(footHolder);
            } else {
                footHolder = (HeaderHolder) rowView.getTag();
            }
            rowView.setEnabled(false);
            Supplier supplier = (Supplier) getItem(i);
            Picasso.with(mContext)
                    .load(supplier.getLogo())
                    .into(footHolder.logo);
        } else if (getItemViewType(i) == 2) {
            if (rowView == null) {
                rowView = mInflater.inflate(R.layout.vehicle_list_only_prebook, viewGroup, false);
                preHolder = new HeaderPrebookHolder(rowView);
                rowView.setTag(preHolder);
            } else {
                preHolder = (HeaderPrebookHolder) rowView.getTag();
            }
            rowView.setEnabled(false);
            // The entry is the header string the constructor already looked up by key.
            String title = (String) getItem(i);
            preHolder.title.setText(title);
        }
        return rowView;
    }

    @Override
    public int getItemViewType(int position) {
        // The row kind comes from the entry's class alone: VehicleType is 0, Supplier is 1, and
        // anything else, which the constructor only ever adds as the prebook header string, is 2.
        if (getItem(position) instanceof VehicleType) {
            return 0;
        } else if (getItem(position) instanceof Supplier) {
            return 1;
        } else {
            return 2;
        }
    }

    /**
     * Returns the shown price from an amount in hundredths, or an empty string when the amount is
     * null. A fixed amount is divided by 100 and formatted with at least two decimals. Otherwise
     * the text is a range from the floor of the amount to the ceiling of 110% of it, so 1250 gives
     * 12.5 floored to 12 and 13.75 ceiled to 14.
     */
    public String getAmount(int position) {
        VehicleType vehicleType = (VehicleType) getItem(position);
        String amount = "";
        if (vehicleType.getAmount() != null) {
            // The number pattern comes from the currency_format string resource, and the localized
            // currency text goes in front of the number.
            DecimalFormat formatter = new DecimalFormat(mContext.getString(R.string.currency_format));
            if (vehicleType.isFixedAmount()) {
                formatter.setMinimumFractionDigits(2);
                float fix = vehicleType.getAmount() / 100.0f;
                return String.format("%s%s", mApplication.getString("currency"), formatter.format(fix));
            }
            float floor = vehicleType.getAmount() * 1.0f / 100.0f;
            float ceil = vehicleType.getAmount() * 1.1f / 100.0f;
            String floorStr = formatter.format(Math.floor(floor));
            String ceilStr = formatter.format(Math.ceil(ceil));
            // When the upper bound formats to exactly the string "0.", the range is replaced by
            // the on_meter text.
            if (!"0.".equals(ceilStr)) {
                amount = String.format("%s%s - %s", mApplication.getString("currency"), floorStr, ceilStr);
            } else {
                return mApplication.getString("on_meter");
            }
        }
        return amount;
    }

    /**
     * Builds the struck-through reference price, which getView shows only when the amount is below
     * the default amount. For a fixed amount, it is the default amount divided by 100, or the
     * ceiling of 110% of the amount when no default is set. Otherwise it is a range from the floor
     * of 110% to the ceiling of 120% of the default amount, or of the amount when no default is
     * set, so a default of 2000 gives 22 to 24.
     */
    public String getNormalAmount(int position) {
        VehicleType vehicleType = (VehicleType) getItem(position);
        String amount = "";
        if (vehicleType.getAmount() != null) {
            DecimalFormat formatter = new DecimalFormat(mContext.getString(R.string.currency_format));
            if (vehicleType.isFixedAmount()) {
                formatter.setMinimumFractionDigits(2);
                float fix;
                if (Utils.isNull(vehicleType.getDefaultAmount())) {
                    fix = vehicleType.getAmount() * 1.1f / 100.0f;
                    return String.format("%s%s", mApplication.getString("currency"), formatter.format(Math.ceil(fix)));
                } else {
                    fix = vehicleType.getDefaultAmount() / 100.0f;
                    return String.format("%s%s", mApplication.getString("currency"), formatter.format(fix));
                }
            }
            float floor;
            float ceil;
            String floorStr;
            String ceilStr;
            if (Utils.isNull(vehicleType.getDefaultAmount())) {
                floor = vehicleType.getAmount() * 1.1f / 100.0f;
                ceil = vehicleType.getAmount() * 1.2f / 100.0f;
                floorStr = formatter.format(Math.floor(floor));
                ceilStr = formatter.format(Math.ceil(ceil));
            } else {
                floor = vehicleType.getDefaultAmount() * 1.1f / 100.0f;
                ceil = vehicleType.getDefaultAmount() * 1.2f / 100.0f;
                floorStr = formatter.format(Math.floor(floor));
                ceilStr = formatter.format(Math.ceil(ceil));
            }
            // The same zero check as in getAmount, falling back to the on_meter text.
            if (!"0.".equals(ceilStr)) {
                amount = String.format("%s%s - %s", mApplication.getString("currency"), floorStr, ceilStr);
            } else {
                return mApplication.getString("on_meter");
            }
        }
        return amount;
    }

    @Override
    public int getViewTypeCount() {
        // Must match the three values getItemViewType returns, so a recycled row only comes back
        // for its own kind and its tag holds the holder class getView casts to.
        return 3;
    }

    /**
     * Holds the title view of the prebook header row.
     */
    private class HeaderPrebookHolder {
        TextView title;

        HeaderPrebookHolder(View rootView) {
            title = rootView.findViewById(R.id.title);
        }
    }

    /**
     * Holds the logo view of the supplier row.
     */
    class HeaderHolder {
        ImageView logo;

        HeaderHolder(View rootView) {
            logo = rootView.findViewById(R.id.footer_logo);
        }
    }

    /**
     * Looks up the vehicle row's views once per inflated row, so recycled rows skip the
     * findViewById calls.
     */
    class Holder {
        TextView vehicleType;
        TextView maxCapacity;
        TextView price;
        TextView maxLugage;
        TextView priceNormal;
        TextView extraInfo;
        TextView availability;
        TextView priceHeader;
        ViewGroup rootview;
        ImageView vehicleIcon;

        Holder(View rootView) {
            rootview = rootView.findViewById(R.id.rootview);
            vehicleType = rootView.findViewById(R.id.vehicle_type);
            maxCapacity = rootView.findViewById(R.id.vehicle_size);
            price = rootView.findViewById(R.id.vehicle_price);
            priceHeader = rootView.findViewById(R.id.price);
            vehicleIcon = rootView.findViewById(R.id.vehicle_icon);
            maxLugage = rootView.findViewById(R.id.vehicle_lugage);
            priceNormal = rootView.findViewById(R.id.vehicle_price_normal);
            // The strike-through flag is set once here, so the reference price is crossed out on
            // every row that reuses this holder.
            priceNormal.setPaintFlags(priceNormal.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            extraInfo = rootView.findViewById(R.id.vehicle_extra_info);
            availability = rootView.findViewById(R.id.vehicle_availability);
        }
    }
}
