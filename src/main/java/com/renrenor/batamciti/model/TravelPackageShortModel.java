/*
 * Holds a compact travel package summary, built either from JSON with a caller-supplied preferred
 * currency and rate, or from only an id and a title. Its price getters convert into the preferred
 * currency only when a preferred id is set and the rate is above 0. The formatted getters turn
 * those results into display strings. All twelve JSON-read fields survive parcelling, but the
 * preferred currency and the rate do not.
 */
package com.renrenor.batamciti.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.text.DecimalFormat;

import org.json.JSONException;
import org.json.JSONObject;

public class TravelPackageShortModel implements Parcelable {
    long id;
    String title;
    String photo_t;
    String photo_s;
    String currency_id;
    float price_normal;
    float price_published;
    float discount_percent;
    int   booking_without_payment;
    int   auto_confirmed;
    String group_id;
    int total_similiar;

    /**
     * Conversion needs both of these: a non-null preferred id and a rate above 0.
     */
    String  pref_currency_id;
    float   rate;

    /**
     * Leaves the prices at 0 and the currency fields and rate unset, so getCurrencyID returns
     * null. Numeric fields are written with String.valueOf, so such an object still round-trips
     * through a Parcel.
     */
    public TravelPackageShortModel(long id, String title) {
        this.id = id;
        this.title = title;
    }

    public TravelPackageShortModel(JSONObject obj, String prefCurrencyID, float xrate) {
        try {
            this.id = obj.getLong("id");
            this.title = obj.getString("title");
            // The photos are optional. A JSON null leaves the field null instead of storing the
            // text "null" that getString would return.
            if (!obj.isNull("photo_t"))
                this.photo_t = obj.getString("photo_t");
            if (!obj.isNull("photo_s"))
                this.photo_s = obj.getString("photo_s");
            this.currency_id = obj.getString("currency_id");
            this.price_normal = Float.parseFloat(obj.getString("price_normal"));
            this.price_published = Float.parseFloat(obj.getString("price_published"));
            this.discount_percent = Float.parseFloat(obj.getString("discount_percent"));
            this.auto_confirmed = obj.getInt("auto_confirmed");
            this.booking_without_payment = obj.getInt("booking_without_payment");
            this.group_id = obj.getString("group_id");
            this.total_similiar = obj.getInt("total_similiar");
            // The preferred currency and rate are assigned last, so a JSONException on any earlier
            // key leaves rate at 0 and conversion off.
            this.pref_currency_id = prefCurrencyID;
            this.rate = xrate;
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Changes only the preferred id. Conversion still needs the rate given at construction to be
     * above 0.
     */
    public void setPrefCurrencyID(String prefCurrencyID) {
        this.pref_currency_id = prefCurrencyID;
    }

    public long getID() {
        return this.id;
    }

    public String getTitle() {
        return this.title;
    }

    public String getGroupID() {
        return this.group_id;
    }

    public String getPhotoT() {
        return this.photo_t;
    }

    public String getPhotoS() {
        return this.photo_s;
    }

    public int getAutoConfirmed() { return this.auto_confirmed; }

    public int getBookingWithoutPayment() {
        return this.booking_without_payment;
    }

    public int getTotalSimiliar() {
        return this.total_similiar;
    }

    public String getCurrencyID() {
        if (this.pref_currency_id != null && this.rate > 0) {
            return this.pref_currency_id;
        } else {
            return this.currency_id;
        }
    }

    /**
     * Example: with price_normal 20, currency_id USD, pref EUR and rate 0.9, this returns about
     * 18. When pref equals currency_id, 20 is returned without applying the rate.
     */
    public float getPriceNormal() {
        if (this.pref_currency_id != null && this.rate > 0) {
            if (this.pref_currency_id.equals(this.currency_id)) {
                return this.price_normal;
            } else {
                return this.price_normal * this.rate;
            }
        } else {
            return this.price_normal;
        }
    }

    public float getPricePublished() {
        if (this.pref_currency_id != null && this.rate > 0) {
            if (this.pref_currency_id.equals(this.currency_id)) {
                return this.price_published;
            } else {
                return this.price_published * this.rate;
            }
        } else {
            return this.price_published;
        }
    }

    public float getDiscountPercent() {
        return this.discount_percent;
    }

    /**
     * The text comes from the converted value, for example "EUR 18". The pattern keeps at most two
     * decimals and drops trailing zeros.
     */
    public String getFPriceNormal() {
        DecimalFormat formatter = new DecimalFormat("###,###,###.##");
        return String.format("%s %s", getCurrencyID(), formatter.format(getPriceNormal()));
    }

    public String getFPricePublished() {
        DecimalFormat formatter = new DecimalFormat("###,###,###.##");
        return String.format("%s %s", getCurrencyID(), formatter.format(getPricePublished()));
    }

    /**
     * Rounds the unconverted discount half-even to a whole number and appends a percent sign.
     */
    public String getFDiscountPercent() {
        DecimalFormat formatter = new DecimalFormat("###,###,###");
        return String.format("%s%s", formatter.format(this.discount_percent), "%");
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Reads the twelve entries in the order writeToParcel writes them. The preferred currency and
     * rate are not carried, so a rebuilt object shows prices in currency_id.
     */
    public TravelPackageShortModel(Parcel in) {
        String[] data = new String[12];
        in.readStringArray(data);
        this.id = Long.valueOf(data[0]);
        this.title = data[1];
        this.photo_t = data[2];
        this.photo_s = data[3];
        this.currency_id = data[4];
        this.price_normal = Float.valueOf(data[5]);
        this.price_published = Float.valueOf(data[6]);
        this.discount_percent = Float.valueOf(data[7]);
        this.booking_without_payment = Integer.valueOf(data[8]);
        this.auto_confirmed = Integer.valueOf(data[9]);
        this.group_id = data[10];
        this.total_similiar = Integer.valueOf(data[11]);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Photos and group_id may be null. Each entry is written as its own string, and the reader
        // takes nulls back as they are.
        dest.writeStringArray(new String[]{
                String.valueOf(this.id),
                this.title,
                this.photo_t,
                this.photo_s,
                this.currency_id,
                String.valueOf(this.price_normal),
                String.valueOf(this.price_published),
                String.valueOf(this.discount_percent),
                String.valueOf(this.booking_without_payment),
                String.valueOf(this.auto_confirmed),
                this.group_id,
                String.valueOf(this.total_similiar)
        });
    }

    public static final Parcelable.Creator<TravelPackageShortModel> CREATOR = new Parcelable.Creator<TravelPackageShortModel>() {
        @Override
        public TravelPackageShortModel createFromParcel(Parcel in) {
            return new TravelPackageShortModel(in);
        }

        @Override
        public TravelPackageShortModel[] newArray(int size) {
            return new TravelPackageShortModel[size];
        }
    };
}
