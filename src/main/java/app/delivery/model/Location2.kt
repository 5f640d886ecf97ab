package app.delivery.model

/**
 * A delivery's pick-up place has the same shape as the pick-up locations offered.
 */
typealias Location2 = com.velnevio.ringmd.datamodel.delivery.Location
