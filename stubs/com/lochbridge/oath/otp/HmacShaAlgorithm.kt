// Stand-in for the HmacShaAlgorithm of the com.lochbridge.oath OTP library, which no registry here
// serves: only the members that the app calls, written from those callers.
package com.lochbridge.oath.otp

enum class HmacShaAlgorithm(val algorithm: String) {
    HMAC_SHA_1("HmacSHA1"),
    HMAC_SHA_256("HmacSHA256"),
    HMAC_SHA_512("HmacSHA512");

    companion object {
        /**
         * Takes the JCA name, e.g. "HmacSHA256"; throws for an unknown one.
         */
        fun from(algorithm: String): HmacShaAlgorithm =
            values().firstOrNull { it.algorithm.equals(algorithm, true) }
                ?: throw IllegalArgumentException("Unknown HMAC algorithm: $algorithm")
    }
}
