/*
 * Holds delivery details, with JSON field names mapped through SerializedName. It becomes
 * Parcelable by writing itself as a single Gson JSON string and reading that string back through
 * RequestFacade.getGson(), so the parcel's content follows the JSON mapping rather than the order
 * of writes. Both directions must use the same Gson setup for a round trip to give back an equal
 * object.
 */
package com.velnevio.ringmd.datamodel.model

import android.os.Parcel
import android.os.Parcelable
import app.api.RequestFacade
import app.delivery.model.Location2
import com.google.gson.annotations.SerializedName

data class Delivery(val id: Long,
                    @SerializedName("self_pick_up") val isSelfPickUp: Boolean,
                    @SerializedName("timeframe") val timeFrame: TimeSlot?,
                    @SerializedName("phone_number") val phoneNumber: String?,
                    @SerializedName("postal_code") val postalCode: String?,
                    @SerializedName("shipping_address") val shippingAddress: String?,
                    @SerializedName("from") val from: Location2?) : Parcelable {

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(RequestFacade.getGson().toJson(this))
    }

    override fun describeContents() = 0

    companion object CREATOR : Parcelable.Creator<Delivery> {
        override fun createFromParcel(parcel: Parcel): Delivery = RequestFacade.getGson().fromJson(parcel.readString(), Delivery::class.java)
        override fun newArray(size: Int): Array<Delivery?> = arrayOfNulls(size)
    }
}
