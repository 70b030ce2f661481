/*
 * Marks a failed auth token decryption and carries no message or cause.
 */
package com.brivitra.otpkit.exception

class UnableToDecryptAuthTokenException : Exception()
