/*
 * Represents one news item with its text, two photo references, posting time, an array of
 * galleries and an array of related places. It is built from a JSON object, from explicit values
 * or from a Parcel. The JSON constructor stores the caller's preferred currency and the item's
 * rate, and passes both to every PlaceShortModel it builds, so related places share that currency
 * context. Parcelling writes ten scalar strings and then the gallery and related place arrays, and
 * the Parcel constructor reads them in that order.
 */
package com.renrenor.batamciti.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NewsModel implements Parcelable{

    long id;
    String name;
    String info_type_id;
    String category_id;
    String description;
    String photo_t;
    String photo_s;
    String posted_time;
    String pref_currency_id;
    float rate;
    /**
     * These arrays stay null after the field constructor, and also after the JSON constructor if
     * it stops before reaching them.
     */
    PlaceShortModel[] relplaces;
    GalleryModel[] galleries;


    //For Parcelable
    public static final Parcelable.Creator<NewsModel> CREATOR = new Parcelable.Creator<NewsModel>() {
        public NewsModel createFromParcel(Parcel in) {
            return new NewsModel(in);
        }

        public NewsModel[] newArray(int size) {
            return new NewsModel[size];
        }
    };


    public NewsModel(JSONObject obj, String prefCurrencyID) {
        // Any JSONException, such as a missing key or a wrong type, is caught and printed. Fields
        // set before the failing key keep their values and later ones stay at their defaults, so
        // the constructor returns a partly filled object instead of throwing.
        try{
            this.id = obj.getLong("id");
            this.name = obj.getString("name");
            this.info_type_id = obj.getString("info_type_id");
            this.description = obj.getString("description");
            this.photo_t = obj.getString("photo_t");
            this.photo_s = obj.getString("photo_s");
            this.posted_time = obj.getString("posted_time");
            this.pref_currency_id = prefCurrencyID;
            // The rate arrives as a string. An empty or non-numeric value leaves the rate at 0, so
            // prices are not converted.
            try {
                this.rate = Float.valueOf(obj.getString("rate"));
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }

            int i;

            //set galleries
            JSONArray jgalleries = obj.getJSONArray("galleries");
            // The array is sized from the JSON array and filled index by index, so the galleries
            // keep the order the server sent.
            this.galleries =  new GalleryModel[jgalleries.length()];
            for(i =0; i < jgalleries.length(); i++) {
                JSONObject jgallery = jgalleries.getJSONObject(i);
                GalleryModel gallery = new GalleryModel(jgallery);
                this.galleries[i] = gallery;
            }

            //set related places
            JSONArray jPlaces = obj.getJSONArray("relplaces");
            // Related places are built after the rate is parsed because each PlaceShortModel
            // receives this.rate. If this block ran before the rate parse, every place would get
            // 0.
            this.relplaces = new PlaceShortModel[jPlaces.length()];
            for(i =0; i < jPlaces.length(); i++) {
                JSONObject jPlace = jPlaces.getJSONObject(i);
                PlaceShortModel place = new PlaceShortModel(jPlace, prefCurrencyID, this.rate);
                this.relplaces[i] = place;
            }
        } catch (JSONException e ) {
            e.printStackTrace();
        }
    }


    /**
     * Leaves rate, pref_currency_id, galleries and relplaces unset. The int id widens into the
     * long field.
     */
    public NewsModel(int id,
                     String info_type_id,
                     String category_id,
                     String name,
                     String description,
                     String photo_t,
                     String photo_s,
                     String posted_time) {
        this.id = id;
        this.info_type_id = info_type_id;
        this.category_id = category_id;
        this.name = name;
        this.description = description;
        this.photo_t = photo_t;
        this.photo_s = photo_s;
        this.posted_time = posted_time;
    }


    /**
     * Boxes the long id into a Long.
     */
    public Long getID() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getInfoTypeID() {
        return info_type_id;
    }

    public String getCategoryID() {
        return category_id;
    }

    public String getDescription() {
        return description;
    }

    public String getPhotoT() {
        return photo_t;
    }

    public String getPhotoS() {
        return photo_s;
    }

    public String getPostedTime() {
        return posted_time;
    }

    public GalleryModel[] getGalleries() { return galleries; }

    public PlaceShortModel[] getRelatedPlaces() { return relplaces; }

    /**
     * Replaces the array reference; the passed array is stored as given.
     */
    public void setRelatedPlaces(PlaceShortModel[] places) { this.relplaces = places; }


    //For Parcelable
    public NewsModel(Parcel in) {
        // Reads the ten strings written by writeToParcel, by position, then the galleries and the
        // related places. The id must be parseable decimal text.
        String[] data = new String[10];
        in.readStringArray(data);
        id = Long.parseLong(data[0]);
        name = data[1];
        info_type_id = data[2];
        description = data[3];
        photo_t = data[4];
        photo_s = data[5];
        posted_time = data[6];
        category_id = data[7];
        pref_currency_id = data[8];
        // Float.valueOf reads back the text that String.valueOf(rate) wrote, so 0.5 arrives as
        // "0.5" and becomes 0.5 again.
        rate = Float.valueOf(data[9]);
        // createTypedArray reads the length that writeTypedArray wrote, so galleries must be read
        // before related places, mirroring the write order.
        galleries = in.createTypedArray(GalleryModel.CREATOR);
        relplaces = in.createTypedArray(PlaceShortModel.CREATOR);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The rate is written with String.valueOf so that Float.valueOf can restore it. A rate left at
     * 0 after a failed parse travels as "0.0".
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order of the strings and arrays must match the reader's.
        dest.writeStringArray(new String[] {
                String.format("%d", id),
                name,
                info_type_id,
                description,
                photo_t,
                photo_s,
                posted_time,
                category_id,
                pref_currency_id,
                String.valueOf(rate)
        });
        // The two arrays follow the ten strings. Each writeTypedArray records the length first so
        // the reader's createTypedArray can rebuild the array, and flags are passed on to each
        // element.
        dest.writeTypedArray(galleries, flags);
        dest.writeTypedArray(relplaces, flags);
    }
}
