/*
 * Holds a label and a free-text medications value, plus a shared LABEL constant.
 */
package com.velnevio.ringmd.customview

data class Medications(var label: String, var value: String){
    companion object{
        const val LABEL = "Medications"
    }
}
