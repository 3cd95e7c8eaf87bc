/*
 * Holds one line of an order for a place item: its id and name, age group, quantity, duration,
 * currency, and unit price as both a float and preformatted text. getPriceAmount multiplies the
 * numbers into a line total, and getFPriceAmount prefixes that total with the currency id for
 * display. The whole object passes through a Parcel as eight strings.
 */
package com.renrenor.batamciti.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.text.DecimalFormat;

public class InputPlaceItemModel implements Parcelable {
    long item_id;
    String item_name, age_group;
    int qty;
    long duration;

    String currency_id;
    /**
     * Text kept as given; price totals use the float price and never this string.
     */
    String fprice;

    float price;

    public InputPlaceItemModel(long item_id, String item_name, int qty, long duration
            , String age_group, String currency_id, String fprice
            , float price) {
        this.item_id = item_id;
        this.item_name = item_name;
        this.qty = qty;
        this.duration = duration;
        this.age_group = age_group;
        this.currency_id = currency_id;
        this.fprice = fprice;
        this.price = price;
    }

    public long getItemID() { return item_id; }
    public void setItemID(long value) { item_id = value; }
    public String getItemName() { return item_name; }
    public void setItemName(String value) { item_name = value; }
    public int getQty() { return qty; }
    public void setQty(int value) { qty = value; }

    public String getAgeGroup() { return age_group; }
    /**
     * "A" maps to ADULT, "C" to CHILD, and every other code to INFANT.
     */
    public String getAgeGroupDesc() {
        if(age_group.equals("A"))
            return "ADULT";
        else if(age_group.equals("C"))
            return "CHILD";
        else
            return "INFANT";
    }
    public void setAgeGroup(String value) { age_group = value; }

    public String getCurrencyID() { return currency_id; }
    public void setCurrencyID(String value) { currency_id = value; }

    public String getFPrice() { return fprice; }
    public void setFPrice(String value) { fprice = value; }
    public float getPrice() { return price; }
    public void setPrice(float value) { price = value; }

    public float getPriceAmount() {
        // A float product: price 12.5, qty 3 and duration 2 give 75.0, and a zero qty or duration
        // gives 0.
        float total = price * qty * duration;

        return total;
    }

    public String getFPriceAmount() {
        // The pattern keeps at most two decimals, drops trailing zeros and groups with the default
        // locale's separator; for example, currency "SGD" and a total of 1234.567 give "SGD
        // 1,234.57" where that separator is a comma.
        DecimalFormat formatter = new DecimalFormat("###,###,###.##");
        return String.format("%s %s", currency_id, formatter.format(getPriceAmount()));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // duration is appended last, after price, and read from index 7; keep both methods in step
        // when adding fields.
        dest.writeStringArray(new String[] {
                String.valueOf(this.item_id),
                this.item_name,
                String.valueOf(this.qty),
                this.age_group,
                this.currency_id,
                this.fprice,
                String.valueOf(this.price),
                String.valueOf(this.duration)});
    }

    public static final Parcelable.Creator<InputPlaceItemModel> CREATOR = new Parcelable.Creator<InputPlaceItemModel>() {
        public InputPlaceItemModel createFromParcel(Parcel in) {
            return new InputPlaceItemModel(in);
        }

        public InputPlaceItemModel[] newArray(int size) {
            return new InputPlaceItemModel[size];
        }
    };

    public InputPlaceItemModel(Parcel in) {
        // Eight entries, the exact count written.
        String[] data = new String[8];

        in.readStringArray(data);
        this.item_id = Long.valueOf(data[0]);
        this.item_name = data[1];
        this.qty = Integer.valueOf(data[2]);
        this.age_group = data[3];
        this.currency_id = data[4];
        this.fprice = data[5];
        this.price = Float.valueOf(data[6]);
        this.duration = Long.valueOf(data[7]);
    }

}
