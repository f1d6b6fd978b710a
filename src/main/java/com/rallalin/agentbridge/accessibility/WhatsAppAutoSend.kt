package com.rallalin.agentbridge.accessibility

import android.accessibilityservice.AccessibilityService
import android.os.Handler
import android.os.Looper
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Presses WhatsApp's send button for a message the app has just typed into a
 * chat, through [GuardAccessibilityService].
 *
 * The caller arms a [Watch] before opening the chat; the service, on the next
 * WhatsApp window, finds send, clicks it, and then checks whether the entry
 * box emptied — the only sign WhatsApp gives that the message left.
 */
object WhatsAppAutoSend {

    enum class Outcome { Sent, ClickedUnconfirmed, NotSent }

    /** One armed send. The service reports into it exactly once. */
    class Watch internal constructor(val text: String) {
        internal val outcome = CompletableDeferred<Outcome>()

        @Volatile
        internal var clicked = false
    }

    private const val WAIT_MS = 8_000L
    private const val CONFIRM_DELAY_MS = 400L
    private const val CONFIRM_TRIES = 5
    private val PACKAGES = setOf("com.whatsapp", "com.whatsapp.w4b")

    @Volatile
    private var armed: Watch? = null

    /** Whether the accessibility guard is connected, so something can press send. */
    fun available(): Boolean = GuardAccessibilityService.instance != null

    /** Tell the service to press send on the next WhatsApp chat that appears. */
    fun arm(text: String): Watch = Watch(text).also { armed = it }

    /** Stand down: the chat never opened, so nothing must be pressed. */
    fun disarm() {
        armed?.let { it.outcome.complete(Outcome.NotSent) }
        armed = null
    }

    /** Wait for the service's report, up to [WAIT_MS]. */
    suspend fun await(watch: Watch): Outcome {
        val reported = withTimeoutOrNull(WAIT_MS) { watch.outcome.await() }
        // A watch nobody acted on must not press send in some later, unrelated chat.
        if (armed === watch) armed = null
        return reported ?: if (watch.clicked) Outcome.ClickedUnconfirmed else Outcome.NotSent
    }

    /** Called by the service for window and content changes. */
    internal fun onEvent(service: AccessibilityService, event: AccessibilityEvent) {
        val watch = armed ?: return
        val pkg = event.packageName?.toString() ?: return
        if (pkg !in PACKAGES) return
        val root = service.rootInActiveWindow ?: return
        // WhatsApp shows its voice-note button until the box has text, so the send button
        // only exists once the prefilled message is in; until then, wait for the next event.
        val send = findSend(root, pkg) ?: return

        // Disarmed before the click so a burst of content events presses only once.
        armed = null
        watch.clicked = clickable(send).performAction(AccessibilityNodeInfo.ACTION_CLICK)
        if (!watch.clicked) {
            watch.outcome.complete(Outcome.NotSent)
            return
        }
        confirm(service, pkg, watch, CONFIRM_TRIES)
    }

    private fun findSend(root: AccessibilityNodeInfo, pkg: String): AccessibilityNodeInfo? =
        root.findAccessibilityNodeInfosByViewId("$pkg:id/send").firstOrNull()
            ?: find(root) { it.contentDescription?.toString().equals("Send", ignoreCase = true) }

    private fun find(node: AccessibilityNodeInfo, match: (AccessibilityNodeInfo) -> Boolean): AccessibilityNodeInfo? {
        if (match(node)) return node
        for (i in 0 until node.childCount) {
            val hit = node.getChild(i)?.let { find(it, match) }
            if (hit != null) return hit
        }
        return null
    }

    /** The node itself if it takes clicks, else its nearest ancestor that does. */
    private fun clickable(node: AccessibilityNodeInfo): AccessibilityNodeInfo {
        var current: AccessibilityNodeInfo? = node
        while (current != null && !current.isClickable) current = current.parent
        return current ?: node
    }

    /** Re-read the entry box a few times; emptied means WhatsApp took the message. */
    private fun confirm(service: AccessibilityService, pkg: String, watch: Watch, triesLeft: Int) {
        Handler(Looper.getMainLooper()).postDelayed({
            val entry = service.rootInActiveWindow
                ?.findAccessibilityNodeInfosByViewId("$pkg:id/entry")
                ?.firstOrNull()
            val emptied = entry != null && (entry.text.isNullOrEmpty() || entry.isShowingHintText)
            when {
                emptied -> watch.outcome.complete(Outcome.Sent)
                triesLeft > 1 -> confirm(service, pkg, watch, triesLeft - 1)
                else -> watch.outcome.complete(Outcome.ClickedUnconfirmed)
            }
        }, CONFIRM_DELAY_MS)
    }
}
