/*
 * Holds one passenger's entered details: passport, name, gender, birth date and age group, plus
 * nationality and issuing country, each as an id and a display name. It also records the booked
 * item it belongs to and a string kept with it for age comparison. Every field has a getter and a
 * setter, so the object stays mutable after construction. It travels between components as a
 * single thirteen-string Parcel array whose order must match in writeToParcel and the Parcel
 * constructor.
 */
package com.renrenor.batamciti.model;

import android.os.Parcel;
import android.os.Parcelable;

public class InputPaxModel implements Parcelable {
    String passport_no;
    String name;
    String gender;
    String dob;
    String age_group;
    String passport_expiry;
    String nationality_id;
    String nationality_name;
    String issue_country_id;
    String issue_country_name;

    /**
     * Id and name of the item this passenger is attached to, as set by the caller.
     */
    long item_id;
    String item_name;

    /**
     * Stored and carried through the parcel unchanged; this class never parses or compares it.
     */
    String age_date_comparer;

    /**
     * Arguments are stored as given, without validation or parsing of the date strings.
     */
    public InputPaxModel(String passport_no, String name, String gender, String dob, String age_group
    , String passport_expiry, String nationality_id, String nationality_name, String issue_country_id, String issue_country_name
    , long item_id, String item_name, String age_date_comparer) {
        this.passport_no = passport_no;
        this.name = name;
        this.gender = gender;
        this.dob = dob;
        this.age_group = age_group;
        this.passport_expiry = passport_expiry;
        this.nationality_id = nationality_id;
        this.nationality_name = nationality_name;
        this.issue_country_id = issue_country_id;
        this.issue_country_name = issue_country_name;
        this.item_id = item_id;
        this.item_name = item_name;
        this.age_date_comparer = age_date_comparer;
    }

    public String getPassportNo() { return passport_no; }
    public void setPassportNo(String value) { passport_no = value; }

    public String getName() { return name; }
    public void setName(String value) { name = value; }

    public String getGender() { return gender; }
    public void setGender(String value) { gender = value; }

    public String getDOB() { return dob; }
    public void setDOB(String value) { dob = value; }

    public String getAgeGroup() { return age_group; }
    public void setAgeGroup(String value) { age_group = value; }

    /**
     * Maps the code: "A" gives ADULT, "C" gives CHILD, and any other value, including an unknown
     * code, gives INFANT; a null age_group makes equals throw NullPointerException.
     */
    public String getAgeGroupDesc() {
        if(age_group.equals("A"))
            return "ADULT";
        else if(age_group.equals("C"))
            return "CHILD";
        else
            return "INFANT";
    }

    public String getPassportExpiry() { return passport_expiry; }
    public void setPassportExpiry(String value) { this.passport_expiry = value; }

    public String getNationalityID() { return nationality_id; }
    public void setNationalityID(String value) { this.nationality_id = value; }

    public String getNationalityName() { return this.nationality_name; }
    public void setNationalityName(String value) { this.nationality_name = value; }

    public String getIssueCountryID() { return this.issue_country_id; }
    public void setIssueCountryID(String value) {this.issue_country_id = value; }

    public String getIssueCountryName() { return this.issue_country_name; }
    public void setIssueCountryName(String value) {this.issue_country_name = value; }

    public long getItemID() { return this.item_id; }
    public void setItemID(long value) { this.item_id = value; }

    public String getItemName() { return this.item_name; }
    public void setItemName(String value) { this.item_name = value; }

    public String getAgeDateComparer() { return this.age_date_comparer; }
    public void setAgeDateComparer(String value) { this.age_date_comparer = value; }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Order fixes the indices: passport number, name, gender, birth date, age group and
        // passport expiry take 0 to 5; nationality takes 6 and 7; issuing country takes 8 and 9;
        // the item id as decimal text is 10, the item name 11 and the comparer 12.
        dest.writeStringArray(new String[] {
                this.passport_no,
                this.name,
                this.gender,
                this.dob,
                this.age_group,
                this.passport_expiry,
                this.nationality_id,
                this.nationality_name,
                this.issue_country_id,
                this.issue_country_name,
                String.valueOf(item_id),
                item_name,
                age_date_comparer});
    }

    public static final Parcelable.Creator<InputPaxModel> CREATOR = new Parcelable.Creator<InputPaxModel>() {
        public InputPaxModel createFromParcel(Parcel in) {
            return new InputPaxModel(in);
        }

        public InputPaxModel[] newArray(int size) {
            return new InputPaxModel[size];
        }
    };

    public InputPaxModel(Parcel in) {
        // Size must be thirteen, equal to the written count.
        String[] data = new String[13];

        in.readStringArray(data);
        this.passport_no = data[0];
        this.name = data[1];
        this.gender = data[2];
        this.dob = data[3];
        this.age_group = data[4];
        this.passport_expiry = data[5];
        this.nationality_id = data[6];
        this.nationality_name = data[7];
        this.issue_country_id = data[8];
        this.issue_country_name = data[9];
        // Index 10 is the item id text written by String.valueOf; for example, "57" is read back
        // as 57.
        this.item_id = Integer.valueOf(data[10]);
        this.item_name = data[11];
        this.age_date_comparer = data[12];
    }
}
