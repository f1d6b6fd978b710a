package com.rallalin.agentbridge.enforce

import android.Manifest.permission.CALL_PHONE
import android.Manifest.permission.READ_CONTACTS
import android.Manifest.permission.SEND_SMS
import android.app.Activity.RESULT_OK
import android.app.KeyguardManager
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageManager.FEATURE_TELEPHONY
import android.content.pm.PackageManager.FEATURE_TELEPHONY_MESSAGING
import android.database.MatrixCursor
import android.net.Uri
import android.os.IInterface
import android.provider.ContactsContract
import android.telephony.SmsManager
import android.telephony.SmsManager.RESULT_ERROR_GENERIC_FAILURE
import android.telephony.SmsManager.RESULT_ERROR_NO_SERVICE
import android.telephony.TelephonyManager
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.android.internal.telephony.ISms
import com.rallalin.agentbridge.BridgeHarness
import com.rallalin.agentbridge.accessibility.GuardAccessibilityService
import com.rallalin.agentbridge.answer
import com.rallalin.agentbridge.app
import com.rallalin.agentbridge.bridged
import com.rallalin.agentbridge.expect
import com.rallalin.agentbridge.grant
import kotlinx.serialization.json.JsonObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowServiceManager
import org.robolectric.shadows.ShadowSettings

/** The address book: Sam, Samantha, Alex (saved in local form) and Bo, with WhatsApp's call rows. */
class FakeContacts : ContentProvider() {
    private val people = listOf(
        listOf(1L, "Sam", "+15550101"), listOf(2L, "Samantha", "+15550102"),
        listOf(3L, "Alex", "(201) 555-0123"), listOf(4L, "Bo", "5550103"),
    )
    private val voice = "vnd.android.cursor.item/vnd.com.whatsapp.voip.call"
    private val video = "vnd.android.cursor.item/vnd.com.whatsapp.video.call"

    // WhatsApp's rows: id, contact id, mimetype. Sam has a voice entry only.
    private val whatsApp = listOf(listOf(11L, "1", voice), listOf(21L, "2", voice), listOf(22L, "2", video))

    override fun query(uri: Uri, columns: Array<String>?, where: String?, args: Array<String>?, order: String?) =
        MatrixCursor(columns).apply {
            val path = uri.pathSegments
            when {
                path[0] == "phone_lookup" -> people.filter { it[2] == path[1] }.forEach { addRow(it.take(1)) }
                path.size > 1 -> people.filter { (it[1] as String).contains(args!![0].trim('%'), true) }.forEach { addRow(it) }
                else -> whatsApp.filter { it[1] == args!![0] && it[2] == args[1] }.forEach { addRow(it.take(1)) }
            }
        }

    override fun onCreate() = true
    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, where: String?, args: Array<String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, where: String?, args: Array<String>?) = 0
}

@RunWith(AndroidJUnit4::class)
class PhoneCommandsTest {

    @Before fun phone() {
        Robolectric.buildContentProvider(FakeContacts::class.java).create(ContactsContract.AUTHORITY)
        shadowOf(app.packageManager).apply {
            setSystemFeature(FEATURE_TELEPHONY, true)
            setSystemFeature(FEATURE_TELEPHONY_MESSAGING, true)
            installPackage(PackageInfo().apply {
                packageName = "com.whatsapp"
                applicationInfo = ApplicationInfo().apply { packageName = "com.whatsapp" }
            })
        }
        // The SMS service SmsManager asks for the subscription, which Robolectric lacks: one SIM, no IMS.
        ShadowServiceManager.addBinderService("isms", ISms::class.java, object : IInterface {
            override fun asBinder() = null
            fun getPreferredSmsSubscription() = 1
            fun isImsSmsSupportedForSubscriber(subId: Int) = false
        })
        ShadowSettings.setCanDrawOverlays(true)
        grant(CALL_PHONE, SEND_SMS, READ_CONTACTS)
    }

