/*
 * Function object rendering the account's period in seconds as decimal text.
 */
package com.brivitra.otpkit

internal object OtpUriParamTypePeriod: (OtpAccount)->String {
    override fun invoke(account: OtpAccount): String = account.period.toString()
}
