package com.brivitra.util

/**
 * Standard Base64, decoded by the JDK.
 */
object Base64 {
    fun decode(value: String): ByteArray = java.util.Base64.getDecoder().decode(value)
}
