/*
 * Holds a short summary of a place, built from a server JSON object, from a few fields or from a
 * Parcel. Getters read the fields back, and three more return formatted strings. The price getters
 * convert into a preferred currency only when pref_currency_id is set and rate is positive, and
 * getCurrencyID uses the same test, so a formatted label matches its amount. writeToParcel and the
 * Parcel constructor share one fixed 24-slot string layout that leaves out pref_currency_id and
 * rate, so a copy rebuilt from a Parcel shows prices unconverted in currency_id.
 */
package com.renrenor.batamciti.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.text.DecimalFormat;

import org.json.JSONException;
import org.json.JSONObject;

public class PlaceShortModel implements Parcelable {
    long id;
    String name;
    String category_id;
    String category_name;
    String city_area_id;
    String city_area_name;
    float star_rating, editor_rating, distance_km;
    String location_lat, location_lon;
    String photo_t, photo_s;
    int accept_booking, booking_without_payment, auto_confirmed;
    String currency_id;
    float price_normal, price_published, discount_percent;
    int total_item, total_package, total_activity;
    String item_label;
    // custom field
    String pref_currency_id;
    /**
     * Multiplier from currency_id to pref_currency_id; zero or less turns conversion off in both
     * price getters and in getCurrencyID.
     */
    float rate;

    /**
     * Fills only id and name; every other field keeps its Java default, so getCurrencyID returns
     * null here.
     */
    public PlaceShortModel(long id, String name) {
        this.id = id;
        this.name = name;
    }

