/*
 * Holds a label string and an integer age value, plus a shared LABEL constant.
 */
package com.velnevio.ringmd.customview

data class Age(var label: String, var value: Int){
    companion object{
        const val LABEL = "Age"
    }
}
