/*
 * Holds a travel package booking form: check-in date, the number of extension nights, buyer
 * contact details and a special request, plus lists of package items, additional services and paxs
 * that callers fill with the Add methods. writeToParcel writes the six scalar fields as a string
 * array and then the three lists, and the Parcel constructor reads them back in exactly that
 * order. Any new field therefore has to be added at the same position on both sides. The list
 * getters hand out the live lists.
 */
package com.renrenor.batamciti.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class InputTravelPackageModel implements Parcelable {

    String checkin_date;
    int ext_nights;
    String buyer_name;
    String buyer_email;
    String buyer_mobile;
    String special_request;
    /**
     * The three lists are created at declaration, before any constructor body runs. So
     * readTypedList in the Parcel constructor fills lists that already exist, and the field
     * constructor leaves them empty rather than null.
     */
    ArrayList<InputTravelPackageItemModel> items = new ArrayList<InputTravelPackageItemModel>();
    ArrayList<InputTravelPackageAdditionalServiceModel> additionalservices = new ArrayList<InputTravelPackageAdditionalServiceModel>();
    ArrayList<InputPaxModel> paxs = new ArrayList<InputPaxModel>();


    //For Parcelable
    public static final Parcelable.Creator<InputTravelPackageModel> CREATOR = new Parcelable.Creator<InputTravelPackageModel>() {
        public InputTravelPackageModel createFromParcel(Parcel in) {
            return new InputTravelPackageModel(in);
        }

        public InputTravelPackageModel[] newArray(int size) {
            return new InputTravelPackageModel[size];
        }
    };

    /**
     * Reads back, by position, the six strings that writeToParcel wrote, then the items, the
     * additional services and the paxs. The length must match or readStringArray throws.
     */
    public InputTravelPackageModel(Parcel in) {
        String[] data = new String[6];
        in.readStringArray(data);
        checkin_date = data[0];
        buyer_name = data[1];
        buyer_email = data[2];
        buyer_mobile = data[3];
        special_request = data[4];
        // ext_nights travels as decimal text, so 2 is written as "2" and parsed back here. It sits
        // last in the array, although it is the second field.
        ext_nights = Integer.valueOf(data[5]);
        // Typed lists follow the string array in the fixed order items, additional services, paxs.
        // Each is decoded with its own class's CREATOR, so reordering either side would feed one
        // type's data to another.
        in.readTypedList(items, InputTravelPackageItemModel.CREATOR);
        in.readTypedList(additionalservices, InputTravelPackageAdditionalServiceModel.CREATOR);
        in.readTypedList(paxs, InputPaxModel.CREATOR);
    }


    /**
     * Sets only the scalar fields; items, additional services and paxs are added afterwards.
     */
    public InputTravelPackageModel(String checkin_date,
                           int ext_nights,
                           String buyer_name,
                           String buyer_email,
                           String buyer_mobile,
                           String special_request
                           ) {

        this.checkin_date = checkin_date;
        this.ext_nights = ext_nights;
        this.buyer_name = buyer_name;
        this.buyer_email = buyer_email;
        this.buyer_mobile = buyer_mobile;
        this.special_request = special_request;
    }


    public String getCheckinDate() {
        return checkin_date;
    }

    public void setCheckinDate(String value) {
        this.checkin_date = value;
    }

    public int getExtNights() {
        return ext_nights;
    }

    public void setExtNights(int value) {
        this.ext_nights = value;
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

    public String getSpecialRequest() {
        return special_request;
    }

    public void setSpecialRequest(String value) {
        this.special_request = value;
    }

    /**
     * Returns the list itself, so the caller's edits change this booking and what gets parcelled.
     */
    public ArrayList<InputTravelPackageItemModel> getItems() { return items; }

    public void AddItem(InputTravelPackageItemModel item) {
        items.add(item);
    }

    /**
     * The Clear methods empty each list in place, so references returned earlier by the getters
     * also see it empty.
     */
    public void ClearItems() {
        items.clear();
    }

    public ArrayList<InputTravelPackageAdditionalServiceModel> getAdditionalServices() { return additionalservices; }

    public void AddAdditionalService(InputTravelPackageAdditionalServiceModel additionalservice) {
        additionalservices.add(additionalservice);
    }

    public void ClearAdditionalServices() {
        additionalservices.clear();
    }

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
        // Index 5 holds ext_nights as text, and indexes 0 to 4 are the strings in the order the
        // Parcel constructor assigns them.
        dest.writeStringArray(new String[] {
                checkin_date,
                buyer_name,
                buyer_email,
                buyer_mobile,
                special_request,
                String.valueOf(ext_nights)
        });
        dest.writeTypedList(items);
        dest.writeTypedList(additionalservices);
        dest.writeTypedList(paxs);
    }
}
