/*
 * Holds the full detail of a place, parsed from one JSON object into scalar contact, rating,
 * booking-rule and pricing fields plus arrays of nested models built from the object's child
 * arrays. Prices are stored in the place's own currency_id and converted on read: getCurrencyID,
 * getPriceNormal and getPricePublished switch to pref_currency_id and multiply by rate only when a
 * preferred id is set and rate is positive, and the formatted getters build on them. The JSON
 * constructor and setItems pass the same preferred id and rate into each item and short-place
 * model they create. Parcelling carries only five fields: id, name, accept_booking, total_item and
 * total_package.
 */
package com.renrenor.batamciti.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.text.DecimalFormat;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings({"WeakerAccess", "unused"})
public class PlaceModel implements Parcelable {
    long id;
    // Never read by the JSON constructor; only the field-by-field constructor sets it.
    String partner_id;
    String name;
    String category_parent_id;
    String category_id;
    String category_name;
    long city_area_id;
    String city_area_name;
    String address;
    String email;
    String phone_1;
    String phone_2;
    String phone_3;
    String website;
    String mobilesite;
    String website_label;
    String duration_label;
    String operation_hour;
    String item_label;
    String description;
    String terms;
    String get_here;
    // Coordinates stay as the strings the JSON held and remain null when the key is absent or JSON
    // null.
    String location_lat;
    String location_lon;
    String location_place_id;
    String location_place_name;
    String photo_t;
    String photo_s;
    // Stays 0 when star_rating is absent or JSON null.
    float star_rating;
    float editor_rating;
    String editor_review;
    float reviewer_rating;
    int reviewer_total;
    // Filled from the JSON key "distancekm", not "distance_km", and left at 0 when that key is
    // absent or null.
    float distance_km;
    int accept_booking;
    int auto_confirmed;
    int booking_without_payment;
    int likes_total;
    boolean liked;
    String booking_terms;
    String weekend_days;
    int is_open_date;
    int booking_checkout_date_required;
    int booking_checkin_time_required;
    int booking_adult_max;
    int booking_child_max;
    int booking_infant_max;
    int booking_adult_min;
    int booking_child_min;
    int booking_infant_min;
    int booking_with_pax;
    int booking_passport_country_required;
    String booking_label;
    String booking_checkin_date_label;
    String booking_checkout_date_label;
    String booking_checkin_time_label;
    String start_date;
    String end_date;
    // No constructor sets this; it is null until setMyReview is called.
    String myreview;
    int total_item;
    int total_package;
    int total_activity;
    String currency_id;
    float price_normal;
    float price_published;
    float discount_percent;
    // Multiplier from currency_id into pref_currency_id; 0, the default, switches conversion off
    // in the price getters.
    float rate;
    float tax_rate;
    float service_fee_rate;
    // Null for objects built by the field-by-field constructor, so their prices are never
    // converted.
    String pref_currency_id;
    FacilityModel[] facilities;
    GalleryModel[] galleries;
    ReviewModel[] reviews;
    PlaceItemShortModel[] items;
    PlaceShortModel[] categoryplaces;
    PlaceShortModel[] locationplaces;
    PlaceShortModel[] relplaces;
    // Only the first element is exposed, through getPlaceLocation.
    PlaceShortModel[] placelocation;
    PlaceShortModel[] siblingplaces;
    PlaceShortModel[] areaplaces;
    PlaceShortModel[] nearbyhotels;
    PlaceShortModel[] nearbyspas;
    PlaceShortModel[] nearbyfoods;
    PlaceShortModel[] nearbyplaces;
    PlaceShortModel[] nearbygateways;
    TransportCategoryModel[] transportcategories;
    // Filled only by setBlockedItemIDs; null until then.
    Long[] blockeditemids;

