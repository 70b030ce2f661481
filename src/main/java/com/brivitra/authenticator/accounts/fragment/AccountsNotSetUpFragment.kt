/*
 * Shown when no OTP accounts exist and offers two ways to add one. Both buttons forward to the
 * parent fragment's acquireNewOtpAccount, one with BarcodeScan and one with ManualEntry. onCreate
 * requires the parent to implement AccountHostCallbacks, and onDestroy drops that reference.
 */
package com.brivitra.authenticator.accounts.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import com.brivitra.authenticator.R
import com.brivitra.authenticator.accounts.activity.AccountCreationMethod
import com.brivitra.core.authenticator.fragment.AuthenticatorFragment
import com.brivitra.core.authenticator.fragment.AuthenticatorHostFragment

class AccountsNotSetUpFragment : AuthenticatorFragment() {

    private var _callback: AccountHostCallbacks? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val callback = parentFragment as? AccountHostCallbacks
        if (callback == null)
            throw RuntimeException("Parent fragment must be of type: ${AuthenticatorHostFragment::class.java}")
        else
            _callback = callback
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.otp_not_setup_fragment, container, false)
    }

    override fun onDestroy() {
        super.onDestroy()

        // Once this is cleared, a click arriving after destroy falls through the null-safe calls
        // below and does nothing.
        _callback = null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Looked up with a safe call, so a layout without either button simply gets no listener
        // for it.
        view.findViewById<View>(R.id.get_started_button)?.setOnClickListener {
            _callback?.acquireNewOtpAccount(AccountCreationMethod.BarcodeScan)
        }
        view.findViewById<Button>(R.id.manual_account_setup_button)?.setOnClickListener {
            _callback?.acquireNewOtpAccount(AccountCreationMethod.ManualEntry)
        }
    }
}
