package com.rallalin.agentbridge.enforce

import android.Manifest
import android.app.Activity
import android.app.PendingIntent
import android.content.ActivityNotFoundException
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.telephony.PhoneNumberUtils
import android.telephony.SmsManager
import android.telephony.TelephonyManager
import android.util.Log
import androidx.core.content.ContextCompat
import com.rallalin.agentbridge.accessibility.WhatsAppAutoSend
import com.rallalin.agentbridge.contacts.ContactLookup
import com.rallalin.agentbridge.contacts.ContactResolver
import com.rallalin.agentbridge.contacts.ResolvedContact
import com.rallalin.agentbridge.contacts.WhatsAppContacts
import com.rallalin.agentbridge.contacts.WhatsAppFlavour
import com.rallalin.agentbridge.core.Capability
import com.rallalin.agentbridge.core.ErrorCode
import com.rallalin.agentbridge.core.OpResult
import com.rallalin.agentbridge.core.Recipient
import com.rallalin.agentbridge.permissions.Permissions
import com.rallalin.agentbridge.screen.ScreenUnlock
import java.util.Locale
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Places calls and sends texts, plain and over WhatsApp, resolving the
 * recipient's *name* against this phone's own contact book.
 *
 * Every result says what actually happened, including the cases where the
 * phone itself cannot know — a text with no send confirmation, a WhatsApp
 * chat left open for somebody to tap.
 */
class TelephonyOps(private val context: Context) {

    private val contacts = ContactResolver(context)
    private val whatsApp = WhatsAppContacts(context)

    // ── Plain call ──────────────────────────────────────────────────────

    suspend fun call(to: Recipient, reason: String): OpResult {
        if (!hasTelephony()) return refuse(
            ErrorCode.NOT_SUPPORTED_ON_DEVICE,
            "This device has no telephony radio, so it cannot place a call at all."
        )

        if (!granted(Manifest.permission.CALL_PHONE)) return refuse(
            ErrorCode.NO_PERMISSION,
            "CALL_PHONE is not granted, so this app cannot dial anybody.",
            grantHint(Manifest.permission.CALL_PHONE)
        )

        // All refusals are checked before the contact is resolved, so a refusal never depends on
        // the lookup.
        backgroundLaunchBlocked("place the call")?.let { return it }

        return withContact(to) { contact ->
            if (isEmergencyNumber(contact.number)) {
                refuse(
                    ErrorCode.NOT_SUPPORTED_ON_DEVICE,
                    "${contact.number} is an emergency number, and AOSP rejects ACTION_CALL " +
                        "for one from anything that is not the default dialer — it rewrites " +
                        "the intent into a dialer screen, so nothing would ring and this app " +
                        "would have no way to know.",
                    "Dial it on the phone itself. No app can place this call on the user's behalf."
                )
            } else {
                Log.i(TAG, "calling ${contact.label} — ${reason.ifBlank { "no reason given" }}")
                // ACTION_CALL, not DIAL: DIAL only opens the dialler.
                val intent = Intent(Intent.ACTION_CALL, Uri.fromParts("tel", contact.number, null))
                start(intent, "place the call to ${contact.label}")
            }
        }
    }

    // ── Plain text ──────────────────────────────────────────────────────

    suspend fun sms(to: Recipient, text: String): OpResult {
        // Blank text is rejected first, before any device check, because no setup would make it
        // sendable.
        if (text.isBlank()) return OpResult.Failed(
            "[${ErrorCode.INTERNAL}] There is no message text, so nothing was sent."
        )
        if (!hasTelephony()) return refuse(
            ErrorCode.NOT_SUPPORTED_ON_DEVICE,
            "This device has no telephony radio, so it cannot send an SMS."
        )
        if (!granted(Manifest.permission.SEND_SMS)) return refuse(
            ErrorCode.NO_PERMISSION,
            "SEND_SMS is not granted, so this app cannot send a text.",
            grantHint(Manifest.permission.SEND_SMS)
        )

        val sms = smsManager() ?: return OpResult.Failed(
            "[${ErrorCode.INTERNAL}] This device has no SmsManager to send through."
        )

        return withContact(to) { contact ->
            val parts = sms.divideMessage(text)
            // PENDING is -2, which cannot collide with Activity.RESULT_OK (-1) or the positive
            // SmsManager error codes.
            val results = IntArray(parts.size) { PENDING }

            try {
                // The timeout's null result is ignored on purpose. Parts still PENDING in results
                // are what describeSend reads as unconfirmed.
                withTimeoutOrNull(SENT_CONFIRMATION_MS) {
                    awaitSend(sms, contact.number, parts, results)
                }
                describeSend(results, contact)
            } catch (e: SecurityException) {
                // SEND_SMS was revoked between the check above and the send,
                // or an OEM rejects it here.
                refuse(
                    ErrorCode.NO_PERMISSION,
                    "Android refused the send: ${e.message ?: "permission denied"}",
                    grantHint(Manifest.permission.SEND_SMS)
                )
            } catch (e: IllegalArgumentException) {
                // A destination or a text body SmsManager will not take.
                failed(ErrorCode.INTERNAL, "SmsManager rejected the number or the text: ${e.message}")
            }
        }
    }

