/*
 * Delivers push messages to PushNotificationListenerService and follows them to the acknowledge
 * screen, notifications, and the requests that AcknowledgeService posts. Each payload names the
 * account's uniqueID as its source and carries a token encrypted with a test key and IV, plus the
 * acknowledge URL on a local HTTPS server. Where the message goes depends on whether the list is
 * resumed: in front, AcknowledgeActivity starts at once; paused, a notification is posted and the
 * screen opens on resume. Started activities are read from a queue that each call to started()
 * consumes, so the helpers drain it before pushing and later reads see only new starts.
 */
package com.brivitra.authenticator

import android.app.Activity
import android.app.Application
import android.app.Dialog
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import com.brivitra.otpkit.OtpAccount
import com.brivitra.otpkit.OtpAccountTest.Companion.encrypt
import com.brivitra.otpkit.keystore.OtpAccountStore
import com.brivitra.pushnotifications.PendingNotificationStore
import com.brivitra.pushnotifications.PushNotificationListenerService
import com.brivitra.pushnotifications.acknowledge.AcknowledgeActivity
import com.brivitra.pushnotifications.acknowledge.AcknowledgeService
import com.google.firebase.messaging.RemoteMessage
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import java.util.Base64

/**
 * The Play services and barcode shadows let the scan that adds the account go through.
 */
@Config(shadows = [ShadowPlayServices::class, ShadowBarcodeDetector::class],
    instrumentedPackages = ["com.google.android.gms.common", "com.google.android.gms.vision"])
class PushJobTest : AppTest() {
    private val server: MockWebServer = localHttpsServer()
    /**
     * The list's controller is kept so tests can pause and resume it.
     */
    private lateinit var app: ActivityController<Activity>
    private lateinit var account: OtpAccount

    @After
    fun stopServer() = server.shutdown()

    /**
     * The label "jdoe (PROD)" has its space URL-encoded; the account is the only one stored.
     */
    private fun setUpAccount() {
        app = launch()
        clickDialogButton(Dialog.BUTTON_POSITIVE)
        addByScan(app.get(), "otpauth://totp/jdoe%20(PROD)?secret=GEZDGNBVGY3TQOJQGEZDGNBVGY3TQOJQ&issuer=Brivitra")
        dialog()?.dismiss()
        account = OtpAccountStore.getOtpAccounts(context).single()
        // Drains every activity started so far, so the next started() returns only what a push
        // starts.
        while (started() != null) { }
    }

    /**
     * Builds the JSON payload; with action false the URL, token and IV are left out, making it an
     * alert with no decision to send.
     */
    private fun payload(id: String = "42", title: String = "Sign-in request", source: String = "${account.uniqueID}",
                        iv: ByteArray = ByteArray(16) { (it + 1).toByte() }, key: String = "1234567890123456", action: Boolean = true): String {
        val ack = if (!action) "" else """, "urlString": "${server.url("/api/Acknowledge")}",
            "token": "${encrypt("token-123", key.toByteArray(), iv)}", "tokenIV": "${Base64.getEncoder().encodeToString(iv)}""""
        return """{"notificationSource": "$source", "alert": {"title": "$title", "body": "From Brivitra"},
            "customerID": "c1", "notificationID": "$id", "tokenExpiration": "2030-01-01T00:00:00Z"$ack}"""
    }

    /**
     * A fresh service is created for each message, and onMessageReceived is called with the data
     * map directly.
     */
    private fun push(data: Map<String, String>) {
        Robolectric.buildService(PushNotificationListenerService::class.java).create().get()
            .onMessageReceived(RemoteMessage.Builder("app@fcm").setData(data).build())
        idle()
    }

    /**
     * The JSON goes under the "payload" key; any other key, or broken JSON, posts nothing.
     */
    private fun push(json: String) = push(mapOf("payload" to json))

    private fun notifications(): List<Notification> =
        shadowOf(context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).allNotifications

    /**
     * Removes and returns the oldest started activity, or null when none is queued.
     */
    private fun started(): Intent? = shadowOf(context as Application).nextStartedActivity

    /** Kept, since a command holds its service only weakly and a collected one hears no result. */
    private var service: AcknowledgeService? = null

    private fun runService(intent: Intent) {
        // Creates the service and runs one start command with the intent; the instance is kept in
        // the field above.
        service = Robolectric.buildService(AcknowledgeService::class.java, intent).create().startCommand(0, 1).get()
    }

    /**
     * Drains old starts, pushes, opens the acknowledge screen that the push started, presses a
     * dialog button, then runs the service that press started.
     */
    private fun approveOrDeny(json: String, which: Int) {
        while (started() != null) { }
        push(json)
        launch(started()!!)
        clickDialogButton(which)
        runService(shadowOf(context as Application).nextStartedService)
    }

    @Test
    fun pushWithTheListInFrontOpensTheAcknowledgeScreen() {
        setUpAccount()
        // With the list resumed, the push starts AcknowledgeActivity directly and posts no
        // notification.
        push(payload())
        val intent = started()!!
        assertEquals(AcknowledgeActivity::class.java.name, intent.component!!.className)
        assertTrue(notifications().isEmpty())

        // The push also sends a broadcast limited to the app's own package.
        assertEquals(context.packageName, shadowOf(context as Application).broadcastIntents.last().`package`)

        val acknowledge = launch(intent)
        // The label "jdoe (PROD)" is shown split into a user and an environment line.
        assertEquals(listOf("Allow access to Brivitra?", "User: jdoe\nEnvironment: PROD", "Deny", "Approve"),
            texts(dialog()!!.window!!.decorView))

        // A second push reaches the open screen through newIntent, and it stays open with the new
        // request.
        push(payload("43"))
        acknowledge.newIntent(started())
        idle()
        assertFalse(acknowledge.get().isFinishing)
        assertEquals("Allow access to Brivitra?", texts(dialog()!!.window!!.decorView).first())
    }

