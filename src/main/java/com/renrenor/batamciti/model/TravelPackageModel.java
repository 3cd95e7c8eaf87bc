/*
 * Holds one travel package read from a server JSON object, together with its item, gallery, review
 * and related-place arrays. It returns prices either in the package currency or converted into a
 * preferred currency. The JSON constructor passes the preferred currency and the parsed rate down
 * to each item and related place, so the children and the parent convert with the same rate.
 * setItems and setAdditionalServices rebuild their arrays later and also overwrite that shared
 * currency and rate. The price getters feed the formatted-price getters. A Parcel carries only a
 * ten-field subset, so an unparcelled copy has defaults for everything else.
 */
package com.renrenor.batamciti.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.text.DecimalFormat;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TravelPackageModel implements Parcelable {
    long id;
    String title;
    String city_id;
    String city_name;
    String start_date;
    String end_date;
    String description;
    String terms;
    String booking_terms;
    String itinerary;
    float editor_rating;
    String editor_review;
    float reviewer_rating;
    int reviewer_total;
    int likes_total;
    boolean liked;
    String photo_t;
    String photo_s;
    String   currency_id;
    float   price_normal;
    float   price_published;
    float   discount_percent;
    /**
     * These preformatted strings are stored as the server sent them, but the getFPrice methods
     * build their own text from the converted numbers and do not read them.
     */
    String  fprice_normal;
    String  fprice_published;
    String  fdiscount_percent;
    float tax_rate;
    float service_fee_rate;
    int accept_booking;
    int booking_without_payment;
    int auto_confirmed;
    int has_room;
    int booking_qty_min;
    int booking_qty_max;
    int allow_cnb;
    int allow_infant;
    int max_night_ext;
    int with_add_services;
    String group_id;
    int total_similiar;

    /**
     * The preferred display currency. Together with rate it decides whether the price getters
     * convert. The JSON constructor, setItems and setAdditionalServices all assign it.
     */
    String  pref_currency_id;
    /**
     * The multiplier from currency_id to pref_currency_id. It stays 0 when it could not be parsed,
     * and 0 turns conversion off in every price getter.
     */
    float   rate;

    TravelPackageItemModel[] items;
    GalleryModel[] galleries;
    ReviewModel[] reviews;

    /**
     * This is not read from JSON. It is null until setMyReview is called.
     */
    String  myreview;
    /**
     * This stays null until setAdditionalServices runs, because the JSON constructor does not fill
     * it.
     */
    TravelPackageAdditionalServiceModel[] additionalservices;
    PlaceShortModel[] relplaces;

    /**
     * Every key is read with the strict JSONObject getters, so a missing or wrong-typed key throws
     * JSONException, which is caught at the end. All fields after the failing key, including the
     * four arrays, then keep their defaults (null or zero).
     */
    public TravelPackageModel(JSONObject obj, String prefCurrencyID) {
        try {
            this.id = obj.getLong("id");
            this.title = obj.getString("title");
            this.city_id = obj.getString("city_id");
            this.city_name = obj.getString("city_name");
            this.start_date = obj.getString("start_date");
            this.end_date = obj.getString("end_date");
            this.description = obj.getString("description");
            this.terms = obj.getString("terms");
            this.itinerary = obj.getString("itinerary");
            this.booking_terms = obj.getString("booking_terms");
            this.photo_t = obj.getString("photo_t");
            this.photo_s = obj.getString("photo_s");
            // The rating is read as text and parsed. getString also accepts a JSON number by
            // returning its text form.
            this.editor_rating = Float.parseFloat(obj.getString("editor_rating"));
            this.editor_review = obj.getString("editor_review");
            this.reviewer_rating = Float.parseFloat(obj.getString("reviewer_rating"));
            this.reviewer_total = obj.getInt("reviewer_total");
            this.currency_id = obj.getString("currency_id");
            this.price_normal = Float.parseFloat(obj.getString("price_normal"));
            this.price_published = Float.parseFloat(obj.getString("price_published"));
            this.discount_percent = Float.parseFloat(obj.getString("discount_percent"));
            this.fprice_normal = obj.getString("fprice_normal");
            this.fprice_published = obj.getString("fprice_published");
            this.fdiscount_percent = obj.getString("fdiscount_percent");
            this.tax_rate = Float.parseFloat(obj.getString("tax_rate"));
            this.service_fee_rate = Float.parseFloat(obj.getString("service_fee_rate"));
            this.likes_total = obj.getInt("likes_total");
            this.liked = obj.getBoolean("liked");
            this.accept_booking = obj.getInt("accept_booking");
            this.auto_confirmed = obj.getInt("auto_confirmed");
            this.booking_without_payment = obj.getInt("booking_without_payment");
            this.has_room = obj.getInt("has_room");
            this.booking_qty_min = obj.getInt("booking_qty_min");
            this.booking_qty_max = obj.getInt("booking_qty_max");
            this.allow_cnb = obj.getInt("allow_cnb");
            this.allow_infant = obj.getInt("allow_infant");
            this.max_night_ext = obj.getInt("max_night_ext");
            this.with_add_services = obj.getInt("with_add_services");
            this.group_id = obj.getString("group_id");
            this.total_similiar = obj.getInt("total_similiar");
            this.pref_currency_id = prefCurrencyID;
            // The rate parse has its own try, so a non-numeric rate only leaves rate at 0 and the
            // arrays below are still built. A missing rate key, by contrast, throws JSONException
            // and ends the constructor.
            try {
                this.rate = Float.valueOf(obj.getString("rate"));
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }

            // Items and related places are built after rate is parsed because each one receives
            // this.rate. Moving these loops above the rate parse would hand them 0.
            JSONArray jitems = obj.getJSONArray("items");
            this.items = new TravelPackageItemModel[jitems.length()];
            for (int i = 0; i < jitems.length(); i++) {
                JSONObject jitem = jitems.getJSONObject(i);
                TravelPackageItemModel item = new TravelPackageItemModel(jitem, prefCurrencyID, this.rate);
                this.items[i] = item;
            }

            // Galleries and reviews take only their JSON object and no currency or rate.
            JSONArray jgalleries = obj.getJSONArray("galleries");
            this.galleries = new GalleryModel[jgalleries.length()];
            for (int i = 0; i < jgalleries.length(); i++) {
                JSONObject jgallery = jgalleries.getJSONObject(i);
                GalleryModel gallery = new GalleryModel(jgallery);
                this.galleries[i] = gallery;
            }

            JSONArray jreviews = obj.getJSONArray("reviews");
            this.reviews = new ReviewModel[jreviews.length()];
            for (int i = 0; i < jreviews.length(); i++) {
                JSONObject jreview = jreviews.getJSONObject(i);
                ReviewModel review = new ReviewModel(jreview);
                this.reviews[i] = review;
            }

            JSONArray jRelPlaces = obj.getJSONArray("relplaces");
            this.relplaces = new PlaceShortModel[jRelPlaces.length()];
            for (int i=0; i < jRelPlaces.length(); i++) {
                JSONObject jPlace = jRelPlaces.getJSONObject(i);
                PlaceShortModel place = new PlaceShortModel(jPlace, prefCurrencyID, this.rate);
                this.relplaces[i] = place;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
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

    public String getCityID() {
        return this.city_id;
    }

    public String getCityName() {
        return this.city_name;
    }

    public String getStartDate() {
        return this.start_date;
    }

    public String getEndDate() {
        return this.end_date;
    }

    public String getDescription() {
        return this.description;
    }

    public String getTerms() {
        return this.terms;
    }

    public String getBookingTerms() {
        return this.booking_terms;
    }

    public String getItinerary() {
        return this.itinerary;
    }

    public float getEditorRating() {
        return this.editor_rating;
    }

    public String getEditorReview() {
        return this.editor_review;
    }

    public String getPhotoT() {
        return this.photo_t;
    }

    public String getPhotoS() {
        return this.photo_s;
    }

    /**
     * Uses the same condition as the price getters (preferred id set and rate above 0), so the
     * currency code shown always matches the amount returned beside it.
     */
    public String getCurrencyID() {
        if (this.pref_currency_id != null && this.rate > 0) {
            return this.pref_currency_id;
        } else {
            return this.currency_id;
        }
    }

    /**
     * Example: with price_normal 100, currency_id USD, pref IDR and rate 14000, this returns
     * 1400000. If pref were USD, 100 comes back unchanged whatever the rate. With rate 0 or a null
     * pref it is also 100.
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

    /**
     * Follows the same conversion rules as getPriceNormal, applied to price_published.
     */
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
     * The pattern groups thousands and keeps at most two decimals. In a locale that uses comma
     * grouping, IDR 1400000 becomes "IDR 1,400,000" and 12.5 stays "12.5".
     */
    public String getFPriceNormal() {
        DecimalFormat formatter = new DecimalFormat("###,###,###.##");
        return String.format("%s %s", getCurrencyID(), formatter.format(getPriceNormal()));
    }

    /**
     * Built from getPricePublished and getCurrencyID, so its text and the numeric getter always
     * agree on conversion.
     */
    public String getFPricePublished() {
        DecimalFormat formatter = new DecimalFormat("###,###,###.##");
        return String.format("%s %s", getCurrencyID(), formatter.format(getPricePublished()));
    }

    /**
     * The discount is never converted. The pattern has no fraction digits, so DecimalFormat rounds
     * half-even: 12.5 gives "12%" and 15 gives "15%".
     */
    public String getFDiscountPercent() {
        DecimalFormat formatter = new DecimalFormat("###,###,###");
        return String.format("%s%s", formatter.format(this.discount_percent), "%");
    }

    public float getTaxRate() {
        return this.tax_rate;
    }

    public float getServiceFeeRate() {
        return this.service_fee_rate;
    }

    public float getReviewerRating() {
        return this.reviewer_rating;
    }

    public void setReviewerRating(float reviewerrating) {
        this.reviewer_rating = reviewerrating;
    }

    public int getReviewerTotal() {
        return this.reviewer_total;
    }

    public void setReviewerTotal(int reviewerTotal) {
        this.reviewer_total = reviewerTotal;
    }

    public int getTotalLikes() {
        return this.likes_total;
    }

    public void setTotalLikes(int totallikes) {
        this.likes_total = totallikes;
    }

    public boolean getLiked() {
        return this.liked;
    }

    public void setLiked(boolean isliked) {
        this.liked = isliked;
    }

    public int getTotalSimiliar() {
        return this.total_similiar;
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

    public int getHasRoom() {
        return this.has_room;
    }

    public int getBookingQtyMin() {
        return this.booking_qty_min;
    }

    public int getBookingQtyMax() {
        return this.booking_qty_max;
    }

    public int getAllowCNB() {
        return this.allow_cnb;
    }

    public int getAllowInfant() {
        return this.allow_infant;
    }

    public int getMaxNightExt() {
        return this.max_night_ext;
    }

    public int getWithAddServices() {
        return this.with_add_services;
    }

    public String getMyReview() {
        return this.myreview;
    }

    public void setMyReview(String review) {
        this.myreview = review;
    }

    public TravelPackageItemModel[] getItems() { return this.items; }

    /**
     * Besides replacing the items, this overwrites the package's own pref_currency_id and rate, so
     * the package price getters switch to the new rate as well. The array is allocated before
     * parsing, so if one element throws, the later slots stay null.
     */
    public void setItems(JSONArray jitems, String prefCurrencyID, float xrate) {
        this.pref_currency_id = prefCurrencyID;
        this.rate = xrate;
        this.items = new TravelPackageItemModel[jitems.length()];
        try {
            for (int i = 0; i < jitems.length(); i++) {
                JSONObject jitem = jitems.getJSONObject(i);
                TravelPackageItemModel item = new TravelPackageItemModel(jitem, prefCurrencyID, this.rate);
                this.items[i] = item;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public TravelPackageAdditionalServiceModel[] getAdditionalServices() { return this.additionalservices; }

    /**
     * Like setItems, this changes the package's shared currency and rate. A failing element leaves
     * the remaining slots null.
     */
    public void setAdditionalServices(JSONArray jservices, String prefCurrencyID, float xrate) {
        this.pref_currency_id = prefCurrencyID;
        this.rate = xrate;
        this.additionalservices = new TravelPackageAdditionalServiceModel[jservices.length()];
        try {
            for (int i = 0; i < jservices.length(); i++) {
                JSONObject jservice = jservices.getJSONObject(i);
                TravelPackageAdditionalServiceModel service = new TravelPackageAdditionalServiceModel(jservice, prefCurrencyID, this.rate);
                this.additionalservices[i] = service;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public GalleryModel[] getGalleries() { return this.galleries; }

    public ReviewModel[] getReviews() { return  this.reviews; }

    public PlaceShortModel[] getRelatedPlaces() {
        return this.relplaces;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Only id, title, photos, currency_id, the three raw price values and two flags are restored.
     * pref_currency_id and rate are not carried, so getCurrencyID returns currency_id and prices
     * stay unconverted, and every array stays null. The array length must equal the ten entries
     * writeToParcel writes.
     */
    public TravelPackageModel(Parcel in) {
        String[] data = new String[10];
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
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes the raw, unconverted prices as text. The order must match the indices the Parcel
        // constructor reads back.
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
                String.valueOf(this.auto_confirmed)
        });
    }

    /**
     * Android looks up this public static field to rebuild instances from a Parcel.
     */
    public static final Parcelable.Creator<TravelPackageModel> CREATOR = new Parcelable.Creator<TravelPackageModel>() {
        public TravelPackageModel createFromParcel(Parcel in) {
            return new TravelPackageModel(in);
        }

        public TravelPackageModel[] newArray(int size) {
            return new TravelPackageModel[size];
        }
    };
}
