/*
 * Gson maps the pick_up_option and delivery_option objects onto the nested data classes through
 * the SerializedName keys. The fee is kept as the server's text, not as a number.
 */
package app.delivery.model

import com.google.gson.annotations.SerializedName
import com.velnevio.ringmd.datamodel.delivery.Location
import com.velnevio.ringmd.datamodel.model.TimeSlot

/**
 * What the server offers for getting a prescription: pick-up locations, or delivery for a fee in
 * one of its time slots.
 */
data class DeliveryOptions(@SerializedName("pick_up_option") val pickUpOption: PickUpOption,
                           @SerializedName("delivery_option") val deliveryOption: DeliveryOption) {

    data class PickUpOption(val locations: List<Location>)

    data class DeliveryOption(val fee: String,
                              @SerializedName("time_slots") val timeSlots: List<TimeSlot>)
}
