/*
 * Holds a place booking form as the buyer enters it: dates, guest counts by age group, buyer
 * contact and passport country, a special request, and lists of item and pax models filled through
 * AddItem and AddPax. It travels between Android components as a Parcelable. writeToParcel packs
 * the scalar fields into one twelve-string array and then writes the two typed lists, and the
 * Parcel constructor unpacks them in the same order, so both sides must change together.
 * getDuration derives the stay length from the two formatted dates through Helper.
 */
package com.renrenor.batamciti.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.renrenor.batamciti.utility.Helper;

import java.util.ArrayList;
import java.util.Date;

public class InputPlaceModel implements Parcelable {

    String checkin_date;
    String checkin_time;
    String checkout_date;
    int adult_qty;
    int child_qty;
    int infant_qty;
    String buyer_name;
    String buyer_email;
    String buyer_mobile;
    String buyer_passport_country_id;
    String buyer_passport_country_name;
    String special_request;
    /**
     * Both lists are created at declaration, so they exist before any constructor body runs. The
     * Parcel constructor relies on this when it fills them with readTypedList, and the field
     * constructor leaves them empty rather than null.
     */
    ArrayList<InputPlaceItemModel> items = new ArrayList<InputPlaceItemModel>();
    ArrayList<InputPaxModel> paxs = new ArrayList<InputPaxModel>();


    //For Parcelable
    public static final Parcelable.Creator<InputPlaceModel> CREATOR = new Parcelable.Creator<InputPlaceModel>() {
        public InputPlaceModel createFromParcel(Parcel in) {
            return new InputPlaceModel(in);
        }

        public InputPlaceModel[] newArray(int size) {
            return new InputPlaceModel[size];
        }
    };

    /**
     * Reads back, by position, the twelve strings that writeToParcel wrote, then the items and the
     * paxs. The array length must equal the written length, or readStringArray throws.
     */
    public InputPlaceModel(Parcel in) {
        String[] data = new String[12];
        in.readStringArray(data);
        checkin_date = data[0];
        buyer_name = data[1];
        buyer_email = data[2];
        buyer_mobile = data[3];
        buyer_passport_country_id = data[4];
        buyer_passport_country_name = data[5];
        special_request = data[6];
        checkin_time = data[7];
        checkout_date = data[8];
        // The counts were written with String.valueOf, so 2 travels as "2" and parses back to 2.
        // Text that is not a decimal number would throw NumberFormatException here.
        adult_qty = Integer.valueOf(data[9]);
        child_qty = Integer.valueOf(data[10]);
        infant_qty = Integer.valueOf(data[11]);
        // Lists are read in the order writeToParcel wrote them, items before paxs. Swapping the
        // order on either side would hand item data to the pax creator.
        in.readTypedList(items, InputPlaceItemModel.CREATOR);
        in.readTypedList(paxs, InputPaxModel.CREATOR);
    }


    /**
     * Sets every scalar field. Items and paxs start empty and are added afterwards with AddItem
     * and AddPax.
     */
    public InputPlaceModel(String checkin_date, String checkin_time, String checkout_date,
                           int adult_qty, int child_qty, int infant_qty,
                           String buyer_name, String buyer_email, String buyer_mobile,
                           String buyer_passport_country_id,String buyer_passport_country_name, String special_request) {

        this.checkin_date = checkin_date;
        this.checkin_time = checkin_time;
        this.checkout_date = checkout_date;
        this.adult_qty = adult_qty;
        this.child_qty = child_qty;
        this.infant_qty = infant_qty;
        this.buyer_name = buyer_name;
        this.buyer_email = buyer_email;
        this.buyer_mobile = buyer_mobile;
        this.buyer_passport_country_id = buyer_passport_country_id;
        this.buyer_passport_country_name = buyer_passport_country_name;
        this.special_request = special_request;
    }


    public String getCheckinDate() {
        return checkin_date;
    }

    public void setCheckinDate(String value) {
        this.checkin_date = value;
    }

    public String getCheckinTime() {
        return checkin_time;
    }

    public void setCheckinTime(String value) {
        this.checkin_time = value;
    }

    public String getCheckoutDate() {
        return checkout_date;
    }

    public void setCheckoutDate(String value) {
        this.checkout_date = value;
    }

    /**
     * Returns what Helper.getDaysBetween gives for the parsed check-in and check-out dates, or 1
     * when no check-out date is set, so a single-date booking counts as one unit. When check-out
     * is present, check-in must also be in a form Helper.getDateFromFormattedDate accepts.
     */
    public long getDuration() {
        long duration = 0;
        if(checkout_date != null) {
            Date dCheckin = Helper.getDateFromFormattedDate(this.checkin_date);
            Date dCheckout = Helper.getDateFromFormattedDate(this.checkout_date);
            duration = Helper.getDaysBetween(dCheckin, dCheckout);
        } else {
            duration = 1;
        }
        return duration;
    }

    public int getAdultQty() {
        return adult_qty;
    }

    public void setAdultQty(int value) {
        this.adult_qty = value;
    }

    public int getChildQty() {
        return child_qty;
    }

    public void setChildQty(int value) {
        this.child_qty = value;
    }

    public int getInfantQty() {
        return infant_qty;
    }

    public void setInfantQty(int value) {
        this.infant_qty = value;
    }

    public String getBuyerName() {
        return buyer_name;
    }

    public void setBuyerName(String value) {
        this.buyer_name = value;
    }

    public String getBuyerEmail() {
        return buyer_email;
    }

    public void setBuyerEmail(String value) {
        this.buyer_email = value;
    }

    public String getBuyerMobile() {
        return buyer_mobile;
    }

    public void setBuyerMobile(String value) {
        this.buyer_mobile = value;
    }

    public String getBuyerPassportCountryID() {
        return buyer_passport_country_id;
    }

    public void setBuyerPassportCountryName(String value) {
        this.buyer_passport_country_name = value;
    }

    public String getBuyerPassportCountryName() {
        return buyer_passport_country_name;
    }

    public void setBuyerPassportCountryID(String value) {
        this.buyer_passport_country_id = value;
    }

    public String getSpecialRequest() {
        return special_request;
    }

    public void setSpecialRequest(String value) {
        this.special_request = value;
    }

    /**
     * Returns the live list, not a copy, so the caller's changes go straight into this model and
     * into what writeToParcel sends.
     */
    public ArrayList<InputPlaceItemModel> getItems() { return items; }

    public void AddItem(InputPlaceItemModel item) {
        items.add(item);
    }

    public void ClearItems() {
        items.clear();
    }

    /**
     * Like getItems, this hands out the live pax list.
     */
    public ArrayList<InputPaxModel> getPaxs() { return paxs; }

    public void AddPax(InputPaxModel pax) { paxs.add(pax); }

    public void ClearPaxs() {
        paxs.clear();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Position in this array is the wire format. Index 0 is checkin_date, 7 and 8 are the
        // check-in time and check-out date, and 9 to 11 hold the counts as text; the Parcel
        // constructor reads the same indexes.
        dest.writeStringArray(new String[] {
                checkin_date,
                buyer_name,
                buyer_email,
                buyer_mobile,
                buyer_passport_country_id,
                buyer_passport_country_name,
                special_request,
                checkin_time,
                checkout_date,
                String.valueOf(adult_qty),
                String.valueOf(child_qty),
                String.valueOf(infant_qty)
        });
        // Written after the string array, in items-then-paxs order, to match the reading
        // constructor.
        dest.writeTypedList(items);
        dest.writeTypedList(paxs);
    }
}
