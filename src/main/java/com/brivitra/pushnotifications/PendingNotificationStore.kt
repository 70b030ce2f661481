package com.brivitra.pushnotifications

import android.content.Context
import android.content.SharedPreferences

import com.google.gson.Gson

/**
 * Stores a pending notification payload.
 * The app should read the payload and invalidate the cache
 * once it completes the notification flow.
 */
object PendingNotificationStore {

    private const val PENDING_NOTIFICATION_PREFS_NAME = "PendingNotifications"
    private const val PENDING_NOTIFICATION_KEY = "PendingNotificationKey"

    /**
     * Removes the stored notification payload from shared preferences.
     * This should be done once the notification flow ends.
     * @param context application context
     */
    fun invalidate(context: Context?) {
        context?.let {
            getPreferences(it)?.edit()?.clear()?.apply()
        }
    }

    /**
     * Saves or overrides the pending notification payload that has not yet been completed.
     * @param context application context
     * @param payload notification payload
     */
    fun putPendingNotificationPayload(context: Context?, payload: NotificationPayload) {
        context?.let {
            getPreferences(it)
                .edit()
                .putString(PENDING_NOTIFICATION_KEY, Gson().toJson(payload))
                .apply()
        }
    }

    /**
     * Retrieves the stored notification payload, if any.
     * @param context application context
     * @return payload, may be null
     */
    fun getPendingNotificationPayload(context: Context?): NotificationPayload? {
        return context?.let {
            Gson().fromJson(
                getPreferences(it).getString(PENDING_NOTIFICATION_KEY, null),
                NotificationPayload::class.java
            )
        }
    }

    private fun getPreferences(context: Context): SharedPreferences {
        return context.getSharedPreferences(PENDING_NOTIFICATION_PREFS_NAME, Context.MODE_PRIVATE)
    }
}
