/*
 * Keeps, for each notification source, the most recent notification payload as one Gson-encoded
 * JSON map stored under a single key in private shared preferences. Every write reads the whole
 * map, changes one entry and stores the whole map again. A null context makes each public method
 * do nothing, or return null.
 */
package com.brivitra.pushnotifications

import android.content.Context
import android.content.SharedPreferences
import com.google.gson.Gson
import java.io.Serializable
import java.util.HashMap

internal object LastNotificationStore {

    /**
     * The same string names both the preferences file and the key that holds the map.
     */
    private const val LAST_NOTIFICATION_MAP = "LastNotificationsMap" 

    private data class LastNotificationMap(val entries: HashMap<String, NotificationPayload>) : Serializable {
    }

    private fun getLastNotificationMap(context: Context): LastNotificationMap {
        val prefs = getPreferences(context)
        val mapStr = prefs.getString(LAST_NOTIFICATION_MAP, null)

        return if (mapStr != null) {
            // If Gson returns null, the code falls back to an empty map instead of failing.
            Gson().fromJson(mapStr, LastNotificationMap::class.java) ?: LastNotificationMap(hashMapOf())
        } else {
            LastNotificationMap(hashMapOf())
        }
    }

    fun invalidate(context: Context?) {
        if (context == null) return
        val editor = getPreferences(context)?.edit()
        // Clearing removes every key in the file, so all sources are forgotten at once.
        editor?.clear()?.apply()
    }

    fun updateLastNotificationFromSource(context: Context?, payload: NotificationPayload) {
        if (context == null) return

        val lastNotificationMap = getLastNotificationMap(context)
        // A source holds at most one payload, so two payloads from the same source leave only the
        // second.
        lastNotificationMap.entries[payload.notificationSource] = payload

        val mapStr = Gson().toJson(lastNotificationMap, LastNotificationMap::class.java)

        getPreferences(context).edit().putString(LAST_NOTIFICATION_MAP, mapStr).apply()
    }

    fun getLastNotificationFromSource(context: Context?, source: String): NotificationPayload? {
        if (context == null) return null
        return getLastNotificationMap(context).entries[source]
    }

    fun clearLastNotificationForSource(context: Context?, source: String) {
        if (context == null) return

        val lastNotificationMap = getLastNotificationMap(context)
        // Removing a source that is absent leaves the map unchanged, but the map is still written
        // back.
        lastNotificationMap.entries.remove(source)

        val mapStr = Gson().toJson(lastNotificationMap, LastNotificationMap::class.java)

        getPreferences(context).edit().putString(LAST_NOTIFICATION_MAP, mapStr).apply()
    }

    private fun getPreferences(context: Context): SharedPreferences =
        context.getSharedPreferences(LAST_NOTIFICATION_MAP, Context.MODE_PRIVATE)
}
