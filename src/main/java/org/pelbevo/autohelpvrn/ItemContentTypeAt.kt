package org.pelbevo.autohelpvrn

class ItemContentTypeAt(private val contentType: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    /**
     * Throws IndexOutOfBoundsException when p1 is outside items.
     */
    override fun invoke(p1: Int): Any? = contentType(items[p1])
}
