/*
 * A Request subtype for a package. It is parcelled as a single JSON string through
 * RequestFacade.getGson(), and the Creator parses that string back. getPackageName returns
 * package_name when it is set and falls back to name otherwise.
 */
package com.velnevio.ringmd.datamodel.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import app.api.RequestFacade;

public class PackageRequest extends Request {

    private String package_name;

    private String name;

    public String getPackageName() {
        // A null or empty package_name falls back to name, which can itself be null.
        if (!TextUtils.isEmpty(package_name)) {
            return package_name;
        }
        return name;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Must stay in step with the JSON parsing in CREATOR below.
        dest.writeString(RequestFacade.getGson().toJson(this));
    }

    public static final Parcelable.Creator<PackageRequest> CREATOR = new Parcelable.Creator<PackageRequest>() {
        public PackageRequest createFromParcel(Parcel in) {
            return RequestFacade.getGson().fromJson(in.readString(), PackageRequest.class);
        }

        public PackageRequest[] newArray(int size) {
            return new PackageRequest[size];
        }
    };
}
