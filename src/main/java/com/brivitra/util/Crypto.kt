/*
 * Computes a SHA-1 digest of a byte array with the JDK's MessageDigest.
 */
package com.brivitra.util

import java.security.MessageDigest

object Crypto {
    object ECFCompatible {
        fun sha1(input: ByteArray): ByteArray = MessageDigest.getInstance("SHA-1").digest(input)
    }
}
