/*
 * Groups a required relationship with optional age, gender, birth date, allergies and medications
 * entries.
 */
package com.velnevio.ringmd.customview

data class Details(var relationship: Relationship, var age:Age?, var gender: Gender?, var dob: Birthday?, var allergies: Allergies?, var medications: Medications?){
}
