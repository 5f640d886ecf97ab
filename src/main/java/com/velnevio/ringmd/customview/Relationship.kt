/*
 * Holds a label and a RelationshipValue, with the LABEL constant declared inline.
 */
package com.velnevio.ringmd.customview

data class Relationship(var label: String, var value: RelationshipValue) { companion object { const val LABEL = "Relationship" } }
