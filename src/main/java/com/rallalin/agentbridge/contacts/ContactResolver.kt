/*
 * Resolves a Recipient in a fixed order. A nonblank number wins and is returned as Found at once,
 * with its contact id looked up only when permission allows. Otherwise a nonblank name is matched
 * against phone rows, with exact case-insensitive matches preferred over substring ones. The
 * number of distinct contacts left then decides between NotFound, Found and Ambiguous. Provider
 * failures become an empty result or a null id, never an exception.
 */
package com.rallalin.agentbridge.contacts

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.ContactsContract
import android.provider.ContactsContract.CommonDataKinds.Phone
import android.util.Log
import com.rallalin.agentbridge.core.Recipient

/**
 * Turns a [Recipient] into a number, using this phone's own contact book.
 *
 * A number given outright needs no permission at all; a bare name needs
 * READ_CONTACTS. The lookup is a blocking provider query, so callers run it
 * off the main thread.
 */
class ContactResolver(private val context: Context) {

    fun hasPermission(): Boolean =
        context.checkSelfPermission(Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED

    fun resolve(to: Recipient): ContactLookup {
        // Blank strings count as absent, so a number made only of spaces falls through to the
        // name.
        val number = to.number?.trim()?.ifEmpty { null }
        val name = to.name?.trim()?.ifEmpty { null }

        if (number != null) {
            // The contact id is only a bonus (WhatsApp calls need it), so its absence never
            // blocks a number that was given.
            val contactId = if (hasPermission()) contactIdFor(number) else null
            // The label falls back to the number when no name was given.
            return ContactLookup.Found(ResolvedContact(name ?: number, number, contactId))
        }
        if (name == null) return ContactLookup.Nobody
        if (!hasPermission()) return ContactLookup.NeedsPermission

        val rows = phonesMatching(name)
        // An exact name beats a partial one: "Sam" should not be ambiguous with "Samantha"
        // when a contact called exactly "Sam" exists.
        val exact = rows.filter { it.name.equals(name, ignoreCase = true) }
        // Example: the query sam with contacts Sam and Samantha keeps only Sam; with only Samantha
        // and Sammy, both are kept and the result is Ambiguous.
        val candidates = exact.ifEmpty { rows.filter { it.name.contains(name, ignoreCase = true) } }
        // Rows come primary-number first, so the first row per contact is its number to use.
        val perContact = candidates.distinctBy { it.contactId }

        // A contact with several numbers counts once here, so it comes out Found rather than
        // Ambiguous with itself.
        return when (perContact.size) {
            0 -> ContactLookup.NotFound(name)
            1 -> perContact[0].let { ContactLookup.Found(ResolvedContact(it.name, it.number, it.contactId)) }
            else -> ContactLookup.Ambiguous(name, perContact.map { "${it.name} — ${it.number}" })
        }
    }

    private data class PhoneRow(val contactId: Long, val name: String, val number: String)

    /**
     * The LIKE filter fetches every substring match, and resolve narrows the rows to exact matches
     * itself. Rows lacking a name or a nonblank number are skipped.
     */
    private fun phonesMatching(name: String): List<PhoneRow> = try {
        context.contentResolver.query(
            Phone.CONTENT_URI,
            arrayOf(Phone.CONTACT_ID, Phone.DISPLAY_NAME, Phone.NUMBER),
            "${Phone.DISPLAY_NAME} LIKE ?",
            arrayOf("%$name%"),
            "${Phone.IS_SUPER_PRIMARY} DESC, ${Phone.IS_PRIMARY} DESC",
        )?.use { cursor ->
            buildList {
                while (cursor.moveToNext()) {
                    val rowName = cursor.getString(1) ?: continue
                    val rowNumber = cursor.getString(2)?.ifBlank { null } ?: continue
                    add(PhoneRow(cursor.getLong(0), rowName, rowNumber))
                }
            }
        } ?: emptyList()
    } catch (e: SecurityException) {
        // A SecurityException at query time yields no rows, so resolve reports NotFound for the
        // name.
        Log.w(TAG, "contacts query refused", e)
        emptyList()
    }

    /** The saved contact that owns [number], if any. */
    private fun contactIdFor(number: String): Long? = try {
        val uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number))
        context.contentResolver.query(uri, arrayOf(ContactsContract.PhoneLookup._ID), null, null, null)
            ?.use { cursor -> if (cursor.moveToFirst()) cursor.getLong(0) else null }
    } catch (e: Exception) {
        // A provider that is missing or refuses leaves the number usable without an id.
        Log.w(TAG, "phone lookup failed", e)
        null
    }

    private companion object {
        const val TAG = "ContactResolver"
    }
}
