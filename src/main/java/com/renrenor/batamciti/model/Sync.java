/*
 * Holds three sync timestamps as strings, for areas, infos and places. The constructor stores "0"
 * for any null argument, while the setters store whatever they get, null included.
 */
package com.renrenor.batamciti.model;

public class Sync {
    String area_timestamp, info_timestamp, place_timestamp;

    public Sync(String area_timestamp, String info_timestamp, String place_timestamp) {
        // The defaults replace the parameters before assignment, so every field starts non-null.
        if (info_timestamp == null) info_timestamp = "0";
        if (place_timestamp == null) place_timestamp = "0";
        if (area_timestamp == null) area_timestamp = "0";

        this.area_timestamp = area_timestamp;
        this.info_timestamp = info_timestamp;
        this.place_timestamp = place_timestamp;
    }

    public String getAreaTimestamp() {
        return this.area_timestamp;
    }
    public void setAreaTimestamp(String timestamp) {
        this.area_timestamp = timestamp;
    }

    public String getInfoTimestamp() {
        return this.info_timestamp;
    }
    public void setInfoTimestamp(String timestamp) {
        this.info_timestamp = timestamp;
    }

    public String getPlaceTimestamp() {
        return this.place_timestamp;
    }
    public void setPlaceTimestamp(String timestamp) {
        this.place_timestamp = timestamp;
    }
}
