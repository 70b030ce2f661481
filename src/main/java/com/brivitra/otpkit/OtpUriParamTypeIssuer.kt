/*
 * Function object returning the account's issuer string exactly as stored.
 */
package com.brivitra.otpkit

internal object OtpUriParamTypeIssuer: (OtpAccount)->String {
    override fun invoke(account: OtpAccount): String = account.issuer
}
