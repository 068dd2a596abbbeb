/*
 * Shows a passenger's rides in an expandable list with three fixed groups: active, reserved and
 * completed. setActiveRidesData and setPastRidesData sort rides into the groups by status string,
 * keep each group ordered by requested date, and store them in a shared map keyed by the section
 * names. getGroupView and getChildView then read that map by group position. Each ride row shows
 * its pickup and destination address, the amount or an on-meter label, a translated status, the
 * payment method and the local requested time.
 */
package com.peldafen.passenger.data.adapters;

import android.content.Context;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import com.peldafen.passenger.R;
import com.peldafen.passenger.base.Application;
import com.peldafen.passenger.data.Utils;
import com.peldafen.passenger.data.models.Ride;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class RidesAdapter extends BaseExpandableListAdapter {

  private final static String _active = "active";
  private final static String _reserved = "reserved";
  private final static String _completed = "completed";
  /**
   * The order of this array fixes the group positions: 0 is active, 1 is reserved and 2 is
   * completed. Every position lookup indexes it, so only positions 0 to 2 are valid.
   */
  private static String[] sections = new String[] { _active, _reserved, _completed };
  private Comparator<Ride> mComperator;
  private Comparator<Ride> mComperatorinverted;
// data
  private HashMap<String, ArrayList<Ride>> mData = new HashMap<String, ArrayList<Ride>>();
  private LayoutInflater mInflater;

  /**
   * These are static, so every instance shares them, and each new adapter replaces them with the
   * 12- or 24-hour pattern of its own context.
   */
  private static DateTimeFormatter sDateFormat;
  private static DateTimeFormatter sReadFormat;
  private Context mContext;
  private Application mApplication;

  public RidesAdapter(Context context) {
    // Each section gets a list up front, so the map always holds exactly three keys and lookups
    // never return null.
    mData.put(sections[0], new ArrayList<>());
    mData.put(sections[1], new ArrayList<>());
    mData.put(sections[2], new ArrayList<>());

    mContext = context;

    mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    if (DateFormat.is24HourFormat(context)) {
      sDateFormat = DateTimeFormat.forPattern("dd MMMM yyyy - HH:mm").withZone(DateTimeZone.forID("Europe/Zurich"));
    }
    else {
      sDateFormat = DateTimeFormat.forPattern("dd MMMM yyyy - hh:mm a").withZone(DateTimeZone.forID("Europe/Zurich"));
    }
    sReadFormat = DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ss.SSSZ").withZone(DateTimeZone.forID("Europe/Zurich"));

    mApplication = Application.getSharedInstance();

    // Sorts by parsed requested date, earliest first, so a ride requested at 10:00 comes before
    // one requested at 11:00; a null ride compares as equal.
    mComperator = (left, right) -> {
      if (left != null && right != null) {
        return DateTime.parse(left.getRequestedDate()).compareTo(DateTime.parse(right.getRequestedDate()));
      }

      return 0;
    };

    // The same comparison with its arguments swapped gives latest first, which the completed group
    // uses.
    mComperatorinverted = (left, right) -> {
      if (left != null && right != null) {
        return DateTime.parse(right.getRequestedDate()).compareTo(DateTime.parse(left.getRequestedDate()));
      }

      return 0;
    };
  }

  public class ChildHolder {
    TextView date, amount, rideStatus, paymentMethod, pickUp, destination, pickupTitle, destinationTitle, statusTitle;

    /**
     * The field labels are fixed, so they are set once when the row is inflated. Storing the
     * holder as the tag lets recycled rows skip the view lookups.
     */
    ChildHolder(View v) {
      date = v.findViewById(R.id.orders_overview_item_title);
      pickUp = v.findViewById(R.id.orders_overview_item_pickuploc);
      destination = v.findViewById(R.id.orders_overview_item_destination);
      amount = v.findViewById(R.id.orders_overview_item_amount);
      paymentMethod = v.findViewById(R.id.orders_overview_item_payment);
      rideStatus = v.findViewById(R.id.orders_overview_item_current_status);
      pickupTitle = v.findViewById(R.id.pickup_title);
      pickupTitle.setText(mApplication.getString("pickup_location"));
      destinationTitle = v.findViewById(R.id.destination_title);
      destinationTitle.setText(mApplication.getString("destination"));
      statusTitle = v.findViewById(R.id.orders_overview_item_status);
      statusTitle.setText(mApplication.getString("ride_status"));

      v.setTag(this);
    }
  }

  public class HeaderHolder {
    TextView title;

    HeaderHolder(View v) {
      title = v.findViewById(R.id.order_overview_header_title);
      v.setTag(this);
    }
  }

  @Override
  public int getGroupCount() {
    // This is always 3, because only the three section keys are ever put into the map.
    return mData.size();
  }

  @Override
  public int getChildrenCount(int groupPosition) {
    return mData.get(sections[groupPosition]).size();
  }

  @Override
  public String getGroup(int groupPosition) {
    // Maps the position to a translated header key; any position other than 0 to 2 yields an empty
    // header.
    String headerString = "";
    if (groupPosition == 0) {
      headerString = Application.getSharedInstance().getString("order_summ_active");
    }
    else if (groupPosition == 1) {
      headerString = Application.getSharedInstance().getString("order_summ_reservation");
    }
    else if (groupPosition == 2) {
      headerString = Application.getSharedInstance().getString("order_summ_history");
    }

    return headerString;
  }

  @Override
  public Ride getChild(int groupPosition, int childPosition) {
    return mData.get(sections[groupPosition]).get(childPosition);
  }

  @Override
  public long getGroupId(int groupPosition) {
    return groupPosition;
  }

  @Override
  public long getChildId(int groupPosition, int childPosition) {
    // Every child reports id 0; this does no harm here because hasStableIds returns false.
    return 0;
  }

  @Override
  public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
    HeaderHolder holder;

    if (convertView == null) {
      convertView = mInflater.inflate(R.layout.orders_overview_header, parent, false);
      holder = new HeaderHolder(convertView);
      convertView.setTag(holder);
      // The header title is hidden for an empty group. Visibility is set in both branches because
      // a recycled header may still carry another group's setting.
      if (mData.get(sections[groupPosition]).isEmpty()) {
        convertView.findViewById(R.id.order_overview_header_title).setVisibility(View.GONE);
      }
      else {
        convertView.findViewById(R.id.order_overview_header_title).setVisibility(View.VISIBLE);
      }
    }
    else {
      holder = (HeaderHolder) convertView.getTag();
      if (mData.get(sections[groupPosition]).isEmpty()) {
        convertView.findViewById(R.id.order_overview_header_title).setVisibility(View.GONE);
      }
      else {
        convertView.findViewById(R.id.order_overview_header_title).setVisibility(View.VISIBLE);
      }
    }

    holder.title.setText(getGroup(groupPosition));

    return convertView;
  }

  @Override
  public View getChildView(int groupPosition, int childPosition, boolean isLastChild,
          View convertView, ViewGroup parent) {
    ChildHolder holder;
    if (convertView == null) {
      convertView = mInflater.inflate(R.layout.orders_overview_item, parent, false);
      holder = new ChildHolder(convertView);
    }
    else {
      holder = (ChildHolder) convertView.getTag();
    }

    Ride r = getChild(groupPosition, childPosition);

    TextView dateText, amount, rideStatus, paymentMethod, pickUp, destination;
    dateText = holder.date;
    pickUp = holder.pickUp;
    destination = holder.destination;
    amount = holder.amount;
    paymentMethod = holder.paymentMethod;
    rideStatus = holder.rideStatus;

    // The address falls back in steps: street, house number and city, then street and city, then
    // the international alias. A house number of "0" counts as missing, so "Main St", "0", "Basel"
    // shows as "Main St, Basel".
    if (r.getDeparture().getHouseNumber() != null && !"0".equals(r.getDeparture().getHouseNumber()) &&
            r.getDeparture().getCity() != null && r.getDeparture().getStreetName() != null) {
      pickUp.setText(r.getDeparture().getStreetName() + " " + r.getDeparture().getHouseNumber() + ", " + r.getDeparture().getCity());
    }
    else if (r.getDeparture().getCity() != null && r.getDeparture().getStreetName() != null) {
      pickUp.setText(r.getDeparture().getStreetName() + ", " + r.getDeparture().getCity());
    }
    else if (r.getDeparture().getInternationalAlias() != null) {
      pickUp.setText(r.getDeparture().getInternationalAlias());
    }

    // The container is reset to visible first because a recycled row may have been hidden for a
    // ride without a destination.
    convertView.findViewById(R.id.destination_container).setVisibility(View.VISIBLE);
    if (r.getDestination() != null && r.getDestination().getHouseNumber() != null &&
            !"0".equals(r.getDestination().getHouseNumber()) && r.getDestination().getCity() != null && r.getDestination().getStreetName() != null) {
      destination.setText(r.getDestination().getStreetName() + " " + r.getDestination().getHouseNumber() + ", " + r.getDestination().getCity());
    }
    else if (r.getDestination() != null && r.getDestination().getCity() != null && r.getDestination().getStreetName() != null) {
      destination.setText(r.getDestination().getStreetName() + ", " + r.getDestination().getCity());
    }
    else if (r.getDestination() != null && r.getDestination().getInternationalAlias() != null) {
      destination.setText(r.getDestination().getInternationalAlias());
    }
    else {
      convertView.findViewById(R.id.destination_container).setVisibility(View.GONE);
    }

    DecimalFormat format = new DecimalFormat(mContext.getString(R.string.currency_format));

    // The condition reduces to "calculated amount and amount are both null". Otherwise the shown
    // value comes from getAmount, or from the calculated amount while the amount is still null.
    if (Utils.isNull(r.getCalculatedAmount()) && (Utils.isNull(r.getAmount()) || !Utils.isNull(r.getCalculatedAmount()))) {
      amount.setText(mApplication.getString("on_meter"));
    }
    else {
      // The chosen value is turned into a Long and divided by 100, so 1250 becomes 12.5 before it
      // is formatted with the currency_format pattern and prefixed with the currency label.
      String amountString = format.format(Long.valueOf(Utils.isNull(r.getAmount()) ? r.getCalculatedAmount() : r.getAmount()) / 100F);
      amount.setText(mApplication.getString("currency") + amountString);
    }

    if ("active".equals(r.getStatus())) {
      rideStatus.setText(mApplication.getString("ride_active"));
    }
    else if ("started".equals(r.getStatus())) {
      rideStatus.setText(mApplication.getString("ride_started"));
    }
    else if ("matching".equals(r.getStatus()) || "processing".equals(r.getStatus())) {
      // still searching for a driver if requested more than 30 minutes ago
      if (DateTime.parse(r.getRequestedDate()).isBefore(DateTime.now().minus(1000 * 60 * 30))) {
        // The cutoff is 1000 * 60 * 30 = 1,800,000 ms. A ride requested 45 minutes ago falls
        // before it and shows ride_matching; one requested 10 minutes ago shows ride_reserved.
        rideStatus.setText(mApplication.getString("ride_matching"));
      }
      else {
        rideStatus.setText(mApplication.getString("ride_reserved"));
      }
    }
    else if ("accepted".equals(r.getStatus())) {
      rideStatus.setText(mApplication.getString("ride_accepted"));
    }
    else if ("completed".equals(r.getStatus())) {
      rideStatus.setText(mApplication.getString("ride_completed"));
    }
    else if ("canceled".equals(r.getStatus()) || "canceled_passenger".equals(r.getStatus())
                || "canceled_driver".equals(r.getStatus())) {
        rideStatus.setText(mApplication.getString("ride_canceled"));
    }

    // The payment method string is itself used as the translation key.
    paymentMethod.setText(Application.getSharedInstance().getString(r.getPaymentMethod()));
    if (!Utils.isNull(r.getRequestedDate())) {
      // The stored date is parsed with the ISO-style read pattern, then printed in the
      // Europe/Zurich zone using the display pattern chosen in the constructor.
      DateTime time = sReadFormat.parseDateTime(r.getRequestedDate());
      if (time != null) {
        dateText.setText(time.toString(sDateFormat));
      }
    }

    return convertView;
  }

  @Override
  public boolean isChildSelectable(int groupPos, int childPos) {
    return true;
  }

  @Override
  public boolean hasStableIds() {
    return false;
  }

  /*
   * ================================================================ Data
   * acquisition
   * ================================================================
   */

  public int getDataCount() {
    return (getChildrenCount(0) + getChildrenCount(1) + getChildrenCount(2));
  }

  @Override
  public boolean isEmpty() {
    // This reports empty when all three groups hold no rides. Otherwise it defers to the base
    // class, which judges by the group count.
    if (getDataCount() <= 0) {
      return true;
    }

    // GroupPositions
    // 0 -> activeRides
    // 1 -> reservedRides
    // 2 -> completedRides
    return super.isEmpty();
  }

  /**
   * This replaces the active and reserved lists outright, but only appends to the completed list,
   * skipping rides it already holds by equals. Active and started rides go to active; matching,
   * accepted and processing go to reserved. Any other status is dropped. The list must not be null
   * because it is iterated directly.
   */
  public void setActiveRidesData(List<Ride> list) {
    mData.put(sections[0], new ArrayList<>());
    mData.put(sections[1], new ArrayList<>());

    for (Ride r : list) {
      if ("active".equals(r.getStatus()) || "started".equals(r.getStatus())) {
        mData.get(_active).add(r);
      } else if ("matching".equals(r.getStatus()) || "accepted".equals(r.getStatus()) || "processing".equals(r.getStatus())) {
        mData.get(_reserved).add(r);
      } else if ("completed".equals(r.getStatus()) || "canceled".equals(r.getStatus())
              || "canceled_passenger".equals(r.getStatus()) || "canceled_driver".equals(r.getStatus())) {
        if (!mData.get(_completed).contains(r)) {
          mData.get(_completed).add(r);
        }
      }
    }

    // Active and reserved are sorted earliest first and completed latest first. The empty checks
    // only skip sorting lists that hold nothing.
    if (!mData.get(sections[0]).isEmpty()) {
      Collections.sort(mData.get(_active), mComperator);
    }
    if (!mData.get(sections[1]).isEmpty()) {
      Collections.sort(mData.get(_reserved), mComperator);
    }
    if (!mData.get(sections[2]).isEmpty()) {
      Collections.sort(mData.get(_completed), mComperatorinverted);
    }
  }

  public void setPastRidesData(List<Ride> list) {
    // Only completed and canceled statuses are taken; duplicates already in the group are skipped,
    // so repeated loads of the same page add nothing.
    for (Ride r : list) {
      if ("completed".equals(r.getStatus()) || "canceled".equals(r.getStatus())
              || "canceled_passenger".equals(r.getStatus()) || "canceled_driver".equals(r.getStatus())) {
        if (!mData.get(_completed).contains(r)) {
          mData.get(_completed).add(r);
        }
      }
    }
    Collections.sort(mData.get(_completed), mComperatorinverted);

    // The data set is invalidated and then marked changed, so the list rebuilds the completed
    // group with its new size and order.
    notifyDataSetInvalidated();
    notifyDataSetChanged();
  }

  public int getPastCount() {
    // This counts only the completed group, which holds both completed and canceled rides.
    return getChildrenCount(2);
  }
}
