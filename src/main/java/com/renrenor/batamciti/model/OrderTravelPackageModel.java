/*
 * Holds one travel-package order built from a JSON object. The constructor copies scalar keys into
 * fields and parses the amount strings into floats, keeping the f-prefixed text beside them
 * unchanged. It also builds item, additional-service, pax and travel-package model arrays from
 * four nested JSON arrays. All state is set once in the constructor and afterwards only read
 * through getters, which hand back the stored values and arrays themselves. A JSONException is
 * printed and swallowed, so a key that fails leaves every field read after it at its default.
 */
package com.renrenor.batamciti.model;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Instances come only from the JSON constructor and there are no setters, so each object reflects
 * the response as it was at construction time.
 */
public class OrderTravelPackageModel {
    long id;
    long travel_package_id;
    String name;
    String order_mode;
    String order_date;
    String photo_t;
    String photo_s;
    String currency_id;
    /**
     * Amounts are parsed from text into float, which keeps about seven significant digits:
     * "12345678.90" is stored as 12345679.0. The f-prefixed strings below keep the server's text
     * as sent.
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
    String checkin_date;
    String checkout_date;
    int duration;
    String buyer_name;
    String buyer_email;
    String buyer_mobile;
    String special_request;
    String partner_ref;
    String partner_remark;
    /**
     * is_paid is kept as the integer sent, not turned into a boolean. The payment strings after it
     * stay null when their JSON value is null or absent.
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
    /**
     * Each nested array is sized to its JSON array's length, so an empty JSON array gives a
     * zero-length array. A failure before that array's turn leaves it null.
     */
    OrderItemShortModel[] items;
    OrderAdditionalServiceShortModel[] additional_services;
    OrderPaxModel[] paxs;
    TravelPackageShortModel[] travel_package;

    /**
     * Keys are read in a fixed order. getLong, getInt and getString throw JSONException on a
     * missing key, and the catch then skips the rest, so every later field stays 0 or null.
     * Float.valueOf throws NumberFormatException on non-numeric text; that is not a JSONException,
     * so it leaves the constructor.
     */
    public OrderTravelPackageModel(JSONObject obj) {
        try {
            this.id = obj.getLong("id");
            this.travel_package_id = obj.getLong("travel_package_id");
            this.name = obj.getString("name");
            this.order_mode = obj.getString("order_mode");
            this.order_date = obj.getString("order_date");
            this.photo_t = obj.getString("photo_t");
            this.photo_s = obj.getString("photo_s");
            this.currency_id = obj.getString("currency_id");
            // The amount is read as text and parsed by Float.valueOf; for example "150000.00"
            // becomes 150000.0f.
            this.price_amount = Float.valueOf(obj.getString("price_amount"));
            this.tax_amount = Float.valueOf(obj.getString("tax_amount"));
            this.service_fee_amount = Float.valueOf(obj.getString("service_fee_amount"));
            this.tax_service_amount = Float.valueOf(obj.getString("tax_service_amount"));
            this.total_amount = Float.valueOf(obj.getString("total_amount"));
            this.total_guest = obj.getInt("total_guest");
            this.ftotal_amount = obj.getString("ftotal_amount");
            this.fprice_amount = obj.getString("fprice_amount");
            this.ftax_amount = obj.getString("ftax_amount");
            this.fservice_fee_amount = obj.getString("fservice_fee_amount");
            this.ftax_service_amount = obj.getString("ftax_service_amount");
            this.checkin_date = obj.getString("checkin_date");
            // isNull is true both for a JSON null and for an absent key, so optional fields such
            // as checkout_date are left null instead of throwing.
            if (!obj.isNull("checkout_date")) {
                this.checkout_date = obj.getString("checkout_date");
            }
            this.duration = obj.getInt("duration");
            this.buyer_name = obj.getString("buyer_name");
            this.buyer_email = obj.getString("buyer_email");
            if (!obj.isNull("buyer_mobile")) {
                this.buyer_mobile = obj.getString("buyer_mobile");
            }
            if (!obj.isNull("special_request")) {
                this.special_request = obj.getString("special_request");
            }
            if (!obj.isNull("partner_ref")) {
                this.partner_ref = obj.getString("partner_ref");
            }
            if (!obj.isNull("partner_remark")) {
                this.partner_remark = obj.getString("partner_remark");
            }
            this.is_paid = obj.getInt("is_paid");
            if (!obj.isNull("payment_mode")) {
                this.payment_mode = obj.getString("payment_mode");
            }
            if (!obj.isNull("payment_date")) {
                this.payment_date = obj.getString("payment_date");
            }
            if (!obj.isNull("payment_doc_no")) {
                this.payment_doc_no = obj.getString("payment_doc_no");
            }
            if (!obj.isNull("payment_ref_no")) {
                this.payment_ref_no = obj.getString("payment_ref_no");
            }
            this.payment_amount = Float.valueOf(obj.getString("payment_amount"));
            this.fpayment_amount = obj.getString("fpayment_amount");
            this.status = obj.getString("status");
            this.booking_checkin_date_label = obj.getString("booking_checkin_date_label");
            this.booking_checkout_date_label = obj.getString("booking_checkout_date_label");
            this.booking_checkin_time_label = obj.getString("booking_checkin_time_label");
            this.booking_terms = obj.getString("booking_terms");
            // Each nested object is wrapped in its own model in JSON order, with index i mapping
            // to index i. A non-object element makes getJSONObject throw, which ends construction
            // and leaves the later arrays null.
            JSONArray jitems = obj.getJSONArray("items");
            this.items = new OrderItemShortModel[jitems.length()];
            for (int i = 0; i < jitems.length(); i++) {
                JSONObject jitem = jitems.getJSONObject(i);
                OrderItemShortModel item = new OrderItemShortModel(jitem);
                this.items[i] = item;
            }

            JSONArray jadditionalservices = obj.getJSONArray("additional_services");
            this.additional_services = new OrderAdditionalServiceShortModel[jadditionalservices.length()];
            for (int i = 0; i < jadditionalservices.length(); i++) {
                JSONObject jadditionalservice = jadditionalservices.getJSONObject(i);
                OrderAdditionalServiceShortModel additionalservice = new OrderAdditionalServiceShortModel(jadditionalservice);
                this.additional_services[i] = additionalservice;
            }

            JSONArray jpaxs = obj.getJSONArray("paxs");
            this.paxs = new OrderPaxModel[jpaxs.length()];
            for (int i = 0; i < jpaxs.length(); i++) {
                JSONObject jpax = jpaxs.getJSONObject(i);
                OrderPaxModel pax = new OrderPaxModel(jpax);
                this.paxs[i] = pax;
            }

            JSONArray jpackages = obj.getJSONArray("travel_package");
            this.travel_package = new TravelPackageShortModel[jpackages.length()];
            for (int i = 0; i < jpackages.length(); i++) {
                JSONObject jpackage = jpackages.getJSONObject(i);
                // Every package entry is built, but getTravelPackage exposes only the first one.
                TravelPackageShortModel travelpackage = new TravelPackageShortModel(jpackage, null, 0.0F);
                this.travel_package[i] = travelpackage;
            }

        } catch (JSONException e) {
            // Only the stack trace is printed. The caller still gets an object and cannot tell
            // from it that parsing stopped early.
            e.printStackTrace();
        }
    }

