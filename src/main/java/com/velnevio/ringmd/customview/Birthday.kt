/*
 * Holds a label and a birth date kept as a string, plus a shared LABEL constant.
 */
package com.velnevio.ringmd.customview

data class Birthday(var label: String, var value:String){
    companion object{
        const val LABEL = "Date of birth"
    }
}