    /**
     * Wait for one result intent per part.
     *
     * The caller bounds this with a timeout: if a modem never answers, the
     * parts still [PENDING] are reported as unconfirmed rather than sent.
     */
    private suspend fun awaitSend(
        sms: SmsManager,
        number: String,
        parts: List<String>,
        results: IntArray
    ) {
        // The counter makes the action unique per send, so concurrent sends never share a filter
        // and never read each other's result codes.
        val action = "${context.packageName}.$SENT_ACTION.${sendCounter.incrementAndGet()}"
        val done = CompletableDeferred<Unit>()

        var outstanding = parts.size

        val receiver = object : BroadcastReceiver() {
            override fun onReceive(ignored: Context?, intent: Intent) {
                val part = intent.getIntExtra(EXTRA_PART, -1)
                // Stray or repeated broadcasts are dropped. A part without a valid index, or one
                // already answered, must not decrement outstanding a second time. Otherwise done
                // could complete while other parts are still pending.
                if (part !in results.indices || results[part] != PENDING) return

                // This is the code the radio set when it fired this part's PendingIntent:
                // Activity.RESULT_OK on success, or one of SmsManager's RESULT_ERROR_* values.
                results[part] = resultCode
                outstanding--
                if (outstanding == 0) done.complete(Unit)
            }
        }

        // Registered at runtime rather than manifest-declared so the action
        // can be unique per send. Two sends in flight into one shared action
        // would credit the part with the wrong result code.
        ContextCompat.registerReceiver(
            context,
            receiver,
            IntentFilter(action),
            ContextCompat.RECEIVER_NOT_EXPORTED
        )

        try {
            // The request code i keeps the PendingIntents distinct. Intents that differ only in
            // extras count as equal, so with a shared request code FLAG_UPDATE_CURRENT would give
            // every part the last index.
            val pending = parts.indices.map { i ->
                PendingIntent.getBroadcast(
                    context,
                    i,
                    Intent(action).setPackage(context.packageName).putExtra(EXTRA_PART, i),
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                )
            }

            if (parts.size == 1) {
                // No delivery intent is passed, so this confirms only that the part left the
                // phone, not that it arrived.
                sms.sendTextMessage(number, null, parts[0], pending[0], null)
            } else {
                sms.sendMultipartTextMessage(number, null, ArrayList(parts), ArrayList(pending), null)
            }

            // This suspends until every part answers. If the timeout cancels it first, the finally
            // block still unregisters the receiver.
            done.await()
        } finally {
            // runCatching keeps a failed unregister from replacing the send's own outcome or
            // exception.
            runCatching { context.unregisterReceiver(receiver) }
        }
    }

