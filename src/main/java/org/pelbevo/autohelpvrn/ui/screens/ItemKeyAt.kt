/*
 * Turns a per-item key function into a lookup by list index.
 */
package org.pelbevo.autohelpvrn.ui.screens

class ItemKeyAt(
    private val key: (Any?) -> Any?,
    private val items: List<*>,
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = key(items[i])
}
