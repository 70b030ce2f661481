package com.brivitra.pushnotifications

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context

/**
 * A simple enum defining the notification channel types used.
 * Provides a name and importance level for each channel.
 */
internal enum class ChannelType(val channelID: String, val channelName: Int, val importance: Int) {

    /**
     * Channel IDs should stay stable, since Android keys each channel's settings by ID. Creating a
     * channel whose ID already exists does not change the importance the user may have set for it.
     */
    Acknowledge("com.brivitra.authenticator.AcknowledgeLogin", R.string.acknowledge_login, NotificationManager.IMPORTANCE_HIGH),
    Alerts("com.brivitra.authenticator.Alerts", R.string.alerts, NotificationManager.IMPORTANCE_HIGH);

    /**
     *  Shared channel helpers
     */
    companion object {

        /**
         * A function that returns a [NotificationChannel]
         * instance derived from the given [ChannelType].
         *
         * @param type          The channel type the channel is created from.
         * @param context       The context in which the channel is created.
         */
        fun createNotificationChannelFromType(
            type: ChannelType,
            context: Context
        ): NotificationChannel = NotificationChannel(type.channelID, context.getString(type.channelName), type.importance)
    }
}
