/*
 * Keeps nine shared composable lambdas, each created once when the object is first used and then
 * handed out as a plain function value for lazy list items or row slots. Two fill a lazy item by
 * calling ServerCard or UpdateSettingsCard with no arguments. The other seven ignore their
 * RowScope and emit one fixed Text label. Every body follows the same order: record source
 * information, ask the composer whether to run, open a trace section only while tracing, emit
 * content and close the trace section, or else skip to the group end.
 */
package com.rallalin.agentbridge.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

internal object ComposableSingletonsSetupScreenKt {
  /**
   * The integer given to composableLambdaInstance (-373181247) is also the first argument of
   * traceEventStart below. The two are kept equal, so changing one means changing the other.
   */
  internal val serverCardItem: Function3<LazyItemScope, Composer, Int, Unit> =
      composableLambdaInstance(-373181247, false) { _: LazyItemScope, composer: Composer, changed: Int ->
    sourceInformation(composer, "C49@2258L12:SetupScreen.kt#w5e8mu")
    // Only bits 0 and 4 of changed count here. changed = 0x10 masks to 0x10 and gives false,
    // letting the composer skip, while changed = 0x11 or 0x00 gives true and the card is composed.
    if (composer.shouldExecute(changed and 0x11 != 0x10, changed and 1)) {
      // Trace work happens only while a trace is being captured, and this start must stay matched
      // by the traceEventEnd after the content, inside the same branch.
      if (isTraceInProgress()) {
        traceEventStart(
            -373181247,
            changed,
            -1,
            "com.rallalin.agentbridge.ui.ComposableSingletons\$SetupScreenKt.lambda\$-373181247.<anonymous> (SetupScreen.kt:49)",
        )
      }
      // The LazyItemScope receiver is not read, and ServerCard is called with no arguments, so the
      // item gets no data from this lambda.
      ServerCard()
      if (isTraceInProgress()) {
        traceEventEnd()
      }
    } else {
      // Reached when the run check is false: the composer jumps past this group and keeps what it
      // emitted for it earlier.
      composer.skipToGroupEnd()
    }
  } as Function3<LazyItemScope, Composer, Int, Unit>

  /**
   * Same shape as serverCardItem under its own key, 1399458441, which again matches its
   * traceEventStart call. The sourceInformation text differs for each lambda and is left as
   * written.
   */
  internal val updateSettingsCardItem: Function3<LazyItemScope, Composer, Int, Unit> =
      composableLambdaInstance(1399458441, false) { _: LazyItemScope, composer: Composer, changed: Int ->
    sourceInformation(composer, "C57@2369L20:SetupScreen.kt#w5e8mu")
    if (composer.shouldExecute(changed and 0x11 != 0x10, changed and 1)) {
      if (isTraceInProgress()) {
        traceEventStart(
            1399458441,
            changed,
            -1,
            "com.rallalin.agentbridge.ui.ComposableSingletons\$SetupScreenKt.lambda\$1399458441.<anonymous> (SetupScreen.kt:57)",
        )
      }
      // As with ServerCard, nothing from the item scope is passed on.
      UpdateSettingsCard()
      if (isTraceInProgress()) {
        traceEventEnd()
      }
    } else {
      composer.skipToGroupEnd()
    }
  } as Function3<LazyItemScope, Composer, Int, Unit>

  /**
   * The first of seven label lambdas. Each takes a RowScope it does not read and only emits one
   * Text with a fixed string, so no state or argument can change what it shows.
   */
  internal val recheckLabel: Function3<RowScope, Composer, Int, Unit> =
      composableLambdaInstance(-1260866557, false) { _: RowScope, composer: Composer, changed: Int ->
    sourceInformation(composer, "C69@2768L16:SetupScreen.kt#w5e8mu")
    // A RowScope receiver gives the same mask as the item lambdas: changed = 0x10 alone skips, and
    // any value with bit 0 set runs the body.
    if (composer.shouldExecute(changed and 0x11 != 0x10, changed and 1)) {
      if (isTraceInProgress()) {
        traceEventStart(
            -1260866557,
            changed,
            -1,
            "com.rallalin.agentbridge.ui.ComposableSingletons\$SetupScreenKt.lambda\$-1260866557.<anonymous> (SetupScreen.kt:69)",
        )
      }
      // To change the wording, edit this literal; recomposition cannot alter it.
      Text(text = "Re-check")
      if (isTraceInProgress()) {
        traceEventEnd()
      }
    } else {
      composer.skipToGroupEnd()
    }
  } as Function3<RowScope, Composer, Int, Unit>

  internal val openSettingsScreenLabel: Function3<RowScope, Composer, Int, Unit> =
      composableLambdaInstance(-2106954165, false) { _: RowScope, composer: Composer, changed: Int ->
    sourceInformation(composer, "C115@4939L32:SetupScreen.kt#w5e8mu")
    if (composer.shouldExecute(changed and 0x11 != 0x10, changed and 1)) {
      if (isTraceInProgress()) {
        traceEventStart(
            -2106954165,
            changed,
            -1,
            "com.rallalin.agentbridge.ui.ComposableSingletons\$SetupScreenKt.lambda\$-2106954165.<anonymous> (SetupScreen.kt:115)",
        )
      }
      Text(text = "Open the settings screen")
      if (isTraceInProgress()) {
        traceEventEnd()
      }
    } else {
      composer.skipToGroupEnd()
    }
  } as Function3<RowScope, Composer, Int, Unit>

