/*
 * Carries one priced line of a travel package booking: item id and name, quantity, an age group
 * code, a currency code, a preformatted unit price and the numeric unit price. Totals come from
 * getPriceAmount and getFPriceAmount, and getAgeGroupDesc maps the code to an upper-case label.
 * Parcelling flattens all seven fields into one string array, which the Parcel constructor reads
 * back by position.
 */
package com.renrenor.batamciti.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.text.DecimalFormat;

public class InputTravelPackageItemModel implements Parcelable {

    long item_id;
    String item_name;
    int qty;
    String age_group;
    String currency_id;
    String fprice;
    float price;

    //For Parcelable
    public static final Parcelable.Creator<InputTravelPackageItemModel> CREATOR = new Parcelable.Creator<InputTravelPackageItemModel>() {
        public InputTravelPackageItemModel createFromParcel(Parcel in) {
            return new InputTravelPackageItemModel(in);
        }

        public InputTravelPackageItemModel[] newArray(int size) {
            return new InputTravelPackageItemModel[size];
        }
    };


    public InputTravelPackageItemModel(long item_id,
                                       String item_name,
                                       int qty,
                                       String age_group,
                                       String currency_id,
                                       String fprice,
                                       float price) {
        this.item_id = item_id;
        this.item_name = item_name;
        this.qty = qty;
        this.age_group = age_group;
        this.currency_id = currency_id;
        this.fprice = fprice;
        this.price = price;
    }


    public long getItemID() {
        return item_id;
    }

    public void setItemID(long value) {
        this.item_id = value;
    }

    public String getItemName() {
        return item_name;
    }

    public void setItemName(String value) {
        this.item_name = value;
    }

    public int getQty() {
        return qty;
    }

    public void setQty(int value) {
        this.qty = value;
    }

    public String getAgeGroup() {
        return age_group;
    }

    /**
     * Maps "A" to ADULT and "C" to CHILD, and every other code, including an empty string, falls
     * through to INFANT. age_group must not be null, because equals is called on it.
     */
    public String getAgeGroupDesc() {
        return
                age_group.equals("A") ? "ADULT" :
                age_group.equals("C") ? "CHILD" : "INFANT";
    }

    public void setAgeGroup(String value) {
        this.age_group = value;
    }

    public String getCurrencyID() {
        return currency_id;
    }

    public void setCurrencyID(String value) {
        this.currency_id = value;
    }

    public String getFPrice() {
        return fprice;
    }

    public void setFPrice(String value) {
        this.fprice = value;
    }

    public float getPrice() {
        return price;
    }

    public void setPrice(float value) {
        this.price = value;
    }


    /**
     * Float product of unit price and quantity; for example, price 250000 with qty 2 gives 500000.
     */
    public float getPriceAmount() {
        return price * qty;
    }

    public String getFPriceAmount() {
        // Uses the same pattern as the additional service model: digits grouped in threes and up
        // to two decimals. So 500000 prints as 500,000 and 99.5 stays 99.5.
        DecimalFormat formatter = new DecimalFormat("###,###,###.##");
        return String.format("%s %s", currency_id, formatter.format(getPriceAmount()));
    }


    //For Parcelable
    public InputTravelPackageItemModel(Parcel in) {
        // Seven slots match the seven strings that writeToParcel writes. Index 3 is age_group, and
        // indexes 0, 2 and 6 must parse as long, int and float.
        String[] data = new String[7];
        in.readStringArray(data);
        item_id = Long.valueOf(data[0]);
        item_name = data[1];
        qty = Integer.valueOf(data[2]);
        age_group = data[3];
        currency_id = data[4];
        fprice = data[5];
        price = Float.valueOf(data[6]);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order here is the wire format that the Parcel constructor reads by index.
        dest.writeStringArray(new String[]{
                String.valueOf(item_id),
                item_name,
                String.valueOf(qty),
                age_group,
                currency_id,
                fprice,
                String.valueOf(price)
        });
    }
}
