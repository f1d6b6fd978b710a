/*
 * Finds the WhatsApp apps that are present and builds the intents that reach them. A call needs
 * the contact's WhatsApp data row, looked up by contact id and by a mimetype built from the
 * package name and call kind. That row is then viewed with the same mimetype inside that package.
 * A chat needs only the digits, in a wa.me link. Query failures give null rather than throwing.
 */
package com.rallalin.agentbridge.contacts

import android.content.ContentUris
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.ContactsContract
import android.util.Log

/**
 * Which WhatsApp apps are installed, and the rows they write into the
 * address book.
 *
 * WhatsApp adds a data row per contact for a voice call and one for a video
 * call; viewing that row with its mimetype is what starts the call. A chat
 * needs nothing of the sort, only the number, through wa.me.
 */
class WhatsAppContacts(private val context: Context) {

    /** The installed flavours, plain WhatsApp first. */
    fun installed(): List<WhatsAppFlavour> = FLAVOURS.filter { isInstalled(it.packageName) }

    /**
     * The `ContactsContract.Data` row id of [flavour]'s call entry for
     * [contactId], or null when WhatsApp has written none.
     */
    fun callRow(contactId: Long, flavour: WhatsAppFlavour, video: Boolean): Long? = try {
        // For com.whatsapp.w4b with video false, the mimetype queried is
        // vnd.android.cursor.item/vnd.com.whatsapp.w4b.voip.call. When a contact has several
        // matching rows, the first is used.
        context.contentResolver.query(
            ContactsContract.Data.CONTENT_URI,
            arrayOf(ContactsContract.Data._ID),
            // Data.CONTACT_ID is the contact the row's raw contact belongs to.
            "${ContactsContract.Data.CONTACT_ID} = ? AND ${ContactsContract.Data.MIMETYPE} = ?",
            arrayOf(contactId.toString(), mimeType(flavour, video)),
            null,
        )?.use { cursor -> if (cursor.moveToFirst()) cursor.getLong(0) else null }
    } catch (e: Exception) {
        Log.w(TAG, "could not read ${flavour.label}'s call rows", e)
        // Null here also covers a refused query, so callers cannot tell it apart from a contact
        // WhatsApp has no row for.
        null
    }

    /** The intent that starts the call held in [row]. */
    fun callIntent(row: Long, flavour: WhatsAppFlavour, video: Boolean): Intent =
        Intent(Intent.ACTION_VIEW)
            .setDataAndType(ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI, row), mimeType(flavour, video))
            .setPackage(flavour.packageName)

    /** `https://wa.me/<digits>`, with the message prefilled when there is one. */
    fun chatUri(digits: String, text: String): Uri =
        Uri.Builder()
            .scheme("https")
            .authority("wa.me")
            .appendPath(digits)
            .apply { if (text.isNotBlank()) appendQueryParameter("text", text) }
            .build()

    /**
     * Only NameNotFoundException means the package is absent; the returned PackageInfo itself is
     * not used.
     */
    private fun isInstalled(packageName: String): Boolean = try {
        @Suppress("DEPRECATION")
        context.packageManager.getPackageInfo(packageName, 0)
        true
    } catch (e: PackageManager.NameNotFoundException) {
        false
    }

    /**
     * e.g. `vnd.android.cursor.item/vnd.com.whatsapp.voip.call` and
     * `vnd.android.cursor.item/vnd.com.whatsapp.w4b.video.call`.
     */
    private fun mimeType(flavour: WhatsAppFlavour, video: Boolean): String =
        "vnd.android.cursor.item/vnd.${flavour.packageName}.${if (video) "video" else "voip"}.call"

    private companion object {
        const val TAG = "WhatsAppContacts"

        /**
         * installed keeps this order, so plain WhatsApp comes before Business.
         */
        val FLAVOURS = listOf(
            WhatsAppFlavour("WhatsApp", "com.whatsapp"),
            WhatsAppFlavour("WhatsApp Business", "com.whatsapp.w4b"),
        )
    }
}
