/*
 * Holds an account balance as a text total plus a top-up flag, and moves both through an Android
 * Parcel, with CREATOR rebuilding instances via the private Parcel constructor.
 */
package com.velnevio.ringmd.datamodel.model.payment;

import android.os.Parcel;
import android.os.Parcelable;

public class AccountBalance implements Parcelable {
    private String total;
    private boolean need_top_up;

    public String getTotal() {
        return total;
    }

    public boolean isNeedTopUp() {
        return need_top_up;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match the reads in the Parcel constructor: the total first, then
        // the flag packed as 1 or 0 in a single byte.
        dest.writeString(total);
        dest.writeByte((byte) (need_top_up ? 1 : 0));
    }

    private AccountBalance(Parcel in) {
        total = in.readString();
        need_top_up = in.readByte() != 0L;
    }

    public static final Creator<AccountBalance> CREATOR = new Creator<AccountBalance>() {
        @Override
        public AccountBalance createFromParcel(Parcel in) {
            return new AccountBalance(in);
        }

        @Override
        public AccountBalance[] newArray(int size) {
            return new AccountBalance[size];
        }
    };
}
