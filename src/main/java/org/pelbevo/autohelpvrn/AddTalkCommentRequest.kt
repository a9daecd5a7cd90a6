/*
 * Body for posting a comment on a talk from a device.
 */
package org.pelbevo.autohelpvrn

data class AddTalkCommentRequest(
    val talk_id: String,
    val device_id: String,
    val text: String
)
