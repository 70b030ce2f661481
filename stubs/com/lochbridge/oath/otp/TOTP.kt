// Stand-in for the TOTP of the com.lochbridge.oath OTP library, which no registry here serves: only
// the members that the app calls, computing RFC 6238 codes through javax.crypto.
package com.lochbridge.oath.otp

import java.nio.ByteBuffer
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

class TOTP private constructor(private val _value: String) {
    fun value(): String = _value

    class Builder internal constructor(private val _key: ByteArray) {
        private var _digits = 6
        private var _timeStep = 30_000L
        private var _hmacSha = HmacShaAlgorithm.HMAC_SHA_1

        fun digits(digits: Int) = apply { _digits = digits }
        fun timeStep(millis: Long) = apply { _timeStep = millis }
        fun hmacSha(algorithm: HmacShaAlgorithm) = apply { _hmacSha = algorithm }

        fun build(epochMillis: Long): TOTP {
            val mac = Mac.getInstance(_hmacSha.algorithm)
            mac.init(SecretKeySpec(_key, _hmacSha.algorithm))
            val hash = mac.doFinal(ByteBuffer.allocate(8).putLong(epochMillis / _timeStep).array())
            // RFC 4226 dynamic truncation: the low nibble of the last byte picks 4 bytes.
            val offset = hash[hash.size - 1].toInt() and 0xf
            val binary = ByteBuffer.wrap(hash, offset, 4).int and 0x7fffffff
            var modulus = 1L
            repeat(_digits) { modulus *= 10 }
            return TOTP((binary % modulus).toString().padStart(_digits, '0'))
        }
    }

    companion object {
        fun key(key: ByteArray) = Builder(key)
    }
}