    @Before @After fun guardOff() {
        GuardAccessibilityService.instance = null
    }

    private val started get() = shadowOf(app).nextStartedActivity

    private fun recipient(who: String) = if (who[0].isLetter()) """{"name":"$who"}""" else """{"number":"$who"}"""

    private fun BridgeHarness.call(who: String) = command("""{"type":"call_contact","to":${recipient(who)}}""")

    private fun BridgeHarness.waCall(who: String, video: Boolean = false) =
        command("""{"type":"whatsapp_call","to":${recipient(who)},"video":$video}""")

    private fun waMessage(who: String, text: String) = """{"type":"whatsapp_message","to":${recipient(who)},"text":"$text"}"""

    /** Send a text and answer each part's sent broadcast with [results], as the radio would. */
    private fun BridgeHarness.sms(who: String, text: String, vararg results: Int): Pair<List<String>, JsonObject> {
        val radio = shadowOf(app.getSystemService(SmsManager::class.java))
        radio.clearLastSentTextMessageParams()
        radio.clearLastSentMultipartTextMessageParams()
        var parts = emptyList<String>()
        val outcome = answer("""{"type":"send_sms","to":${recipient(who)},"text":"$text"}""") {
            if (parts.isNotEmpty()) return@answer
            val one = radio.lastSentTextMessageParams
            val many = radio.lastSentMultipartTextMessageParams
            val sent = one?.let { listOf(it.sentIntent) } ?: many?.sentIntents ?: return@answer
            parts = one?.let { listOf(it.destinationAddress, it.text) } ?: listOf(many.destinationAddress) + many.parts
            sent.forEachIndexed { i, part -> part.send(app, results[i], null) }
        }
        return parts to outcome
    }

    @Test fun callContactDialsTheContactsNumber() = bridged {
        // An exact name wins over a longer one that contains it (Samantha).
        call("sam").expect("APPLIED")
        val dial = started
        assertEquals(Intent.ACTION_CALL, dial.action)
        assertEquals("+15550101", dial.data!!.schemeSpecificPart)
        call("112").expect("UNSUPPORTED", "NOT_SUPPORTED_ON_DEVICE", "is an emergency number")
        ShadowSettings.setCanDrawOverlays(false)
        call("Sam").expect("UNSUPPORTED", "BACKGROUND_LAUNCH_BLOCKED", "Display over other apps")
        assertNull(started)
    }

    @Test fun sendSmsReportsWhatTheRadioConfirmed() = bridged {
        val (sent, outcome) = sms("Alex", "On my way", RESULT_OK)
        outcome.expect("APPLIED")
        assertEquals(listOf("(201) 555-0123", "On my way"), sent)
        command("""{"type":"send_sms","to":{"name":"Alex"},"text":"  "}""").expect("FAILED", "INTERNAL", "no message text")
    }

    @Test fun smsPartsAreReportedAsTheRadioAnsweredEach() = bridged {
        val long = "word ".repeat(60)
        sms("+15550101", long, RESULT_OK, RESULT_OK).second.expect("APPLIED")
        sms("+15550101", long, RESULT_OK, RESULT_ERROR_GENERIC_FAILURE).second
            .expect("PARTIAL", "NOT_SUPPORTED_ON_DEVICE", "1 of 2 parts of the message reached the network")
            .expect("PARTIAL", "NOT_SUPPORTED_ON_DEVICE", "a generic radio failure")
        sms("+15550101", "hi", RESULT_ERROR_NO_SERVICE).second.expect("FAILED", "NOT_SUPPORTED_ON_DEVICE", "no service")
        shadowOf(app).denyPermissions(SEND_SMS)
        command("""{"type":"send_sms","to":{"number":"+15550101"},"text":"hi"}""").expect("UNSUPPORTED", "NO_PERMISSION")
    }