    /**
     * Report what the radio actually said, in terms of which parts went out.
     *
     * Collapsing a multipart result to ALL_SUCCEEDED/ANY_FAILED would make
     * three parts with the first two delivered a [OpResult.Failed]. The
     * recipient has still received a message that ends mid-sentence, so that
     * is a lie in the other direction.
     */
    private fun describeSend(results: IntArray, contact: ResolvedContact): OpResult {
        // For three parts [OK, OK, GENERIC_FAILURE]: sent = 2, unconfirmed = 0, so the result is
        // "2 of 3 parts". For [OK, PENDING, PENDING]: sent = 1, so it also lands in the partial
        // branch, with firstFailure null.
        val sent = results.count { it == Activity.RESULT_OK }
        val unconfirmed = results.count { it == PENDING }
        val firstFailure = results.firstOrNull {
            it != Activity.RESULT_OK && it != PENDING
        }

        return when {
            sent == results.size -> OpResult.Ok

            // The results broadcast never arrived. We know what was handed to
            // the radio and know nothing about what happened after it, which
            // is a different sentence from "it failed".
            sent == 0 && unconfirmed == results.size -> partial(
                null,
                "the message was handed to the radio for ${contact.label}",
                "no send confirmation came back within ${SENT_CONFIRMATION_MS / 1000}s, so " +
                    "whether it actually left the phone is unknown — the Messages app on the " +
                    "device is the only place that can settle it"
            )

            // sent is 0 but not every part is unconfirmed, so at least one part carries a real
            // error code for firstFailure.
            sent == 0 -> OpResult.Failed(
                "[${ErrorCode.NOT_SUPPORTED_ON_DEVICE}] The radio refused the message to " +
                    "${contact.label}: ${explain(firstFailure)}."
            )

            else -> partial(
                ErrorCode.NOT_SUPPORTED_ON_DEVICE,
                "$sent of ${results.size} parts of the message reached the network",
                "the remaining ${results.size - sent} did not (${explain(firstFailure)}), so " +
                    "${contact.label} has received a message that stops mid-sentence"
            )
        }
    }

    /** An SmsManager send result code in words. */
    private fun explain(resultCode: Int?): String = when (resultCode) {
        // firstFailure is null when the only parts not sent are still PENDING.
        null -> "no reason given"
        SmsManager.RESULT_ERROR_NO_SERVICE -> "no service"
        SmsManager.RESULT_ERROR_RADIO_OFF -> "the radio is off — flight mode, most likely"
        SmsManager.RESULT_ERROR_NULL_PDU -> "the message could not be encoded"
        // This is a platform cap on how many texts an app may send; the rough figure above is only
        // for the user's benefit.
        SmsManager.RESULT_ERROR_LIMIT_EXCEEDED -> "the per-app SMS rate limit was hit; Android caps an " +
            "app that is not the default SMS app at roughly 30 messages per 30 minutes"
        SmsManager.RESULT_ERROR_GENERIC_FAILURE -> "a generic radio failure"
        else -> "error code $resultCode"
    }

    // ── WhatsApp ────────────────────────────────────────────────────────

    suspend fun whatsAppCall(to: Recipient, video: Boolean): OpResult {
        val apps = whatsApp.installed()
        if (apps.isEmpty()) return OpResult.Failed(
            "[${ErrorCode.APP_NOT_INSTALLED}] Neither WhatsApp nor WhatsApp Business is " +
                "installed on this phone."
        )

        if (!contacts.hasPermission()) return refuse(
            ErrorCode.NO_PERMISSION,
            "READ_CONTACTS is not granted. WhatsApp calls are placed through a row " +
                "WhatsApp writes into the address book, so without it there is nothing to ring.",
            grantHint(Manifest.permission.READ_CONTACTS)
        )

        backgroundLaunchBlocked("start the WhatsApp call")?.let { return it }

        return withContact(to) { contact ->
            val contactId = contact.contactId ?: return@withContact failed(
                ErrorCode.CONTACT_NOT_FOUND,
                "${contact.label} is not saved in this phone's contacts. WhatsApp writes " +
                    "its call entry only for saved numbers, so there is no way to ring an " +
                    "unsaved one."
            )

            ring(contact, contactId, apps, video)
        }
    }

    /**
     * Find WhatsApp's call entry for the contact in each installed flavour,
     * and start the call through the first one that has it.
     */
    private suspend fun ring(
        contact: ResolvedContact,
        contactId: Long,
        apps: List<WhatsAppFlavour>,
        video: Boolean
    ): OpResult = withContext(Dispatchers.IO) {
        // The first installed flavour with a call entry for this contact.
        val target = apps.firstNotNullOfOrNull { flavour ->
            whatsApp.callRow(contactId, flavour, video)?.let { flavour to it }
        } ?: return@withContext noRowFor(contact, contactId, apps, video)

        val (flavour, row) = target
        val intent = whatsApp.callIntent(row, flavour, video)

        start(intent, "start the ${flavour.label} ${if (video) "video call" else "call"} to ${contact.label}")
    }

