package com.rallalin.agentbridge.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.ComposableLambda

/**
 * Stand-ins for the runtime's composableLambdaInstance, for the hand-lowered singletons: taking
 * the block as a @Composable lambda lets it call composables, and returning a plain lambda of the
 * arity the singleton casts to lets that cast pass (a ComposableLambda implements Function2 first,
 * so casting it to Function3 throws).
 */
@Suppress("UNUSED_PARAMETER", "UNCHECKED_CAST")
internal fun <P> composableLambdaInstance(
    key: Int,
    tracked: Boolean,
    block: @Composable (P, Composer, Int) -> Unit,
): Any {
    val lowered = block as Any
    return { p: P, composer: Composer, changed: Int ->
        if (lowered is ComposableLambda) lowered.invoke(p, composer, changed, composer, 0)
        else (lowered as Function5<P, Composer, Int, Composer, Int, Unit>)(p, composer, changed, composer, 0)
        Unit
    }
}

@Suppress("UNUSED_PARAMETER", "UNCHECKED_CAST")
internal fun composableLambdaInstance(
    key: Int,
    tracked: Boolean,
    block: @Composable (Composer, Int) -> Unit,
): Any {
    val lowered = block as Any
    return { composer: Composer, changed: Int ->
        if (lowered is ComposableLambda) lowered.invoke(composer, changed, composer, 0)
        else (lowered as Function4<Composer, Int, Composer, Int, Unit>)(composer, changed, composer, 0)
        Unit
    }
}
