/*
 * Holds one address as coordinates, a place reference and postal parts, and is persisted through
 * the Model base class. Three constructors fill it in different ways. The first either keeps a
 * place alias as given or parses it into street and house number. The second builds an alias from
 * street, postal code and city and parses the street. The third copies every part unchanged. Plain
 * getters and setters expose each field afterwards, with extra string overloads for the two
 * coordinates.
 */
package com.peldafen.passenger.data.models;

import android.text.TextUtils;

import com.galdano.android.remoting.Transient;
import com.peldafen.passenger.data.Utils;

import java.util.ArrayList;

public class Address extends Model {

    /**
     * Boxed, so either coordinate stays null until a constructor or setter supplies it.
     */
    Double latitude;
    Double longitude;

    String description;
    String placesId;

    String streetName;

    String countryCode;

    String city;

    String postalCode;

    String houseNumber;

    String synonym;

    String internationalAlias;

    String poiCode;
    String alias;
    /**
     * Empty Constructor
     */
    public Address() {
    }

    /**
     * Default Constructor
     *
     * @param latitude
     * @param longitude
     * @param placesId
     * @param internationalAlias
     */
    public Address(Double latitude, Double longitude, String placesId, String internationalAlias) {
        this.latitude = latitude;
        this.longitude = longitude;

        this.placesId = placesId;

        // Starts empty so the joining loops below can tell the first word, added without a leading
        // space, from later words that are prefixed with one.
        this.streetName = "";
        this.countryCode = null;

        // With a non-empty placesId (TextUtils.isEmpty treats null and "" as empty) the alias is
        // stored as given and not parsed. Otherwise the alias is only parsed, and the
        // internationalAlias field stays null.
        if (!TextUtils.isEmpty(placesId)) {
            this.internationalAlias = internationalAlias;
            return;
        }

        // Split the alias into street name and a trailing house number
        String[] addressParts = internationalAlias.split(" ");

        // internationalAlias must be non-null on this path because it is split. Example: "Main
        // Street 12a" splits into three words; the last contains a digit, so houseNumber becomes
        // "12a" and streetName "Main Street".
        if (addressParts.length > 1) {
            // A last word counts as a house number when it contains at least one digit anywhere,
            // so "B2" or "12-14" qualify but "Street" does not.
            if (addressParts[addressParts.length - 1].matches(".*\\d+.*")) {
                houseNumber = addressParts[addressParts.length - 1];
                for (int i = 0; i <= addressParts.length - 2; i++) {
                    if (this.streetName.equals(""))
                        this.streetName += addressParts[i];
                    else
                        this.streetName += " " + addressParts[i];
                }
            } else {
                // With no trailing number every word is rejoined with single spaces, e.g. "Old
                // Town Square" stays whole, and houseNumber is left null.
                for (int i = 0; i <= addressParts.length - 1; i++) {
                    if (this.streetName.equals(""))
                        this.streetName += addressParts[i];
                    else
                        this.streetName += " " + addressParts[i];
                }
            }

        } else if (addressParts.length == 1) {
            // A single word becomes the street name directly, including the one empty part
            // produced by splitting "".
            this.streetName = addressParts[0];
        }
    }