    /**
     * A specific explanation for the video case the caller might actually see.
     *
     * Telling someone "no such contact" when what is true is "that contact has
     * no video call available" sends them off to check the contact book,
     * which is the wrong place.
     */
    private fun noRowFor(
        contact: ResolvedContact,
        contactId: Long,
        apps: List<WhatsAppFlavour>,
        video: Boolean
    ): OpResult {
        // This second query, for voice rows, only chooses the wording; the video lookup in ring
        // has already failed.
        if (video && apps.any { whatsApp.callRow(contactId, it, false) != null }) {
            return OpResult.Failed(
                "[${ErrorCode.NOT_SUPPORTED_ON_DEVICE}] ${contact.label} has a WhatsApp " +
                    "voice-call entry but no video one, so a video call cannot be placed " +
                    "this way. A voice call would work."
            )
        }

        // No call entry means WhatsApp has not registered this contact.
        //
        // WhatsApp's own deep link needs nothing registered on their side,
        // only a number. So open the chat and leave the call button to the
        // user.
        contact.number?.let { number ->
            internationalDigits(number)?.let { digits ->
                val opened = start(
                    Intent(Intent.ACTION_VIEW, whatsApp.chatUri(digits, "")),
                    "open the WhatsApp chat with ${contact.label}"
                )
                // Opening the chat is only half the job; any launch failure is returned as it is.
                if (opened is OpResult.Ok) return partial(
                    code = ErrorCode.NEEDS_USER_TAP,
                    done = "WhatsApp is open on the chat with ${contact.label}",
                    notDone = "the call has not started — WhatsApp has no call entry for this " +
                        "contact, so the call button has to be tapped. That entry appears once " +
                        "WhatsApp has been given contacts access and has synced."
                )
                return opened
            }
        }

        return failed(
            ErrorCode.CONTACT_NOT_FOUND,
            "${contact.label} has no number that can be read as an international number, " +
                "which is the only form wa.me accepts."
        )
    }

    /**
     * Open the WhatsApp chat with [text] already in the box, and press send
     * through the accessibility guard where it is on and the phone is
     * unlocked. Otherwise the message is left typed in the chat.
     */
    suspend fun whatsAppMessage(to: Recipient, text: String): OpResult {
        if (text.isBlank()) return OpResult.Failed(
            "[${ErrorCode.INTERNAL}] There is no message text, so nothing was composed."
        )

        // Messages go through the first installed flavour only, whereas calls try each flavour in
        // turn.
        val app = whatsApp.installed().firstOrNull() ?: return OpResult.Failed(
            "[${ErrorCode.APP_NOT_INSTALLED}] Neither WhatsApp nor WhatsApp Business is installed on this phone."
        )

        backgroundLaunchBlocked("open the WhatsApp chat")?.let { return it }

        return withContact(to) { contact ->
            val digits = internationalDigits(contact.number)
                ?: return@withContact failed(
                    ErrorCode.CONTACT_NOT_FOUND,
                    "${contact.number} could not be read as an international number, which is " +
                        "the only form wa.me accepts. A number saved with its country code " +
                        "(+91…) works."
                )

            // Nothing can press send on a locked screen, so ask for an unlock first.
            if (ScreenUnlock.isLocked(context)) {
                // The result of unlock is not used. The lock state is read again below, because a
                // PIN or fingerprint can keep the screen locked.
                ScreenUnlock.unlock(context, "sending a WhatsApp message")
            }

            val locked = ScreenUnlock.isLocked(context)
            // Pressing send needs both the accessibility guard and an unlocked screen; missing
            // either leaves the message typed in the box.
            val pressing = WhatsAppAutoSend.available() && !locked
            // Armed before the chat opens, so the press is ready when the chat appears.
            val watch = if (pressing) WhatsAppAutoSend.arm(text) else null

            // setPackage pins the link to that flavour. The chat opened for a call has no package
            // set, so the system picks the handler.
            val opened = start(
                Intent(Intent.ACTION_VIEW, whatsApp.chatUri(digits, text))
                    .setPackage(app.packageName),
                "open the ${app.label} chat with ${contact.label}"
            )
            if (opened !is OpResult.Ok) {
                // Disarm here so the armed press does not outlive a chat that never opened.
                if (watch != null) WhatsAppAutoSend.disarm()
                return@withContact opened
            }

            // With no watch, the outcome is NotSent, which lands in the final branch and picks its
            // wording from locked and availability.
            val sent = watch?.let { WhatsAppAutoSend.await(it) } ?: WhatsAppAutoSend.Outcome.NotSent

            when (sent) {
                WhatsAppAutoSend.Outcome.Sent -> OpResult.Ok

                WhatsAppAutoSend.Outcome.ClickedUnconfirmed -> partial(
                    ErrorCode.NEEDS_USER_TAP,
                    "${app.label} is open on the chat with ${contact.label} and send was pressed",
                    "the phone could not confirm the message left — check the chat. " +
                        "If it is still in the box, tap send"
                )

                else -> partial(
                    ErrorCode.NEEDS_USER_TAP,
                    "${app.label} is open on the chat with ${contact.label} and the message " +
                        "is typed into the box",
                    if (locked) "the phone is locked and has a PIN or fingerprint set, so " +
                        "nothing could press send — the message is waiting in the chat once " +
                        "it is unlocked"
                    else if (WhatsAppAutoSend.available()) "the send button could not be " +
                        "pressed — WhatsApp may have renamed it in this version — so the " +
                        "message sits there until somebody taps it"
                    else "nothing has been sent: pressing send needs the accessibility guard, " +
                        "which is off on this phone, so the message sits there until somebody taps it"
                )
            }
        }
    }

