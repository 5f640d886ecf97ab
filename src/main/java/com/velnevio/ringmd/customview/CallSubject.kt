package com.velnevio.ringmd.customview

/**
 * Holds the data of a call subject
 *
 * @param id the id of the subject
 * @param name the name of the subject
 */
data class CallSubject(var id:Long, var name:String, var details: Details?) { }
