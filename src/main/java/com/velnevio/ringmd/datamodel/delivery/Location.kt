package com.velnevio.ringmd.datamodel.delivery

import com.google.gson.annotations.SerializedName

/**
 * A place a prescription can be collected from; id and type identify it to the server.
 */
data class Location(val id: Long,
                    val type: String,
                    val name: String?,
                    val address: String?,
                    @SerializedName("office_hours") val officeHours: HashMap<String, Array<String>>? = null)