    /**
     * Copies the JSON fields in order; on JSONException it prints the trace and stops, leaving the
     * failing field and all later ones at their defaults. pref_currency_id and rate are assigned
     * last, so any missing required key also leaves conversion off. Only JSONException is caught,
     * so a non-numeric price string lets NumberFormatException reach the caller.
     */
    public PlaceShortModel(JSONObject obj, String prefCurrencyID, float xrate) {
        try {
            id = obj.getLong("id");
            name = obj.getString("name");
            category_id = obj.getString("category_id");
            category_name = obj.getString("category_name");
            city_area_id = obj.getString("city_area_id");
            city_area_name = obj.getString("city_area_name");
            item_label = obj.getString("item_label");

            // isNull is true both for an absent key and for JSON null, and a skipped field keeps 0
            // or null.
            if (! obj.isNull("star_rating"))
                star_rating = Float.valueOf(obj.getString("star_rating"));

            editor_rating = Float.parseFloat(obj.getString("editor_rating"));

            // The JSON key is distancekm; without it distance_km stays 0, not the -1 that the
            // field-list constructor sets.
            if (! obj.isNull("distancekm"))
                distance_km = Float.parseFloat(obj.getString("distancekm"));

            if (! obj.isNull("location_lat"))
                location_lat = obj.getString("location_lat");

            if (! obj.isNull("location_lon"))
                location_lon = obj.getString("location_lon");

            if (! obj.isNull("photo_t"))
                photo_t = obj.getString("photo_t");

            if (! obj.isNull("photo_s"))
                photo_s = obj.getString("photo_s");

            // A missing key among these throws JSONException and ends parsing at that key.
            accept_booking = obj.getInt("accept_booking");
            auto_confirmed = obj.getInt("auto_confirmed");
            booking_without_payment = obj.getInt("booking_without_payment");
            total_item = obj.getInt("total_item");
            total_package = obj.getInt("total_package");
            total_activity = obj.getInt("total_activity");
            currency_id = obj.getString("currency_id");
            price_normal = Float.parseFloat(obj.getString("price_normal"));
            price_published = Float.parseFloat(obj.getString("price_published"));
            discount_percent = Float.parseFloat(obj.getString("discount_percent"));

            // Stored as given; a null code or a rate of 0 or less keeps prices in currency_id.
            pref_currency_id = prefCurrencyID;
            rate = xrate;
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Leaves item_label, auto_confirmed, booking_without_payment and the three totals at 0 or
     * null. rate stays 0 here, so prices are not converted even after setPrefCurrencyID.
     */
    public PlaceShortModel(
        long id,
        String name,
        String category_id,
        String category_name,
        String city_area_id,
        String city_area_name,
        float star_rating,
        float editor_rating,
        String location_lat,
        String location_lon,
        String photo_t,
        String photo_s,
        int accept_booking,
        String currency_id,
        float price_normal,
        float price_published,
        float discount_percent
    ) {
        this.id = id;
        this.name = name;
        this.category_id = category_id;
        this.category_name = category_name;
        this.city_area_id = city_area_id;
        this.city_area_name = city_area_name;
        this.star_rating = star_rating;
        this.editor_rating = editor_rating;
        this.location_lat = location_lat;
        this.location_lon = location_lon;
        this.photo_t = photo_t;
        this.photo_s = photo_s;
        this.accept_booking = accept_booking;
        this.currency_id = currency_id;
        this.price_normal = price_normal;
        this.price_published = price_published;
        this.discount_percent = discount_percent;
        // Starts at -1 rather than the default 0; setDistanceKM can replace it later.
        this.distance_km = -1;
    }

    /**
     * Takes effect on labels and prices only if rate is already positive; rate has no setter and
     * is set only by the JSON constructor.
     */
    public void setPrefCurrencyID(String prefCurrencyID) {
        this.pref_currency_id = prefCurrencyID;
    }

    public long getID() {
        return this.id;
    }

    public String getName() {
        return this.name;
    }

    public String getCategoryID() {
        return this.category_id;
    }

    public String getCategoryName() {
        return this.category_name;
    }

    public String getCityAreaID() {
        return this.city_area_id;
    }

    public String getCityAreaName() {
        return this.city_area_name;
    }

    public String getItemLabel() {
        return this.item_label;
    }

    public float getStarRating() {
        return this.star_rating;
    }

    public float getEditorRating() {
        return this.editor_rating;
    }

    public float getDistanceKM() {
        return this.distance_km;
    }
    public void setDistanceKM(float distanceKM) {
        this.distance_km = distanceKM;
    }

    public String getLocationLat() {
        return this.location_lat;
    }

    public String getLocationLon() {
        return this.location_lon;
    }

    public String getPhotoT() {
        return this.photo_t;
    }

    public String getPhotoS() {
        return this.photo_s;
    }

    public int getAcceptBooking() {
        return this.accept_booking;
    }

    public int getAutoConfirmed() {
        return this.auto_confirmed;
    }

    public int getBookingWithoutPayment() {
        return this.booking_without_payment;
    }

    public int getTotalItem() {
        return this.total_item;
    }
    public void setTotalItem(int totalItem) {
        this.total_item = totalItem;
    }

    public int getTotalPackage() {
        return this.total_package;
    }

    public int getTotalActivity() {
        return this.total_activity;
    }

    public void setTotalPackage(int totalPackage) {
        this.total_package = totalPackage;
    }

    public void setTotalActivity(int totalActivity) {
        this.total_activity = totalActivity;
    }

    public String getCurrencyID() {
        if (this.pref_currency_id != null && this.rate > 0) {
            return this.pref_currency_id;
        }
        else {
            return this.currency_id;
        }
    }

    /**
     * Example: price_normal 150000, currency_id IDR, preferred SGD and rate 0.0001 give about 15.
     * With preferred IDR the stored 150000 is returned unscaled, and with rate 0 the stored value
     * is returned whatever the preferred code is.
     */
    public float getPriceNormal() {
        if (this.pref_currency_id != null && this.rate > 0) {
            if (this.pref_currency_id.equals(this.currency_id)) {
                return this.price_normal;
            }
            else {
                return this.price_normal * this.rate;
            }
        }
        else {
            return this.price_normal;
        }
    }

    public float getPricePublished() {
        if (this.pref_currency_id != null && this.rate > 0) {
            if (this.pref_currency_id.equals(this.currency_id)) {
                return this.price_published;
            }
            else {
                return this.price_published * this.rate;
            }
        }
        else {
            return this.price_published;
        }
    }

    /**
     * Never converted, since a percentage carries no currency.
     */
    public float getDiscountPercent() {
        return this.discount_percent;
    }

    public String getFPriceNormal() {
        // DecimalFormat(String) uses the default locale's symbols. The pattern groups digits by
        // three and keeps at most two fraction digits, so 1234567.5 prints as 1,234,567.5 in an
        // English locale. No integer digit is required, so 0.5 prints as .5.
        DecimalFormat formatter = new DecimalFormat("###,###,###.##");
        return String.format("%s %s", this.getCurrencyID(), formatter.format(this.getPriceNormal()));
    }

    public String getFPricePublished() {
        // Same format as getFPriceNormal, paired with getCurrencyID and getPricePublished.
        DecimalFormat formatter = new DecimalFormat("###,###,###.##");
        return String.format("%s %s", this.getCurrencyID(), formatter.format(this.getPricePublished()));
    }

    public String getFDiscountPercent() {
        // No fraction digits and half-even rounding, so 12.5 prints 12% and 13.5 prints 14%.
        DecimalFormat formatter = new DecimalFormat("###,###,###");
        return String.format("%s%s", formatter.format(this.discount_percent), "%");
    }

    /**
     * Slots must follow the exact order and count (24) written by writeToParcel. Changing one side
     * alone shifts every later field or breaks the numeric parses. Float.valueOf reads
     * String.valueOf output back exactly, because neither depends on locale.
     */
    public PlaceShortModel(Parcel in) {
        // Each numeric slot goes through valueOf without a null check; writeToParcel fills those
        // slots with String.valueOf, so they are never null.
        String[] data = new String[24];
        in.readStringArray(data);
        this.id = Long.valueOf(data[0]);
        this.name = data[1];
        this.category_id = data[2];
        this.category_name = data[3];
        this.city_area_id = data[4];
        this.city_area_name = data[5];
        this.item_label = data[6];
        this.star_rating = Float.valueOf(data[7]);
        this.editor_rating = Float.valueOf(data[8]);
        // The float text round-trips exactly, including the -1 from the field-list constructor.
        this.distance_km = Float.valueOf(data[9]);
        this.location_lat = data[10];
        this.location_lon = data[11];
        this.photo_t = data[12];
        this.photo_s = data[13];
        this.accept_booking = Integer.valueOf(data[14]);
        this.total_item = Integer.valueOf(data[15]);
        this.total_package = Integer.valueOf(data[16]);
        this.currency_id = data[17];
        this.price_normal = Float.valueOf(data[18]);
        this.price_published = Float.valueOf(data[19]);
        this.discount_percent = Float.valueOf(data[20]);
        this.booking_without_payment = Integer.valueOf(data[21]);
        this.auto_confirmed = Integer.valueOf(data[22]);
        this.total_activity = Integer.valueOf(data[23]);
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel dest, int flags) {
        // Numbers become text through String.valueOf, and string fields are written as they are,
        // nulls included.
        dest.writeStringArray(new String[] {
            String.valueOf(this.id),
            this.name,
            this.category_id,
            this.category_name,
            this.city_area_id,
            this.city_area_name,
            this.item_label,
            String.valueOf(this.star_rating),
            String.valueOf(this.editor_rating),
            String.valueOf(this.distance_km),
            this.location_lat,
            this.location_lon,
            this.photo_t,
            this.photo_s,
            String.valueOf(this.accept_booking),
            String.valueOf(this.total_item),
            String.valueOf(this.total_package),
            this.currency_id,
            String.valueOf(this.price_normal),
            String.valueOf(this.price_published),
            String.valueOf(this.discount_percent),
            String.valueOf(this.booking_without_payment),
            String.valueOf(this.auto_confirmed),
            String.valueOf(this.total_activity)
        });
    }

    /**
     * Android calls createFromParcel to rebuild a place; newArray only allocates an empty array of
     * the given size.
     */
    public static final Parcelable.Creator<PlaceShortModel> CREATOR = new Parcelable.Creator<PlaceShortModel>() {
        public PlaceShortModel createFromParcel(Parcel in) {
            return new PlaceShortModel(in);
        }

        public PlaceShortModel[] newArray(int size) {
            return new PlaceShortModel[size];
        }
    };
}
