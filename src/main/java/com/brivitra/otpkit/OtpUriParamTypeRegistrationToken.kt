/*
 * Function object returning the account's registrationToken as stored, possibly empty.
 */
package com.brivitra.otpkit

internal object OtpUriParamTypeRegistrationToken: (OtpAccount)->String {
    override fun invoke(account: OtpAccount): String = account.registrationToken
}
