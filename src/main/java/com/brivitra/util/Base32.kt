package com.brivitra.util

/**
 * RFC 4648 Base32 (upper case, as the callers pass it), decoded by commons-codec.
 */
object Base32 {
    private val _codec = org.apache.commons.codec.binary.Base32()

    fun canDecode(value: String): Boolean =
        value.isNotEmpty() && value.all { isValidCharacter(it) }

    fun decode(value: String): ByteArray = _codec.decode(value)

    fun isValidCharacter(char: Char): Boolean =
        char.code < 128 && _codec.isInAlphabet(char.code.toByte())
}
