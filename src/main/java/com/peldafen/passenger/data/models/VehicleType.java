/*
 * Describes one kind of vehicle a passenger can choose, with its icon, tag, capacity, prices,
 * availability, times and suppliers, and can be passed between Android components as a Parcelable.
 * Several setters accept other input shapes, such as a string for the fixed-amount flag or the
 * etp, Integer amounts widened to Long, and a supplier list that mixes maps and Supplier objects.
 * The static list method fetches the types from the backend's vehicle repository.
 */
package com.peldafen.passenger.data.models;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.galdano.android.loopback.ModelRepository;
import com.galdano.android.loopback.callbacks.JsonArrayParser;
import com.galdano.android.loopback.callbacks.ListCallback;
import com.galdano.android.remoting.BeanUtil;
import com.galdano.android.remoting.Transient;
import com.peldafen.passenger.data.managers.Backend;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.joda.time.DateTime;

public class VehicleType extends Model implements Parcelable {
    private String icon;
    public String getIcon() {
        // Lower-cases a non-empty icon; null and empty strings come back unchanged, so callers
        // still need to handle null.
        if (!TextUtils.isEmpty(icon))
            return icon.toLowerCase();
        else return icon;
    }
    public void setIcon(String icon) {
        this.icon = icon;
    }

    private String tag;
    public String getTag () {
        return tag;
    }
    public void setTag(String tag) {
        this.tag = tag;
    }
    public void setDescription(String description) {
        // Description and tag share one field, so whichever of setTag or setDescription runs last
        // wins; setName likewise writes the icon field.
        this.tag = description;
    }
    public void setName(String name) {
        this.icon = name;
    }

    private DateTime etp;
    private String eta;

    private String maxPeople;
    public String getMaxPeople() {
        return maxPeople;
    }
    public void setMaxPeople(String maxPeople) {
        this.maxPeople = maxPeople;
    }

    private Long amount;
    public Long getAmount() {
        return amount;
    }

    private String availability;

    private int minPeople;
    public int getMinPeople() {
        return minPeople;
    }
    public void setMinPeople(int minPeople) {
        this.minPeople = minPeople;
    }

    public void setAmount(Integer amount) {
        // Widens to long, so 1250 becomes 1250L; the getter returns Long while the setters take
        // Integer.
        this.amount = (long) amount;
    }

    private Long defaultAmount;
    public Long getDefaultAmount() {
        return defaultAmount;
    }
    public void setDefaultAmount(Integer defaultAmount) {
        this.defaultAmount = (long) defaultAmount;
    }

    private boolean fixedAmount;
    public boolean isFixedAmount() {
        return fixedAmount;
    }
    public void setFixedAmount(String fixedAmount) {
        // Boolean.parseBoolean is true only for the text true in any letter case; null, yes or 1
        // all give false.
        this.fixedAmount = Boolean.parseBoolean(fixedAmount);
    }
    public void setFixedAmount(boolean fixedAmount) {
        this.fixedAmount = fixedAmount;
    }

    public String getEta() {
        return eta;
    }

    public void setEta(String eta) {
        this.eta = eta;
    }

    public VehicleType() {}

    protected VehicleType(Parcel in) {
        // Fields must be read in exactly the order writeToParcel writes them; only these five
        // travel, so amounts, etp, suppliers and the rest are at their defaults after unparceling.
        icon = in.readString();
        tag = in.readString();
        maxPeople = in.readString();
        eta = in.readString();
        fixedAmount = in.readByte() != 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(icon);
        parcel.writeString(tag);
        parcel.writeString(maxPeople);
        parcel.writeString(eta);
        // The flag travels as a byte, 1 for true and 0 for false, matching the read in the Parcel
        // constructor.
        parcel.writeByte((byte) (fixedAmount ? 1 : 0));
    }

    public static final Creator<VehicleType> CREATOR = new Creator<VehicleType>() {
        // Required by Parcelable to rebuild instances and arrays from a Parcel.
        @Override
        public VehicleType createFromParcel(Parcel in) {
            return new VehicleType(in);
        }

        @Override
        public VehicleType[] newArray(int size) {
            return new VehicleType[size];
        }
    };

    public String getAvailability() {
        return availability;
    }

    public void setAvailability(String availability) {
        this.availability = availability;
    }

    public DateTime getEtp() {
        return etp;
    }

    public void setEtp(DateTime time) {
        this.etp = time;
    }

    public void setEtp(String time) {
        // Parses ISO-8601 text with Joda's default parser; text in another format throws
        // IllegalArgumentException.
        this.etp = DateTime.parse(time);
    }

    private String maxSuitcases;
    public String getMaxSuitcases() {
        return maxSuitcases;
    }

    public void setMaxSuitcases(String maxSuitcases) {
        this.maxSuitcases = maxSuitcases;
    }

    private ArrayList<Supplier> supplier;
    public ArrayList<Supplier> getSupplier() {
        return supplier;
    }

    public void setSupplier(List supplier) {
        // Entries are appended to any existing list instead of replacing it, so a second call adds
        // to the first; null entries and entries of other types are skipped.
        if (this.supplier == null)
            this.supplier = new ArrayList<Supplier>();

        // Entries may arrive as maps or as Supplier objects
        for (int i = 0; i < supplier.size(); i++) {
            if (supplier.get(i) != null && supplier.get(i) instanceof HashMap) {
                // Only HashMap instances are converted; other Map implementations fall through
                // both checks and are dropped.
                this.supplier.add(BeanUtil.objectFromMap((HashMap) supplier.get(i), Supplier.class));
            } else if (supplier.get(i) != null && supplier.get(i) instanceof Supplier) {
                this.supplier.add((Supplier) supplier.get(i));
            }
        }
    }

    private int typeId;
    public int getTypeId() {
        return typeId;
    }
    public void setTypeId(int typeId) {
        this.typeId = typeId;
    }

    /**
     * Lists vehicle types through the "vehicle" route of the VehicleManager's repository, not
     * through a ride. The answer's objects are built as vehicle types.
     */
    public static void list(ListCallback<VehicleType> callback) {
        Backend.getDefault().getVehicleManager().getVehicleRepository().invokeStaticMethod("vehicle", null,
                new JsonArrayParser<VehicleType>(new ModelRepository<VehicleType>("vehicleType", VehicleType.class), callback));
    }

    private boolean alternative;

    @Transient
    public boolean isAlternative() {
        return alternative;
    }

    @Transient
    public void setAlternative(boolean alternative) {
        this.alternative = alternative;
    }
}
