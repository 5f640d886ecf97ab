/*
 * Models a prescription with its state, timestamps, medications, two alternative orders and a
 * delivery, and turns the raw state into display text. Like Delivery, it parcels itself as one
 * Gson JSON string. equals and hashCode are written out by hand so that the medications array is
 * compared by content. selectedOrder picks between order and selfPickUpOrder based on
 * delivery.isSelfPickUp.
 */
package com.velnevio.ringmd.datamodel.model

import android.content.Context
import android.os.Parcel
import android.os.Parcelable
import app.api.RequestFacade
import com.google.gson.annotations.SerializedName
import com.velnevio.ringmd.datamodel.model.payment.Order
import com.velnevio.ringmd.evideodoc.R
import java.util.Arrays

data class Prescription(val id: Long,
                        val state: String,
                        @SerializedName("created_at") val createdAt: String,
                        @SerializedName("updated_at") val updatedAt: String,
                        @SerializedName("purchased_on") val purchasedOn: String,
                        @SerializedName("prescription_items") val medications: Array<Medication> = emptyArray(),
                        var order: Order,
                        @SerializedName("self_pick_up_order") var selfPickUpOrder: Order,
                        val delivery: Delivery) : Parcelable {

    /**
     * The STATE_* values are the raw strings that getDisplayState compares state against.
     */
    companion object CREATOR : Parcelable.Creator<Prescription> {
        const val STATE_PREPARING = "preparing"
        const val STATE_PENDING = "pending"
        const val STATE_PENDING_COLLECTION = "pending_collection"
        const val STATE_DELIVERED = "delivered"
        const val STATE_ON_ROUTE = "on_route"
        const val STATE_COLLECTED = "collected"

        override fun createFromParcel(parcel: Parcel): Prescription = RequestFacade.getGson().fromJson(parcel.readString(), Prescription::class.java)
        override fun newArray(size: Int): Array<Prescription?> = arrayOfNulls(size)
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(RequestFacade.getGson().toJson(this))
    }

    override fun describeContents() = 0

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as Prescription

        if (id != other.id) return false
        if (state != other.state) return false
        if (createdAt != other.createdAt) return false
        if (updatedAt != other.updatedAt) return false
        if (purchasedOn != other.purchasedOn) return false
        // Arrays.equals compares element by element. The generated data class equals would compare
        // array identity, so two copies decoded from the same JSON would not be equal.
        if (!Arrays.equals(medications, other.medications)) return false
        if (order != other.order) return false
        if (selfPickUpOrder != other.selfPickUpOrder) return false
        if (delivery != other.delivery) return false

        return true
    }

    override fun hashCode(): Int {
        // Combines the same fields as equals with a multiplier of 31, and Arrays.hashCode makes
        // content-equal arrays hash alike, so equal prescriptions get equal hashes.
        var result = id.hashCode()
        result = 31 * result + state.hashCode()
        result = 31 * result + createdAt.hashCode()
        result = 31 * result + updatedAt.hashCode()
        result = 31 * result + purchasedOn.hashCode()
        result = 31 * result + Arrays.hashCode(medications)
        result = 31 * result + order.hashCode()
        result = 31 * result + selfPickUpOrder.hashCode()
        result = 31 * result + delivery.hashCode()
        return result
    }

    /**
     * preparing
     * pending
     * pending_collection
     * delivered
     * on_route
     * collected
     */
    fun getDisplayState(context: Context): String = when (state) {
        // Each known state maps to a string resource. Any other value falls to the else branch and
        // is returned unchanged.
        STATE_PREPARING -> context.getString(R.string.state_preparing)
        // Only the pending state inserts a value, and that value is always the self-pick-up
        // order's display total, whatever delivery.isSelfPickUp says.
        STATE_PENDING -> context.getString(R.string.state_waiting_for_payment, selfPickUpOrder.displayTotal)
        STATE_PENDING_COLLECTION -> context.getString(R.string.state_pending_collection)
        STATE_DELIVERED -> context.getString(R.string.state_delivered)
        STATE_ON_ROUTE -> context.getString(R.string.state_on_route)
        STATE_COLLECTED -> context.getString(R.string.state_collected)
        else -> state
    }

    /**
     * Example: with isSelfPickUp true this returns selfPickUpOrder, and with false it returns
     * order.
     */
    val selectedOrder: Order
        get() = if (delivery.isSelfPickUp) selfPickUpOrder
        else order
}
