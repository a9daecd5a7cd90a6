/*
 * Shared no-op callback for any place that needs a () -> Unit action.
 */
package org.pelbevo.autohelpvrn

object EmptyAction : () -> Unit {
    override fun invoke() {
    }
}
