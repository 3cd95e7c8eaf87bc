/*
 * Builds the detail view of an area from JSON, converting each nested gallery entry and related
 * place as it goes, and flattens it into an Android Parcel so it can be passed between components.
 * The currency id given by the caller and the rate read from the JSON are handed to every related
 * place during parsing. Both are also kept so they survive the parcel round trip. writeToParcel
 * and the Parcel constructor must keep the same field order.
 */
package com.renrenor.batamciti.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AreaModel implements Parcelable {
    long id;
    String name;
    String description;
    String photo_t;
    String photo_s;

    String pref_currency_id;
    /**
     * Exchange rate parsed from the "rate" string; stays 0.0 when that string is not a number.
     */
    float rate;

    PlaceShortModel[] places;
    GalleryModel[] galleries;

    public AreaModel(JSONObject obj, String prefCurrencyID) {
        try {
            this.id = obj.getLong("id");
            this.name = obj.getString("name");
            this.description = obj.getString("description");
            this.photo_t = obj.getString("photo_t");
            this.photo_s = obj.getString("photo_s");

            this.pref_currency_id = prefCurrencyID;
            // Parsed before the places loop because each PlaceShortModel receives this rate; a
            // non-numeric value is only logged, leaving 0.0.
            try {
                this.rate = Float.valueOf(obj.getString("rate"));
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }

            JSONArray jgalleries = obj.getJSONArray("galleries");
            galleries = new GalleryModel[jgalleries.length()];
            for(int i = 0; i < jgalleries.length(); i++) {
                JSONObject jgallery = jgalleries.getJSONObject(i);
                GalleryModel gallery = new GalleryModel(jgallery);
                galleries[i] = gallery;
            }

            JSONArray jPlaces = obj.getJSONArray("places");
            places = new PlaceShortModel[jPlaces.length()];
            for(int i = 0; i < jPlaces.length(); i++) {
                JSONObject jPlace = jPlaces.getJSONObject(i);
                PlaceShortModel place = new PlaceShortModel(jPlace, prefCurrencyID, rate);
                places[i] = place;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Starts with empty gallery and place arrays instead of null; the currency id and rate are
     * left unset.
     */
    public AreaModel(int mid, String mNama, String mDeskripsi, String mFotot, String mFotos){
        this.id   = mid;
        this.name = mNama;
        this.description = mDeskripsi;
        this.photo_t = mFotot;
        this.photo_s = mFotos;
        this.galleries = new GalleryModel[0];
        this.places = new PlaceShortModel[0];
    }

    public Long getID(){
        return id;
    }
    public String getName(){
        return name;
    }
    public String getDescription(){
        return description;
    }
    public String getPhotoT(){
        return photo_t;
    }
    public String getPhotoS(){
        return photo_s;
    }
    public GalleryModel[] getGalleries(){ return galleries; }
    public PlaceShortModel[] getRelatedPlaces() { return places; }
    public void setRelatedPlaces(PlaceShortModel[] relplaces) { places = relplaces; }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Scalars go first as one seven-string array, with the id as decimal text and the rate via
        // String.valueOf, then the two typed arrays in this order.
        dest.writeStringArray(new String[] {
                String.format("%d", id),
                name,
                description,
                photo_t,
                photo_s,
                pref_currency_id,
                String.valueOf(rate)});
        dest.writeTypedArray(galleries, flags);
        dest.writeTypedArray(places, flags);
    }

    public static final Parcelable.Creator<AreaModel> CREATOR = new Parcelable.Creator<AreaModel>() {
        public AreaModel createFromParcel(Parcel in) {
            return new AreaModel(in);
        }

        public AreaModel[] newArray(int size) {
            return new AreaModel[size];
        }
    };

    public AreaModel(Parcel in) {
        // Must be sized seven: readStringArray requires exactly the length written by
        // writeToParcel.
        String[] data = new String[7];

        in.readStringArray(data);
        this.id = Long.parseLong(data[0]);
        this.name = data[1];
        this.description = data[2];
        this.photo_t = data[3];
        this.photo_s = data[4];
        this.pref_currency_id = data[5];
        this.rate = Float.valueOf(data[6]);
        this.galleries = in.createTypedArray(GalleryModel.CREATOR);
        this.places = in.createTypedArray(PlaceShortModel.CREATOR);
    }
}
