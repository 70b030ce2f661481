package com.brivitra.util

import org.apache.commons.codec.CodecPolicy

/**
 * RFC 4648 Base32 (upper case, as the callers pass it), decoded by commons-codec.
 */
object Base32 {
    /** Strict: a length or final character that no byte string encodes to is refused. */
    private val _codec = org.apache.commons.codec.binary.Base32(0, null, false, '='.code.toByte(), CodecPolicy.STRICT)

    fun canDecode(value: String): Boolean =
        value.isNotEmpty() && value.all { isValidCharacter(it) } &&
            try { _codec.decode(value); true } catch (e: IllegalArgumentException) { false }

    fun decode(value: String): ByteArray = _codec.decode(value)

    fun isValidCharacter(char: Char): Boolean =
        char.code < 128 && _codec.isInAlphabet(char.code.toByte())
}
