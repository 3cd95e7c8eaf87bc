/*
 * Holds a smaller bookable place item that has no description, booking terms, facilities or
 * galleries, but does have a group id and name. It is built either from a JSON object plus a rate
 * supplied by the caller, or from an Android Parcel. The price getters convert each stored price
 * by that rate when a preferred currency is set, the rate is positive and the codes differ. The
 * F-prefixed getters format the results with the currency code. writeToParcel and the Parcel
 * constructor share a fixed order of 26 strings.
 */
package com.renrenor.batamciti.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.text.DecimalFormat;

import org.json.JSONException;
import org.json.JSONObject;

public class PlaceItemShortModel implements Parcelable {

    long id;
    long place_id;
    String place_name;

    String booking_category_id;
    String category_id;

    String city_area_id;
    String city_area_name;

    String name;

    String photo_t;
    String photo_s;
    String currency_id;

    // convert currency
    String pref_currency_id;
    /**
     * Supplied by the caller rather than read from the JSON; 0 means no conversion.
     */
    float rate; // multiplier from the price currency to the selected currency

    /**
     * Prices as stored in currency_id; callers should read them through the getters below, which
     * apply the conversion.
     */
    float normal_price_weekday;
    float normal_price_weekend;

    float sale_price_weekday;
    float sale_price_weekend;

    float sale_price;
    float discount_percent;

    int accept_booking;

    int booking_adv_max_days;
    int booking_qty_min;
    int booking_qty_max;
    int booking_duration_min;
    int booking_duration_max;

    int capacity_adult;
    int capacity_child;
    int capacity_infant;

    /**
     * Group fields come only from JSON and are not written to the Parcel, so a rebuilt copy has
     * group_item_id 0 and group_item_name null.
     */
    int  group_item_id;
    String  group_item_name;

    /**
     * Unlike PlaceItemModel, this takes the conversion rate as xrate instead of reading it from
     * the JSON. A JSONException stops parsing at the failing key and is only printed. A price
     * string that is not a number throws NumberFormatException out of the constructor, since only
     * JSONException is caught.
     */
    public PlaceItemShortModel(JSONObject objek, String prefCurrencyID, float xrate)
    {
        try{

            this.id                     = objek.getLong("id");
            this.place_id               = objek.getLong("place_id");
            this.place_name             = objek.getString("place_name");
            this.booking_category_id    = objek.getString("booking_category_id");
            this.category_id            = objek.getString("category_id");
            this.city_area_id           = objek.getString("city_area_id");
            this.city_area_name         = objek.getString("city_area_name");

            this.name                   = objek.getString("name");

            // isNull is true for a missing key as well as for a JSON null, so the photos and the
            // group name stay null in either case without stopping the parse.
            if(!objek.isNull("photo_t")) {
                this.photo_t = objek.getString("photo_t");
            }

            if(!objek.isNull("photo_s")) {
                this.photo_s = objek.getString("photo_s");
            }

            // Required: a missing group_item_id throws JSONException, so the currency, the prices
            // and every later field stay at their defaults.
            this.group_item_id          = objek.getInt("group_item_id");

            if(!objek.isNull("group_item_name")) {
                this.group_item_name = objek.getString("group_item_name");
            }

            this.currency_id            = objek.getString("currency_id");

            this.normal_price_weekday   = Float.parseFloat(objek.getString("normal_price_weekday"));
            this.normal_price_weekend   = Float.parseFloat(objek.getString("normal_price_weekend"));
            this.sale_price_weekday     = Float.parseFloat(objek.getString("sale_price_weekday"));
            this.sale_price_weekend     = Float.parseFloat(objek.getString("sale_price_weekend"));
            this.sale_price             = Float.parseFloat(objek.getString("sale_price"));
            this.discount_percent       = Float.parseFloat(objek.getString("discount_percent"));

            this.accept_booking         = objek.getInt("accept_booking");

            this.booking_adv_max_days   = objek.getInt("booking_adv_max_days");
            this.booking_qty_min        = objek.getInt("booking_qty_min");
            this.booking_qty_max        = objek.getInt("booking_qty_max");
            this.booking_duration_min   = objek.getInt("booking_duration_min");
            this.booking_duration_max   = objek.getInt("booking_duration_max");
            this.capacity_adult         = objek.getInt("capacity_adult");
            this.capacity_child         = objek.getInt("capacity_child");
            this.capacity_infant        = objek.getInt("capacity_infant");

            // Set last inside the try, so any earlier JSONException leaves pref_currency_id null
            // and rate 0. The price getters then return unconverted prices with currency_id; a
            // zero or negative xrate has the same effect.
            this.pref_currency_id       = prefCurrencyID;
            this.rate                   = xrate;

        }
        catch (JSONException e) {
            e.printStackTrace();
        }
    }