    /**
     * Constructor
     *
     * @param latitude
     * @param longitude
     * @param city
     * @param postalCode
     * @param streetName
     * @param countryCode
     */
    public Address(Double latitude, Double longitude, String city, String postalCode, String streetName, String countryCode) {
        this.latitude = latitude;
        this.longitude = longitude;

        this.city = city;
        this.postalCode = postalCode;

        this.streetName = "";
        this.countryCode = countryCode;

        // The alias is built from the raw streetName argument, house number included, before it is
        // split. Example: "Main Street 12", "8000", "Zurich" gives "Main Street 12, 8000, Zurich";
        // when Utils.isNull(postalCode) holds, the middle part is dropped. A null city is
        // formatted as the text "null".
        if (!Utils.isNull(postalCode))
            this.internationalAlias = String.format("%s, %s, %s", streetName, postalCode, city);
        else
            this.internationalAlias = String.format("%s, %s", streetName, city);

        // Same split rule as the first constructor: a last word containing a digit goes to
        // houseNumber and the rest becomes streetName. The streetName argument must be non-null
        // here.
        String[] addressParts = streetName.split(" ");

        if (addressParts.length > 1) {
            if (addressParts[addressParts.length - 1].matches(".*\\d+.*")) {
                houseNumber = addressParts[addressParts.length - 1];
                for (int i = 0; i <= addressParts.length - 2; i++) {
                    if (this.streetName.equals(""))
                        this.streetName += addressParts[i];
                    else
                        this.streetName += " " + addressParts[i];
                }

            } else {
                for (int i = 0; i <= addressParts.length - 1; i++) {
                    if (this.streetName.equals(""))
                        this.streetName += addressParts[i];
                    else
                        this.streetName += " " + addressParts[i];
                }
            }
        } else if (addressParts.length == 1) {
            this.streetName = addressParts[0];
        }

    }

    /**
     * Constructor
     *
     * @param latitude
     * @param longitude
     * @param placesId
     * @param streetName
     * @param countryCode
     * @param city
     * @param postalCode
     * @param houseNumber
     * @param internationalAlias
     */
    public Address(Double latitude, Double longitude, String placesId, String streetName, String countryCode, String city, String postalCode, String houseNumber, String internationalAlias) {
        // Copies every part as given, with no parsing; description, synonym, poiCode and alias
        // stay null.
        this.latitude = latitude;
        this.longitude = longitude;

        this.placesId = placesId;

        this.streetName = streetName;
        this.countryCode = countryCode;

        this.city = city;
        this.postalCode = postalCode;

        this.houseNumber = houseNumber;

        this.internationalAlias = internationalAlias;
    }

    /**
     * @return Latitude
     */
    public Double getLatitude() {
        return this.latitude;
    }

    /**
     * A null string leaves the current latitude unchanged; non-numeric text makes Double.valueOf
     * throw NumberFormatException.
     */
    public void setLatitude(String latitude) {
        if (latitude != null)
            this.latitude = Double.valueOf(latitude);
    }
    public void setLatitude(double latitude) {
        this.latitude=latitude;
    }

    /**
     * @return Longitude
     */
    public Double getLongitude() {
        return longitude;
    }

    /**
     * Same rule as setLatitude(String): null is ignored and unparsable text throws.
     */
    public void setLongitude(String longitude) {
        if (longitude != null)
            this.longitude = Double.valueOf(longitude);
    }

    public void setLongitude(double longitude) {
        this.longitude=longitude;
    }

    public String getPlacesId() {
        return placesId;
    }

    public void setPlacesId(String placesId) {
        this.placesId = placesId;
    }

    public String getStreetName() {
        return streetName;
    }

    public void setStreetName(String streetName) {
        this.streetName = streetName;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getPostalCode() {
        return postalCode;
    }

    public void setPostalCode(String postalCode) {
        this.postalCode = postalCode;
    }

    public String getHouseNumber() {
        return houseNumber;
    }

    public void setHouseNumber(String houseNumber) {
        this.houseNumber = houseNumber;
    }

    public String getSynonym() {
        return synonym;
    }

    public void setSynonym(String synonym) {
        this.synonym = synonym;
    }

    public String getInternationalAlias() {
        return internationalAlias;
    }

    public void setInternationalAlias(String internationalAlias) {
        this.internationalAlias = internationalAlias;
    }


    public String getPoiCode() {
        return poiCode;
    }

    public void setPoiCode(String poiCode) {
        this.poiCode = poiCode;
    }

    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    ArrayList<String> type;


    @Transient
    public ArrayList<String> getType() {
        return type;
    }

    @Transient
    public void setType(ArrayList<String> type) {
        this.type = type;
    }


}
