/*
 * Mutable holder of a city and coordinates, where only latitude may be null.
 */
package com.valrelio.hh.education.model.event

data class UpLocationEvent(
    var city: String?,
    var latitude: Double?,
    var longitude: Double
)
