/*
 * Holds an agency's id, profile text, phone, address and coordinates as immutable fields whose
 * JSON keys match the property names.
 */
package com.valrelio.hh.education.model

data class FollowListEntity(val agencyId: Int,
                            val agencyAvatar: String?,
                            val agencyName: String?,
                            val agencySummary: String?,
                            val latitude: Double,
                            val longitude: Double,
                            val phone: String?,
                            val address: String?)
