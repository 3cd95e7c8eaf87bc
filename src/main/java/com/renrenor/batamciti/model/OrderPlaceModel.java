/*
 * Holds the full detail of one booked order: amounts, check-in and check-out data, buyer and
 * payment details, display labels, and three nested lists. The single JSON constructor reads the
 * scalar keys first. It then builds OrderItemShortModel, OrderPaxModel and PlaceShortModel arrays
 * from the items, paxs and place JSON arrays, one object per element in source order. Unlike the
 * other order models here, it is not Parcelable, so it can only be made from JSON. Callers read it
 * through getters, and getPlace exposes only the first place element.
 */
package com.renrenor.batamciti.model;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OrderPlaceModel
{
    long id;
    long place_id;
    String name;
    String order_mode;
    String order_date;
    String photo_t;
    String photo_s;
    String currency_id;
    /**
     * These amounts are parsed from JSON strings, and each has an f-prefixed string twin below
     * that holds the text exactly as received.
     */
    float price_amount;
    float tax_amount;
    float service_fee_amount;
    float tax_service_amount;
    float total_amount;
    int total_guest;
    String ftotal_amount;
    String fprice_amount;
    String ftax_amount;
    String fservice_fee_amount;
    String ftax_service_amount;

    /**
     * checkin_time, checkin_rev_time and checkout_date may stay null when their JSON value is
     * absent or null, whereas checkin_date is required.
     */
    String checkin_date;
    String checkin_time;
    String checkin_rev_time;
    String checkout_date;
    int duration;

    /**
     * buyer_mobile, special_request and both passport-country fields are optional and remain null
     * when missing.
     */
    String buyer_name;
    String buyer_email;
    String buyer_mobile;
    String special_request;
    String buyer_passport_country_id;
    String buyer_passport_country_name;
    /**
     * is_paid holds the raw integer from the JSON. payment_mode, payment_date, payment_doc_no and
     * payment_ref_no are optional and may be null.
     */
    int is_paid;
    String payment_mode;
    String payment_date;
    String payment_doc_no;
    String payment_ref_no;

    float payment_amount;
    String fpayment_amount;
    String status;
    String booking_checkin_date_label;
    String booking_checkout_date_label;
    String booking_checkin_time_label;
    String booking_terms;
    String duration_label;

    /**
     * These arrays are filled last in the constructor, so they stay null if any earlier key fails.
     * Otherwise each has one entry per JSON element, and may be empty.
     */
    OrderItemShortModel[] items;
    OrderPaxModel[] paxs;
    PlaceShortModel[] place;

    /**
     * Required keys are read with get* methods, which throw a JSONException when the key is
     * missing and so stop the whole parse at that key. The catch only prints the exception, so
     * every field after that point keeps its default. Optional keys are guarded by isNull, which
     * is true both for an absent key and for a JSON null. A non-numeric amount string raises
     * NumberFormatException, which this catch does not cover.
     */
    public OrderPlaceModel(JSONObject input)
    {
        try
        {
            this.id = input.getLong("id");
            this.place_id = input.getLong("place_id");
            this.name = input.getString("name");
            this.order_mode = input.getString("order_mode");
            this.order_date = input.getString("order_date");
            this.photo_t = input.getString("photo_t");
            this.photo_s = input.getString("photo_s");
            this.currency_id = input.getString("currency_id");

            // Float.valueOf keeps about seven significant digits, so the string "12345678.9" is
            // stored as 12345679.0f; the f-prefixed strings keep the text exactly as received.
            this.price_amount = Float.valueOf(input.getString("price_amount"));
            this.tax_amount = Float.valueOf(input.getString("tax_amount"));
            this.service_fee_amount = Float.valueOf(input.getString("service_fee_amount"));
            this.tax_service_amount = Float.valueOf(input.getString("tax_service_amount"));
            this.total_amount = Float.valueOf(input.getString("total_amount"));

            this.total_guest = input.getInt("total_guest");
            this.ftotal_amount = input.getString("ftotal_amount");
            this.fprice_amount = input.getString("fprice_amount");
            this.ftax_amount = input.getString("ftax_amount");
            this.fservice_fee_amount = input.getString("fservice_fee_amount");
            this.ftax_service_amount = input.getString("ftax_service_amount");

            this.checkin_date = input.getString("checkin_date");

            if(!input.isNull("checkin_time"))
            {
                this.checkin_time = input.getString("checkin_time");
            }

            if(!input.isNull("checkin_rev_time"))
            {
                this.checkin_rev_time = input.getString("checkin_rev_time");
            }

            if(!input.isNull("checkout_date"))
            {
                this.checkout_date = input.getString("checkout_date");
            }

            // duration is required here, unlike in OrderItemShortModel, where a null duration is
            // skipped and left at 0.
            this.duration = input.getInt("duration");
            this.buyer_name = input.getString("buyer_name");
            this.buyer_email = input.getString("buyer_email");

            if(!input.isNull("buyer_mobile"))
            {
                this.buyer_mobile = input.getString("buyer_mobile");
            }

            if(!input.isNull("special_request"))
            {
                this.special_request = input.getString("special_request");
            }

            if(!input.isNull("buyer_passport_country_id"))
            {
                this.buyer_passport_country_id = input.getString("buyer_passport_country_id");
            }

            if(!input.isNull("buyer_passport_country_name"))
            {
                this.buyer_passport_country_name = input.getString("buyer_passport_country_name");
            }

            this.is_paid = input.getInt("is_paid");

            if(!input.isNull("payment_mode"))
            {
                this.payment_mode = input.getString("payment_mode");
            }

            if(!input.isNull("payment_date"))
            {
                this.payment_date = input.getString("payment_date");
            }

            if(!input.isNull("payment_doc_no"))
            {
                this.payment_doc_no = input.getString("payment_doc_no");
            }

            if(!input.isNull("payment_ref_no"))
            {
                this.payment_ref_no = input.getString("payment_ref_no");
            }

            this.payment_amount = Float.valueOf(input.getString("payment_amount"));
            this.fpayment_amount = input.getString("fpayment_amount");
            this.status = input.getString("status");
            this.booking_checkin_date_label = input.getString("booking_checkin_date_label");
            this.booking_checkout_date_label = input.getString("booking_checkout_date_label");
            this.booking_checkin_time_label = input.getString("booking_checkin_time_label");
            this.booking_terms = input.getString("booking_terms");
            this.duration_label = input.getString("duration_label");

            // Each element goes through the OrderItemShortModel JSON constructor, which catches
            // its own JSONException. A missing key inside one element therefore yields a partly
            // filled item and does not stop this loop; an element that is not an object does stop
            // the parse here.
            final JSONArray jitems = input.getJSONArray("items");
            this.items = new OrderItemShortModel[jitems.length()];

            for(int i = 0; i < jitems.length(); i++)
            {
                final JSONObject jitem = jitems.getJSONObject(i);
                final OrderItemShortModel item = new OrderItemShortModel(jitem);
                this.items[i] = item;
            }

            final JSONArray jpaxs = input.getJSONArray("paxs");
            this.paxs = new OrderPaxModel[jpaxs.length()];

            for(int i = 0; i < jpaxs.length(); i++)
            {
                final JSONObject jpax = jpaxs.getJSONObject(i);
                final OrderPaxModel pax = new OrderPaxModel(jpax);
                this.paxs[i] = pax;
            }

            // The place key holds an array, and every element is parsed even though getPlace
            // returns only the first.
            final JSONArray jplaces = input.getJSONArray("place");
            this.place = new PlaceShortModel[jplaces.length()];

            for(int i = 0; i < jplaces.length(); i++)
            {
                final JSONObject jplace = jplaces.getJSONObject(i);
                final PlaceShortModel place = new PlaceShortModel(jplace, null, 0.0F);
                this.place[i] = place;
            }
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
    }

    public long getID()
    {
        return this.id;
    }

    public long getPlaceID()
    {
        return this.place_id;
    }

    public String getName()
    {
        return this.name;
    }

    public String getOrderMode()
    {
        return this.order_mode;
    }

    public String getOrderDate()
    {
        return this.order_date;
    }

    public String getPhotoT()
    {
        return this.photo_t;
    }

    public String getPhotoS()
    {
        return this.photo_s;
    }

    public String getCurrencyID()
    {
        return this.currency_id;
    }

    public float getPriceAmount()
    {
        return this.price_amount;
    }

    public float getTaxAmount()
    {
        return this.tax_amount;
    }

    public float getServiceFeeAmount()
    {
        return this.service_fee_amount;
    }

    public float getTaxServiceAmount()
    {
        return this.tax_service_amount;
    }

    public float getTotalAmount()
    {
        return this.total_amount;
    }

    public int getTotalGuest()
    {
        return this.total_guest;
    }

    public String getFTotalAmount()
    {
        return this.ftotal_amount;
    }

    public String getFPriceAmount()
    {
        return this.fprice_amount;
    }

    public String getFTaxAmount()
    {
        return this.ftax_amount;
    }

    public String getFServiceFeeAmount()
    {
        return this.fservice_fee_amount;
    }

    public String getFTaxServiceAmount()
    {
        return this.ftax_service_amount;
    }

    public String getCheckinDate()
    {
        return this.checkin_date;
    }

    public String getCheckoutDate()
    {
        return this.checkout_date;
    }

    public String getCheckinTime()
    {
        return this.checkin_time;
    }

    public String getCheckinRevTime()
    {
        return this.checkin_rev_time;
    }

    public int getDuration()
    {
        return this.duration;
    }

    public String getBuyerName()
    {
        return this.buyer_name;
    }

    public String getBuyerEmail()
    {
        return this.buyer_email;
    }

    public String getBuyerMobile()
    {
        return this.buyer_mobile;
    }

    public String getBuyerPassportCountryID()
    {
        return this.buyer_passport_country_id;
    }

    public String getBuyerPassportCountryName()
    {
        return this.buyer_passport_country_name;
    }

    public String getSpecialRequest()
    {
        return this.special_request;
    }

    public int getIsPaid()
    {
        return this.is_paid;
    }

    public String getPaymentMode()
    {
        return this.payment_mode;
    }

    public String getPaymentDate()
    {
        return this.payment_date;
    }

    public String getPaymentDocNo()
    {
        return this.payment_doc_no;
    }

    public String getPaymentRefNo()
    {
        return this.payment_ref_no;
    }

    public float getPaymentAmount()
    {
        return this.payment_amount;
    }

    public String getFPaymentAmount()
    {
        return this.fpayment_amount;
    }

    public String getStatus()
    {
        return this.status;
    }

    public String getBookingCheckinDateLabel()
    {
        return this.booking_checkin_date_label;
    }

    public String getBookingCheckoutDateLabel()
    {
        return this.booking_checkout_date_label;
    }

    public String getBookingCheckinTimeLabel()
    {
        return this.booking_checkin_time_label;
    }

    public String getBookingTerms()
    {
        return this.booking_terms;
    }

    public String getDurationLabel()
    {
        return this.duration_label;
    }

    /**
     * This returns the internal array itself, so any change a caller makes to its slots is seen by
     * this object; the same holds for getPaxs.
     */
    public OrderItemShortModel[] getItems()
    {
        return this.items;
    }

    public OrderPaxModel[] getPaxs()
    {
        return this.paxs;
    }

    /**
     * This requires place to hold at least one element. An empty place array throws
     * ArrayIndexOutOfBoundsException, and a parse that stopped before the place key leaves the
     * array null, which makes this throw NullPointerException.
     */
    public PlaceShortModel getPlace()
    {
        return this.place[0];
    }
}
