package com.brivitra.authenticator.accounts.fragment

import com.brivitra.authenticator.accounts.activity.AccountCreationMethod
import com.brivitra.otpkit.OtpAccount

/**
 * Implemented by AccountHostFragment, which answers each call by updating its floating action
 * buttons, content fragment or push enrollment.
 */
interface AccountHostCallbacks {
    /**
     * Requests that a new OTP account is acquired by opening a new activity which will return the
     * new account as an extra in the activity's result upon closing.
     *
     * @param method the method by which the new OTP account will be added.
     */
    fun acquireNewOtpAccount(method: AccountCreationMethod)

    fun hideFloatingActions(hide: Boolean)

    fun onAllAccountsRemoved()

    fun resetFloatingActions()

    fun onRetryEnrollment(account: OtpAccount)
}
