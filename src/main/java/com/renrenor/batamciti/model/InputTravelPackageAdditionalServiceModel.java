/*
 * Carries one additional service chosen for a travel package booking: its id and name, the
 * quantity, a currency code, a preformatted unit price string and the numeric unit price.
 * getPriceAmount multiplies unit price by quantity, and getFPriceAmount turns that product into a
 * display string prefixed with the currency code. For parcelling, all six fields go into one
 * string array, which the Parcel constructor reads back by position in the same order.
 */
package com.renrenor.batamciti.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.text.DecimalFormat;

public class InputTravelPackageAdditionalServiceModel implements Parcelable {

    long additional_service_id;
    String additional_service_name;
    int qty;
    String currency_id;
    String fprice;
    float price;

    //For Parcelable
    public static final Parcelable.Creator<InputTravelPackageAdditionalServiceModel> CREATOR = new Parcelable.Creator<InputTravelPackageAdditionalServiceModel>() {
        public InputTravelPackageAdditionalServiceModel createFromParcel(Parcel in) {
            return new InputTravelPackageAdditionalServiceModel(in);
        }

        public InputTravelPackageAdditionalServiceModel[] newArray(int size) {
            return new InputTravelPackageAdditionalServiceModel[size];
        }
    };


    public InputTravelPackageAdditionalServiceModel(long additional_service_id,
                                                    String additional_service_name,
                                                    int qty,
                                                    String currency_id,
                                                    String fprice,
                                                    float price) {
        this.additional_service_id = additional_service_id;
        this.additional_service_name = additional_service_name;
        this.qty = qty;
        this.currency_id = currency_id;
        this.fprice = fprice;
        this.price = price;
    }


    public long getAdditionalServiceID() {
        return additional_service_id;
    }

    public void setAdditionalServiceID(long value) {
        this.additional_service_id = value;
    }

    public String getAdditionalServiceName() {
        return additional_service_name;
    }

    public void setAdditionalServiceName(String value) {
        this.additional_service_name = value;
    }

    public int getQty() {
        return qty;
    }

    public void setQty(int value) {
        this.qty = value;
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
     * Line total computed in float arithmetic. For example, price 12.5 with qty 3 gives 37.5, and
     * a qty of 0 gives 0.
     */
    public float getPriceAmount() {
        return price * qty;
    }

    public String getFPriceAmount() {
        // The pattern groups digits in threes and shows at most two decimals, dropping trailing
        // zeros, using the default locale's separators. So 1234567.5 formats as 1,234,567.5 and
        // 300000 as 300,000. A new formatter is built on every call.
        DecimalFormat formatter = new DecimalFormat("###,###,###.##");
        // Puts the currency code, a space and the formatted amount together, so currency_id SGD
        // with amount 37.5 gives "SGD 37.5".
        return String.format("%s %s", currency_id, formatter.format(getPriceAmount()));
    }


    //For Parcelable
    public InputTravelPackageAdditionalServiceModel(Parcel in) {
        // Reads the six strings in writeToParcel's order. The array length must match the written
        // length or readStringArray throws, and the id, qty and price entries must parse as
        // numbers.
        String[] data = new String[6];
        in.readStringArray(data);
        additional_service_id = Long.valueOf(data[0]);
        additional_service_name = data[1];
        qty = Integer.valueOf(data[2]);
        currency_id = data[3];
        fprice = data[4];
        price = Float.valueOf(data[5]);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Numbers are sent as text with String.valueOf, so they round-trip through Long.valueOf,
        // Integer.valueOf and Float.valueOf on the reading side.
        dest.writeStringArray(new String[]{
                String.valueOf(additional_service_id),
                additional_service_name,
                String.valueOf(qty),
                currency_id,
                fprice,
                String.valueOf(price)
        });
    }
}
