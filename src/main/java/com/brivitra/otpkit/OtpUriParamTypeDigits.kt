/*
 * Function object rendering the account's digit count as decimal text.
 */
package com.brivitra.otpkit

internal object OtpUriParamTypeDigits: (OtpAccount)->String {
    override fun invoke(account: OtpAccount): String = account.digits.toString()
}
