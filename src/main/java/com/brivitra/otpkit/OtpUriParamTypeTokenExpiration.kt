/*
 * Function object rendering the account's tokenExpiration Long as decimal text.
 */
package com.brivitra.otpkit

internal object OtpUriParamTypeTokenExpiration: (OtpAccount)->String {
    override fun invoke(account: OtpAccount): String = account.tokenExpiration.toString()
}
