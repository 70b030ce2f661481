/*
 * Holds failed enrollments keyed by account ID and answers lookups and retry queries;
 * OtpAccountStore edits the map directly.
 */
package com.brivitra.otpkit.keystore

import java.util.HashMap
import java.util.UUID

data class FailedEnrollments(internal val map: HashMap<UUID, FailedEnrollmentDetails> = hashMapOf()) {

    fun getFailedEnrollmentDetails(uniqueID: UUID) = map[uniqueID]

    fun getRetryableFailedEnrollments() : List<FailedEnrollmentDetails> {
        return map.values.filter { it.canRetry }
    }

    fun canAnyRetry() : Boolean {
        return map.values.any { it.canRetry }
    }
}
