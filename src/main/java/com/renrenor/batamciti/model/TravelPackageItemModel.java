/*
 * Holds one priced line of a travel package, linked to it by travel_package_id, with an age group,
 * weekday and weekend prices, and quantity limits. Prices stay in currency_id as read.
 * getPriceWeekday and getPriceWeekend multiply by rate only when pref_currency_id is set, differs
 * from currency_id and rate is positive. getCurrencyID uses the same test, so formatted prices
 * carry the matching code. The Parcel layout is ten strings in one fixed order and omits
 * pref_currency_id and rate.
 */
package com.renrenor.batamciti.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.text.DecimalFormat;

import org.json.JSONException;
import org.json.JSONObject;

public class TravelPackageItemModel implements Parcelable {
    long id, travel_package_id;
    String name, age_group;
    String currency_id;
    float price_weekday, price_weekend;
    int qty_min, qty_max, qty_increment;
    // custom field
    String pref_currency_id;
    float rate;

    /**
     * Reads keys in order. A missing key prints the trace and leaves that field and all later ones
     * at their defaults, including pref_currency_id and rate, which turns conversion off.
     */
    public TravelPackageItemModel(JSONObject obj, String prefCurrencyID, float xrate) {
        try {
            id = obj.getLong("id");
            travel_package_id = obj.getLong("travel_package_id");
            name = obj.getString("name");
            age_group = obj.getString("age_group");
            currency_id = obj.getString("currency_id");
            price_weekday = Float.valueOf(obj.getString("price_weekday"));
            price_weekend = Float.valueOf(obj.getString("price_weekend"));
            // Quantities are read as text, parsed with Integer.valueOf and stored as given.
            qty_min = Integer.valueOf(obj.getString("qty_min"));
            qty_max = Integer.valueOf(obj.getString("qty_max"));
            qty_increment = Integer.valueOf(obj.getString("qty_increment"));

            pref_currency_id = prefCurrencyID;
            rate = xrate;
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public long getID() {
        return this.id;
    }

    public long getTravelPackageID() {
        return this.travel_package_id;
    }

    public String getName() {
        return this.name;
    }

    public String getAgeGroup() {
        return this.age_group;
    }

    /**
     * Maps "A" to ADULT and "C" to CHILD, and any other code falls through to INFANT. age_group
     * must not be null, since equals is called on it.
     */
    public String getAgeGroupDesc() {
        if (this.age_group.equals("A")) {
            return "ADULT";
        }
        else if  (this.age_group.equals("C")) {
            return "CHILD";
        }

        return "INFANT";
    }

    public String getCurrencyID() {
        if (this.pref_currency_id != null && this.rate > 0) {
            return this.pref_currency_id;
        }
        else {
            return this.currency_id;
        }
    }

    public float getPriceWeekday() {
        if (this.pref_currency_id != null && this.rate > 0) {
            if (this.pref_currency_id.equals(this.currency_id)) {
                return this.price_weekday;
            }
            else {
                // Example: price 50, rate 2 and a different preferred code return 100, and
                // getCurrencyID then gives the preferred code.
                return this.price_weekday * this.rate;
            }
        }
        else {
            return this.price_weekday;
        }
    }

    public float getPriceWeekend() {
        if (this.pref_currency_id != null && this.rate > 0) {
            if (this.pref_currency_id.equals(this.currency_id)) {
                return this.price_weekend;
            }
            else {
                return this.price_weekend * this.rate;
            }
        }
        else {
            return this.price_weekend;
        }
    }

    public String getFPriceWeekday() {
        // Default-locale grouping, at most two fraction digits and half-even rounding, so 10.125
        // prints as 10.12.
        DecimalFormat formatter = new DecimalFormat("###,###,###.##");
        return String.format("%s %s", this.getCurrencyID(), formatter.format(this.getPriceWeekday()));
    }

    public String getFPriceWeekend() {
        DecimalFormat formatter = new DecimalFormat("###,###,###.##");
        return String.format("%s %s", this.getCurrencyID(), formatter.format(this.getPriceWeekend()));
    }

    public int getQtyMin() {
        return this.qty_min;
    }

    public int getQtyMax() {
        return this.qty_max;
    }

    public int getQtyIncrement() {
        return this.qty_increment;
    }

    public TravelPackageItemModel(Parcel in) {
        // Ten slots in the order writeToParcel writes them; reordering either side shifts every
        // later field.
        String[] data = new String[10];
        in.readStringArray(data);
        this.id = Long.valueOf(data[0]);
        this.travel_package_id = Long.valueOf(data[1]);
        this.name = data[2];
        this.age_group = data[3];
        this.currency_id = data[4];
        this.price_weekday = Float.valueOf(data[5]);
        this.price_weekend = Float.valueOf(data[6]);
        this.qty_min = Integer.valueOf(data[7]);
        this.qty_max = Integer.valueOf(data[8]);
        this.qty_increment = Integer.valueOf(data[9]);
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel dest, int flags) {
        // Numbers go through String.valueOf, so the constructor's valueOf calls read them back
        // exactly.
        dest.writeStringArray(new String[] {
            String.valueOf(this.id),
            String.valueOf(this.travel_package_id),
            this.name,
            this.age_group,
            this.currency_id,
            String.valueOf(this.price_weekday),
            String.valueOf(this.price_weekend),
            String.valueOf(this.qty_min),
            String.valueOf(this.qty_max),
            String.valueOf(this.qty_increment)
        });
    }

    /**
     * Android calls createFromParcel to rebuild an item; newArray only allocates.
     */
    public static final Parcelable.Creator<TravelPackageItemModel> CREATOR = new Parcelable.Creator<TravelPackageItemModel>() {
        public TravelPackageItemModel createFromParcel(Parcel in) {
            return new TravelPackageItemModel(in);
        }

        public TravelPackageItemModel[] newArray(int size) {
            return new TravelPackageItemModel[size];
        }
    };
}
