/*
 * Holds one medical certificate's id, leave start date, leave day count and remarks, and moves
 * them through an Android Parcel. The parcel constructor reads the four values in the same order
 * that writeToParcel writes them: long, string, float, string. Any field that is added or
 * reordered must be changed in both places together, or later values are read into the wrong
 * fields.
 */
package com.velnevio.ringmd.datamodel.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * MedicalCertificate model, used for storing Doctor-generated data (a certificate for patient)
 */
public class MedicalCertificate implements Parcelable {

    /**
     * MC ID
     */
    private long id;

    /**
     * Start date of leave
     */
    private String leave_start_date;

    /**
     * Leave days duration count from leaveStart date
     */
    private float leave_days;

    /**
     * Additional information
     */
    private String remarks;

    /**
     * Reads the values in exactly the order writeToParcel wrote them, because a Parcel carries no
     * field names.
     */
    protected MedicalCertificate(Parcel in) {
        id = in.readLong();
        leave_start_date = in.readString();
        leave_days = in.readFloat();
        remarks = in.readString();
    }

    /**
     * Parcelable requires this Creator so the platform can rebuild certificates and certificate
     * arrays from a Parcel.
     */
    public static final Creator<MedicalCertificate> CREATOR = new Creator<MedicalCertificate>() {
        @Override
        public MedicalCertificate createFromParcel(Parcel in) {
            return new MedicalCertificate(in);
        }

        @Override
        public MedicalCertificate[] newArray(int size) {
            return new MedicalCertificate[size];
        }
    };

    public long getId() {
        return id;
    }

    /**
     * Stored as a float, so a leave length can be fractional, such as 0.5 days.
     */
    public float getLeaveDays() {
        return leave_days;
    }

    public String getLeaveStartDate() {
        return leave_start_date;
    }

    public String getRemarks() {
        return remarks;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Write order here must match the read order in the parcel constructor above.
        dest.writeLong(id);
        dest.writeString(leave_start_date);
        dest.writeFloat(leave_days);
        dest.writeString(remarks);
    }
}
