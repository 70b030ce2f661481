package com.brivitra.otpkit

/**
 * The otpauth:// query parameters; each reads its value from an account through its object.
 */
enum class OtpUriParamType(private val _value: (OtpAccount) -> String) {
    Algorithm(OtpUriParamTypeAlgorithm),
    Counter(OtpUriParamTypeCounter),
    Period(OtpUriParamTypePeriod),
    Digits(OtpUriParamTypeDigits),
    RegistrationLink(OtpUriParamTypeRegistrationLink),
    RegistrationToken(OtpUriParamTypeRegistrationToken),
    TokenExpiration(OtpUriParamTypeTokenExpiration),
    Secret(OtpUriParamTypeSecret),
    Issuer(OtpUriParamTypeIssuer);

    /**
     * The constant's name with a lower-case first letter, e.g. "secret" or "registrationLink".
     */
    fun queryParamName(): String = name.replaceFirstChar { it.lowercase() }

    fun toUriParam(account: OtpAccount): String = "${queryParamName()}=${_value(account)}"
}
