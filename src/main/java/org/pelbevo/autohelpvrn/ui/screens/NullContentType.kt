/*
 * Reports null as the content type for every item given.
 */
package org.pelbevo.autohelpvrn.ui.screens

object NullContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
