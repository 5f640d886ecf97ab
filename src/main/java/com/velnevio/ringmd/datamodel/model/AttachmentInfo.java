/*
 * Holds the fields the server returns for uploading a file; Gson fills them and callers read them
 * through the getters. Parcelling writes the whole object as one JSON string with RequestFacade's
 * Gson and rebuilds it by parsing that string, so the parcel carries whatever that Gson writes.
 * The single readString in CREATOR must stay matched to the single writeString.
 */
package com.velnevio.ringmd.datamodel.model;

import android.os.Parcel;
import android.os.Parcelable;

import app.api.RequestFacade;

/**
 * Upload ticket from the server: the form fields of a direct POST to direct_fog_url. key may hold
 * a ${filename} placeholder.
 */
public class AttachmentInfo implements Parcelable {
    private String direct_fog_url;
    private String key;
    private String acl;
    private String policy;
    private String signature;
    private String credential;
    private String algorithm;
    private String date;

    public static final Parcelable.Creator<AttachmentInfo> CREATOR = new Parcelable.Creator<AttachmentInfo>() {
        @Override
        public AttachmentInfo createFromParcel(Parcel in) {
            // Parses the string into a new instance rather than returning the one that was
            // written.
            return RequestFacade.getGson().fromJson(in.readString(), AttachmentInfo.class);
        }

        @Override
        public AttachmentInfo[] newArray(int size) {
            return new AttachmentInfo[size];
        }
    };

    public String getAcl() {
        return acl;
    }

    public String getAlgorithm() {
        return algorithm;
    }

    public String getCredential() {
        return credential;
    }

    public String getDate() {
        return date;
    }

    public String getDirectFogUrl() {
        return direct_fog_url;
    }

    public String getKey() {
        return key;
    }

    public String getPolicy() {
        return policy;
    }

    public String getSignature() {
        return signature;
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
