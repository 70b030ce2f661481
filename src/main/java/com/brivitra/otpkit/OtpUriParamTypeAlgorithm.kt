/*
 * Function object returning the account's algorithm string exactly as stored.
 */
package com.brivitra.otpkit

internal object OtpUriParamTypeAlgorithm: (OtpAccount)->String {
    override fun invoke(account: OtpAccount): String = account.algorithm
}
