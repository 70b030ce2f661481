package com.brivitra.pushnotifications

import com.google.gson.Gson
import com.google.gson.annotations.SerializedName

import java.io.Serializable

/**
 * Common payload format for all push notifications.
 */
data class NotificationPayload(
    @SerializedName(value = "notificationSource")
    val notificationSource: String,

    @SerializedName(value = "alert")
    val alert: Alert,

    @SerializedName(value = "customerID")
    val customerID: String,

    @SerializedName(value = "urlString")
    val acknowledgeURL: String?,

    @SerializedName(value = "notificationID")
    val notificationID: String,

    @SerializedName(value = "token")
    val encryptedAuthToken: String?,

    @SerializedName(value = "tokenIV")
    val tokenIV: String?,

    @SerializedName(value = "tokenExpiration")
    val tokenExpiration: String?
) : Serializable {

    /**
     * Indicates if notification has fields required to attach an action.
     * @return true if notification can be attached
     */
    fun hasAction(): Boolean {
        return acknowledgeURL != null && encryptedAuthToken != null
    }

    /**
     * Secondary key for [android.app.NotificationManager] [String] ID params.
     * @return notification tag
     */
    fun getTag(): String {
        return "$notificationSource:$notificationID"
    }

    /**
     * Integral key for [android.app.PendingIntent] [Int] request code params.
     * @return unique notification request code
     */
    fun getRequestCode(): Int {
        return notificationID.hashCode()
    }

    companion object {
        /**
         * Parses payload JSON string from remote message data.
         * @param args push notification data from Firebase
         * @return payload object, null if the payload was not found or could not be parsed
         */
        fun fromMap(args: Map<String, String>): NotificationPayload? {
            if (!args.containsKey("payload")) {
                return null
            }

            // jsonStr [String] -> NotificationPayload [Object]
            return try {
                Gson().fromJson(args["payload"], NotificationPayload::class.java)
            } catch (e: Exception) {
                null
            }
        }
    }
}
