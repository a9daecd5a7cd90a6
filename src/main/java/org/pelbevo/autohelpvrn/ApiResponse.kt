/*
 * Status-and-message reply shared by several endpoints, including the ping check.
 */
package org.pelbevo.autohelpvrn

data class ApiResponse(val status: String, val msg: String)
