/*
 * Function object returning the account's registrationLink as stored, possibly empty.
 */
package com.brivitra.otpkit

internal object OtpUriParamTypeRegistrationLink: (OtpAccount)->String {
    override fun invoke(account: OtpAccount): String = account.registrationLink
}
