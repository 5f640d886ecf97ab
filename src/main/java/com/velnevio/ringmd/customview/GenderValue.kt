/*
 * Lists the two values that a Gender entry's value can take.
 */
package com.velnevio.ringmd.customview

enum class GenderValue{
    Male, Female
}
