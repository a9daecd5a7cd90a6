/*
 * Carries a status string and an address that may be null.
 */
package org.pelbevo.autohelpvrn

data class GeocodeResponse(
    val status: String,
    val address: String?
)