  internal val allowLabel: Function3<RowScope, Composer, Int, Unit> =
      composableLambdaInstance(-801198969, false) { _: RowScope, composer: Composer, changed: Int ->
    sourceInformation(composer, "C154@6302L13:SetupScreen.kt#w5e8mu")
    if (composer.shouldExecute(changed and 0x11 != 0x10, changed and 1)) {
      if (isTraceInProgress()) {
        traceEventStart(
            -801198969,
            changed,
            -1,
            "com.rallalin.agentbridge.ui.ComposableSingletons\$SetupScreenKt.lambda\$-801198969.<anonymous> (SetupScreen.kt:154)",
        )
      }
      Text(text = "Allow")
      if (isTraceInProgress()) {
        traceEventEnd()
      }
    } else {
      composer.skipToGroupEnd()
    }
  } as Function3<RowScope, Composer, Int, Unit>

  internal val openSettingsLabel: Function3<RowScope, Composer, Int, Unit> =
      composableLambdaInstance(1342096972, false) { _: RowScope, composer: Composer, changed: Int ->
    sourceInformation(composer, "C165@6714L21:SetupScreen.kt#w5e8mu")
    if (composer.shouldExecute(changed and 0x11 != 0x10, changed and 1)) {
      if (isTraceInProgress()) {
        traceEventStart(
            1342096972,
            changed,
            -1,
            "com.rallalin.agentbridge.ui.ComposableSingletons\$SetupScreenKt.lambda\$1342096972.<anonymous> (SetupScreen.kt:165)",
        )
      }
      Text(text = "Open settings")
      if (isTraceInProgress()) {
        traceEventEnd()
      }
    } else {
      composer.skipToGroupEnd()
    }
  } as Function3<RowScope, Composer, Int, Unit>

  internal val copyCommandLabel: Function3<RowScope, Composer, Int, Unit> =
      composableLambdaInstance(410141218, false) { _: RowScope, composer: Composer, changed: Int ->
    sourceInformation(composer, "C181@7321L20:SetupScreen.kt#w5e8mu")
    if (composer.shouldExecute(changed and 0x11 != 0x10, changed and 1)) {
      if (isTraceInProgress()) {
        traceEventStart(
            410141218,
            changed,
            -1,
            "com.rallalin.agentbridge.ui.ComposableSingletons\$SetupScreenKt.lambda\$410141218.<anonymous> (SetupScreen.kt:181)",
        )
      }
      Text(text = "Copy command")
      if (isTraceInProgress()) {
        traceEventEnd()
      }
    } else {
      composer.skipToGroupEnd()
    }
  } as Function3<RowScope, Composer, Int, Unit>

  internal val downloadMissingVoicesLabel: Function3<RowScope, Composer, Int, Unit> =
      composableLambdaInstance(-2145674025, false) { _: RowScope, composer: Composer, changed: Int ->
    sourceInformation(composer, "C237@9287L35:SetupScreen.kt#w5e8mu")
    if (composer.shouldExecute(changed and 0x11 != 0x10, changed and 1)) {
      if (isTraceInProgress()) {
        traceEventStart(
            -2145674025,
            changed,
            -1,
            "com.rallalin.agentbridge.ui.ComposableSingletons\$SetupScreenKt.lambda\$-2145674025.<anonymous> (SetupScreen.kt:237)",
        )
      }
      Text(text = "Download the missing voices")
      if (isTraceInProgress()) {
        traceEventEnd()
      }
    } else {
      composer.skipToGroupEnd()
    }
  } as Function3<RowScope, Composer, Int, Unit>

  /**
   * This is the last label. Like the rest, its lambda key and trace key are the same number
   * (109551977), and its else branch skips the whole group, Text included.
   */
  internal val textToSpeechSettingsLabel: Function3<RowScope, Composer, Int, Unit> =
      composableLambdaInstance(109551977, false) { _: RowScope, composer: Composer, changed: Int ->
    sourceInformation(composer, "C245@9523L31:SetupScreen.kt#w5e8mu")
    if (composer.shouldExecute(changed and 0x11 != 0x10, changed and 1)) {
      if (isTraceInProgress()) {
        traceEventStart(
            109551977,
            changed,
            -1,
            "com.rallalin.agentbridge.ui.ComposableSingletons\$SetupScreenKt.lambda\$109551977.<anonymous> (SetupScreen.kt:245)",
        )
      }
      Text(text = "Text-to-speech settings")
      if (isTraceInProgress()) {
        traceEventEnd()
      }
    } else {
      composer.skipToGroupEnd()
    }
  } as Function3<RowScope, Composer, Int, Unit>
}
