/*
 * Wraps a status string together with a non-null list of UserRequest records.
 */
package org.pelbevo.autohelpvrn

data class UserRequestsResponse(
    val status: String,
    val requests: List<UserRequest>
)