    // Reads keys in source order. Plain getString, getLong and getInt calls require their key,
    // while keys wrapped in isNull checks are optional. If a required key is missing or has the
    // wrong type, the JSONException is caught at the end, so fields parsed before that key keep
    // their values and the rest stay at defaults, including the nested arrays, which remain null.
    // pref_currency_id and rate are both set before any nested item or short place is built,
    // because each one receives them.
    public PlaceModel(JSONObject obj, String pref_currency_id) {
        try {
            id = obj.getLong("id");
            name = obj.getString("name");
            category_parent_id = obj.getString("category_parent_id");
            category_id = obj.getString("category_id");
            category_name = obj.getString("category_name");
            city_area_id = obj.getLong("city_area_id");
            city_area_name = obj.getString("city_area_name");
            address = obj.getString("address");
            email = obj.getString("email");
            phone_1 = obj.getString("phone_1");
            phone_2 = obj.getString("phone_2");
            phone_3 = obj.getString("phone_3");
            website = obj.getString("website");
            mobilesite = obj.getString("mobilesite");
            website_label = obj.getString("website_label");
            duration_label = obj.getString("duration_label");
            operation_hour = obj.getString("operation_hour");
            item_label = obj.getString("item_label");
            description = obj.getString("description");
            terms = obj.getString("terms");
            get_here = obj.getString("get_here");
            // location_place_name is read only when location_place_id is present, and then it is
            // required as well.
            if (!obj.isNull("location_place_id")) {
                location_place_id = obj.getString("location_place_id");
                location_place_name = obj.getString("location_place_name");
            }
            // isNull is true both for a missing key and for an explicit JSON null, so either case
            // leaves the default.
            if (!obj.isNull("star_rating")) {
                star_rating = Float.valueOf(obj.getString("star_rating"));
            }
            // Numeric values are read as strings and parsed. A NumberFormatException from a
            // non-numeric string is not a JSONException, so it leaves the constructor instead of
            // being caught below.
            editor_rating = Float.parseFloat(obj.getString("editor_rating"));
            editor_review = obj.getString("editor_review");
            reviewer_rating = Float.parseFloat(obj.getString("reviewer_rating"));
            reviewer_total = obj.getInt("reviewer_total");
            if (!obj.isNull("distancekm")) {
                distance_km = Float.parseFloat(obj.getString("distancekm"));
            }
            if (!obj.isNull("location_lat")) {
                location_lat = obj.getString("location_lat");
            }
            if (!obj.isNull("location_lon")) {
                location_lon = obj.getString("location_lon");
            }
            if (!obj.isNull("photo_t")) {
                photo_t = obj.getString("photo_t");
            }
            if (!obj.isNull("photo_s")) {
                photo_s = obj.getString("photo_s");
            }
            // These booking flags and limits are required; getInt also accepts numeric strings
            // such as "1".
            accept_booking = obj.getInt("accept_booking");
            auto_confirmed = obj.getInt("auto_confirmed");
            booking_without_payment = obj.getInt("booking_without_payment");
            if (!obj.isNull("likes_total")) {
                likes_total = obj.getInt("likes_total");
            }
            // liked stays false when the key is missing or null.
            if (!obj.isNull("liked")) {
                liked = obj.getBoolean("liked");
            }
            booking_terms = obj.getString("booking_terms");
            weekend_days = obj.getString("weekend_days");
            is_open_date = obj.getInt("is_open_date");
            booking_checkout_date_required = obj.getInt("booking_checkout_date_required");
            booking_checkin_time_required = obj.getInt("booking_checkin_time_required");
            booking_adult_max = obj.getInt("booking_adult_max");
            booking_child_max = obj.getInt("booking_child_max");
            booking_infant_max = obj.getInt("booking_infant_max");
            booking_adult_min = obj.getInt("booking_adult_min");
            booking_child_min = obj.getInt("booking_child_min");
            booking_infant_min = obj.getInt("booking_infant_min");
            booking_with_pax = obj.getInt("booking_with_pax");
            booking_passport_country_required = obj.getInt("booking_passport_country_required");
            booking_label = obj.getString("booking_label");
            booking_checkin_date_label = obj.getString("booking_checkin_date_label");
            booking_checkout_date_label = obj.getString("booking_checkout_date_label");
            booking_checkin_time_label = obj.getString("booking_checkin_time_label");
            if (!obj.isNull("start_date")) {
                start_date = obj.getString("start_date");
            }
            if (!obj.isNull("end_date")) {
                end_date = obj.getString("end_date");
            }
            total_item = obj.getInt("total_item");
            total_package = obj.getInt("total_package");
            total_activity = obj.getInt("total_activity");
            currency_id = obj.getString("currency_id");
            price_normal = Float.parseFloat(obj.getString("price_normal"));
            price_published = Float.parseFloat(obj.getString("price_published"));
            discount_percent = Float.parseFloat(obj.getString("discount_percent"));
            tax_rate = Float.parseFloat(obj.getString("tax_rate"));
            service_fee_rate = Float.parseFloat(obj.getString("service_fee_rate"));
            // Stored before rate is parsed so that both are in place when the nested models are
            // built below.
            this.pref_currency_id = pref_currency_id;
            // A non-numeric rate is caught here alone and leaves rate at 0. Parsing continues, but
            // every converted price then falls back to the place's own currency.
            try {
                rate = Float.valueOf(obj.getString("rate"));
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
            // Each child array is required. An empty array gives a zero-length model array, not
            // null.
            JSONArray jfacilities = obj.getJSONArray("facilities");
            facilities = new FacilityModel[jfacilities.length()];
            for (int i = 0; i < jfacilities.length(); i++) {
                JSONObject jfacility = jfacilities.getJSONObject(i);
                FacilityModel facility = new FacilityModel(jfacility);
                facilities[i] = facility;
            }
            JSONArray jgalleries = obj.getJSONArray("galleries");
            galleries = new GalleryModel[jgalleries.length()];
            for (int i = 0; i < jgalleries.length(); i++) {
                JSONObject jgallery = jgalleries.getJSONObject(i);
                GalleryModel gallery = new GalleryModel(jgallery);
                galleries[i] = gallery;
            }
            JSONArray jreviews = obj.getJSONArray("reviews");
            reviews = new ReviewModel[jreviews.length()];
            for (int i = 0; i < jreviews.length(); i++) {
                JSONObject jreview = jreviews.getJSONObject(i);
                ReviewModel review = new ReviewModel(jreview);
                reviews[i] = review;
            }
            // Items and short places receive the preferred currency and rate, so their prices
            // convert the same way as this place's. Facilities, galleries, reviews and transport
            // categories take only their JSON object.
            JSONArray jitems = obj.getJSONArray("items");
            items = new PlaceItemShortModel[jitems.length()];
            for (int i = 0; i < jitems.length(); i++) {
                JSONObject jitem = jitems.getJSONObject(i);
                PlaceItemShortModel item = new PlaceItemShortModel(jitem, pref_currency_id, rate);
                items[i] = item;
            }
            JSONArray jCategoryPlaces = obj.getJSONArray("categoryplaces");
            categoryplaces = new PlaceShortModel[jCategoryPlaces.length()];
            for (int i = 0; i < jCategoryPlaces.length(); i++) {
                JSONObject jCategoryPlace = jCategoryPlaces.getJSONObject(i);
                PlaceShortModel categoryPlace = new PlaceShortModel(jCategoryPlace, pref_currency_id, rate);
                categoryplaces[i] = categoryPlace;
            }
            JSONArray jLocationPlaces = obj.getJSONArray("locationplaces");
            locationplaces = new PlaceShortModel[jLocationPlaces.length()];
            for (int i = 0; i < jLocationPlaces.length(); i++) {
                JSONObject jPlace = jLocationPlaces.getJSONObject(i);
                PlaceShortModel place = new PlaceShortModel(jPlace, pref_currency_id, rate);
                locationplaces[i] = place;
            }
            JSONArray jRelPlaces = obj.getJSONArray("relplaces");
            relplaces = new PlaceShortModel[jRelPlaces.length()];
            for (int i = 0; i < jRelPlaces.length(); i++) {
                JSONObject jPlace = jRelPlaces.getJSONObject(i);
                PlaceShortModel place = new PlaceShortModel(jPlace, pref_currency_id, rate);
                relplaces[i] = place;
            }
            JSONArray jPlaceLocations = obj.getJSONArray("placelocation");
            placelocation = new PlaceShortModel[jPlaceLocations.length()];
            for (int i = 0; i < jPlaceLocations.length(); i++) {
                JSONObject jPlace = jPlaceLocations.getJSONObject(i);
                PlaceShortModel place = new PlaceShortModel(jPlace, pref_currency_id, rate);
                placelocation[i] = place;
            }
            JSONArray jSiblingPlaces = obj.getJSONArray("siblingplaces");
            siblingplaces = new PlaceShortModel[jSiblingPlaces.length()];
            for (int i = 0; i < jSiblingPlaces.length(); i++) {
                JSONObject jPlace = jSiblingPlaces.getJSONObject(i);
                PlaceShortModel place = new PlaceShortModel(jPlace, pref_currency_id, rate);
                siblingplaces[i] = place;
            }
            JSONArray jAreaPlaces = obj.getJSONArray("areaplaces");
            areaplaces = new PlaceShortModel[jAreaPlaces.length()];
            for (int i = 0; i < jAreaPlaces.length(); i++) {
                JSONObject jPlace = jAreaPlaces.getJSONObject(i);
                PlaceShortModel place = new PlaceShortModel(jPlace, pref_currency_id, rate);
                areaplaces[i] = place;
            }
            JSONArray jNearbyHotels = obj.getJSONArray("nearbyhotels");
            nearbyhotels = new PlaceShortModel[jNearbyHotels.length()];
            for (int i = 0; i < jNearbyHotels.length(); i++) {
                JSONObject jPlace = jNearbyHotels.getJSONObject(i);
                PlaceShortModel place = new PlaceShortModel(jPlace, pref_currency_id, rate);
                nearbyhotels[i] = place;
            }
            JSONArray jNearbySpas = obj.getJSONArray("nearbyspas");
            nearbyspas = new PlaceShortModel[jNearbySpas.length()];
            for (int i = 0; i < jNearbySpas.length(); i++) {
                JSONObject jPlace = jNearbySpas.getJSONObject(i);
                PlaceShortModel place = new PlaceShortModel(jPlace, pref_currency_id, rate);
                nearbyspas[i] = place;
            }
            JSONArray jNearbyFoods = obj.getJSONArray("nearbyfoods");
            nearbyfoods = new PlaceShortModel[jNearbyFoods.length()];
            for (int i = 0; i < jNearbyFoods.length(); i++) {
                JSONObject jPlace = jNearbyFoods.getJSONObject(i);
                PlaceShortModel place = new PlaceShortModel(jPlace, pref_currency_id, rate);
                nearbyfoods[i] = place;
            }
            JSONArray jNearbyPlaces = obj.getJSONArray("nearbyplaces");
            nearbyplaces = new PlaceShortModel[jNearbyPlaces.length()];
            for (int i = 0; i < jNearbyPlaces.length(); i++) {
                JSONObject jPlace = jNearbyPlaces.getJSONObject(i);
                PlaceShortModel place = new PlaceShortModel(jPlace, pref_currency_id, rate);
                nearbyplaces[i] = place;
            }
            JSONArray jNearbyGateways = obj.getJSONArray("nearbygateways");
            nearbygateways = new PlaceShortModel[jNearbyGateways.length()];
            for (int i = 0; i < jNearbyGateways.length(); i++) {
                JSONObject jPlace = jNearbyGateways.getJSONObject(i);
                PlaceShortModel place = new PlaceShortModel(jPlace, pref_currency_id, rate);
                nearbygateways[i] = place;
            }
            // transportcategories is the last array parsed; a failure in any earlier array leaves
            // it null.
            JSONArray jTransportCategories = obj.getJSONArray("transportcategories");
            transportcategories = new TransportCategoryModel[jTransportCategories.length()];
            for (int i = 0; i < jTransportCategories.length(); i++) {
                JSONObject jCategory = jTransportCategories.getJSONObject(i);
                TransportCategoryModel category = new TransportCategoryModel(jCategory);
                transportcategories[i] = category;
            }

        } catch (JSONException e) {

            // The exception is only printed, so callers receive a partly filled object and must
            // tolerate null arrays and default values.
            e.printStackTrace();

        }
    }

    // Builds a place from separate values without any JSON. Fields it does not take (reviewer
    // figures, booking rules, nested arrays, rate, pref_currency_id) keep their defaults, so price
    // getters return the raw prices in currency_id and the array getters return null.
    public PlaceModel(int id, String partner_id, String category_parent_id, String location_place_id, String name, String description, String category_id, String category_name, String city_area_id, String city_area_name, float star_rating, float editor_rating, String editor_review, String location_lat, String location_lon,
                      String address, String phone_1, String phone_2, String phone_3, String email, String website, String mobilesite, String label_website, String label_duration,
                      String photo_t, String photo_s, int accept_booking, String currency_id, float price_normal, float price_published, float discount_percent) {

        this.id = id;
        this.partner_id = partner_id;
        this.category_parent_id = category_parent_id;
        this.location_place_id = location_place_id;
        this.name = name;
        this.description = description;
        this.category_id = category_id;
        this.category_name = category_name;
        // city_area_id arrives as a string and is parsed here; a non-numeric or null string throws
        // NumberFormatException out of the constructor.
        this.city_area_id = Long.valueOf(city_area_id);
        this.city_area_name = city_area_name;
        this.star_rating = star_rating;
        this.editor_rating = editor_rating;
        this.editor_review = editor_review;
        this.location_lat = location_lat;
        this.location_lon = location_lon;
        this.address = address;
        this.phone_1 = phone_1;
        this.phone_2 = phone_2;
        this.phone_3 = phone_3;
        this.email = email;
        this.website = website;
        this.mobilesite = mobilesite;
        this.website_label = label_website;
        this.duration_label = label_duration;
        this.photo_t = photo_t;
        this.photo_s = photo_s;
        this.accept_booking = accept_booking;
        this.currency_id = currency_id;
        this.price_normal = price_normal;
        this.price_published = price_published;
        this.discount_percent = discount_percent;

    }

    public long getID() {
        return this.id;
    }

    public String getPartnerID() {
        return this.partner_id;
    }

    public String getName() {
        return this.name;
    }

    public String getCategoryParentID() {
        return this.category_parent_id;
    }

    public String getCategoryID() {
        return this.category_id;
    }

    public String getCategoryName() {
        return this.category_name;
    }

    public long getCityAreaID() {
        return this.city_area_id;
    }

    public String getCityAreaName() {
        return this.city_area_name;
    }

    public String getPhone1() {
        return this.phone_1;
    }

    public String getPhone2() {
        return this.phone_2;
    }

    public String getPhone3() {
        return this.phone_3;
    }

    public String getEmail() {
        return this.email;
    }

    public String getWebsite() {
        return this.website;
    }

    public String getMobilesite() {
        return this.mobilesite;
    }

    public String getWebsiteLabel() {
        return this.website_label;
    }

    public String getDurationLabel() {
        return this.duration_label;
    }

    public String getAddress() {
        return this.address;
    }

    public String getItemLabel() {
        return this.item_label;
    }

    public String getDescription() {
        return this.description;
    }

    public String getTerms() {
        return this.terms;
    }

    public String getHere() {
        return this.get_here;
    }

    public String getLocationPlaceID() {
        return this.location_place_id;
    }

    public String getLocationPlaceName() {
        return this.location_place_name;
    }

    public float getStarRating() {
        return this.star_rating;
    }

    public float getEditorRating() {
        return this.editor_rating;
    }

    public String getEditorReview() {
        return this.editor_review;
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

    public float getDistanceKM() {
        return this.distance_km;
    }

    // Takes an int, so a caller cannot store a fractional distance through this setter, though the
    // field is a float.
    public void setDistanceKM(int distanceKM) {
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
        return accept_booking;
    }

    public int getAutoConfirmed() {
        return auto_confirmed;
    }

    public int getBookingWithoutPayment() {
        return booking_without_payment;
    }

    public String getBookingTerms() {
        return booking_terms;
    }

    public String getWeekendDays() {
        return weekend_days;
    }

    public int getIsOpenDate() {
        return is_open_date;
    }

    public int getBookingCheckoutDateRequired() {
        return booking_checkout_date_required;
    }

    public int getBookingCheckinTimeRequired() {
        return booking_checkin_time_required;
    }

    public int getBookingAdultMax() {
        return booking_adult_max;
    }

    public int getBookingChildMax() {
        return booking_child_max;
    }

    public int getBookingInfantMax() {
        return booking_infant_max;
    }

    public int getBookingAdultMin() {
        return booking_adult_min;
    }

    public int getBookingChildMin() {
        return booking_child_min;
    }

    public int getBookingInfantMin() {
        return booking_infant_min;
    }

    public int getBookingWithPax() {
        return booking_with_pax;
    }

    public String getBookingLabel() {
        return booking_label;
    }

    public String getBookingCheckinDateLabel() {
        return booking_checkin_date_label;
    }

    public String getBookingCheckoutDateLabel() {
        return booking_checkout_date_label;
    }

    public String getBookingCheckinTimeLabel() {
        return booking_checkin_time_label;
    }

    public int getBookingPassportCountryRequired() {
        return booking_passport_country_required;
    }

    public String getStartDate() {
        return start_date;
    }

    public String getEndDate() {
        return end_date;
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

    public String getMyReview() {
        return this.myreview;
    }

    public void setMyReview(String review) {
        this.myreview = review;
    }

    public int getTotalItem() {
        return this.total_item;
    }

    public int getTotalPackage() {
        return this.total_package;
    }

    public int getTotalActivity() {
        return this.total_activity;
    }

    // Returns the preferred id only when conversion is active (non-null preferred id and positive
    // rate), matching the condition the price getters use, so the code and the amount always
    // describe the same currency.
    public String getCurrencyID() {
        return this.pref_currency_id != null && this.rate > 0f ? this.pref_currency_id : this.currency_id;
    }

    // With conversion active, an identical currency is left unscaled; otherwise the price is
    // multiplied. Example: currency_id "C", pref_currency_id "P", rate 0.5 and price_normal 200
    // give 100, while rate 0 gives 200 with getCurrencyID returning "C".
    public float getPriceNormal() {
        return this.pref_currency_id != null && this.rate > 0f ? (this.pref_currency_id.equals(this.currency_id) ? this.price_normal : this.price_normal * this.rate) : this.price_normal;
    }

    // Same rule as getPriceNormal, applied to price_published.
    public float getPricePublished() {
        return this.pref_currency_id != null && this.rate > 0f ? (this.pref_currency_id.equals(this.currency_id) ? this.price_published : this.price_published * this.rate) : this.price_published;
    }

    public float getDiscountPercent() {
        return this.discount_percent;
    }

    // The pattern groups digits and keeps at most two fraction digits, dropping trailing zeros.
    // For example, 1234567.5 in currency "C" becomes "C 1,234,567.5" under a locale with comma
    // grouping and a dot decimal separator, because DecimalFormat takes its symbols from the
    // default locale.
    public String getFPriceNormal() {
        DecimalFormat formatter = new DecimalFormat("###,###,###.##");
        return String.format("%s %s", this.getCurrencyID(), formatter.format(getPriceNormal()));
    }

    // Same formatting as getFPriceNormal, applied to the converted published price.
    public String getFPricePublished() {
        DecimalFormat formatter = new DecimalFormat("###,###,###.##");
        return String.format("%s %s", this.getCurrencyID(), formatter.format(getPricePublished()));
    }

    public float getTaxRate() {
        return tax_rate;
    }

    public float getServiceFeeRate() {
        return service_fee_rate;
    }

    // Shows no fraction digits and rounds half-even, DecimalFormat's default: 12.5 becomes "12%"
    // and 13.5 becomes "14%". The discount is never converted by rate.
    public String getFDiscountPercent() {
        DecimalFormat formatter = new DecimalFormat("###,###,###");
        return String.format("%s%s", formatter.format(this.discount_percent), "%");
    }

    public FacilityModel[] getFacilities() {
        return this.facilities;
    }

    public GalleryModel[] getGalleries() {
        return this.galleries;
    }

    public ReviewModel[] getReviews() {
        return this.reviews;
    }

    public PlaceItemShortModel[] getItems() {
        return this.items;
    }

    // Replaces the items and also overwrites this place's pref_currency_id and rate, which changes
    // what the price getters return afterwards. jitems must not be null, because its length is
    // read outside the try.
    public void setItems(JSONArray jitems, String pref_currency_id, float rate) {
        this.pref_currency_id = pref_currency_id;
        this.rate = rate;
        // The array is allocated before parsing. If an element fails, the JSONException is caught
        // and slots from that index onward stay null.
        this.items = new PlaceItemShortModel[jitems.length()];
        try {
            for (int i = 0; i < jitems.length(); i++) {
                JSONObject jitem = jitems.getJSONObject(i);
                PlaceItemShortModel item = new PlaceItemShortModel(jitem, pref_currency_id, rate);
                this.items[i] = item;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public PlaceShortModel[] getCategoryPlaces() {
        return this.categoryplaces;
    }

    public void setCategoryPlaces(PlaceShortModel[] places) {
        this.categoryplaces = places;
    }

    public PlaceShortModel[] getLocationPlaces() {
        return this.locationplaces;
    }

    public void setLocationPlaces(PlaceShortModel[] places) {
        this.locationplaces = places;
    }

    public PlaceShortModel[] getRelatedPlaces() {
        return this.relplaces;
    }

    public void setPlaceLocation(PlaceShortModel[] places) {
        this.placelocation = places;
    }

    // Returns the first entry, or null when the array is null or empty.
    public PlaceShortModel getPlaceLocation() {
        return this.placelocation != null && this.placelocation.length > 0 ? this.placelocation[0] : null;
    }

    public PlaceShortModel[] getSiblingPlaces() {
        return this.siblingplaces;
    }

    public void setSiblingPlaces(PlaceShortModel[] places) {
        this.siblingplaces = places;
    }

    public PlaceShortModel[] getAreaPlaces() {
        return this.areaplaces;
    }

    public void setAreaPlaces(PlaceShortModel[] places) {
        this.areaplaces = places;
    }

    public PlaceShortModel[] getNearbyHotels() {
        return this.nearbyhotels;
    }

    public void setNearbyHotels(PlaceShortModel[] places) {
        this.nearbyhotels = places;
    }

    public PlaceShortModel[] getNearbySpas() {
        return this.nearbyspas;
    }

    public void setNearbySpas(PlaceShortModel[] places) {
        this.nearbyspas = places;
    }

    public PlaceShortModel[] getNearbyFoods() {
        return this.nearbyfoods;
    }

    public void setNearbyFoods(PlaceShortModel[] places) {
        this.nearbyfoods = places;
    }

    public PlaceShortModel[] getNearbyPlaces() {
        return this.nearbyplaces;
    }

    public void setNearbyPlaces(PlaceShortModel[] places) {
        this.nearbyplaces = places;
    }

    public PlaceShortModel[] getNearbyGateways() {
        return this.nearbygateways;
    }

    public void setNearbyGateways(PlaceShortModel[] places) {
        this.nearbygateways = places;
    }

    public TransportCategoryModel[] getTransportCategories() {
        return this.transportcategories;
    }

    public void setTransportCategories(TransportCategoryModel[] transportCategories) {
        this.transportcategories = transportCategories;
    }

    public Long[] getBlockedItemIDs() {
        return this.blockeditemids;
    }

    // Each element must be an object carrying place_item_id. A null argument keeps the previous
    // array unchanged, and a failing element leaves its slot and later slots null.
    public void setBlockedItemIDs(JSONArray jBlockedItemIDs) {
        try {
            if (jBlockedItemIDs != null) {
                this.blockeditemids = new Long[jBlockedItemIDs.length()];
                for (int i = 0; i < jBlockedItemIDs.length(); i++) {
                    JSONObject jblockeditem = jBlockedItemIDs.getJSONObject(i);
                    blockeditemids[i] = jblockeditem.getLong("place_item_id");
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    // Restores only the five values writeToParcel writes, in the same order; every other field
    // keeps its default after unparcelling. readStringArray needs the array length to match what
    // was written, so this size of 5 and the writer's element count must change together.
    public PlaceModel(Parcel in) {
        String[] data = new String[5];
        in.readStringArray(data);
        this.id = Long.parseLong(data[0]);
        this.name = data[1];
        this.accept_booking = Integer.parseInt(data[2]);
        this.total_item = Integer.parseInt(data[3]);
        this.total_package = Integer.parseInt(data[4]);
    }

    // Android looks up this static field by the name CREATOR to rebuild instances from a Parcel.
    public static final Parcelable.Creator<PlaceModel> CREATOR = new Parcelable.Creator<PlaceModel>() {
        @Override
        public PlaceModel createFromParcel(Parcel in) {
            return new PlaceModel(in);
        }

        @Override
        public PlaceModel[] newArray(int size) {
            return new PlaceModel[size];
        }

    };

    // Returns 0 because nothing written to the parcel is a file descriptor.
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Numbers are written as decimal strings and parsed back by the Parcel constructor. A null
        // name is written as a null entry and comes back null.
        dest.writeStringArray(new String[]{
                String.format("%d", this.id),
                this.name,
                String.format("%d", this.accept_booking),
                String.format("%d", this.total_item),
                String.format("%d", this.total_package)
        });
    }
}
