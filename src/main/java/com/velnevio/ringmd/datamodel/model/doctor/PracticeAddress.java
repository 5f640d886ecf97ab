/*
 * Address with a name, an owner id, a zipcode and coordinates, filled from server JSON or through
 * the setters. It is parcelled as one JSON string via RequestFacade's Gson, so parcelling keeps
 * what that Gson writes, not only what the getters expose, such as user_id. getAddress covers the
 * patient and provider layouts by falling back from address1 to address2.
 */
package com.velnevio.ringmd.datamodel.model.doctor;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import app.api.RequestFacade;

/**
 * A named address with its map position. Patients fill address1 (with address2 as the unit),
 * providers address2 only.
 */
public class PracticeAddress implements Parcelable {
    private long id;
    private long user_id;
    private String name;
    private String address1;
    private String address2;
    private String zipcode;
    /**
     * Latitude and longitude stay 0 until they are set or parsed.
     */
    private double latitude;
    private double longitude;

    public static final Parcelable.Creator<PracticeAddress> CREATOR = new Parcelable.Creator<PracticeAddress>() {
        @Override
        public PracticeAddress createFromParcel(Parcel in) {
            return RequestFacade.getGson().fromJson(in.readString(), PracticeAddress.class);
        }

        @Override
        public PracticeAddress[] newArray(int size) {
            return new PracticeAddress[size];
        }
    };

    /**
     * address1, or address2 when address1 is empty.
     */
    public String getAddress() {
        // address1 "A" with address2 "B" gives "A"; a null or empty address1 with address2 "B"
        // gives "B"; when both are empty, address2 is returned as it is, possibly null.
        return TextUtils.isEmpty(address1) ? address2 : address1;
    }

    public String getAddress2() {
        return address2;
    }

    public long getId() {
        return id;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public String getName() {
        return name;
    }

    public String getZipcode() {
        return zipcode;
    }

    public void setAddress1(String address1) {
        this.address1 = address1;
    }

    public void setAddress2(String address2) {
        this.address2 = address2;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setUserId(long userId) {
        user_id = userId;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(RequestFacade.getGson().toJson(this));
    }
}
