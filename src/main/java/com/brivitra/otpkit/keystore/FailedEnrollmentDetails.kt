/*
 * Records one failed enrollment by account ID, with a flag for whether it can be retried, and
 * picks the matching title and message strings for display.
 */
package com.brivitra.otpkit.keystore

import android.content.Context
import com.brivitra.otpkit.R
import java.io.Serializable
import java.util.UUID

data class FailedEnrollmentDetails(
    val uniqueID: UUID,
    val canRetry: Boolean) : Serializable {

    /**
     * Both getters branch only on canRetry, and the ID plays no part in the text.
     */
    fun getTitle(context: Context): String {
        return if (canRetry)
            context.getString(R.string.enrollment_failed_network_error_recoverable_title)
        else
            context.getString(R.string.enrollment_failed_network_error_unrecoverable_title)
    }

    fun getMessage(context: Context): String {
        return if (canRetry)
            context.getString(R.string.enrollment_failed_network_error_recoverable_message)
        else
            context.getString(R.string.enrollment_failed_network_error_unrecoverable_message)
    }
}
