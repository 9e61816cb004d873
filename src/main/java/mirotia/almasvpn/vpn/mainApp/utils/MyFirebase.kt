/*
 * Turns incoming push messages into tapped notifications. onMessageReceived reads a "type" key
 * from the data payload and builds a PendingIntent for the tap action. For Instagram and Play
 * Store types, the helpers first check with canResolveIntent whether the intent pinned to that
 * app's package can launch, and fall back to a plain URL view if not. Unknown types and empty
 * usernames open BaseActivity. showNotification then makes sure the channel exists and posts the
 * notification.
 */
package mirotia.almasvpn.vpn.mainApp.utils

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.util.Log

import androidx.core.app.NotificationCompat

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

import mirotia.almasvpn.vpn.R
import mirotia.almasvpn.vpn.mainApp.BaseActivity

class MyFirebase : FirebaseMessagingService() {

    /**
     * These are matched exactly, case included, against the "type" value in the message data; any
     * other value takes the else branch.
     */
    private val instagramType = "instagram"
    private val webType = "web"
    private val telType="tel"
    private val playType="play"

    /**
     * Pins a view intent for the URL to the Play Store package so the link opens in the store app.
     * If no activity in that package handles it, getUrlIntent lets any app that can view the URL
     * open it.
     */
    private fun openInPlayStore(url:String): PendingIntent {
        val marketIntent = Intent(
            Intent.ACTION_VIEW,
            Uri.parse(url)
        ).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

        val marketIntent2 =
            Intent(Intent.ACTION_VIEW, Uri.parse(url))
        marketIntent2.setPackage("com.android.vending")

        if (canResolveIntent(marketIntent2)) {
            val pendingCallIntent =
                PendingIntent.getActivity(
                    this,
                    0,
                    marketIntent2,
                    PendingIntent.FLAG_IMMUTABLE
                )
            return pendingCallIntent
        }

        return getUrlIntent(url)
    }

    /**
     * MATCH_DEFAULT_ONLY limits the query to activities that a plain startActivity would reach, so
     * a true result means the package-pinned intent can actually launch.
     */
    private fun canResolveIntent(intent: Intent): Boolean {
        val list = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY)
        return list.size > 0
    }


    /**
     * When btn is non-null, an action button is added that reuses clickIntent, so tapping the
     * button does the same as tapping the notification body.
     */
    private fun showNotification(
        title: String,
        body: String,
        clickIntent: PendingIntent,
        btn: String?
    ) {

        val notificationManager =
            getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // The builder and the channel created below must use the same id, or the notification is
        // not shown on API 26 and later.
        val channelId = "defaultChannel"
        val notificationBuilder: NotificationCompat.Builder =
            NotificationCompat.Builder(this, channelId)
                .setContentTitle(title)
                .setContentText(body)
                .setSmallIcon(R.drawable.notif_icon)
                .setContentIntent(clickIntent).setAutoCancel(true)
        if (btn != null) {
            notificationBuilder.addAction(R.drawable.user_icon, btn, clickIntent)
        }

        // Notification channels exist only from API 26. Creating a channel whose id already exists
        // does not reset its importance, so repeating this for every message is harmless.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager.createNotificationChannel(
                NotificationChannel(
                    channelId,
                    "default channel",
                    NotificationManager.IMPORTANCE_HIGH
                )
            )
        }
        // Using the current time as the id usually gives each notification a different id, so a
        // new one does not replace earlier ones.
        notificationManager.notify(System.currentTimeMillis().toInt(), notificationBuilder.build())
    }

    /**
     * FLAG_ACTIVITY_CLEAR_TOP reuses an existing BaseActivity in the task and finishes the
     * activities above it. This intent is the default tap action.
     */
    private fun getMainActivityIntent(): PendingIntent {
        val mainIntent = Intent(this, BaseActivity::class.java)
        mainIntent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
        val clickIntent = PendingIntent.getActivity(
            this,
            0,
            mainIntent,
            PendingIntent.FLAG_IMMUTABLE
        )
        return clickIntent

    }

    private fun getUrlIntent(url: String): PendingIntent {
        val urlIntent =
            Intent(Intent.ACTION_VIEW, Uri.parse(url))
        urlIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        val clickIntent = PendingIntent.getActivity(
            this,
            0,
            urlIntent,
            PendingIntent.FLAG_IMMUTABLE
        )
        return clickIntent
    }


    private fun getInstagramIntent(username: String): PendingIntent {


        val uri = Uri.parse("http://instagram.com/_u/$username")
        val instagramIntent = Intent(Intent.ACTION_VIEW, uri)

        instagramIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        instagramIntent.setPackage("com.instagram.android")

        val clickIntent = PendingIntent.getActivity(
            this,
            0,
            instagramIntent,
            PendingIntent.FLAG_IMMUTABLE
        )

        if (canResolveIntent(instagramIntent)) {
            return clickIntent

        } else {
            return getUrlIntent("http://instagram.com/$username")
        }
    }

    override fun onMessageReceived(msg: RemoteMessage) {
        Log.d("vtest", "fcm message recieved ${msg.notification}")
        super.onMessageReceived(msg)

        // When the data has no "type", the value is null, which matches no branch and falls to
        // else.
        val type = msg.getData()["type"]

        Log.d("vtest", "type is $type")

        var clickIntent: PendingIntent


        Log.d("vtest", "fcm message recieved")
        when (type) {
            instagramType -> {

                val username = msg.getData()["username"]

                // Both an absent and an empty username fall back to the main screen instead of
                // building a profile link.
                if (username === null || username.length == 0) {
                    clickIntent = getMainActivityIntent()
                } else {
                    clickIntent = getInstagramIntent(username)
                }

            }
            webType -> {
                val url = msg.getData()["url"]
                clickIntent = getUrlIntent(url!!)


            }
            playType->{
                val url = msg.getData()["url"]
                clickIntent = openInPlayStore(url!!)
            }
            else -> {
                clickIntent = getMainActivityIntent()
            }
        }

        // A notification payload always opens the splash screen, a missing title or body left
        // empty; the type-based clickIntent is used only for data-only messages carrying both.
        if (msg.notification != null) {
            Log.d("vtest", "normal notif")
            showNotification(
                msg.notification!!.title.orEmpty(),
                msg.notification!!.body.orEmpty(),
                getMainActivityIntent(),
                null
            )
        } else if (msg.getData()["title"] != null && msg.getData()["body"] != null) {
            Log.d("vtest", "data notif")
            showNotification(
                msg.getData()["title"]!!,
                msg.getData()["body"]!!,
                clickIntent,
                msg.getData()["btn"]
            )
        }
    }


}
