/*
 * Holds one referral between providers for a patient, filled from JSON through the Gson field
 * names and passed between Android components as a Parcelable. The Parcel constructor and
 * writeToParcel must handle the eight fields in the same order, because a Parcel carries no field
 * names, and CREATOR ties the two together for the platform.
 */
package com.velnevio.ringmd.datamodel.model

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName
import com.velnevio.ringmd.datamodel.model.doctor.Speciality
import com.velnevio.ringmd.datamodel.model.user.Patient
import com.velnevio.ringmd.datamodel.model.user.Provider

data class Referral(
        var id: Long = 0,

        @SerializedName("from_user")
        var fromUser: Provider? = null,

        @SerializedName("recommended_user")
        var recommendedUser: Provider? = null,

        @SerializedName("for_user")
        var forUser: Patient? = null,

        var specialty: Speciality? = null,
        var note: String? = null,

        @SerializedName("pdf_letter")
        var pdfLetter: String? = null,

        var request: Request? = null) : Parcelable {

    /**
     * Reads the fields in exactly the order writeToParcel writes them, so adding or moving a field
     * in one place without the other shifts every later read. Each nested object is loaded with
     * its own class's loader.
     */
    constructor(source: Parcel) : this(
            id = source.readLong(),
            fromUser = source.readParcelable<Provider>(Provider::class.java.classLoader),
            recommendedUser = source.readParcelable<Provider>(Provider::class.java.classLoader),
            forUser = source.readParcelable<Patient>(Patient::class.java.classLoader),
            specialty = source.readParcelable<Speciality>(Speciality::class.java.classLoader),
            note = source.readString(),
            pdfLetter = source.readString(),
            request = source.readParcelable<Request>(Request::class.java.classLoader)
    )

    override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {
        writeLong(id)
        // A null provider, patient, specialty or request is written as a null marker, so the
        // matching read returns null instead of failing.
        writeParcelable(fromUser, flags)
        writeParcelable(recommendedUser, flags)
        writeParcelable(forUser, flags)
        writeParcelable(specialty, flags)
        writeString(note)
        writeString(pdfLetter)
        writeParcelable(request, flags)
    }

    override fun describeContents() = 0

    companion object CREATOR : Parcelable.Creator<Referral> {
        override fun createFromParcel(source: Parcel): Referral = Referral(source)
        override fun newArray(size: Int): Array<Referral?> = arrayOfNulls(size)
    }
}