    @Test fun whatsAppCallRingsThroughWhatsAppsContactEntry() = bridged {
        waCall("Samantha", video = true).expect("APPLIED")
        val ring = started
        assertEquals("content://com.android.contacts/data/22", ring.dataString)
        assertEquals("vnd.android.cursor.item/vnd.com.whatsapp.video.call", ring.type)
        assertEquals("com.whatsapp", ring.`package`)
    }

    @Test fun whatsAppMessageOpensTheChatAndPressesSend() = bridged {
        val guard = Robolectric.setupService(GuardAccessibilityService::class.java)
        GuardAccessibilityService.instance = guard
        val send = AccessibilityNodeInfo.obtain().apply { contentDescription = "Send"; isClickable = true }
        shadowOf(guard).setRootInActiveWindow(AccessibilityNodeInfo.obtain().apply { shadowOf(this).addChild(send); setSealed(true) })
        var chat: Intent? = null
        answer(waMessage("Samantha", "Running late")) {
            if (chat == null) chat = shadowOf(app).nextStartedActivity?.also {
                guard.onAccessibilityEvent(AccessibilityEvent(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED).apply { packageName = "com.whatsapp" })
            }
        }.expect("PARTIAL", "NEEDS_USER_TAP", "send was pressed")
        assertEquals("https://wa.me/15550102?text=Running%20late", chat!!.dataString)
        assertEquals(listOf(AccessibilityNodeInfo.ACTION_CLICK), shadowOf(send).performedActions)
    }

    @Test fun whatsAppFallsBackAndSaysWhatIsLeftToTap() = bridged {
        shadowOf(app.getSystemService(TelephonyManager::class.java)).setSimCountryIso("us")
        waCall("Sam", video = true).expect("FAILED", "NOT_SUPPORTED_ON_DEVICE", "voice-call entry but no video one")
        // No call entry: the chat opens, with the local number put in international form.
        waCall("Alex").expect("PARTIAL", "NEEDS_USER_TAP", "the call has not started")
        assertEquals("https://wa.me/12015550123", started.dataString)
        waCall("+15559999").expect("FAILED", "CONTACT_NOT_FOUND", "not saved in this phone's contacts")
        command(waMessage("Bo", "hi")).expect("FAILED", "CONTACT_NOT_FOUND", "could not be read as an international number")
        command(waMessage("Sam", " ")).expect("FAILED", "INTERNAL", "no message text")
        assertNull(started)
        command(waMessage("Sam", "hi")).expect("PARTIAL", "NEEDS_USER_TAP", "accessibility guard, which is off")
        assertEquals("com.whatsapp", started.`package`)
        // With the guard on, a lock screen with a PIN still keeps anything from pressing send.
        GuardAccessibilityService.instance = Robolectric.setupService(GuardAccessibilityService::class.java)
        shadowOf(app.getSystemService(KeyguardManager::class.java)).apply { setKeyguardLocked(true); setIsKeyguardSecure(true) }
        command(waMessage("Sam", "hi")).expect("PARTIAL", "NEEDS_USER_TAP", "the phone is locked and has a PIN")
        shadowOf(app.packageManager).deletePackage("com.whatsapp")
        waCall("Sam").expect("FAILED", "APP_NOT_INSTALLED")
    }

    @Test fun recipientsAreLookedUpInThePhonesContacts() = bridged {
        call("am").expect("FAILED", "AMBIGUOUS_CONTACT", "Sam — +15550101; Samantha — +15550102")
        call("Zed").expect("FAILED", "CONTACT_NOT_FOUND", "\"Zed\"")
        command("""{"type":"call_contact","to":{"name":" "}}""").expect("FAILED", "INTERNAL", "neither a contact nor a number")
        assertNull(started)
        shadowOf(app).denyPermissions(READ_CONTACTS)
        call("Sam").expect("UNSUPPORTED", "NO_PERMISSION", "A number sent directly still works")
        call("+15550101").expect("APPLIED")
        assertEquals("+15550101", started.data!!.schemeSpecificPart)
    }
}
