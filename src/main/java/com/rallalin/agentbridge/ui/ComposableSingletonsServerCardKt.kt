/*
 * Holds one shared composable lambda that shows a fixed Text label in a slot that provides a
 * RowScope. It is created once with the object and reused, because it reads nothing but its
 * composer and change flags.
 */
package com.rallalin.agentbridge.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

internal object ComposableSingletonsServerCardKt {
  internal val forgetServerLabel: Function3<RowScope, Composer, Int, Unit> =
      composableLambdaInstance(-103880401, false) { _: RowScope, composer: Composer, changed: Int ->
    sourceInformation(composer, "C136@6070L26:ServerCard.kt#w5e8mu")
    // The first argument is false only when bits 0 and 4 of changed read exactly 0x10 (changed =
    // 0x10), which lets the composer skip to the group end. Values such as 0x11 or 0x00 make it
    // true and the label is emitted.
    if (composer.shouldExecute(changed and 0x11 != 0x10, changed and 1)) {
      if (isTraceInProgress()) {
        traceEventStart(
            -103880401,
            changed,
            -1,
            "com.rallalin.agentbridge.ui.ComposableSingletons\$ServerCardKt.lambda\$-103880401.<anonymous> (ServerCard.kt:136)",
        )
      }
      Text(text = "Forget this server")
      if (isTraceInProgress()) {
        traceEventEnd()
      }
    } else {
      composer.skipToGroupEnd()
    }
  } as Function3<RowScope, Composer, Int, Unit>
}
