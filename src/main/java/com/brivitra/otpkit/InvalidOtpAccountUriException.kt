/*
 * Reports which part of an otpauth URI failed parsing, with one subclass per missing or malformed
 * piece, each carrying a fixed message.
 */
package com.brivitra.otpkit

/**
 * Sealed with a private constructor, so the nested types are the only subclasses. They are
 * internal, so callers outside the module catch the base type.
 */
sealed class InvalidOtpAccountUriException private constructor(message: String) : Exception(message) {
    internal class UriNotOtpAuthException : InvalidOtpAccountUriException("The URI given is not a valid otpauth:// URI.")
    internal class NoAuthorityPropertyException : InvalidOtpAccountUriException("The required field was not included in the URI: Authority")
    internal class NoLabelPropertyException : InvalidOtpAccountUriException("The required field was not included in the URI: Label")
    internal class NoSecretPropertyException : InvalidOtpAccountUriException("The required field was not included in the URI: Secret")
    internal class NoIssuerPropertyException : InvalidOtpAccountUriException("The required field was not included in the URI: Issuer")
}
