package org.pelbevo.autohelpvrn.ui.screens

/** A place written as a Markdown link: `[text](https://www.google.com/maps?q=LAT,LON)`. */
private val LOCATION_LINK = Regex("\\[(.*?)\\]\\((https?://[^)\\s]+)\\)")

/**
 * Splits a request's location_text into what the card shows as the place and the map link behind
 * it: `[text](url)` gives (text, url), with any words around the link kept beside its text; a
 * plain address gives (address, ""). Blank text gives ("", "").
 */
fun extractLocationInfo(locationText: String): Pair<String, String> {
    val link = LOCATION_LINK.find(locationText) ?: return Pair(locationText.trim(), "")
    // Only the first link counts. Its whole match is replaced by its text, then whitespace runs
    // shrink to one space: "у моста [51.672](url)" gives ("у моста 51.672", url).
    val place = locationText.replaceRange(link.range, link.groupValues[1])
        .replace(Regex("\\s+"), " ")
        .trim()
    return Pair(place, link.groupValues[2])
}
