/*
 * Hosts ManualAccountEntryFragment and acts as its callback. It finishes with the created account
 * packed into a result intent, or finishes without result data when entry is cancelled.
 * getResultIntent and getOtpAccountFromResult share one extra key, so they are the write and read
 * sides of the same intent.
 */
package com.brivitra.authenticator.accounts.activity

import android.content.Intent
import android.os.Bundle
import com.brivitra.authenticator.accounts.fragment.ManualAccountEntryFragment
import com.brivitra.core.authenticator.activity.AuthenticatorActivity
import com.brivitra.otpkit.OtpAccount

class ManualAccountEntryActivity : AuthenticatorActivity(), ManualAccountEntryFragment.Callback {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentFragment(ManualAccountEntryFragment::class.java)
    }

    override fun onOtpAccountCreated(account: OtpAccount) {
        setResult(RESULT_CANCELED, getResultIntent(account))
        finish()
    }

    override fun onOtpAccountCreationCanceled() {
        finish()
    }

    companion object {

        private const val RESULT_ACCOUNT_VALUE = "ResultAccountValue"

        fun getResultIntent(account: OtpAccount) = Intent().also {
            it.putExtra(RESULT_ACCOUNT_VALUE, account)
        }

        /**
         * Returns null for a null intent, a missing extra, or an extra that is not an OtpAccount.
         */
        fun getOtpAccountFromResult(result: Intent?) =
            result?.getSerializableExtra(RESULT_ACCOUNT_VALUE) as? OtpAccount

    }

}
