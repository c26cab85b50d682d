/*
 * Acts as the cleanup result of a Compose DisposableEffect, detaching the observer from the
 * owner's lifecycle when the effect is disposed.
 */
package today.notfeelingit.lcdpet

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

internal class LifecycleObserverDisposer(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    override fun dispose() {
        lifecycleOwner.lifecycle.removeObserver(observer)
    }
}
