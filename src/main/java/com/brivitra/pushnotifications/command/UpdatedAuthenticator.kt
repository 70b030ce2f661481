/*
 * Pairs a request carrying a version string with an empty response.
 */
package com.brivitra.pushnotifications.command

class UpdatedAuthenticator {
    data class Request(val Version: String)

    class Response
}
