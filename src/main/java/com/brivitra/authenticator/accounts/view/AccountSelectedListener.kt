/*
 * Callbacks the account list adapter invokes on selection, deselection and enrollment-error
 * details.
 */
package com.brivitra.authenticator.accounts.view

import com.brivitra.otpkit.keystore.FailedEnrollmentDetails

interface AccountSelectedListener {
    fun onAccountSelected(): Boolean
    fun onAccountDeselected()
    fun onShowNetworkErrorDetailsForAccount(failedEnrollmentDetails: FailedEnrollmentDetails)
}
