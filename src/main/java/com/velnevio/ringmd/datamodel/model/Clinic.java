/*
 * Carries a clinic's id, name, image URL and address, parceled field by field. The parcel
 * constructor reads a long and then three strings in exactly the order writeToParcel writes them,
 * so any new field must go in the same position in both.
 */
package com.velnevio.ringmd.datamodel.model;

import android.os.Parcel;
import android.os.Parcelable;

public class Clinic implements Parcelable {

    private long id;

    private String name;

    private String image;

    private String address;

    /**
     * Used by CREATOR to rebuild an instance; protected, so subclasses can reuse it.
     */
    protected Clinic(Parcel in) {

        id = in.readLong();

        name = in.readString();

        image = in.readString();

        address = in.readString();
    }

    public String getAddress() {

        return address;
    }

    public long getId() {

        return id;
    }

    public String getImageUrl() {

        return image;
    }

    public String getName() {

        return name;
    }

    @Override
    public int describeContents() {

        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {

        dest.writeLong(id);
        dest.writeString(name);
        dest.writeString(image);
        dest.writeString(address);
    }

    public static final Creator<Clinic> CREATOR = new Creator<Clinic>() {

        @Override
        public Clinic createFromParcel(Parcel in) {

            return new Clinic(in);
        }

        @Override
        public Clinic[] newArray(int size) {

            return new Clinic[size];
        }
    };

}
