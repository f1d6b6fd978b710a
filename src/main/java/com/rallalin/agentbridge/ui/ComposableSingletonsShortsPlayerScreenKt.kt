/*
 * Holds one shared composable lambda that draws a white filled Close icon with a content
 * description. It is created once with the object and reused, since it takes no receiver and reads
 * only its composer and change flags.
 */
package com.rallalin.agentbridge.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.graphics.Color

internal object ComposableSingletonsShortsPlayerScreenKt {
  internal val closeShortsIcon: Function2<Composer, Int, Unit> =
      composableLambdaInstance(203781845, false) { composer: Composer, changed: Int ->
    sourceInformation(composer, "C98@4324L81:ShortsPlayerScreen.kt#w5e8mu")
    // With no receiver the mask is 0x3: changed = 0x2 gives false and lets the composer skip,
    // while 0x0, 0x1 or 0x3 run the body.
    if (composer.shouldExecute(changed and 0x3 != 0x2, changed and 1)) {
      if (isTraceInProgress()) {
        traceEventStart(
            203781845,
            changed,
            -1,
            "com.rallalin.agentbridge.ui.ComposableSingletons\$ShortsPlayerScreenKt.lambda\$203781845.<anonymous> (ShortsPlayerScreen.kt:98)",
        )
      }
      // The content description gives accessibility services words to read, and the fixed white
      // tint does not follow the theme.
      Icon(
          imageVector = Icons.Filled.Close,
          contentDescription = "Close shorts",
          tint = Color.White,
      )
      if (isTraceInProgress()) {
        traceEventEnd()
      }
    } else {
      composer.skipToGroupEnd()
    }
  } as Function2<Composer, Int, Unit>
}
