/*
 * Gathers an OTP account's settings and makes an OtpAccount from them. The constructor values are
 * fixed. The other fields start at defaults, and each setter overwrites one field and returns the
 * same builder, so calls can be chained. build() reads the fields when it is called, so setters
 * called afterwards affect only later builds.
 */
package com.brivitra.otpkit

import com.lochbridge.oath.otp.HmacShaAlgorithm
import java.util.UUID

class OtpAccountBuilder(private val authority: OtpType, private val label: String, private val secret: String, private val issuer: String, private val uniqueID: UUID) {
    private var algorithm = "SHA1"
    private var counter = 0
    private var period = 30
    private var digits = 6
    private var registrationLink = ""
    private var registrationToken = ""
    private var tokenExpiration: Long = 0

    /**
     * Uppercases the library's algorithm name and drops the HMAC prefix, so 'HmacSHA256' becomes
     * 'SHA256'; OtpType adds 'Hmac' back before looking the algorithm up.
     */
    fun setAlgorithm(value: HmacShaAlgorithm): OtpAccountBuilder =
            setAlgorithm( value.algorithm.uppercase().removePrefix("HMAC"))

    fun setAlgorithm(value: String): OtpAccountBuilder {
        algorithm = value
        return this
    }

    fun setCounter(value: Int): OtpAccountBuilder {
        counter = value
        return this
    }

    fun setPeriod(value: Int): OtpAccountBuilder {
        period = value
        return this
    }

    fun setDigits(value: Int): OtpAccountBuilder {
        digits = value
        return this
    }

    fun setRegistrationLink(value: String): OtpAccountBuilder {
        registrationLink = value
        return this
    }

    fun setRegistrationToken(value: String): OtpAccountBuilder {
        registrationToken = value
        return this
    }

    fun setTokenExpiration(value: Long): OtpAccountBuilder {
        tokenExpiration = value
        return this
    }

    fun build(): OtpAccount {
        // The arguments are positional, so their order must match the parameter order of
        // OtpAccount's constructor.
        return OtpAccount(
                authority,
                label,
                secret,
                issuer,
                algorithm,
                counter,
                period,
                digits,
                registrationLink,
                registrationToken,
                tokenExpiration,
                uniqueID
        )
    }
}
