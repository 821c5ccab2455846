/*
 * Holds the nine name and address strings of the signed-in user and carries them between
 * components as a Parcelable. The public constructor fills them from a user-info JSON text, and
 * the private constructor rebuilds them from a Parcel. That private constructor reads the fields
 * in the same order that writeToParcel writes them, so any change to that order has to be made in
 * both places. The getters only return the stored values.
 */
package com.velrania.myusps_mobile_app_android.async;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The signed-in user's name and address, made from the user-info JSON that
 * ActivationManager.requestUserInfo stores.
 */
public class CPUserInfo implements Parcelable {

    private final String firstName;
    private final String lastName;
    private final String street1;
    private final String street2;
    private final String city;
    private final String state;
    private final String zip;
    private final String zipSuffix;
    private final String addressIndication;

    /**
     * optString returns an empty string for a missing key, so a text such as "{}" gives an
     * instance whose fields are all empty instead of throwing; only text that is not a JSON object
     * throws JSONException.
     */
    public CPUserInfo(String userInfoJson) throws JSONException {
        JSONObject json = new JSONObject(userInfoJson);
        firstName = json.optString("first_name");
        lastName = json.optString("last_name");
        street1 = json.optString("address_line1");
        street2 = json.optString("address_line2");
        city = json.optString("city");
        state = json.optString("state");
        zip = json.optString("zip");
        zipSuffix = json.optString("zip_suffix");
        addressIndication = json.optString("address_indication");
    }

    /**
     * Reads the strings back in exactly the order writeToParcel wrote them; if two lines are
     * swapped, the two fields silently exchange values.
     */
    private CPUserInfo(Parcel in) {
        firstName = in.readString();
        lastName = in.readString();
        street1 = in.readString();
        street2 = in.readString();
        city = in.readString();
        state = in.readString();
        zip = in.readString();
        zipSuffix = in.readString();
        addressIndication = in.readString();
    }

    /**
     * Lets the platform rebuild an instance from a Parcel, for example when it travels as a
     * Parcelable inside an Intent's Bundle.
     */
    public static final Creator<CPUserInfo> CREATOR = new Creator<CPUserInfo>() {
        @Override
        public CPUserInfo createFromParcel(Parcel in) {
            return new CPUserInfo(in);
        }

        @Override
        public CPUserInfo[] newArray(int size) {
            return new CPUserInfo[size];
        }
    };

    @Override
    public int describeContents() {
        // Only strings are written and no file descriptors, so no content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(firstName);
        dest.writeString(lastName);
        dest.writeString(street1);
        dest.writeString(street2);
        dest.writeString(city);
        dest.writeString(state);
        dest.writeString(zip);
        dest.writeString(zipSuffix);
        dest.writeString(addressIndication);
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public String getStreet1() {
        return street1;
    }

    public String getStreet2() {
        return street2;
    }

    public String getCity() {
        return city;
    }

    public String getState() {
        return state;
    }

    public String getZip() {
        return zip;
    }

    public String getZipSuffix() {
        return zipSuffix;
    }

    public String getAddressIndication() {
        return addressIndication;
    }
}
