/*
 * Sends delivery requests for an item off the calling thread and reports each outcome through a
 * RequestCallback. Each public function in the companion wraps its arguments in a private Runnable
 * and hands it to requestExecutor. The Runnable calls ApiClient.request, records success, data and
 * error text on the callback with setRequestResult, and then posts the callback to mainHandler.
 * The two write requests share one endpoint and differ only in whether the body carries a
 * "delivery" or a "self_pick_up" object.
 */
package app.api

import app.cache.AppCache
import app.delivery.model.DeliveryOptions
import com.google.gson.JsonObject
import com.google.gson.JsonSyntaxException
import com.velnevio.ringmd.datamodel.model.Result
import com.velnevio.ringmd.datamodel.model.TimeSlot

class DeliveryRepository : RequestManager() {

    companion object {

        /**
         * Returns at once; the options, or an error text, arrive later when the posted callback
         * runs.
         */
        fun fetchDetails(callback: RequestCallback<DeliveryOptions>) {
            requestExecutor.execute(FetchRunnable(callback))
        }

        /**
         * unitNumber and phoneCode may be null; all other values are sent as given.
         */
        fun updateDelivery(itemId: Long, itemType: String, timeSlot: TimeSlot, postalCode: String,
                           address: String, unitNumber: String?, phoneCode: String?, phoneNumber: String,
                           updateProfile: Boolean, callback: RequestCallback<Boolean>) {
            requestExecutor.execute(UpdateDeliveryRunnable(itemId, itemType, timeSlot, postalCode, address,
                                                           unitNumber, phoneCode, phoneNumber, updateProfile, callback))
        }

        fun requestSelfPickUp(itemId: Long, itemType: String, fromId: Long, fromType: String, callback: RequestCallback<Boolean>) {
            requestExecutor.execute(SelfPickUpRunnable(itemId, itemType, fromId, fromType, callback))
        }

        private class FetchRunnable(private val callback: RequestCallback<DeliveryOptions>) : Runnable {

            override fun run() {
                val result = ApiClient.request(ApiEndpoints.deliveryOptionsUrl(), "GET")
                if (result.success) {
                    try {
                        // A body that is not valid JSON ends in the catch below, which reports
                        // parsingErrorMsg instead of the server text.
                        val options = gson.fromJson(result.content, DeliveryOptions::class.java)
                        callback.setRequestResult(true, options, null, true)
                    } catch (ex: JsonSyntaxException) {
                        callback.setRequestResult(false, null, parsingErrorMsg, true)
                    }
                } else {
                    // On a failed request the response content itself is passed on as the error
                    // message.
                    callback.setRequestResult(false, null, result.content, true)
                }
                // Posting comes after setRequestResult in every branch, so the callback always
                // holds the result of this run when it is posted.
                mainHandler.post(callback)
            }
        }

        private class UpdateDeliveryRunnable(
                private val itemId: Long,
                private val itemType: String,
                private val timeSlot: TimeSlot,
                private val postalCode: String,
                private val address: String,
                private val unitNumber: String?,
                private val phoneCode: String?,
                private val phoneNumber: String,
                private val updateProfile: Boolean,
                private val callback: RequestCallback<Boolean>) : Runnable {

            override fun run() {
                val params = JsonObject().apply {
                    // The auth token is read when the request runs, not when updateDelivery was
                    // called.
                    val cache = AppCache.getInstance(appContext)
                    addProperty("user_token", cache.getAuthToken())
                    addProperty("item_id", itemId)
                    addProperty("item_type", itemType)

                    val delivery = JsonObject().apply {
                        // The time slot is turned into a JSON tree by gson, so its field layout
                        // follows TimeSlot's serialized form.
                        add("timeframe", gson.toJsonTree(timeSlot))
                        addProperty("postal_code", postalCode)
                        addProperty("shipping_address", address)
                        // A null unit number leaves the key out entirely, while a null phoneCode
                        // is still added and written as a JSON null.
                        if (unitNumber != null) {
                            addProperty("unit_number", unitNumber)
                        }
                        addProperty("phone_code", phoneCode)
                        addProperty("phone_raw_number", phoneNumber)
                        addProperty("update_profile", updateProfile)
                    }
                    add("delivery", delivery)
                }
                // Same endpoint as self pick-up; the two are told apart only by the "delivery" key
                // in the body.
                val result = ApiClient.request(ApiEndpoints.deliverySelectOptionUrl(), "POST", params.toString())
                if (result.success) {
                    // The Boolean result mirrors success: true with no error, or false with the
                    // response content as the error.
                    callback.setRequestResult(true, true, null, true)
                } else {
                    callback.setRequestResult(false, false, result.content, true)
                }
                mainHandler.post(callback)
            }
        }

        private class SelfPickUpRunnable(
                private val itemId: Long,
                private val itemType: String,
                private val fromId: Long,
                private val fromType: String,
                private val callback: RequestCallback<Boolean>) : Runnable {

            override fun run() {
                val params = JsonObject().apply {
                    val cache = AppCache.getInstance(appContext)
                    addProperty("user_token", cache.getAuthToken())
                    addProperty("item_id", itemId)
                    addProperty("item_type", itemType)
                    val pickUp = JsonObject().apply {
                        addProperty("from_id", fromId)
                        addProperty("from_type", fromType)
                    }
                    add("self_pick_up", pickUp)
                }
                // Only the "self_pick_up" key separates this body from the delivery update sent to
                // the same URL.
                val result = ApiClient.request(ApiEndpoints.deliverySelectOptionUrl(), "POST", params.toString())
                if (result.success) {
                    callback.setRequestResult(true, true, null, true)
                } else {
                    callback.setRequestResult(false, false, result.content, true)
                }
                mainHandler.post(callback)
            }
        }
    }
}
