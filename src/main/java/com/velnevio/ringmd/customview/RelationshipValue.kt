/*
 * Lists relationship kinds, each with a display label; only Partner's label differs from its
 * constant name, both in Gson JSON and in toString.
 */
package com.velnevio.ringmd.customview

import com.google.gson.annotations.SerializedName

enum class RelationshipValue(val displayName: String) {
    Child("Child"),
    Parent("Parent"),
    Sibling("Sibling"),
    @SerializedName("Spouse/Partner")
    Partner("Spouse/Partner") {
        override fun toString(): String {
            return displayName
        }
    };

    companion object {
        @JvmStatic
        fun standardize(name: String): String {
            return when (name) {
                Partner.displayName -> Partner.name
                else -> name
            }
        }
    }
}
