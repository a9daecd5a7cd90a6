/*
 * Describes one user request, in which status and status_text may be absent and default to null.
 */
package org.pelbevo.autohelpvrn

data class UserRequest(
    val id: String,
    val date_formatted: String,
    val description: String,
    val status: String? = null,
    val status_text: String? = null
)
