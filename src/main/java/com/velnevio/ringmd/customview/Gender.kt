/*
 * Holds a label and a GenderValue, plus a shared LABEL constant.
 */
package com.velnevio.ringmd.customview

data class Gender(var label:String, var value:GenderValue){
    companion object{
        const val LABEL = "Gender"
    }
}
