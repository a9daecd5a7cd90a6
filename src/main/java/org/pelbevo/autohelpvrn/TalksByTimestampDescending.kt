package org.pelbevo.autohelpvrn

import kotlin.comparisons.compareValues

/**
 * Orders talks newest first. Non-TalkItem values make the cast throw ClassCastException.
 */
class TalksByTimestampDescending<T> : java.util.Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val ta = a as TalkItem
        val tb = b as TalkItem
        // Arguments are swapped to reverse the order.
        return compareValues(tb.timestamp, ta.timestamp)
    }
}
