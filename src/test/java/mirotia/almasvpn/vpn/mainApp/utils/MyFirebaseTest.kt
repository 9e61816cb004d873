/*
 * Tests how MyFirebase turns incoming messages into notifications. send posts one RemoteMessage
 * and reduces the single notification to "title/text actionCount target". The target is the click
 * intent's activity class, or its package and data URI. Notification payloads (gcm.n.* keys) open
 * BaseActivity in both cases shown. Data messages choose the click intent by their type, binding
 * it to a package only when install has registered an activity for it.
 */
package mirotia.almasvpn.vpn.mainApp.utils

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.os.Bundle
import com.google.firebase.messaging.RemoteMessage
import mirotia.almasvpn.vpn.mainApp.BaseActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MyFirebaseTest {

    private val service = Robolectric.buildService(MyFirebase::class.java).create().get()
    private val manager = service.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    /** Sends one message and describes the posted notification's click intent: "package data" or the activity. */
    private fun send(vararg pairs: Pair<String, String>): String {
        // Clearing first lets single() see only the notification from this message.
        manager.cancelAll()
        service.onMessageReceived(RemoteMessage(Bundle().apply { pairs.forEach { putString(it.first, it.second) } }))
        val notification = shadowOf(manager).allNotifications.single()
        val intent = shadowOf(notification.contentIntent).savedIntent
        // Any action button must carry the same pending intent as the notification body.
        notification.actions?.forEach { assertEquals(notification.contentIntent, it.actionIntent) }
        val shown = shadowOf(notification).run { "$contentTitle/$contentText" }
        // An intent aimed at an activity gives its class name; otherwise the result is its package
        // (null when unset) and its data.
        return "$shown ${notification.actions?.size ?: 0} " +
            (intent.component?.className ?: "${intent.`package`} ${intent.data}")
    }

    private fun install(pkg: String, uri: String) {
        // This registers an activity in pkg for a VIEW intent on uri restricted to that package,
        // so a resolve query finds the app.
        val info = ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = pkg; name = "$pkg.Main" } }
        shadowOf(service.packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_VIEW, Uri.parse(uri)).setPackage(pkg), info)
    }

    @Test
    fun notificationPayloadOpensTheApp() {
        val app = BaseActivity::class.java.name
        // A notification payload opens the app even when type and url are present, and a missing
        // title leaves the part before the slash empty.
        assertEquals("T/B 0 $app", send("gcm.n.e" to "1", "gcm.n.title" to "T", "gcm.n.body" to "B", "type" to "web", "url" to "http://a.example/"))
        assertEquals("/B 0 $app", send("gcm.n.e" to "1", "gcm.n.body" to "B"))
    }

    @Test
    fun dataMessageBuildsClickIntentByType() {
        val app = BaseActivity::class.java.name
        val msg = arrayOf("title" to "T", "body" to "B")
        assertEquals("T/B 0 $app", send(*msg, "type" to "instagram"))
        // Without a resolver, the link opens unbound on the web URL. After install, it targets the
        // package with the app URI.
        assertEquals("T/B 0 null http://instagram.com/bob", send(*msg, "type" to "instagram", "username" to "bob"))
        install("com.instagram.android", "http://instagram.com/_u/bob")
        assertEquals("T/B 0 com.instagram.android http://instagram.com/_u/bob", send(*msg, "type" to "instagram", "username" to "bob"))
        // A btn value adds one action button that uses the same click intent.
        assertEquals("T/B 1 null http://w.example/", send(*msg, "type" to "web", "url" to "http://w.example/", "btn" to "Go"))
        val store = "market://details?id=x"
        assertEquals("T/B 0 null $store", send(*msg, "type" to "play", "url" to store))
        install("com.android.vending", store)
        assertEquals("T/B 0 com.android.vending $store", send(*msg, "type" to "play", "url" to store))
        // An unknown type falls back to opening the app.
        assertEquals("T/B 1 $app", send(*msg, "type" to "other", "btn" to "Open"))
        manager.cancelAll()
        // A message with only a title posts no notification.
        service.onMessageReceived(RemoteMessage(Bundle().apply { putString("title", "T") }))
        assertEquals(0, shadowOf(manager).allNotifications.size)
    }
}
