/*
 * Holds an optional extra service for a travel package: a name, weekday and weekend prices in
 * currency_id, and a maximum quantity. Prices are multiplied by rate only when pref_currency_id is
 * set, differs from currency_id and rate is positive. The formatted getters pair getCurrencyID
 * with those prices, so the code and the amount match. The six-string Parcel form leaves out
 * pref_currency_id and rate, so a rebuilt copy shows unconverted prices in currency_id.
 */
package com.renrenor.batamciti.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.text.DecimalFormat;

import org.json.JSONException;
import org.json.JSONObject;

public class TravelPackageAdditionalServiceModel implements Parcelable {
    long id;
    String name;
    String currency_id;
    float price_weekday, price_weekend;
    int max_qty;
    // custom field
    String pref_currency_id;
    float rate;

    /**
     * The JSON keys are sale_price_weekday and sale_price_weekend. A missing key stops parsing
     * with a printed trace, and because the preferred currency and rate are assigned last,
     * conversion then stays off.
     */
    public TravelPackageAdditionalServiceModel(JSONObject obj, String prefCurrencyID, float xrate) {
        try {
            id = obj.getLong("id");
            name = obj.getString("name");
            currency_id = obj.getString("currency_id");
            price_weekday = Float.valueOf(obj.getString("sale_price_weekday"));
            price_weekend = Float.valueOf(obj.getString("sale_price_weekend"));
            // max_qty arrives as text and is parsed, so a non-integer string throws
            // NumberFormatException, which is not caught here.
            max_qty = Integer.valueOf(obj.getString("max_qty"));

            pref_currency_id = prefCurrencyID;
            rate = xrate;
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public long getID() {
        return this.id;
    }

    public String getName() {
        return this.name;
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
                // Example: 20 in currency_id, with rate 1.5 and a different preferred code, gives
                // 30.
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

    public int getMaxQty() {
        return this.max_qty;
    }

    public String getFPriceWeekday() {
        // Groups digits by three with up to two fraction digits in the default locale, so 1234.5
        // prints as 1,234.5 in an English locale, prefixed by the currency code.
        DecimalFormat formatter = new DecimalFormat("###,###,###.##");
        return String.format("%s %s", this.getCurrencyID(), formatter.format(this.getPriceWeekday()));
    }

    public String getFPriceWeekend() {
        DecimalFormat formatter = new DecimalFormat("###,###,###.##");
        return String.format("%s %s", this.getCurrencyID(), formatter.format(this.getPriceWeekend()));
    }

    public TravelPackageAdditionalServiceModel(Parcel in) {
        String[] data = new String[6];
        in.readStringArray(data);
        this.id = Long.valueOf(data[0]);
        this.name = data[1];
        this.currency_id = data[2];
        this.price_weekday = Float.valueOf(data[3]);
        this.price_weekend = Float.valueOf(data[4]);
        this.max_qty = Integer.valueOf(data[5]);
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel dest, int flags) {
        dest.writeStringArray(new String[] {
            String.valueOf(this.id),
            this.name,
            this.currency_id,
            String.valueOf(this.price_weekday),
            String.valueOf(this.price_weekend),
            String.valueOf(this.max_qty)
        });
    }

    public static final Parcelable.Creator<TravelPackageAdditionalServiceModel> CREATOR = new Parcelable.Creator<TravelPackageAdditionalServiceModel>() {
        public TravelPackageAdditionalServiceModel createFromParcel(Parcel in) {
            return new TravelPackageAdditionalServiceModel(in);
        }

        public TravelPackageAdditionalServiceModel[] newArray(int size) {
            return new TravelPackageAdditionalServiceModel[size];
        }
    };
}