    @Test
    fun pushInTheBackgroundPostsOneNotificationPerSourceAndOpensOnResume() {
        setUpAccount()
        app.pause()
        // An unknown source, a payload under another key and broken JSON each post nothing.
        push(payload(source = "00000000-0000-0000-0000-000000000000"))
        push(mapOf("other" to payload()))
        push("{not json")
        assertTrue(notifications().isEmpty())

        // Two requests from the same source leave one notification, which shows the second request
        // with Deny and Approve actions.
        push(payload("1"))
        push(payload("2", "Second request"))
        val shown = notifications().single()
        assertEquals("com.brivitra.authenticator.AcknowledgeLogin", shown.channelId)
        assertEquals(listOf("Second request", "From Brivitra"), listOf(shown.extras.getString(Notification.EXTRA_TITLE), shown.extras.getString(Notification.EXTRA_TEXT)))
        assertEquals(listOf("Deny", "Approve"), shown.actions.map { "${it.title}" })

        // An alert with no action fields goes to the Alerts channel without actions, and it
        // replaces the earlier notification, since one remains.
        push(payload("3", "Alert only", action = false))
        val alert = notifications().single()
        assertEquals(listOf("com.brivitra.authenticator.Alerts", "Alert only"), listOf(alert.channelId, alert.extras.getString(Notification.EXTRA_TITLE)))
        assertNull(alert.actions)

        // On resume the pending request "2" opens the acknowledge screen and the notification is
        // cleared.
        app.resume()
        idle()
        val intent = started()!!
        assertEquals(AcknowledgeActivity::class.java.name, intent.component!!.className)
        assertEquals("2", (intent.getSerializableExtra("NotificationPayload") as com.brivitra.pushnotifications.NotificationPayload).notificationID)
        assertTrue(notifications().isEmpty())
    }

    @Test
    fun approveAndDenyPostTheDecryptedTokenToTheAcknowledgeUrl() {
        setUpAccount()
        server.enqueue(MockResponse().setBody("{}"))
        // Approving posts Accepted 1 to the acknowledge URL, with the decrypted token as bearer,
        // and clears the pending payload.
        approveOrDeny(payload(), Dialog.BUTTON_POSITIVE)
        val approve = server.takeRequest()
        assertEquals(listOf("/api/Acknowledge", "Bearer token-123", "{\"Accepted\":1}"),
            listOf(approve.path, approve.getHeader("Authorization"), approve.body.readUtf8()))
        assertNull(PendingNotificationStore.getPendingNotificationPayload(context))

        app.pause()
        push(payload("7"))
        server.enqueue(MockResponse().setBody("{}"))
        val deny = notifications().single().actions.single { it.title == "Deny" }
        // The notification's Deny action is run by starting the service with the intent saved in
        // its PendingIntent; it posts Accepted 0.
        runService(shadowOf(deny.actionIntent).savedIntent)
        assertEquals("{\"Accepted\":0}", server.takeRequest().body.readUtf8())
        await { notifications().isEmpty() }
        assertNull(PendingNotificationStore.getPendingNotificationPayload(context))
        idle()
        // Denying from the notification opens no screen.
        assertNull(started())
    }

    @Test
    fun allZeroIvUpdatesTheAuthenticatorFirst() {
        setUpAccount()
        server.enqueue(MockResponse().setBody("{}"))
        server.enqueue(MockResponse().setBody("{}"))
        // With an IV of sixteen zero bytes, two requests are expected: UpdateAuthenticator with
        // the version, and then the acknowledge.
        approveOrDeny(payload(iv = ByteArray(16)), Dialog.BUTTON_POSITIVE)
        await { server.requestCount == 2 }
        val update = server.takeRequest()
        assertEquals(listOf("/api/UpdateAuthenticator", "Bearer token-123", "{\"Version\":\"11.2\"}"),
            listOf(update.path, update.getHeader("Authorization"), update.body.readUtf8()))
        assertEquals("{\"Accepted\":1}", server.takeRequest().body.readUtf8())
    }

    @Test
    fun failedApproveReopensTheAppWithTheCodeAndFailedDenyShowsNothing() {
        setUpAccount()
        server.enqueue(MockResponse().setResponseCode(500))
        // A deny answered with 500 opens nothing within roughly half a second of idling.
        approveOrDeny(payload(), Dialog.BUTTON_NEGATIVE)
        server.takeRequest()
        repeat(20) { idle(); Thread.sleep(25) }
        assertNull(started())

        // With the token encrypted under another key and no response queued, approving fails, and
        // the launch activity is reopened with "Approval failed" and the account's current code.
        approveOrDeny(payload(key = "6543210987654321"), Dialog.BUTTON_POSITIVE)
        var reopened: Intent? = null
        await { started().also { reopened = it } != null }
        assertEquals(context.packageManager.getLaunchIntentForPackage(context.packageName)!!.component, reopened!!.component)
        launch(reopened!!)
        assertTrue(texts(dialog()!!.window!!.decorView).containsAll(listOf("Approval failed", rfc6238("GEZDGNBVGY3TQOJQGEZDGNBVGY3TQOJQ", "HmacSHA1", 30, 6))))

        // An approve answered with 500 also reopens the app.
        server.enqueue(MockResponse().setResponseCode(500))
        approveOrDeny(payload(), Dialog.BUTTON_POSITIVE)
        await { started() != null }
    }
}
