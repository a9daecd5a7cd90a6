/*
 * Pairs a status string with a list of photo strings.
 */
package org.pelbevo.autohelpvrn

data class PhotosResponse(
    val status: String,
    val photos: List<String>
)
