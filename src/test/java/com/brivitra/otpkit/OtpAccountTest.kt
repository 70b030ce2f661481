/*
 * Tests for OtpAccount: parsing otpauth URIs and writing them back, rejecting incomplete ones,
 * producing RFC 6238 codes for all three hash algorithms, and decrypting an AES acknowledge token,
 * which only one of two accounts with different secrets can do.
 */
package com.brivitra.otpkit

import android.net.Uri
import com.brivitra.authenticator.AppTest
import com.brivitra.otpkit.exception.UnableToDecryptAuthTokenException
import org.apache.commons.codec.binary.Base32
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

class OtpAccountTest : AppTest() {
    /**
     * The label is percent-encoded and every optional parameter is set, so parsing must decode
     * "jdoe%20(PROD)" to "jdoe (PROD)" and toUri has every field to write back.
     */
    private val full = "otpauth://totp/jdoe%20(PROD)?secret=JBFHX9CSUMMI2IFV&issuer=Brivitra&algorithm=SHA256" +
        "&digits=8&period=60&counter=5&registrationLink=https://127.0.0.1/Enroll&registrationToken=abc&tokenExpiration=99"

    @Test
    fun parsesEveryParameterAndRoundTripsThroughItsUri() {
        val account = OtpAccount.fromUri(Uri.parse(full))
        assertEquals(listOf(OtpType.TOTP, "jdoe (PROD)", "JBFHX9CSUMMI2IFV", "Brivitra", "SHA256", 5, 60, 8,
            "https://127.0.0.1/Enroll", "abc", 99L),
            with(account) { listOf(type, label, secret, issuer, algorithm, counter, period, digits, registrationLink, registrationToken, tokenExpiration) })
        assertTrue(account.shouldEnrollPushNotifications())
        assertEquals(account, OtpAccount.fromUri(account.toUri()))
    }

    @Test
    fun refusesUrisThatAreNotCompleteOtpAuthUris() {
        // Each URI breaks one rule and maps to a word its error must contain: wrong scheme, hotp
        // authority, empty label, no secret, a secret containing 1 (outside the Base32 alphabet),
        // no issuer.
        mapOf(
            "https://example.com/jdoe?secret=JBFHX9CSUMMI2IFV&issuer=B" to "not a valid otpauth",
            "otpauth://hotp/jdoe?secret=JBFHX9CSUMMI2IFV&issuer=B" to "Authority",
            "otpauth://totp/?secret=JBFHX9CSUMMI2IFV&issuer=B" to "Label",
            "otpauth://totp/jdoe?issuer=B" to "Secret",
            "otpauth://totp/jdoe?secret=JBRUF4RFHVWA9RB8&issuer=B" to "Secret",
            "otpauth://totp/jdoe?secret=JBFHX9CSUMMI2IFV" to "Issuer",
        ).forEach { (uri, error) ->
            val thrown = assertThrows(InvalidOtpAccountUriException::class.java) { OtpAccount.fromUri(Uri.parse(uri)) }
            assertTrue(thrown.message!!.contains(error))
            // isValidUri must agree with fromUri on each of these.
            assertFalse(OtpAccount.isValidUri(Uri.parse(uri)))
        }
        assertTrue(OtpAccount.isValidUri(Uri.parse(full)))
    }

    @Test
    fun generatesRfc6238TestVectors() {
        // RFC 6238 Appendix B: at T = 1111111109 s
        mapOf("SHA1" to ("12345678901234567890" to "07081804"),
            "SHA256" to ("12345678901234567890123456789012" to "68084774"),
            "SHA512" to ("1234567890".repeat(6) + "1234" to "25091201"),
        ).forEach { (algorithm, vector) ->
            val secret = Base32().encodeAsString(vector.first.toByteArray()).trimEnd('=')
            val account = OtpAccount.fromUri(Uri.parse("otpauth://totp/rfc?secret=$secret&issuer=RFC&algorithm=$algorithm&digits=8"))
            var code: String
            do {
                val step = System.currentTimeMillis() / 30_000
                // 1111111109 / 30 truncates to step 37037036, so the offset moves the current step
                // there; the loop repeats if a 30-second boundary passed between reading the step
                // and generating.
                code = OtpType.generateTOTPWithOffset(account, (1111111109L / 30 - step).toInt())
            } while (step != System.currentTimeMillis() / 30_000)
            assertEquals(algorithm, vector.second, code)
        }
    }

    @Test
    fun decryptsTheAcknowledgeTokenWithTheAccountKeyOnly() {
        val account = OtpAccount.fromUri(Uri.parse("otpauth://totp/jdoe?secret=GEZDGNBVGY3TQOJQGEZDGNBVGY3TQOJQ&issuer=B"))
        // The IV is the bytes 0 to 15 and is passed Base64-encoded.
        val iv = ByteArray(16) { it.toByte() }
        val token = encrypt("token-123", "1234567890123456".toByteArray(), iv)
        assertEquals("token-123", account.getDecryptedAuthTokenForAcknowledge(token, Base64.getEncoder().encodeToString(iv)))

        val other = OtpAccount.fromUri(Uri.parse("otpauth://totp/jdoe?secret=JBMRJ6EKCWZR0FQOGWITP2VPTILP1DCI&issuer=B"))
        assertThrows(UnableToDecryptAuthTokenException::class.java) {
            other.getDecryptedAuthTokenForAcknowledge(token, Base64.getEncoder().encodeToString(iv))
        }
    }

    companion object {
        /**
         * AES-CBC with PKCS5 padding under the given 16-byte key, returned as Base64 ciphertext
         * without the IV.
         */
        fun encrypt(text: String, key: ByteArray, iv: ByteArray): String =
            Cipher.getInstance("AES/CBC/PKCS5Padding").run {
                init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"), IvParameterSpec(iv))
                Base64.getEncoder().encodeToString(doFinal(text.toByteArray()))
            }
    }
}
