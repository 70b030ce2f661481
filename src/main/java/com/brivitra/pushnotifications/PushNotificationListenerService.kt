package com.brivitra.pushnotifications

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Bundle

import com.brivitra.otpkit.keystore.OtpAccountStore
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

import java.io.Serializable

/**
 * Handles incoming Firebase Cloud Messaging (FCM) notifications.
 */
class PushNotificationListenerService : FirebaseMessagingService() {
    override fun onMessageReceived(message: RemoteMessage) {
        // Data [Map<String, String>] -> NotificationPayload?
        val payload = NotificationPayload.fromMap(message.data)

        if (payload == null) {
            return
        }

        // Notification is not intended for this user
        if (!OtpAccountStore.hasAccount(applicationContext, payload.notificationSource)) {
            return
        }

        // Send notification payload to registered receivers.
        // Only allow a single result receiver to handle the payload.
        // Make the handled status available to notification display logic.
        val intent = Intent(NOTIFICATION_PAYLOAD_INTENT_FILTER).apply {
            setPackage(packageName)
            putExtra(NOTIFICATION_PAYLOAD_BUNDLE_ARG, payload)
        }

        sendOrderedBroadcast(
            intent,
            null,
            _showNotificationReceiver,
            null,
            Activity.RESULT_OK,
            null,
            null
        )
    }

    private fun showNotification(payload: NotificationPayload) {
        NotificationManagerUtils.showNotification(applicationContext, payload)
    }

    /**
     * Shows custom notification content when a payload is not handled.
     */
    private val _showNotificationReceiver = object : BroadcastReceiver() {

        override fun onReceive(context: Context?, intent: Intent?) {
            // Was the payload handled? -> isNotificationPayloadHandled
            if (getResultExtras(false)?.getBoolean(
                    NOTIFICATION_PAYLOAD_HANDLED_ARG,
                    false
                ) == true
            ) {
                return
            }

            val payload = intent?.getSerializableExtra(NOTIFICATION_PAYLOAD_BUNDLE_ARG) as? NotificationPayload
            payload?.let {
                showNotification(it)
            }
        }

    }

    /**
     * Abstract receiver that should be registered to receive [NotificationPayload] objects.
     * Registration and unregistration should be done by the application.
     */
    abstract class PushNotificationPayloadReceiver : BroadcastReceiver() {

        /**
         * Triggered for each payload broadcast.
         * Payloads with an action are handed to [onPushNotificationPayloadReceived],
         * the broadcast is aborted and the payload is reported as handled.
         * @param context application context
         * @param intent contains the push notification payload in its extras bundle
         */
        final override fun onReceive(context: Context?, intent: Intent?) {
            val payload = intent?.getSerializableExtra(NOTIFICATION_PAYLOAD_BUNDLE_ARG) as? NotificationPayload
            if (payload == null || !payload.hasAction()) {
                return
            }

            // Stop the broadcast from reaching other receivers.
            onPushNotificationPayloadReceived(payload)
            abortBroadcast()

            // Set resultExtras bundle.
            val resultExtras = Bundle()
            resultExtras.putBoolean(NOTIFICATION_PAYLOAD_HANDLED_ARG, true)
            setResult(Activity.RESULT_OK, null, resultExtras)
        }

        /**
         * Handles incoming notification payloads.
         * @param payload notification payload object
         */
        abstract fun onPushNotificationPayloadReceived(payload: NotificationPayload)

        companion object {

            /**
             * Registers a payload notification handler.
             * @param context application context
             * @param receiver notification payload listener
             */
            fun registerReceiver(context: Context, receiver: PushNotificationPayloadReceiver) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    context.registerReceiver(
                        receiver,
                        IntentFilter(NOTIFICATION_PAYLOAD_INTENT_FILTER),
                        Context.RECEIVER_NOT_EXPORTED
                    )
                } else {
                    context.registerReceiver(
                        receiver,
                        IntentFilter(NOTIFICATION_PAYLOAD_INTENT_FILTER),
                        context.packageName + NOTIFICATION_PAYLOAD_PERMISSION,
                        null
                    )
                }
            }

            /**
             * Removes a payload notification handler.
             * @param context application context
             * @param receiver notification payload listener
             */
            fun unregisterReceiver(context: Context, receiver: PushNotificationPayloadReceiver) {
                context.unregisterReceiver(receiver)
            }

        }
    }

    companion object {
        private const val NOTIFICATION_PAYLOAD_BUNDLE_ARG = "NotificationPayload"
        private const val NOTIFICATION_PAYLOAD_HANDLED_ARG = "NotificationPayloadHandled"
        private const val NOTIFICATION_PAYLOAD_INTENT_FILTER = "NotificationPayloadReceived"
        private const val NOTIFICATION_PAYLOAD_PERMISSION = ".permission.NOTIFICATION_PAYLOAD"
    }
}
