/*
 * Represents a place listing as plain fields, filled from a JSON object or from a long argument
 * list, and read back through getters. The JSON constructor parses ids, ratings and prices from
 * text into int and float. It leaves nullable keys null when absent and rethrows JSON errors to
 * the caller. The argument constructor assigns the matching fields directly with no checks. The
 * no-argument constructor leaves every field at 0 or null.
 */
package com.renrenor.batamciti.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The class has no setters, so after construction its fields change only through the
 * package-private field access that Java allows within the package.
 */
public class Place {
    int id;
    int partner_id;
    String location_place_id;
    String name;
    String description;
    String category_id;
    String category_name;
    String parent_category_id;
    String city_area_id;
    String city_area_name;
    /**
     * Ratings and prices are primitive floats, so a value that was never set reads as 0.0 and
     * cannot be told apart from a real zero.
     */
    float star_rating;
    float editor_rating;
    String editor_review;
    String location_lat;
    String location_lon;
    String address;
    String phone_1;
    String phone_2;
    String phone_3;
    String email;
    String website;
    String mobilesite;
    String website_label;
    String photo_t;
    String photo_s;
    /**
     * accept_booking and is_featured are kept as the integers sent, not turned into booleans.
     */
    int accept_booking;
    String currency_id;
    float price_normal;
    float price_published;
    float discount_percent;
    int is_featured;
    String status;

    /**
     * Leaves every numeric field at 0 and every string at null, so the getters return those
     * defaults until the fields are assigned.
     */
    public Place(){

    }

