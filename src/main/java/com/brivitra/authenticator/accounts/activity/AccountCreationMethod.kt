/*
 * Links each way of adding an account to the activity that performs it, a request code for its
 * result, and a parser that turns that activity's result intent into an OtpAccount. A caller
 * builds the launch intent with getActivityIntent and starts it under getRequestCode. When the
 * result comes back, fromRequestCode maps the code back to a constant and getOtpAccountResult
 * reads the account. The private sealed wrapper keeps each activity class paired with its own
 * result parser.
 */
package com.brivitra.authenticator.accounts.activity

import android.content.Context
import android.content.Intent
import android.net.Uri
import com.brivitra.authenticator.barcoding.QRCodeOTPScanActivity
import com.brivitra.barcodekit.BarcodeCameraActivity
import com.brivitra.core.authenticator.activity.AuthenticatorActivity
import com.brivitra.otpkit.OtpAccount

enum class AccountCreationMethod(
    private val launchClass: AccountCreationMethodWrapper<*>,
    private val requestCode: Int,
    private val isScan : Boolean
) {
    BarcodeScan(AccountCreationMethodWrapper.BarcodeScanWrapper(), 1303, true),
    ManualEntry(AccountCreationMethodWrapper.ManualEntryWrapper(), 1318, false)
    ;

    fun getActivityIntent(context: Context): Intent {
        return Intent(context, launchClass.getActivityClass())
    }

    /**
     * The result depends only on the intent's contents, not on any result code. It is null when
     * the wrapper finds no account; otherwise the account is tagged with whether it came from a
     * scan.
     */
    fun getOtpAccountResult(intent: Intent?): AccountCreationResult? {
        return launchClass.getOtpAccount(intent)?.let {
            AccountCreationResult(it, isScan)
        }
    }

    fun getRequestCode(): Int {
        return requestCode
    }

    data class AccountCreationResult(
        val account: OtpAccount,
        val isFromScan: Boolean
    )

    companion object {
        /**
         * Does a linear search over the constants. For example, 1318 yields ManualEntry, and any
         * code other than 1303 or 1318 yields null.
         */
        fun fromRequestCode(code: Int): AccountCreationMethod? {
            return values().firstOrNull {
                it.getRequestCode() == code
            }
        }
    }

    // Activity to launch and how to read the created account from its result.
    private sealed class AccountCreationMethodWrapper<A : AuthenticatorActivity>(
        private val activityClass: Class<A>,
        val getOtpAccount: (Intent?) -> OtpAccount?
    ) {
        fun getActivityClass(): Class<A> {
            return activityClass
        }

        class BarcodeScanWrapper : AccountCreationMethodWrapper<QRCodeOTPScanActivity>(
            QRCodeOTPScanActivity::class.java,
            {
                /**
                 * Treats the scanned barcode's display text as an OTP URI. It yields null when
                 * there is no barcode or no display value.
                 */
                BarcodeCameraActivity.getBarcodeFromResult(it)?.displayValue?.let { value ->
                    OtpAccount.fromUri(Uri.parse(value))
                }
            }
        )

        class ManualEntryWrapper : AccountCreationMethodWrapper<ManualAccountEntryActivity>(
            ManualAccountEntryActivity::class.java,
            { ManualAccountEntryActivity.getOtpAccountFromResult(it) }
        )
    }
}
