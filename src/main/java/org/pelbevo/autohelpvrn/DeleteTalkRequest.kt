/*
 * Request body pairing an id with a device_id.
 */
package org.pelbevo.autohelpvrn

data class DeleteTalkRequest(
    val id: String,
    val device_id: String
)
