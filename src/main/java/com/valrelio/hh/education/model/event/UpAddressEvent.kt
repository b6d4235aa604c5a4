/*
 * Mutable holder of a city, a place name and non-null coordinates.
 */
package com.valrelio.hh.education.model.event

data class UpAddressEvent(
    var city: String?,
    var poiName: String?,
    var latitude: Double,
    var longitude: Double
)
