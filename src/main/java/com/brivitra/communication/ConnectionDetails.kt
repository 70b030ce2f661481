/*
 * Endpoint URL and bearer token used for each POST request.
 */
package com.brivitra.communication

import java.net.URL

data class ConnectionDetails(
    val Endpoint: URL,
    val AuthToken: String
) {

}