    public long getID() {
        return this.id;
    }

    public long getTravelPackageID() {
        return this.travel_package_id;
    }

    public String getName() {
        return this.name;
    }

    public String getOrderMode() {
        return this.order_mode;
    }

    public String getOrderDate() {
        return this.order_date;
    }

    public String getPhotoT() {
        return this.photo_t;
    }

    public String getPhotoS() {
        return this.photo_s;
    }

    public String getCurrencyID() {
        return this.currency_id;
    }

    public float getPriceAmount() {
        return this.price_amount;
    }

    public float getTaxAmount() {
        return this.tax_amount;
    }

    public float getServiceFeeAmount() {
        return this.service_fee_amount;
    }

    public float getTaxServiceAmount() {
        return this.tax_service_amount;
    }

    public float getTotalAmount() {
        return this.total_amount;
    }

    public int getTotalGuest() {
        return this.total_guest;
    }

    public String getFTotalAmount() {
        return this.ftotal_amount;
    }

    public String getFPriceAmount() {
        return this.fprice_amount;
    }

    public String getFTaxAmount() {
        return this.ftax_amount;
    }

    public String getFServiceFeeAmount() {
        return this.fservice_fee_amount;
    }

    public String getFTaxServiceAmount() {
        return this.ftax_service_amount;
    }

    public String getCheckinDate() {
        return this.checkin_date;
    }

    public String getCheckoutDate() {
        return this.checkout_date;
    }

    public int getDuration() {
        return this.duration;
    }

    public String getBuyerName() {
        return this.buyer_name;
    }

    public String getBuyerEmail() {
        return this.buyer_email;
    }

    public String getBuyerMobile() {
        return this.buyer_mobile;
    }

    public String getSpecialRequest() {
        return this.special_request;
    }

    public String getPartnerRef() {
        return this.partner_ref;
    }

    public String getPartnerRemark() {
        return this.partner_remark;
    }

    public int getIsPaid() {
        return this.is_paid;
    }

    public String getPaymentMode() {
        return this.payment_mode;
    }

    public String getPaymentDate() {
        return this.payment_date;
    }

    public String getPaymentDocNo() {
        return this.payment_doc_no;
    }

    public String getPaymentRefNo() {
        return this.payment_ref_no;
    }

    public float getPaymentAmount() {
        return this.payment_amount;
    }

    public String getFPaymentAmount() {
        return this.fpayment_amount;
    }

    public String getStatus() {
        return this.status;
    }

    public String getBookingCheckinDateLabel() {
        return this.booking_checkin_date_label;
    }

    public String getBookingCheckoutDateLabel() {
        return this.booking_checkout_date_label;
    }

    public String getBookingCheckinTimeLabel() {
        return this.booking_checkin_time_label;
    }

    public String getBookingTerms() {
        return this.booking_terms;
    }

    /**
     * Array getters return the stored arrays themselves, so a change made through one reference is
     * seen by every holder of this order.
     */
    public OrderItemShortModel[] getItems() {
        return this.items;
    }

    public OrderAdditionalServiceShortModel[] getAdditionalServices() {
        return this.additional_services;
    }

    public OrderPaxModel[] getPaxs() {
        return this.paxs;
    }

    /**
     * Returns element 0 of travel_package. A zero-length array throws
     * ArrayIndexOutOfBoundsException, and an array that was never built because parsing stopped
     * earlier throws NullPointerException.
     */
    public TravelPackageShortModel getTravelPackage() {
        return this.travel_package[0];
    }
}