    //-------------------------------- GETTER ----------------------------------//
    public long getID() { return id; }

    public long getPlaceID() { return place_id; }

    public String getPlaceName() { return place_name; }

    public String getName() { return name; }

    public String getBookingCategoryID() { return booking_category_id; }

    public String getCategoryID() { return category_id; }

    public String getCityAreaID() { return city_area_id; }

    public String getCityAreaName() { return city_area_name; }

    public String getPhotoT() { return photo_t; }

    public String getPhotoS() { return photo_s; }

    public int getAcceptBooking() { return accept_booking; }

    public int getGroupItemID() { return group_item_id; }

    public String getGroupItemName() { return group_item_name; }

    /**
     * Uses the same condition as the price getters, so the code shown always matches the amount
     * they return.
     */
    public String getCurrencyID() {
        if(pref_currency_id != null && rate > 0)
            return pref_currency_id;
        else
            return currency_id;
    }

    /**
     * Multiplies by rate only when a preferred currency is set, rate is positive and the codes
     * differ. For example, 80 with rate 1.25 and a different preferred code gives 100; with equal
     * codes it stays 80. The other price getters follow the same rule.
     */
    public float getNormalPriceWeekday()
    {
        if(pref_currency_id != null && rate > 0)
        {
            if(pref_currency_id.equals(currency_id))
                return normal_price_weekday;
            else
                return (normal_price_weekday * rate);
        }
        else
            return normal_price_weekday;
    }

    public float getNormalPriceWeekend()
    {
        if(pref_currency_id != null && rate > 0)
        {
            if(pref_currency_id.equals(currency_id))
                return normal_price_weekend;
            else
                return (normal_price_weekend * rate);
        }
        else
            return normal_price_weekend;
    }

    public float getSalePriceWeekday()
    {
        if(pref_currency_id != null && rate > 0)
        {
            if(pref_currency_id.equals(currency_id))
                return sale_price_weekday;
            else
                return (sale_price_weekday * rate);
        }
        else
            return sale_price_weekday;
    }

    public float getSalePriceWeekend()
    {
        if(pref_currency_id != null && rate > 0)
        {
            if(pref_currency_id.equals(currency_id))
                return sale_price_weekend;
            else
                return (sale_price_weekend * rate);
        }
        else
            return sale_price_weekend;
    }

    public float getSalePrice()
    {
        if(pref_currency_id != null && rate > 0)
        {
            if(pref_currency_id.equals(currency_id))
                return sale_price;
            else
                return (sale_price * rate);
        }
        else
            return sale_price;
    }

    public float getDiscountPercent() { return discount_percent; }

    /**
     * No fraction digits with half-even rounding, so 7.5 becomes "8%" and 6.5 becomes "6%";
     * separators follow the default locale.
     */
    public String getFDiscountPercent()
    {
        DecimalFormat formatter = new DecimalFormat("###,###,###");
        String res = String.format("%s%s",
                formatter.format(discount_percent),
                "%");
        return res;
    }

    /**
     * Builds "code amount" with up to two fraction digits and groups of three; in an English
     * locale 2500.25 gives "2,500.25". The other F-prefixed price getters differ only in the price
     * they format.
     */
    public String getFNormalPriceWeekday()
    {
        DecimalFormat formatter = new DecimalFormat("###,###,###.##");
        String res = String.format("%s %s",
                getCurrencyID(),
                formatter.format(getNormalPriceWeekday()) );
        return res;
    }

    public String getFNormalPriceWeekend()
    {
        DecimalFormat formatter = new DecimalFormat("###,###,###.##");
        String res = String.format("%s %s",
                getCurrencyID(),
                formatter.format(getNormalPriceWeekend()) );
        return res;
    }

    public String getFSalePriceWeekday()
    {
        DecimalFormat formatter = new DecimalFormat("###,###,###.##");
        String res = String.format("%s %s",
                getCurrencyID(),
                formatter.format(getSalePriceWeekday()) );
        return res;
    }

