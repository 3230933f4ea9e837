/*
 * Lazily creates one coroutine scope per lifecycle and keeps it in the lifecycle's reference; the
 * supervisor job lets one failing child leave its siblings running.
 */
@file:Suppress("INVISIBLE_REFERENCE", "INVISIBLE_MEMBER", "EXPOSED_FUNCTION_RETURN_TYPE")

package androidx.lifecycle

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

fun LifecycleOwner.getLifecycleScope(): LifecycleCoroutineScopeImpl {
    while (true) {
        val existing = lifecycle.internalScopeRef.get() as LifecycleCoroutineScopeImpl?
        if (existing != null) {
            return existing
        }
        val newScope = LifecycleCoroutineScopeImpl(
            lifecycle,
            SupervisorJob() + Dispatchers.Main.immediate
        )
        // Only the thread that wins this swap registers its scope; a losing thread loops again and
        // returns the winner's scope.
        if (lifecycle.internalScopeRef.compareAndSet(null, newScope)) {
            newScope.register()
            return newScope
        }
    }
}