    /**
     * Derive an international number from whatever is stored.
     *
     * wa.me wants digits with the country code first. A number saved in
     * local form needs a country to be formatted against; without one there
     * is no answer.
     */
    private fun internationalDigits(stored: String): String? {
        // Only the part before a pause (',') or wait (';') is used. For example, "+1 (555)
        // 010-0000;9" becomes "15550100000".
        val primary = stored.substringBefore(',').substringBefore(';').trim()

        if (primary.startsWith("+")) {
            // A bare "+" leaves no digits, which gives null rather than an empty number.
            return primary.filter { it.isDigit() }.ifEmpty { null }
        }

        val country = simCountry() ?: return null
        // This returns null when the number cannot be parsed for that country, and that null
        // passes straight through.
        val e164 = PhoneNumberUtils.formatNumberToE164(primary, country)
        return e164?.removePrefix("+")
    }

    /**
     * The SIM's country, falling back to the locale's; null when neither
     * names one.
     */
    private fun simCountry(): String? {
        // An empty simCountryIso, which can happen with no SIM, falls back to the locale country.
        val iso = context.getSystemService(TelephonyManager::class.java)
            ?.simCountryIso?.takeIf { it.isNotBlank() }
            ?: Locale.getDefault().country.takeIf { it.isNotBlank() }
        // The country code is upper-cased so a lowercase SIM code and the locale's uppercase one
        // give the same result.
        return iso?.uppercase(Locale.US)
    }

    // ── Contact resolution and the shared plumbing ──────────────────────

    /**
     * What this device can do right now, given its radio, its permissions
     * and which WhatsApp apps are installed.
     */
    fun capabilities(): Set<Capability> {
        val overlay = Permissions.canDrawOverlays(context)
        return buildSet {
            if (contacts.hasPermission()) {
                add(Capability.READ_CONTACTS)
            }
            if (hasTelephony()) {
                // Placing a call also needs the overlay permission, matching
                // backgroundLaunchBlocked in call(). Otherwise the capability would be reported
                // but refused.
                if (granted(Manifest.permission.CALL_PHONE) && overlay) add(Capability.PLACE_CALL)
                if (granted(Manifest.permission.SEND_SMS)) add(Capability.SEND_SMS)
            }
            val apps = whatsApp.installed()
            // A WhatsApp call additionally needs READ_CONTACTS, because its entry is read from the
            // address book; a message does not.
            if (apps.isNotEmpty() && overlay) {
                if (contacts.hasPermission()) {
                    add(Capability.WHATSAPP_CALL)
                }
                add(Capability.WHATSAPP_MESSAGE)
            }
        }
    }

    private suspend fun withContact(to: Recipient, block: suspend (ResolvedContact) -> OpResult): OpResult {
        // The contact lookup is done on the IO dispatcher, so the caller's thread does not block
        // on the contacts provider.
        return when (val result = withContext(Dispatchers.IO) { contacts.resolve(to) }) {
            is ContactLookup.Found -> block(result.contact)

            is ContactLookup.NotFound -> failed(
                ErrorCode.CONTACT_NOT_FOUND,
                "No contact on this phone matches \"${result.query}\"."
            )

            is ContactLookup.Ambiguous -> failed(
                ErrorCode.AMBIGUOUS_CONTACT,
                "\"${result.query}\" matches more than one: ${result.choices.joinToString("; ")}. " +
                    "Nothing was done — ask which one is meant and send that number."
            )

            ContactLookup.NeedsPermission -> refuse(
                ErrorCode.NO_PERMISSION,
                "READ_CONTACTS is not granted, so a name cannot be turned into a " +
                    "number on this phone. A number sent directly still works.",
                grantHint(Manifest.permission.READ_CONTACTS)
            )

            ContactLookup.Nobody -> failed(
                ErrorCode.INTERNAL,
                "The request named neither a contact nor a number, so there was nobody to reach."
            )
        }
    }

