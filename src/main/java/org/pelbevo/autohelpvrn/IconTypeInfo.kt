/*
 * Links a type string to an emoji and a label string.
 */
package org.pelbevo.autohelpvrn

data class IconTypeInfo(
    val type: String,
    val emoji: String,
    val label: String
)
