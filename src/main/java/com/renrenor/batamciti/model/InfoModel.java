/*
 * Builds the detail view of an info entry from JSON, turning its galleries and related places into
 * model arrays. The places are priced with the caller's currency id and the entry's rate. The
 * entry can be written to and restored from a Parcel, but only six scalar strings travel. The
 * category id, currency, rate and both arrays are not written, so a restored instance has them
 * null or zero.
 */
package com.renrenor.batamciti.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InfoModel implements Parcelable {
    long id;
    String info_type_id;
    String category_id;
    String name;
    String description;
    String photo_t;
    String photo_s;

    String pref_currency_id;
    float rate;

    PlaceShortModel[] relplaces;
    GalleryModel[] galleries;

    public InfoModel(JSONObject obj, String prefCurrencyID) {
        try {
            this.id = obj.getLong("id");
            // The JSON constructor never reads "category_id", so it stays null on this path.
            this.name = obj.getString("name");
            this.info_type_id = obj.getString("info_type_id");
            this.description = obj.getString("description");
            this.photo_t = obj.getString("photo_t");
            this.photo_s = obj.getString("photo_s");

            this.pref_currency_id = prefCurrencyID;
            // Read before the related places because each one is constructed with this rate;
            // non-numeric text is logged and leaves 0.0.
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

            // Related places come from the "relplaces" key; an empty JSON array yields an empty
            // array, not null.
            JSONArray jPlaces = obj.getJSONArray("relplaces");
            relplaces = new PlaceShortModel[jPlaces.length()];
            for(int i = 0; i < jPlaces.length(); i++) {
                JSONObject jPlace = jPlaces.getJSONObject(i);
                PlaceShortModel place = new PlaceShortModel(jPlace, prefCurrencyID, rate);
                relplaces[i] = place;
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * galleries starts empty, while relplaces stays null until setRelatedPlaces is called.
     */
    public InfoModel(int id, String info_type_id, String category_id, String name, String description, String photo_t, String photo_s){
        this.id = id;
        this.info_type_id = info_type_id;
        this.category_id = category_id;
        this.name   = name;
        this.description = description;
        this.photo_t = photo_t;
        this.photo_s = photo_s;
        this.galleries = new GalleryModel[0];
    }

    /**
     * Boxes the primitive id into a Long.
     */
    public Long getID(){ return id; }
    public String getName(){ return name; }
    public String getInfoTypeID(){ return info_type_id; }
    public String getCategoryID() { return this.category_id; }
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
    public PlaceShortModel[] getRelatedPlaces() { return relplaces; }
    public void setRelatedPlaces(PlaceShortModel[] places) { relplaces = places; }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The index order here (id, name, info type id, description, photo_t, photo_s) must match
        // the reads in the Parcel constructor.
        dest.writeStringArray(new String[] {
                String.format("%d", id),
                name,
                info_type_id,
                description,
                photo_t,
                photo_s});
    }

    public static final Parcelable.Creator<InfoModel> CREATOR = new Parcelable.Creator<InfoModel>() {
        public InfoModel createFromParcel(Parcel in) {
            return new InfoModel(in);
        }

        public InfoModel[] newArray(int size) {
            return new InfoModel[size];
        }
    };

    public InfoModel(Parcel in) {
        // Sized six to match the written array; readStringArray requires an equal length.
        String[] data = new String[6];

        in.readStringArray(data);
        this.id = Long.parseLong(data[0]);
        this.name = data[1];
        this.info_type_id = data[2];
        this.description = data[3];
        this.photo_t = data[4];
        this.photo_s = data[5];
    }
}
