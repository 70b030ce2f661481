package com.brivitra.pushnotifications

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import com.brivitra.pushnotifications.acknowledge.AcknowledgeActivity
import com.brivitra.pushnotifications.acknowledge.AcknowledgeService
import com.brivitra.pushnotifications.command.Acknowledge

/**
 * An object providing methods for showing, cancelling and configuring notification properties.
 * This object provides two different notification types: purely informational and action-based.
 * Action-based notifications have action buttons with pending intents attached to them, information-only ones do not.
 */
internal object NotificationManagerUtils {

    /**
     *  Notification display
     */

    /**
     * Method for showing notifications corresponding to a given notification payload.
     * Creates all notification channels. The notification builder includes common and
     * custom properties derived from the given payload.
     * @param context       The context used to obtain notification properties.
     * @param payload       The notification payload determining how this notification is configured.
     */
    internal fun showNotification(context: Context, payload: NotificationPayload) {

        // Create the notification channels
        createAllNotificationChannels(context)

        // Create the notification based on shared properties
        val notificationBuilder =
            NotificationCompat.Builder(context, getChannelFromPayloadType(payload).channelID)

        // Set the shared notification properties
        setSharedNotificationProperties(context, notificationBuilder, payload)

        // Configure action-based properties if required
        if (payload.hasAction()) {

            // Create pending intents and add actions
            setNotificationActionProperties(context, notificationBuilder, payload)
            // Only action-based payloads are put in PendingNotificationStore; informational ones
            // are not.
            PendingNotificationStore.putPendingNotificationPayload(context, payload)
        }
        // Otherwise don't set up the actions and pending intents
        else {

            // Set the pending intent to launch the app's launch activity
            notificationBuilder.setContentIntent(
                PendingIntent.getActivity(
                    /* context = */ context,
                    /* requestCode = */ 0,
                    /* intent = */ context.packageManager.getLaunchIntentForPackage(context.packageName),
                    /* flags = */ PendingIntent.FLAG_CANCEL_CURRENT or PendingIntent.FLAG_IMMUTABLE
                )
            )
        }

        // Obtain the notification manager that will actually show the notification
        val notificationManager = NotificationManagerCompat.from(context)

        // Obtain some extra properties from the notification ID
        val notificationTag = payload.getTag()
        // Tag and request code together identify this notification to the notification manager.
        // Cancelling must use the same pair, as cancelNotification and the replacement step below
        // do.
        val notificationRequestCode = payload.getRequestCode()

        // Replace the previous notification from the same source
        val lastNotification = LastNotificationStore.getLastNotificationFromSource(context, payload.notificationSource);
        // Removes the source's earlier notification using its stored tag and request code, so a
        // new one from the same source replaces it rather than stacking beside it.
        if (lastNotification != null) {
            notificationManager.cancel(lastNotification.getTag(), lastNotification.getRequestCode());
        }
        // Records this payload as the source's latest. The next notification from this source
        // reads it, and cancelNotification removes it.
        LastNotificationStore.updateLastNotificationFromSource(context, payload);

        // Build and show the notification
        val notification = notificationBuilder.build()
        // If a notification with this tag and request code is already showing, it is updated in
        // place instead of being added again.
        notificationManager.notify(
            notificationTag,
            notificationRequestCode,
            notification
        )
    }

    /**
     * Creates all notification channels for the given context.
     * @param context       The context in which the notification channels are created.
     */
    private fun createAllNotificationChannels(context: Context) {
        // Get the notification manager instance
        val notificationManager = context.getSystemService(NotificationManager::class.java)
        // Register all the channels
        ChannelType.values().forEach {

            // Register the current channel type
            notificationManager.createNotificationChannel(
                ChannelType.createNotificationChannelFromType(
                    it,
                    context
                )
            )
        }
    }

    /**
     * A function that determines the channel from a notification payload.
     * Returns a [ChannelType] instance that can be used to derive a notification channel instance.
     *
     * @param payload       The notification payload used to determine how this notification is configured.
     */
    private fun getChannelFromPayloadType(payload: NotificationPayload): ChannelType =
        // Select channel type based on whether the notification has associated actions
        if (payload.hasAction()) {

            // Return the acknowledge channel
            ChannelType.Acknowledge
        } else {

            // Return the alerts channel
            ChannelType.Alerts
        }

    /**
     * A function that sets the shared properties of this notification on the given [NotificationCompat.Builder].
     * These properties depend on the given payload only.
     *
     * @param context       The context used to resolve resources.
     * @param payload       The notification payload used to determine how this notification is configured.
     */
    private fun setSharedNotificationProperties(
        context: Context,
        notificationBuilder: NotificationCompat.Builder,
        payload: NotificationPayload
    ) {
        // Set the icon, title and content based on payload properties
        notificationBuilder.setSmallIcon(R.drawable.ic_pn)
        // Title and body come straight from the payload's Alert.
        notificationBuilder.setContentTitle(payload.alert.Title)
        notificationBuilder.setContentText(payload.alert.Body)
        notificationBuilder.setStyle(NotificationCompat.BigTextStyle())

        // Set the colour to be the same as the theme
        notificationBuilder.color = ContextCompat.getColor(context, R.color.theme_color_primary)

        // Make the notification closable
        notificationBuilder.setAutoCancel(true)
    }