    /**
     * The ids arrive as strings and go through Integer.valueOf. A non-numeric or out-of-int-range
     * id throws NumberFormatException, which escapes the JSONException handler below. A missing
     * or mistyped required key throws JSONException, which is logged and passed on to the caller,
     * so no half-filled place is returned.
     */
    public Place(JSONObject obj) throws JSONException {
        try {
            this.id = Integer.valueOf(obj.getString("id"));
            this.partner_id = Integer.valueOf(obj.getString("partner_id"));
            if (!obj.isNull("location_place_id")) {
                this.location_place_id = obj.getString("location_place_id");
            }
            this.name = obj.getString("name");
            if (!obj.isNull("description")) {
                this.description = obj.getString("description");
            }
            this.category_id = obj.getString("category_id");
            this.category_name = obj.getString("category_name");
            this.parent_category_id = obj.getString("parent_category_id");
            this.city_area_id = obj.getString("city_area_id");
            this.city_area_name = obj.getString("city_area_name");
            // star_rating is optional and stays 0.0 when null or absent. editor_rating below is
            // required, and non-numeric text there throws NumberFormatException.
            if (!obj.isNull("star_rating")) {
                this.star_rating = Float.valueOf(obj.getString("star_rating"));
            }
            this.editor_rating = Float.valueOf(obj.getString("editor_rating"));
            this.editor_review = obj.getString("editor_review");
            // Latitude and longitude stay as strings and are not parsed here, so callers that need
            // numbers must convert them and handle null.
            if (!obj.isNull("location_lat")) {
                this.location_lat = obj.getString("location_lat");
            }
            if (!obj.isNull("location_lon")) {
                this.location_lon = obj.getString("location_lon");
            }
            if (!obj.isNull("address")) {
                this.address = obj.getString("address");
            }
            if (!obj.isNull("phone_1")) {
                this.phone_1 = obj.getString("phone_1");
            }
            if (!obj.isNull("phone_2")) {
                this.phone_2 = obj.getString("phone_2");
            }
            if (!obj.isNull("phone_3")) {
                this.phone_3 = obj.getString("phone_3");
            }
            if (!obj.isNull("email")) {
                this.email = obj.getString("email");
            }
            if (!obj.isNull("website")) {
                this.website = obj.getString("website");
            }
            if (!obj.isNull("mobilesite")) {
                this.mobilesite = obj.getString("mobilesite");
            }
            if (!obj.isNull("website_label")) {
                this.website_label = obj.getString("website_label");
            }
            if (!obj.isNull("photo_t")) {
                this.photo_t = obj.getString("photo_t");
            }
            if (!obj.isNull("photo_s")) {
                this.photo_s = obj.getString("photo_s");
            }
            // getInt throws JSONException when the key is missing. That exception reaches the
            // catch below and is rethrown.
            this.accept_booking = obj.getInt("accept_booking");
            this.is_featured = obj.getInt("is_featured");
            this.status = obj.getString("status");

            // Currency and prices are read last. discount_percent is stored as given and is not
            // checked against price_normal or price_published.
            this.currency_id = obj.getString("currency_id");
            // Parsed like the other amounts: "250000" becomes 250000.0f, and values above about
            // seven significant digits are rounded to the nearest float.
            this.price_normal = Float.valueOf(obj.getString("price_normal"));
            this.price_published = Float.valueOf(obj.getString("price_published"));
            this.discount_percent = Float.valueOf(obj.getString("discount_percent"));
        } catch (JSONException e) {
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * Values are stored without validation, so a caller can set, for example, a negative price or
     * a null name, and the getters return it unchanged.
     */
    public Place(int id, int partner_id, String location_place_id, String name, String description,
                 String category_id, String category_name, String parent_category_id, String city_area_id,
                 String city_area_name, float star_rating, float editor_rating, String editor_review,
                 String location_lat, String location_lon, String address, String phone_1, String phone_2, String phone_3,
                 String email, String website, String mobilesite, String website_label, String duration_label, String photo_t, String photo_s, int accept_booking,
                 String currency_id, float price_normal, float price_published, float discount_percent, int is_featured, String status) {
        this.id = id;
        this.partner_id = partner_id;
        this.location_place_id = location_place_id;
        this.name = name;
        this.description = description;
        this.category_id = category_id;
        this.category_name = category_name;
        this.parent_category_id = parent_category_id;
        this.city_area_id = city_area_id;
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
        this.website_label = website_label;
        this.photo_t = photo_t;
        this.photo_s = photo_s;
        this.accept_booking = accept_booking;
        this.currency_id = currency_id;
        this.price_normal = price_normal;
        this.price_published = price_published;
        this.discount_percent = discount_percent;
        this.is_featured = is_featured;
        this.status = status;
    }

    public int getID() {
        return id;
    }

    public int getPartnerID() {
        return partner_id;
    }

    public String getLocationPlaceID() {
        return location_place_id;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public String getCategoryID() {
        return category_id;
    }

    public String getCategoryName() {
        return category_name;
    }

    public String getParentCategoryID() {
        return parent_category_id;
    }

    public String getCityAreaID() {
        return city_area_id;
    }

    public String getCityAreaName() {
        return city_area_name;
    }

    /**
     * Returns 0.0 when the JSON had no star_rating, as well as for a real zero rating.
     */
    public float getStarRating() {
        return star_rating;
    }

    public float getEditorRating() {
        return editor_rating;
    }

    public String getEditorReview() {
        return editor_review;
    }

    /**
     * Returns the raw coordinate text, or null when the JSON value was absent or null.
     */
    public String getLocationLat() {
        return location_lat;
    }

    public String getLocationLon() {
        return location_lon;
    }

    public String getPhotoT() {
        return photo_t;
    }

    public String getPhotoS() {
        return photo_s;
    }

    public String getAddress() {
        return address;
    }

    public String getPhone1() {
        return phone_1;
    }

    public String getPhone2() {
        return phone_2;
    }

    public String getPhone3() {
        return phone_3;
    }

    public String getEmail() {
        return email;
    }

    public String getWebsite() {
        return website;
    }

    public String getMobilesite() {
        return mobilesite;
    }

    public String getWebsiteLabel() {
        return website_label;
    }

    public int getAcceptBooking() {
        return accept_booking;
    }

    public int getIsFeatured() {
        return is_featured;
    }

    public String getStatus() {
        return status;
    }

    public String getCurrencyID() {
        return currency_id;
    }

    /**
     * The three price getters return the parsed floats; no relation between normal price,
     * published price and discount is enforced.
     */
    public float getPriceNormal() {
        return price_normal;
    }

    public float getPricePublished() {
        return price_published;
    }

    public float getDiscountPercent() {
        return discount_percent;
    }
}
