package com.brivitra.otpkit

import android.net.Uri
import com.brivitra.otpkit.exception.UnableToDecryptAuthTokenException
import com.brivitra.util.Base32
import com.brivitra.util.Base64
import com.brivitra.util.Crypto
import java.io.Serializable
import java.nio.charset.Charset
import java.security.InvalidAlgorithmParameterException
import java.security.InvalidKeyException
import java.security.NoSuchAlgorithmException
import java.util.UUID
import java.util.concurrent.TimeUnit
import javax.crypto.Cipher
import javax.crypto.NoSuchPaddingException
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

data class OtpAccount internal constructor(
    val type: OtpType,
    val label: String,
    val secret: String,
    val issuer: String,
    val algorithm: String,
    val counter: Int,
    val period: Int,
    val digits: Int,
    val registrationLink: String,
    val registrationToken: String,
    val tokenExpiration: Long,
    val uniqueID: UUID,
) : Serializable {

    companion object {
        /**
         * Identifier for the otp auth application protocol scheme
         */
        private const val OTP_PROTOCOL = "otpauth://"

        /**
         * Separator used for OTP Uri Parameters
         */
        private const val PARAM_SEPARATOR = '&'

        /**
         * Creates a [OtpAccount] object from the provided [Uri]
         *
         * @param uri The [Uri] to parse the [OtpAccount] from
         * @throws InvalidOtpAccountUriException A [Throwable] describing what was invalid
         * @return A valid [OtpAccount] object
         */
        @Throws(InvalidOtpAccountUriException::class)
        fun fromUri(uri: Uri): OtpAccount {
            val uriString = uri.toString()
            if (!uriString.startsWith(OTP_PROTOCOL, true)) {
                throw InvalidOtpAccountUriException.UriNotOtpAuthException()
            }

            val authority = getAuthority(uri) ?: throw InvalidOtpAccountUriException.NoAuthorityPropertyException()
            val label = getLabel(uri) ?: throw InvalidOtpAccountUriException.NoLabelPropertyException()
            val secret = getSecret(uri) ?: throw InvalidOtpAccountUriException.NoSecretPropertyException()
            val issuer = getIssuer(uri) ?: throw InvalidOtpAccountUriException.NoIssuerPropertyException()

            val uuid: UUID = generateNewUUID(issuer, label, secret)
            val builder = OtpAccountBuilder(authority, label, secret, issuer, uuid)

            uri.getQueryParameter(OtpUriParamType.Algorithm.queryParamName())?.let {
                builder.setAlgorithm(it)
            }

            uri.getQueryParameter(OtpUriParamType.Counter.queryParamName())?.let {
                builder.setCounter(it.toInt())
            }

            uri.getQueryParameter(OtpUriParamType.Period.queryParamName())?.let {
                builder.setPeriod(it.toInt())
            }

            uri.getQueryParameter(OtpUriParamType.Digits.queryParamName())?.let {
                builder.setDigits(it.toInt())
            }

            uri.getQueryParameter(OtpUriParamType.RegistrationLink.queryParamName())?.let {
                builder.setRegistrationLink(it)
            }

            uri.getQueryParameter(OtpUriParamType.RegistrationToken.queryParamName())?.let {
                builder.setRegistrationToken(it)
            }

            uri.getQueryParameter(OtpUriParamType.TokenExpiration.queryParamName())?.let {
                builder.setTokenExpiration(it.toLong())
            }

            return builder.build()
        }

        /**
         * Checks the provided [Uri] to determine if it is a valid [OtpAccount] uri
         *
         * @param uri The [Uri] to check
         * @return True if the Uri is a valid [OtpAccount] uri, false otherwise
         */
        fun isValidUri(uri: Uri): Boolean {
            return try {
                fromUri(uri)
                true
            } catch (ignored: InvalidOtpAccountUriException) {
                false
            } catch (ignored: NumberFormatException) {
                false
            }
        }

        private fun getAuthority(uri: Uri): OtpType? {
            return uri.authority?.takeUnless { it.isBlank() }?.let { authority ->
                OtpType.fromValue(authority)
            }
        }

        private fun getLabel(uri: Uri): String? {
            return try {
                val path = uri.pathSegments[0]
                path?.takeUnless { it.isBlank() }
            } catch (e: Exception) {
                null
            }
        }

        private fun getSecret(uri: Uri): String? {
            val secret = uri.getQueryParameter(OtpUriParamType.Secret.queryParamName())
            return secret?.takeUnless { it.isBlank() || !Base32.canDecode(it) }
        }

        private fun getIssuer(uri: Uri): String? {
            val issuer = uri.getQueryParameter(OtpUriParamType.Issuer.queryParamName())
            return issuer?.takeUnless { it.isBlank() }
        }

        /**
         * Derives a stable account id from the SHA-1 of issuer, label and secret
         */
        fun generateNewUUID(issuer: String, label: String, secret: String): UUID {
            val input = "$issuer-$label-$secret"

            return Crypto.ECFCompatible.sha1(input.toByteArray(Charset.defaultCharset()))
                .let(UUID::nameUUIDFromBytes)
        }
    }

    /**
     * Determines if the OTPAccount is registered for push authentication
     *
     * @return True if the OTPAccount is registered for push, false otherwise
     */
    fun shouldEnrollPushNotifications(): Boolean {
        return registrationLink.isNotEmpty() && registrationToken.isNotEmpty()
    }

    /**
     * Generates a [Uri] for the given account
     *
     * @return An [Uri] which represents this account object
     */
    fun toUri(): Uri {
        val builder = StringBuilder()
        builder.append(OTP_PROTOCOL)
        builder.append(type)
        builder.append("/")
        builder.append(label)
        builder.append("?")

        val uriParams = OtpUriParamType.values().map { method ->
            method.toUriParam(account = this)
        }

        builder.append(uriParams.joinToString(separator = PARAM_SEPARATOR.toString()))

        return Uri.parse(builder.toString())
    }

    /**
     * Label details model. Provides a name and organization to the caller
     *
     * @param organization The org. name
     * @param name The name of the account
     */
    data class LabelDetails internal constructor(
        val organization: String,
        val name: String,
    ) {
        /**
         * Build a display string for the given Label Details
         *
         * @param delim The delimiter used to separate the organization and name
         * @return The constructed Display string
         */
        fun getDisplayString(delim: String = " "): String {
            return arrayOf(organization, name)
                .filter { it.isNotEmpty() }
                .joinToString(delim)
        }
    }

    /**
     * Builds the [LabelDetails] object given a label
     *
     * @return A [LabelDetails] object built from the label
     */
    fun getLabelDetails(): LabelDetails {
        return LabelDetails(issuer, label)
    }

    /**
     * Generates the current counter value used in percentage based computations
     *
     * @return The current counter value
     */
    fun generateCounterValue(): Int {
        val counterValue = period.toLong() - ((TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis()) + counter) % period)
        return counterValue.toInt()
    }

    /**
     * Generates the current counter value percent used in drawing the identicon circle
     *
     * @return The current counter percent value
     */
    fun getCounterPercentValue(): Double {
        val period = TimeUnit.SECONDS.toMillis(period.toLong()).toDouble()
        val counter = TimeUnit.SECONDS.toMillis(counter.toLong()).toDouble()
        val now = System.currentTimeMillis()

        return 1 - ((now + counter) % period) / period
    }

    /**
     * Generates the otp value for the given account
     *
     * @return The generated otp
     */
    fun generateOTP(): String {
        return type.generate(this)
    }

    /**
     * @param encryptedToken Base64 encoded encrypted auth token
     * @param iv Base64 encoded initialization vector, or null for a zero IV
     *
     * @return the plain text decrypted with AES/CBC/PKCS5Padding
     */
    @Throws(
        UnableToDecryptAuthTokenException::class,
        InvalidAlgorithmParameterException::class,
        InvalidKeyException::class,
        NoSuchAlgorithmException::class,
        NoSuchPaddingException::class,
    )
    fun getDecryptedAuthTokenForAcknowledge(encryptedToken: String, iv: String?): String {
        val pinHash: ByteArray = Base32.decode(secret)
        val key: ByteArray = pinHash.getFirstBytes(16)

        val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
        val ivBytes: ByteArray = iv?.let { Base64.decode(it) } ?: ByteArray(16)
        val ivSpec = IvParameterSpec(ivBytes)
        val keySpec = SecretKeySpec(key, "AES")

        cipher.init(Cipher.DECRYPT_MODE, keySpec, ivSpec)

        return try {
            cipher.doFinal(Base64.decode(encryptedToken)).toString(Charsets.UTF_8)
        } catch (e: Exception) {
            throw UnableToDecryptAuthTokenException()
        }
    }

    /**
     * Small helper function to retrieve the first [requestedLength] # of bytes from the given [ByteArray].
     *
     * @param requestedLength it's the number of bytes that are being pulled from the array
     *
     * @return A [ByteArray] containing the requested bytes
     */
    private fun ByteArray.getFirstBytes(requestedLength: Int): ByteArray {
        require(requestedLength >= 0) { "Cannot have an invalid size." }
        return slice(0 until requestedLength).toByteArray()
    }
}
