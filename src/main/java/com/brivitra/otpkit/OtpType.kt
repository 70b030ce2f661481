/*
 * Names the supported OTP kinds, each pairing its text name with a function that makes an
 * account's current code.
 */
package com.brivitra.otpkit

import com.brivitra.util.Base32
import com.lochbridge.oath.otp.HmacShaAlgorithm
import java.util.concurrent.TimeUnit

enum class OtpType(val typeString: String, val generate: (OtpAccount) -> String) {
    TOTP("totp", { generateTOTPWithOffset(it, 0) });

    companion object {
        fun fromValue(value: String): OtpType? =
                when (value.lowercase()) {
                    TOTP.typeString -> TOTP
                    else -> null
                }

        /**
         * Decodes the Base32 secret and shifts the current time by whole periods; with period 30
         * and offset -1, the time moves back 30000 ms, giving the previous code.
         */
        fun generateTOTPWithOffset(account: OtpAccount, offset: Int): String {
            val otpObj = com.lochbridge.oath.otp.TOTP.key(Base32.decode(account.secret))
                    .digits(account.digits)
                    .timeStep(TimeUnit.SECONDS.toMillis(account.period.toLong()))
                    .hmacSha(HmacShaAlgorithm.from("Hmac" + account.algorithm.uppercase()))
                    .build(System.currentTimeMillis() + (offset * TimeUnit.SECONDS.toMillis(account.period.toLong())))
            return otpObj.value()
        }
    }
}
