/*
 * Holds a label and a free-text allergies value, plus a shared LABEL constant.
 */
package com.velnevio.ringmd.customview

data class Allergies(var label: String, var value:String){
    companion object{
        const val LABEL = "Allergies"
    }
}
