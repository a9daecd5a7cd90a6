/*
 * Response carrying a status, a camera list and a total count.
 */
package org.pelbevo.autohelpvrn

data class CamerasResponse(
    val status: String,
    val total: Int,
    val cameras: List<Camera>
)
