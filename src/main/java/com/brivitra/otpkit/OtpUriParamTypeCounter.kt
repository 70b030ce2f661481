/*
 * Function object rendering the account's counter as decimal text.
 */
package com.brivitra.otpkit

internal object OtpUriParamTypeCounter: (OtpAccount)->String {
    override fun invoke(account: OtpAccount): String = account.counter.toString()
}
