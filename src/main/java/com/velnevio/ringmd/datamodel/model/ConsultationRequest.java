/*
 * Concrete Request that parcels itself as one JSON string made by the shared Gson from
 * RequestFacade, and its CREATOR parses that string back into a ConsultationRequest. Writing and
 * reading must stay symmetric: one string out, one string in.
 */
package com.velnevio.ringmd.datamodel.model;

import android.os.Parcel;
import android.os.Parcelable;

import app.api.RequestFacade;

/**
 * A consultation request, parcelled as JSON.
 */
public class ConsultationRequest extends Request {

    @Override
    public int describeContents() {

        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {

        dest.writeString(RequestFacade.getGson().toJson(this));
    }

    public static final Parcelable.Creator<ConsultationRequest> CREATOR = new Parcelable.Creator<ConsultationRequest>() {

        @Override
        public ConsultationRequest createFromParcel(Parcel source) {

            String json = source.readString();
            return RequestFacade.getGson().fromJson(json, ConsultationRequest.class);
        }

        @Override
        public ConsultationRequest[] newArray(int size) {

            return new ConsultationRequest[size];
        }

    };

}
