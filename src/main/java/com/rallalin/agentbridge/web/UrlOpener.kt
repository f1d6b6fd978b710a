package com.rallalin.agentbridge.web

import android.app.KeyguardManager
import android.app.Notification
import android.app.PendingIntent
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log
import com.rallalin.agentbridge.R
import com.rallalin.agentbridge.control.AppLauncher
import com.rallalin.agentbridge.core.ErrorCode
import com.rallalin.agentbridge.core.OpResult
import com.rallalin.agentbridge.notify.Notifications
import com.rallalin.agentbridge.permissions.Permissions

/**
 * Opens an `http`/`https` page in the default browser on behalf of the agent.
 *
 * It only returns what it could see happen:
 *
 * - blocked → [ErrorCode.BACKGROUND_LAUNCH_BLOCKED], before anything is fired;
 * - locked → [ErrorCode.NEEDS_USER_TAP], because the page landed behind the lock
 *   screen where nobody would find it;
 * - delivered → plain [OpResult.Ok].
 */
class UrlOpener(private val context: Context) {

    private val launcher = AppLauncher(context)

    /** Whether this phone will let the app start a browser from the background. */
    fun canStartFromBackground(): Boolean = launcher.canStartFromBackground()

    fun open(url: String, title: String?): OpResult {
        // Whitespace is trimmed first, so padding around the address does not end up inside the
        // parsed scheme or host.
        val raw = url.trim()
        // normalizeScheme lowercases the scheme, so an uppercase `HTTP://` is
        // accepted like `http://`.
        val uri = Uri.parse(raw).normalizeScheme()

        val scheme = uri.scheme
        // The scheme is null for input without one, such as "example.com", so that input is
        // refused here as well.
        if (scheme != "http" && scheme != "https") {
            return OpResult.Unsupported(
                "“$raw” is not a web address. Only http and https are opened, and a scheme that " +
                    "is neither is refused rather than guessed at.",
                errorCode = ErrorCode.URL_SCHEME_REFUSED,
            )
        }

        val host = uri.host
        // This catches scheme-only or opaque forms such as "http:foo", which pass the scheme check
        // but name no host.
        if (host.isNullOrBlank()) {
            return OpResult.Unsupported(
                "“$raw” has no host, so there is no page for a browser to fetch.",
                errorCode = ErrorCode.URL_SCHEME_REFUSED,
            )
        }

        // A blocked background start is dropped without an error, so refuse
        // before firing anything.
        if (!canStartFromBackground()) {
            return OpResult.Unsupported(
                "Android will not let this app open a browser while it is in the background, and " +
                    "it drops the attempt without an error rather than refusing it.",
                howToEnable = "Setup → Display over other apps",
                errorCode = ErrorCode.BACKGROUND_LAUNCH_BLOCKED,
            )
        }

        // CATEGORY_BROWSABLE limits handlers to activities that accept links. NEW_TASK lets this
        // start from a non-Activity context.
        val view = Intent(Intent.ACTION_VIEW, uri)
            .addCategory(Intent.CATEGORY_BROWSABLE)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

        try {
            context.startActivity(view)
        } catch (e: ActivityNotFoundException) {
            Log.w(TAG, "nothing on this phone answers ACTION_VIEW for a web URL", e)
            return OpResult.Unsupported(
                "Nothing on this phone can open a web page — there is no browser installed, and no " +
                    "other app claims http links.",
                errorCode = ErrorCode.BROWSER_NOT_INSTALLED,
            )
        } catch (e: SecurityException) {
            // This is reported as a background block, the same code as the pre-check above.
            Log.w(TAG, "the system refused a browser start", e)
            return OpResult.Failed(
                "The system refused to open the browser from the background.",
                errorCode = ErrorCode.BACKGROUND_LAUNCH_BLOCKED,
            )
        }

        // The lock state is checked only after the start succeeded. A page opened while unlocked
        // is plain Ok.
        if (!screenIsLocked()) return OpResult.Ok

        // The page opened behind the lock screen; point at it with a
        // notification when that is allowed.
        val pinned = postFindable(uri, title, view)
        return OpResult.Partial(
            applied = "the page was handed to the browser",
            missing = if (pinned) {
                "the screen was locked, so it opened behind the lock screen where nobody would " +
                    "come across it — a notification is now sitting there pointing at it"
            } else {
                "the screen was locked, so it opened behind the lock screen, and notifications " +
                    "are turned off for this app, so there is nothing pointing at it either"
            },
            howToEnable = if (pinned) null else "Setup → Notifications",
            errorCode = ErrorCode.NEEDS_USER_TAP,
        )
    }

    private fun screenIsLocked(): Boolean {
        val keyguard = context.getSystemService(KeyguardManager::class.java)
        return keyguard != null && keyguard.isKeyguardLocked
    }

    /**
     * Post a notification the user can tap to open the page.
     *
     * @return false when this app may not post notifications.
     */
    private fun postFindable(uri: Uri, title: String?, view: Intent): Boolean {
        // Returning false here lets the caller point at Setup → Notifications instead of claiming
        // a notification exists.
        if (!Permissions.canPostNotifications(context)) return false

        // The PendingIntent wraps the same view intent that was started, so a tap opens the same
        // page.
        val pending = PendingIntent.getActivity(
            context,
            REQ_OPEN,
            view,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )

        val body = "Tap to open — your agent opened this while the screen was locked."
        // A blank title counts as no title. The fallback order is title, then host, then fixed
        // text.
        val heading = title?.ifBlank { null } ?: uri.host ?: "A web page"
        val notification = Notification.Builder(context, Notifications.CHANNEL_ALERTS)
            .setSmallIcon(R.drawable.ic_launcher_foreground)
            .setContentTitle(heading)
            .setContentText(body)
            .setAutoCancel(true)
            .setContentIntent(pending)
            .build()

        // A fixed ID means a later locked-screen page replaces this notification instead of
        // stacking beside it.
        Notifications.notify(context, ID_URL, notification)
        return true
    }

    private companion object {
        const val TAG = "UrlOpener"
        const val ID_URL = 1005
        const val REQ_OPEN = 20
    }
}
