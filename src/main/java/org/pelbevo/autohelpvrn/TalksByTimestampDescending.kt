/*
 * Comparator for sortedWith or Collections.sort on TalkItem values, keyed solely on timestamp.
 */
package org.pelbevo.autohelpvrn

import kotlin.comparisons.compareValues

/**
 * Orders talks newest first.
 */
class TalksByTimestampDescending : java.util.Comparator<TalkItem> {
    override fun compare(a: TalkItem, b: TalkItem): Int {
        // Swapping a and b reverses compareValues' ascending order, and equal timestamps return 0.
        return compareValues(b.timestamp, a.timestamp)
    }
}