    /**
     * A function that sets the action-related properties of this notification on the given [NotificationCompat.Builder].
     * These properties include pending intents and action buttons.
     * The content intent launches [AcknowledgeActivity] in which the user can respond to the notification.
     * Deny and approve buttons start [AcknowledgeService] with extras determined by the given payload.
     *
     * @param context       The context used to resolve resources.
     * @param payload       The notification payload used to determine how this notification is configured.
     */
    private fun setNotificationActionProperties(
        context: Context,
        notificationBuilder: NotificationCompat.Builder,
        payload: NotificationPayload
    ) {
        // Set the pending intent to launch the acknowledge activity
        notificationBuilder.setContentIntent(
            createContentIntent(
                context,
                payload
            )
        )

        // Add the deny action button to the notification
        notificationBuilder.addAction(
            NotificationCompat.Action.Builder(
                /* icon = */ 0,
                /* title = */ context.getString(R.string.acknowledge_deny),
                /* intent = */ getActionIntent(
                    context,
                    Acknowledge.Type.Decline,
                    payload
                )
            ).build()
        )

        // Add the approve action button to the notification
        notificationBuilder.addAction(
            NotificationCompat.Action.Builder(
                /* icon = */ 0,
                /* title = */ context.getString(R.string.acknowledge_approve),
                /* intent = */ getActionIntent(
                    context,
                    Acknowledge.Type.Accept,
                    payload
                )
            ).build()
        )
    }

    /**
     * A function that returns a pending intent for a given context and notification payload.
     * The request code matches the value in the given notification payload.
     * The flags include FLAG_CANCEL_CURRENT (any existing matching pending intent is cancelled first)
     * and FLAG_IMMUTABLE (the intent cannot be modified after being sent).
     * @param context       The context used to create the intent.
     * @param payload       The notification payload determining how this notification is configured.
     * @return              An pending intent launching the target activity.
     */
    private fun createContentIntent(
        context: Context,
        payload: NotificationPayload
    ): PendingIntent = PendingIntent.getActivity(
        /* context = */ context,
        /* requestCode = */ payload.getRequestCode(),
        /* intent = */ AcknowledgeActivity.createIntent(context, payload),
        /* flags = */ PendingIntent.FLAG_CANCEL_CURRENT or PendingIntent.FLAG_IMMUTABLE
    )

    /**
     * A function returning a pending intent for a given action type and notification payload.
     * The intent's action is built from the payload's notification source and ID.
     * The request code is derived from the given action type.
     * The flags include FLAG_IMMUTABLE (meaning the intent cannot be modified after being sent) and ONE_SHOT (only allowed to be used once).
     * @param context       The context used to create the intent.
     * @param type          The type of action associated with this intent (accept or deny).
     * @param payload       The notification payload determining how this notification is configured.
     * @return              An intent matching the action type from the given notification payload.
     */
    private fun getActionIntent(
        context: Context,
        type: Acknowledge.Type,
        payload: NotificationPayload
    ): PendingIntent {

        // Match the correct request code
        val requestCode = AcknowledgeService.getRequestCodeFromType(type)

        // Extras are ignored when Android matches PendingIntents. The request code depends only on
        // the action type, so every notification's Accept button would otherwise match the same
        // existing PendingIntent. That match would keep the earlier payload, since no update flag
        // is set.
        val intent = AcknowledgeService.createIntent(context, type, payload)
        // A unique action keeps one notification's buttons apart from another's. For example,
        // source login with ID 42 gives login_42.
        intent.action = payload.notificationSource + "_" + payload.notificationID

        // Return the pending intent
        return PendingIntent.getService(
            context,
            requestCode,
            // Create the intent based on the notification's properties
            intent,
            /* flags = */
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_ONE_SHOT


        )
    }

    /**
     * Publicly-accessible method for cancelling notifications corresponding to a given notification payload.
     *
     * @param context       The context used to obtain notification channels.
     * @param payload       The notification payload determining how this notification is configured.
     */
    fun cancelNotification(context: Context, payload: NotificationPayload) {
        // The source's record is dropped first, so the next notification from this source will not
        // try to cancel this one again.
        LastNotificationStore.clearLastNotificationForSource(context, payload.notificationSource);
        // Tag and request code must match those passed to notify in showNotification, or nothing
        // is cancelled.
        NotificationManagerCompat.from(context).cancel(payload.getTag(), payload.getRequestCode())
    }

    /**
     * Publicly-accessible method for cancelling all notifications for a given context.
     *
     * @param context       The context used to obtain notification channels.
     */
    fun cancelAllNotifications(context: Context) {
        // Every stored source record is dropped, to match cancelAll below, which removes all of
        // this app's notifications.
        LastNotificationStore.invalidate(context)
        NotificationManagerCompat.from(context).cancelAll()
    }
}