    private fun backgroundLaunchBlocked(action: String): OpResult? {
        // Without this, startActivity still returns and nothing is ever
        // shown, so the failure would look like a success.
        if (Permissions.canDrawOverlays(context)) return null

        return refuse(
            ErrorCode.BACKGROUND_LAUNCH_BLOCKED,
            "\"Display over other apps\" is off. Android blocks activity launches from a " +
                "background app without it, and this app is always in the background, so " +
                "the attempt to $action would be dropped silently rather than failing.",
            "Setup → Display over other apps"
        )
    }

    /**
     * Start an activity from the background, turning each way the launch
     * can fail into an answer the caller can read.
     */
    private fun start(intent: Intent, what: String): OpResult =
        try {
            // NEW_TASK is required to start an activity from a non-Activity context.
            context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            OpResult.Ok
        } catch (e: SecurityException) {
            Log.w(TAG, "refused: $what", e)

            failed(ErrorCode.NO_PERMISSION, "Android refused to $what: ${e.message ?: "denied"}.")
        } catch (e: ActivityNotFoundException) {
            Log.w(TAG, "nothing handles: $what", e)
            failed(ErrorCode.NOT_SUPPORTED_ON_DEVICE, "Nothing on this phone can $what.")
        } catch (e: Exception) {
            Log.w(TAG, "failed: $what", e)
            failed(ErrorCode.INTERNAL, "Could not $what: ${e.javaClass.simpleName} ${e.message}.")
        }

    private fun isEmergencyNumber(number: String): Boolean {
        // TelephonyManager.isEmergencyNumber exists only from API 29. A throw or a missing service
        // counts as no answer.
        val emergency = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            runCatching { context.getSystemService(TelephonyManager::class.java)?.isEmergencyNumber(number) }
                .getOrNull()
        } else null

        if (emergency != null) return emergency

        // No answer from the system: fall back to a short list of common
        // emergency numbers.
        return number.filter { it.isDigit() } in LAST_RESORT_EMERGENCY
    }

    private fun granted(permission: String): Boolean =
        context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED

    private fun hasTelephony(): Boolean =
        context.packageManager.hasSystemFeature(PackageManager.FEATURE_TELEPHONY)

    private fun smsManager(): SmsManager? =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) context.getSystemService(SmsManager::class.java)
        else @Suppress("DEPRECATION") SmsManager.getDefault()

    // ── Results ─────────────────────────────────────────────────────────

    private fun grantHint(permission: String): String {
        val label = context.applicationInfo.loadLabel(context.packageManager)
        return "Settings → Apps → $label → Permissions, or: " +
            "adb shell pm grant ${context.packageName} $permission"
    }

    /**
     * Unsupported means the device or its settings prevent the action, and it carries a hint on
     * how to enable it. Failed is used when the attempt itself went wrong.
     */
    private fun refuse(code: ErrorCode, reason: String, howToEnable: String? = null): OpResult.Unsupported =
        OpResult.Unsupported("[$code] $reason", howToEnable)

    private fun failed(code: ErrorCode, reason: String): OpResult.Failed =
        OpResult.Failed("[$code] $reason")

    /**
     * One part happened and one did not; [code], when given, tags the part
     * that did.
     */
    private fun partial(code: ErrorCode?, done: String, notDone: String): OpResult.Partial =
        OpResult.Partial(if (code != null) "[$code] $done" else done, notDone)

    companion object {
        private const val TAG = "TelephonyOps"

        private const val SENT_ACTION = "SMS_SENT"
        private const val EXTRA_PART = "part"

        // A part whose sent broadcast has not come back yet.
        private const val PENDING = -2
        // The unconfirmed message prints this as whole seconds: 12000 / 1000 = "12s".
        private const val SENT_CONFIRMATION_MS = 12_000L

        // This list is used only when the system gives no answer.
        private val LAST_RESORT_EMERGENCY = setOf("112", "911", "999", "000", "100", "101", "102", "108")

        // Makes every send's broadcast action unique, so concurrent sends
        // cannot take each other's results.
        private val sendCounter = AtomicInteger()
    }
}
