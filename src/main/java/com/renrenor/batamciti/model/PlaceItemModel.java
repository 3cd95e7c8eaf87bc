/*
 * Holds one bookable item of a place. It is filled either from a JSON object or from an Android
 * Parcel, and it gives its prices converted into a preferred currency. The JSON constructor reads
 * every field plus the nested facility and gallery arrays. The price getters multiply a stored
 * price by rate only when a preferred currency is set, rate is positive and the two currency codes
 * differ. The F-prefixed getters wrap those results with the currency code and digit grouping.
 * writeToParcel and the Parcel constructor must agree on one fixed order of 26 strings.
 */
package com.renrenor.batamciti.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.text.DecimalFormat;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PlaceItemModel implements Parcelable {

    long id;
    long place_id;
    String place_name;

    String booking_category_id;
    String category_id;

    String city_area_id;
    String city_area_name;

    String name;
    String description;

    String photo_t;
    String photo_s;
    String currency_id;

    // convert currency
    String pref_currency_id;
    float rate; // multiplier from the price currency to the selected currency

    /**
     * Prices as stored in currency_id; callers should read them through the getters below, which
     * apply the currency conversion.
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

    String booking_terms;

    /**
     * These arrays are filled only by the JSON constructor and are not written to the Parcel, so
     * they are null on any copy rebuilt from one. They also stay null if a JSONException stops
     * parsing before they are reached.
     */
    FacilityModel[]  facilities;
    GalleryModel[]   galleries;

    /**
     * Fields are read in order inside one try. The first JSONException, for example a missing
     * required key, stops parsing and is only printed, so every later field keeps its default of
     * null, 0 or 0f and the object is still returned. Only JSONException is caught here, so a
     * price string that is not a number throws NumberFormatException out of the constructor.
     */
    public PlaceItemModel(JSONObject objek, String prefCurrencyID)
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

            // isNull is true both for a missing key and for an explicit JSON null, so description
            // and the two photo fields stay null in either case instead of stopping the parse.
            if(!objek.isNull("description")) {
                this.description = objek.getString("description");
            }

            if(!objek.isNull("photo_t")) {
                this.photo_t = objek.getString("photo_t");
            }

            if(!objek.isNull("photo_s")) {
                this.photo_s = objek.getString("photo_s");
            }

            this.currency_id            = objek.getString("currency_id");

            // Prices arrive through getString, which also returns the text of a JSON number, so
            // the value parses whether the JSON holds a string or a number.
            this.normal_price_weekday   = Float.valueOf(objek.getString("normal_price_weekday"));
            this.normal_price_weekend   = Float.valueOf(objek.getString("normal_price_weekend"));
            this.sale_price_weekday     = Float.valueOf(objek.getString("sale_price_weekday"));
            this.sale_price_weekend     = Float.valueOf(objek.getString("sale_price_weekend"));
            this.sale_price             = Float.parseFloat(objek.getString("sale_price"));

            this.discount_percent       = Float.valueOf(objek.getString("discount_percent"));

            this.accept_booking         = objek.getInt("accept_booking");

            this.booking_adv_max_days   = objek.getInt("booking_adv_max_days");
            this.booking_qty_min        = objek.getInt("booking_qty_min");
            this.booking_qty_max        = objek.getInt("booking_qty_max");
            this.booking_duration_min   = objek.getInt("booking_duration_min");
            this.booking_duration_max   = objek.getInt("booking_duration_max");
            this.capacity_adult         = objek.getInt("capacity_adult");
            this.capacity_child         = objek.getInt("capacity_child");
            this.capacity_infant        = objek.getInt("capacity_infant");

            this.booking_terms          = objek.getString("booking_terms");

            // Stored before rate, so the preferred currency is kept even when the rate text fails
            // to parse.
            this.pref_currency_id       = prefCurrencyID;
            // A rate that is not a number is caught here and leaves rate at 0, so every price
            // getter falls back to the unconverted price and currency_id. A missing rate key
            // instead throws JSONException to the outer catch, which skips facilities and
            // galleries.
            try {
                this.rate                   = Float.valueOf(objek.getString("rate"));
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }

            // Each array is sized from its JSON length and filled in index order; an empty JSON
            // array gives a zero-length array, not null.
            JSONArray jfacilities = objek.getJSONArray("facilities");

            this.facilities = new FacilityModel[jfacilities.length()];
            for(int i=0; i<jfacilities.length(); i++)
            {
                JSONObject jfacility = jfacilities.getJSONObject(i);
                FacilityModel facility = new FacilityModel(jfacility);
                facilities[i] = facility;
            }

            JSONArray jgalleries = objek.getJSONArray("galleries");

            this.galleries = new GalleryModel[jgalleries.length()];
            for(int i=0; i<jgalleries.length(); i++)
            {
                JSONObject jgallery = jgalleries.getJSONObject(i);
                GalleryModel gallery = new GalleryModel(jgallery);
                galleries[i] = gallery;
            }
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

    public String getDescription() { return description; }

    public String getBookingCategoryID() { return booking_category_id; }

    public String getCategoryID() { return category_id; }

    public String getCityAreaID() { return city_area_id; }

    public String getCityAreaName() { return city_area_name; }

    public String getPhotoT() { return photo_t; }

    public String getPhotoS() { return photo_s; }

    public String getBookingTerms() { return booking_terms; }

    public int getAcceptBooking() { return accept_booking; }

    /**
     * Reports the code the price getters answer in. It uses the same condition they use for
     * converting: the preferred code when it is set and rate is above 0, otherwise the item's own
     * currency.
     */
    public String getCurrencyID() {
        if(pref_currency_id != null && rate > 0)
            return pref_currency_id;
        else
            return currency_id;
    }

    /**
     * Returns the price in the currency named by getCurrencyID. It is multiplied by rate when a
     * preferred currency is set, rate is positive and the codes differ, and left unchanged
     * otherwise. For example, 200 with rate 0.5 and a different preferred code gives 100; with
     * equal codes it stays 200 whatever rate is. The four price getters below follow the same
     * rule.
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
     * Formats the raw percent with no fraction digits, using DecimalFormat's default half-even
     * rounding and the default locale's separators, so 12.5 becomes "12%" and 13.5 becomes "14%".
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
     * Builds "code amount" from getCurrencyID and the converted price, with up to two fraction
     * digits and groups of three. In an English locale, 1234567.5 gives "1,234,567.5" and 100.0
     * gives "100". The other F-prefixed price getters differ only in which price they format.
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

    public FacilityModel[] getFacilities() { return facilities; }

    public GalleryModel[] getGalleries() { return galleries; }

    //--------------------- parcelable ----------------------//
    public static final Creator<PlaceItemModel> CREATOR = new Creator<PlaceItemModel>() {
        @Override
        public PlaceItemModel createFromParcel(Parcel in) {
            return new PlaceItemModel(in);
        }

        @Override
        public PlaceItemModel[] newArray(int size) {
            return new PlaceItemModel[size];
        }
    };

    /**
     * Reads back the strings written by writeToParcel, by the same index order. The array length
     * must equal the count written, since Parcel.readStringArray rejects a mismatch. Fields
     * outside the array, namely description, booking_terms, pref_currency_id, rate, facilities and
     * galleries, keep their defaults. As a result, the price getters on a rebuilt copy return
     * unconverted prices with currency_id.
     */
    public PlaceItemModel (Parcel in) {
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
        // sale_price is at index 25 because writeToParcel puts it last, not because of its place
        // in the JSON order.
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
