/*
 * Function object returning the account's secret as stored, still Base32-encoded.
 */
package com.brivitra.otpkit

internal object OtpUriParamTypeSecret: (OtpAccount)->String {
    override fun invoke(account: OtpAccount): String = account.secret
}