    public String getFSalePriceWeekend()
    {
        DecimalFormat formatter = new DecimalFormat("###,###,###.##");
        String res = String.format("%s %s",
                getCurrencyID(),
                formatter.format(getSalePriceWeekend()) );
        return res;
    }

    public String getFSalePrice()
    {
        DecimalFormat formatter = new DecimalFormat("###,###,###.##");
        String res = String.format("%s %s",
                getCurrencyID(),
                formatter.format(getSalePrice()) );
        return res;
    }

    public int getBookingAdvMaxDays() { return booking_adv_max_days; }

    public int getBookingQtyMin() { return booking_qty_min; }

    public int getBookingQtyMax() { return booking_qty_max; }

    public int getBookingDurationMin() { return booking_duration_min; }

    public int getBookingDurationMax() { return booking_duration_max; }

    public int getCapacityAdult() { return capacity_adult; }

    public int getCapacityChild() { return capacity_child; }

    public int getCapacityInfant() { return capacity_infant; }

    //--------------------- parcelable ----------------------//
    public static final Parcelable.Creator<PlaceItemShortModel> CREATOR = new Parcelable.Creator<PlaceItemShortModel>() {
        @Override
        public PlaceItemShortModel createFromParcel(Parcel in) {
            return new PlaceItemShortModel(in);
        }

        @Override
        public PlaceItemShortModel[] newArray(int size) {
            return new PlaceItemShortModel[size];
        }
    };

    /**
     * Reads the strings in the order writeToParcel wrote them, and the array length must match the
     * count written, or readStringArray fails. pref_currency_id, rate and the group fields are not
     * carried, so a rebuilt copy shows unconverted prices in currency_id.
     */
    public PlaceItemShortModel (Parcel in) {
        String[] data = new String[26];
        in.readStringArray(data);

        this.id                       = Long.valueOf(data[0]);
        this.place_id                 = Long.valueOf(data[1]);
        this.place_name               = data[2];
        this.booking_category_id      = data[3];
        this.category_id              = data[4];
        this.city_area_id             = data[5];
        this.city_area_name           = data[6];
        this.name                     = data[7];
        this.photo_t                  = data[8];
        this.photo_s                  = data[9];
        this.currency_id              = data[10];
        this.normal_price_weekday     = Float.valueOf(data[11]);
        this.normal_price_weekend     = Float.valueOf(data[12]);
        this.sale_price_weekday       = Float.valueOf(data[13]);
        this.sale_price_weekend       = Float.valueOf(data[14]);
        this.discount_percent         = Float.valueOf(data[15]);
        this.accept_booking           = Integer.valueOf(data[16]);
        this.booking_adv_max_days     = Integer.valueOf(data[17]);
        this.booking_qty_min          = Integer.valueOf(data[18]);
        this.booking_qty_max          = Integer.valueOf(data[19]);
        this.booking_duration_min     = Integer.valueOf(data[20]);
        this.booking_duration_max     = Integer.valueOf(data[21]);
        this.capacity_adult           = Integer.valueOf(data[22]);
        this.capacity_child           = Integer.valueOf(data[23]);
        this.capacity_infant          = Integer.valueOf(data[24]);
        this.sale_price               = Float.valueOf(data[25]);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeStringArray(new String[] {
                String.valueOf(this.id),
                String.valueOf(this.place_id),
                this.place_name,
                this.booking_category_id,
                this.category_id,
                this.city_area_id,
                this.city_area_name,
                this.name,
                this.photo_t,
                this.photo_s,
                this.currency_id,
                String.valueOf(this.normal_price_weekday),
                String.valueOf(this.normal_price_weekend),
                String.valueOf(this.sale_price_weekday),
                String.valueOf(this.sale_price_weekend),
                String.valueOf(this.discount_percent),

                String.valueOf(this.accept_booking),

                String.valueOf(this.booking_adv_max_days),
                String.valueOf(this.booking_qty_min),
                String.valueOf(this.booking_qty_max),
                String.valueOf(this.booking_duration_min),
                String.valueOf(this.booking_duration_max),

                String.valueOf(this.capacity_adult),
                String.valueOf(this.capacity_child),
                String.valueOf(this.capacity_infant),

                String.valueOf(this.sale_price)
        });
    }
}
