/*
 * Callback wrapping TalkScreenLambdas.setCurrentInputListener: each invocation forwards the given
 * map input listener together with the held listener state.
 */
package org.pelbevo.autohelpvrn

import androidx.compose.runtime.MutableState
import com.yandex.mapkit.map.InputListener

class SetInputListenerAction(
    private val currentInputListenerState: MutableState<InputListener?>
) : (InputListener) -> Unit {
    override fun invoke(listener: InputListener) = TalkScreenLambdas.setCurrentInputListener(currentInputListenerState, listener)
}
