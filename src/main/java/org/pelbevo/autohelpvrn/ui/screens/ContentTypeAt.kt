/*
 * Maps a list index to that item's content type.
 */
package org.pelbevo.autohelpvrn.ui.screens

class ContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<*>,
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = contentType(items[i])
}
